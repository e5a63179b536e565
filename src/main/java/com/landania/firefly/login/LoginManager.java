/*
 * A process-wide singleton that starts login flows, runs the random-number and key-agreement
 * request, and clears session state. The login overloads build a RandomLoginImpl with strategy
 * type 1 or 2, keep it as the current LoginInterface and start it. getRandom clears keys according
 * to its flag and runs a GetRandomThread on the thread pool. That worker calls SecurityManager and
 * posts the outcome to mHandler, which calls the listener and clears the worker reference. Only
 * one random request runs at a time. Logout clears WebView cookies, the OkHttp client state and
 * the AES key, then delegates to the current flow.
 */
package com.landania.firefly.login;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.landania.firefly.ThreadPoolManager;
import com.landania.firefly.network.OkHttpClientFactory;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.Headers;

public class LoginManager {
	private static final String TAG = LoginManager.class.getSimpleName();
	private Context mContext;
	private GetRandomListener mGetRandomListener;
	private GetRandomThread mGetRandomThread;
	private LoginInterface mLoginInterface;
	/**
	 * volatile is needed for the double-checked locking in getInstance, so other threads never see
	 * a partly built instance.
	 */
	private volatile static LoginManager sInstance;
	private static final int MSG_GET_RANDOM_SUC = 1;
	private static final int MSG_GET_RANDOM_ERROR = -1;
	
	/**
	 * Flag "1" clears only the passguard key, and its success needs only that key. Flag "0" clears
	 * both keys and needs both to succeed.
	 */
	public static final String FLAG_WITHOUT_KEY_AGREEMENT = "1";
	public static final String FLAG_KEY_AGREEMENT = "0";

	/**
	 * Strategy "2" makes the key request use SecurityManager.initAesKeyNew; any other value uses
	 * initAesKey.
	 */
	public static final String TYPE_STRATEGY_1 = "1";
	public static final String TYPE_STRATEGY_2 = "2";

	private LoginManager(Context context) {
		// Keeps the application context, so the long-lived singleton does not hold on to a
		// caller's Activity.
		mContext = context.getApplicationContext();
	}

	/**
	 * Returns null for a null context. Once the instance exists, later contexts are ignored.
	 */
	public static LoginManager getInstance(Context context) {
		if(context==null){
			return null;
		}
		if (sInstance == null) {
			synchronized (LoginManager.class) {
				if (sInstance == null) {
					sInstance = new LoginManager(context);
				}
			}
		}
		return sInstance;
	}

	/**
	 * Reruns the flow last stored by a login overload or setLoginInterface, and does nothing if
	 * none was stored.
	 */
	public void login() {
		if (mLoginInterface != null) {
			mLoginInterface.login();
		}
	}
	
	/**
	 * randomUrl serves the random-number step and url the login post. setRandomUrl must follow
	 * setLoginUrl, because setLoginUrl also overwrites the random URL.
	 */
	public void login(String randomUrl,String url, String randomTransId, String loginTransId,
			String params, RandomLoginImpl.LoginListener loinListener){
		LoginInterface loginImpl = new RandomLoginImpl.Builder(mContext).setLoginUrl(url).setRandomUrl(randomUrl)
				.setRandomTransId(randomTransId).setLoginTransId(loginTransId).setLoginParams(params)
				.setLoinListener(loinListener).setAesType(TYPE_STRATEGY_1).create();
		mLoginInterface = loginImpl;
		loginImpl.login();
	}

	public void login(String url, String randomTransId, String loginTransId,
			String params, RandomLoginImpl.LoginListener loinListener) {
		// Uses one URL for both the random step and the login post.
		login(url, url, randomTransId, loginTransId, params, loinListener);
	}

	/**
	 * Same as login, but uses key strategy type 2.
	 */
	public void loginNew(String url, String randomTransId, String loginTransId,
			String params, RandomLoginImpl.LoginListener loinListener){
		loginNew(url, url, randomTransId, loginTransId, params, loinListener);
	}

