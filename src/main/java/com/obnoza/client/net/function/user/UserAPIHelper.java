/*
 * Public facade for user requests: each method takes the observable from the UserAPIImpl singleton
 * and subscribes the caller's subscriber to it, so calling a method starts the request. login and
 * login2 set the threads inline, running the call on the io scheduler and delivering results on
 * the Android main thread, while the other methods leave scheduling to SubscribeUtil. Most
 * subscribers are raw types, so their item type is not checked against the reply type.
 */
package com.obnoza.client.net.function.user;

import com.obnoza.client.bean.user.account.AccountBean;
import com.obnoza.client.bean.user.changePwd.ChangePwdParam;
import com.obnoza.client.bean.user.login.LoginByPhoneVerifyCodeParam;
import com.obnoza.client.bean.user.login.LoginByPhoneVerifyCodeParam2;
import com.obnoza.client.bean.user.login.LoginData;
import com.obnoza.client.bean.user.login.LoginParam;
import com.obnoza.client.bean.user.login.LoginParam2;
import com.obnoza.client.net.utils.SubscribeUtil;

import okhttp3.ResponseBody;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 对外的单例生成类
 */
public class UserAPIHelper {

    //单例模式
    private static UserAPIHelper mInstance = null;
    //单例模式
    public static UserAPIHelper getIns(){
        if(mInstance==null){
            synchronized (UserAPIHelper.class){
                if(mInstance==null){
                    mInstance = new UserAPIHelper();
                }
            }
        }
        return mInstance;
    }

    //登录
    public void login(LoginParam loginParam, Subscriber subscriber) {
        Observable<LoginData> observable = UserAPIImpl.getIns().login(loginParam);

        // subscribeOn is needed because the Retrofit RxJava adapter runs the call on the
        // subscribing thread; observeOn lets the subscriber touch the UI.
        observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }
    public void login2(LoginParam2 loginParam,Subscriber subscriber){
        Observable<LoginData> observable = UserAPIImpl.getIns().login2(loginParam);
        observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * The phone string goes into the query as a bare name, not as a key=value pair.
     */
    public void getLoginPhoneVerifyCode(String phone, Subscriber subscriber){
        Observable<Object> observable = UserAPIImpl.getIns().getLoginPhoneVerifyCode(phone);
        SubscribeUtil.subscribe(observable,subscriber);
    }
    public void getLoginPhoneVerifyCode2(LoginByPhoneVerifyCodeParam2 phone, Subscriber subscriber){
        Observable<Void> observable = UserAPIImpl.getIns().getLoginPhoneVerifyCode2(phone);
        SubscribeUtil.subscribe(observable,subscriber);
    }

    public void loginByPhoneVerifyCode(LoginByPhoneVerifyCodeParam param,Subscriber subscriber){
        Observable<LoginData> observable = UserAPIImpl.getIns().loginByPhoneVerifyCode(param);
        SubscribeUtil.subscribe(observable,subscriber);
    }
    /**
     * Only this method types its subscriber, to the raw ResponseBody.
     */
    public void changePwd(ChangePwdParam changePwdParam, Subscriber<ResponseBody>subscriber){
        Observable<ResponseBody> param = UserAPIImpl.getIns().changePwd(changePwdParam);
        SubscribeUtil.subscribe(param,subscriber);
    }
    /**
     * The subscriber receives an AccountBean parsed by Gson.
     */
    public void getAccountData(Subscriber subscriber){
        Observable<AccountBean> observable = UserAPIImpl.getIns().getAccountData();
        SubscribeUtil.subscribe(observable,subscriber);
    }

}
