/*
 * Singleton implementation of IUserAPI that creates the Retrofit proxy once from the shared base
 * Retrofit and delegates every method to it unchanged, so paths, bodies and parsing all come from
 * the annotations on IUserAPI. UserAPIHelper is its caller.
 */
package com.obnoza.client.net.function.user;

import com.obnoza.client.bean.user.account.AccountBean;
import com.obnoza.client.bean.user.changePwd.ChangePwdParam;
import com.obnoza.client.bean.user.login.LoginByPhoneVerifyCodeParam;
import com.obnoza.client.bean.user.login.LoginByPhoneVerifyCodeParam2;
import com.obnoza.client.bean.user.login.LoginData;
import com.obnoza.client.bean.user.login.LoginParam;
import com.obnoza.client.bean.user.login.LoginParam2;
import com.obnoza.client.net.retrofit.RetrofitHelper;

import okhttp3.ResponseBody;

import retrofit2.Retrofit;

import rx.Observable;

/**
 * 调用service业务层的登录方法，实现调用网络顾虑后的业务方法
 */
public class UserAPIImpl implements IUserAPI{

    /**
     * Kept for the lifetime of the instance; it is the same Retrofit that RetrofitHelper caches.
     */
    private final Retrofit mBaseRetrofit;
    private final IUserAPI mIUserAPI;

    /**
     * The constructor is public, so instances made directly bypass the singleton but still share
     * the base Retrofit.
     */
    public UserAPIImpl() {
        mBaseRetrofit = RetrofitHelper.getIns().getBaseRetrofit();
        mIUserAPI = mBaseRetrofit.create(IUserAPI.class);
    }
    //单例模式
    private static UserAPIImpl mInstance = null;

    //单例模式
    public static UserAPIImpl getIns(){
        // The second null check, made under the class lock, lets a thread that waited for the lock
        // reuse the instance just created instead of building another.
        if(mInstance==null){
            synchronized (UserAPIImpl.class){
                if(mInstance==null){
                    mInstance = new UserAPIImpl();
                }
            }
        }
        return mInstance;
    }

    @Override
    public Observable<LoginData> login(LoginParam loginParam) {
        // Each returned observable is cold: the HTTP request is sent once per subscription.
        return mIUserAPI.login(loginParam);
    }

    @Override
    public Observable<LoginData> login2(LoginParam2 loginParam) {
        return mIUserAPI.login2(loginParam);
    }

    @Override
    public Observable<Object> getLoginPhoneVerifyCode(String phone) {
        return mIUserAPI.getLoginPhoneVerifyCode(phone);
    }

    @Override
    public Observable<Void> getLoginPhoneVerifyCode2(LoginByPhoneVerifyCodeParam2 phone) {
        return mIUserAPI.getLoginPhoneVerifyCode2(phone);
    }

    @Override
    public Observable<LoginData> loginByPhoneVerifyCode(LoginByPhoneVerifyCodeParam param) {
        return mIUserAPI.loginByPhoneVerifyCode(param);
    }

    @Override
    public Observable<ResponseBody> changePwd(ChangePwdParam changePwdParam) {
        return mIUserAPI.changePwd(changePwdParam);
    }

    @Override
    public Observable<AccountBean> getAccountData() {
        return mIUserAPI.getAccountData();
    }
}