	public void loginNew(String randomUrl, String url, String randomTransId, String loginTransId,
						 String params, RandomLoginImpl.LoginListener loinListener){
		LoginInterface loginImpl = new RandomLoginImpl.Builder(mContext).setLoginUrl(url).setRandomUrl(randomUrl)
				.setRandomTransId(randomTransId).setLoginTransId(loginTransId).setLoginParams(params)
				.setLoinListener(loinListener).setAesType(TYPE_STRATEGY_2).create();
		mLoginInterface = loginImpl;
		loginImpl.login();
	}
	
	public void setLoginInterface(LoginInterface loginInterface) {
		mLoginInterface = loginInterface;
	}

	/**
	 * Cookies and client state go first, then the shared AES key, so the delegated logout runs
	 * with no session left.
	 */
	public void logout() {
		cleanCookies();
		OkHttpClientFactory.getInstance(mContext).clean();
		SecurityManager.getInstance(mContext).setAesKey(null);
		if (mLoginInterface != null) {
			mLoginInterface.logout();
		}
	}

	/**
	 * Wipes the WebView cookie store, then copies every cookie held by the OkHttp client into it,
	 * keyed by the cookie's domain. This lets web pages share the HTTP session. RandomLoginImpl
	 * calls it after a login that returns code 200.
	 */
	public void initCookies() {
		CookieSyncManager.createInstance(mContext);
		CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);
		cm.removeAllCookie();
		cm.removeSessionCookie();

