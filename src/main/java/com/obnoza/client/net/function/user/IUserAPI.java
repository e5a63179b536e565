/*
 * Retrofit declaration of the user endpoints; typed replies are parsed by Gson, and ResponseBody
 * replies are passed through raw.
 */
package com.obnoza.client.net.function.user;

import com.obnoza.client.bean.user.account.AccountBean;
import com.obnoza.client.bean.user.changePwd.ChangePwdParam;
import com.obnoza.client.bean.user.login.LoginByPhoneVerifyCodeParam;
import com.obnoza.client.bean.user.login.LoginByPhoneVerifyCodeParam2;
import com.obnoza.client.bean.user.login.LoginData;
import com.obnoza.client.bean.user.login.LoginParam;
import com.obnoza.client.bean.user.login.LoginParam2;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryName;

import rx.Observable;

public interface IUserAPI {
    /**
     * Paths start with a slash, so each one resolves from the host root of the base URL.
     */
    @POST("/auth/login")
    Observable<LoginData> login(@Body LoginParam loginParam);
    @POST("/auth/login-sms")
    Observable<LoginData> login2(@Body LoginParam2 loginParam);
    /**
     * QueryName adds the phone as a bare query name with no value, so "abc" gives
     * /uaa/login-sms-code?abc.
     */
    @GET("/uaa/login-sms-code")
    Observable<Object> getLoginPhoneVerifyCode(@QueryName String phone);
    @POST("/uaa/login-psms-code")
    Observable<Void>getLoginPhoneVerifyCode2(@Body LoginByPhoneVerifyCodeParam2 phone);
    /**
     * Shares its path with login2; only the body type differs.
     */
    @POST("/auth/login-sms")
    Observable<LoginData>loginByPhoneVerifyCode(@Body LoginByPhoneVerifyCodeParam param);
    @POST("/uaa/api/account/change-password")
    Observable<ResponseBody>changePwd(@Body ChangePwdParam changePwdParam);
    //获取账户数据
    @GET("/uaa/api/account")
    Observable<AccountBean>getAccountData();

}