		List<Cookie> cookies = OkHttpClientFactory.getInstance(mContext)
				.getAllCookies();
		if (cookies != null && cookies.size() > 0) {
			for (Cookie cookie : cookies) {
				cm.setCookie(cookie.domain(), cookie.toString());
			}
		}
		 // sync flushes the CookieManager changes made above.
		 CookieSyncManager.getInstance().sync();
	}
	
	public void cleanCookies(){
		CookieSyncManager.createInstance(mContext);
		CookieManager cm = CookieManager.getInstance();
		cm.removeAllCookie();
		cm.removeSessionCookie();
		CookieSyncManager.getInstance().sync();
	}
	
	public String getPassguardKey(){
		return SecurityManager.getInstance(mContext).getPassguardKey();
	}
	
	/**
	 * Defaults to full key agreement (flag "0") with strategy type 1.
	 */
	public void getRandom(String url, String randomTransId, GetRandomListener loinListener){
		getRandom(url, randomTransId, FLAG_KEY_AGREEMENT,loinListener);
	}
	
	public void getRandom(String url, String randomTransId, String flag, GetRandomListener loinListener){
		getRandom(url, randomTransId, flag, TYPE_STRATEGY_1, loinListener);
	}

	public void getRandomNew(String url, String randomTransId, String flag, GetRandomListener loinListener){
		getRandom(url, randomTransId, flag, TYPE_STRATEGY_2, loinListener);
	}
	
	/**
	 * The listener is replaced even while a request is running, so that request's result goes to
	 * the newest listener. The worker is only started when none is pending.
	 */
	public void getRandom(String url, String randomTransId, String flag, String type, GetRandomListener loinListener){
		mGetRandomListener = loinListener;
		if (mGetRandomThread == null) {
			// Keys are cleared before the worker starts, so the success checks in run only see
			// values fetched by this request.
			if(FLAG_KEY_AGREEMENT.equals(flag)){
				SecurityManager.getInstance(mContext).setAesKey(null);
				SecurityManager.getInstance(mContext).setPassguardKey(null);
			}else if(FLAG_WITHOUT_KEY_AGREEMENT.equals(flag)){
				SecurityManager.getInstance(mContext).setPassguardKey(null);
			}
			mGetRandomThread = new GetRandomThread(mContext, url, randomTransId,flag, type);
			ThreadPoolManager.getInstance().execute(mGetRandomThread);
		}
	}
	

	private class GetRandomThread extends Thread {
		private Context mContext;
		private String mUrl;
		private String mTransId;
		private String mFlag;
    private String mAesType;

		/**
		 * Carries its own copy of the context, URL, transaction id, flag and strategy type, so it
		 * does not read the outer fields while running.
		 */
		public GetRandomThread(Context context, String url, String transid,String flag, String aesType) {
			this.mContext = context;
			this.mUrl = url;
			this.mTransId = transid;
			this.mFlag = flag;
			this.mAesType = aesType;
		}

		public void run() {
		  // The headers returned by the key request are handed to the listener on success, and may
		  // be null.
		  Headers headers = null;
		  if(TYPE_STRATEGY_2.equals(mAesType)){
        headers = SecurityManager.getInstance(mContext).initAesKeyNew(mUrl, mTransId,mFlag);
      }else{
        headers = SecurityManager.getInstance(mContext).initAesKey(mUrl, mTransId,mFlag);
      }

			// For flag "0", success needs both the AES key and the passguard key. For flag "1",
			// only the passguard key is checked.
			if(FLAG_KEY_AGREEMENT.equals(mFlag)){
				if (!TextUtils.isEmpty(SecurityManager.getInstance(mContext)
								.getAesKey())
						&& !TextUtils.isEmpty(SecurityManager.getInstance(mContext).getPassguardKey())) {
					Message message = mHandler.obtainMessage();
					message.obj = headers;
					message.what = MSG_GET_RANDOM_SUC;
					mHandler.sendMessage(message);
				} else {
					Message message1 = mHandler.obtainMessage();
					Bundle bundle = new Bundle();
					// The error code and message are taken from SecurityManager after the failed
					// request and passed along in a Bundle.
					bundle.putString("errorCodeStr",SecurityManager.getInstance(mContext).getErrorCodeStr());
					bundle.putString("errorStr",SecurityManager.getInstance(mContext).getErrorStr());
					message1.obj = bundle;
					message1.what = MSG_GET_RANDOM_ERROR;
					mHandler.sendMessage(message1);
				}
			}else if(FLAG_WITHOUT_KEY_AGREEMENT.equals(mFlag)){
				if (!TextUtils.isEmpty(SecurityManager.getInstance(mContext)
								.getPassguardKey())) {
					Message message = mHandler.obtainMessage();
					message.obj = headers;
					message.what = MSG_GET_RANDOM_SUC;
					mHandler.sendMessage(message);
				} else {
					Message message1 = mHandler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putString("errorCodeStr",SecurityManager.getInstance(mContext).getErrorCodeStr());
					bundle.putString("errorStr",SecurityManager.getInstance(mContext).getErrorStr());
					message1.obj = bundle;
					message1.what = MSG_GET_RANDOM_ERROR;
					mHandler.sendMessage(message1);
				}
			}
		};
	}

	/**
	 * Built with the no-argument constructor, so messages are handled on the Looper of the thread
	 * that created this LoginManager. Listener callbacks run there too.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_RANDOM_SUC:
				if(msg.obj instanceof Headers){
					mGetRandomListener.onSuccess((Headers)msg.obj);
				}else{
					mGetRandomListener.onSuccess(null);
				}
				
				// Clearing the worker reference lets the next getRandom call start a new request.
				mGetRandomThread = null;
				break;
			case MSG_GET_RANDOM_ERROR:
				Bundle bundle = (Bundle)msg.obj;
				String errorCodeStr = bundle.getString("errorCodeStr");
				String errorStr = bundle.getString("errorStr");
				mGetRandomListener.onError(errorCodeStr,errorStr);
				mGetRandomThread = null;
				break;
			}
		};
	};

	/**
	 * Receives either the key request's headers or the error code and message that SecurityManager
	 * recorded.
	 */
	public interface GetRandomListener {
		void onSuccess(Headers headers);
		void onError(String errorCode, String errorStr);
	}

}
