/*
 * Runs a two-step login. First, if SecurityManager has no AES key, a worker negotiates one. Then a
 * second worker sends the login parameters through SecurityManager.doEncryptPost. Each worker
 * posts a message code to mHandler, which drives the next step. The thread fields block duplicate
 * steps and are cleared when each step ends. Any failure clears the shared AES key so the next
 * attempt negotiates again, while a response with code 200 copies cookies into the WebView store.
 */
package com.landania.firefly.login;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.landania.firefly.ThreadPoolManager;
import com.landania.firefly.network.TeslaResponseWithJson;

public class RandomLoginImpl implements LoginInterface {
	private static final String TAG = RandomLoginImpl.class.getSimpleName();
	private static final int MSG_GET_RANDOM_SUC = 1;
	private static final int MSG_GET_RANDOM_ERR = 2;
	private static final int MSG_RANDOM_LOGIN = 3;

	private String mLoginUrl;
	private String mRandomUrl;
	private String mRandomLoginTransId;
	private String mRandomLoginParams;
	private String mRandomTransId;
	private LoginListener mRandomListener;
	private Context mContext;
	private RandomLoginThread mRandomLoginThread;
	private GetRandomThread mGetRandomKeyThread;
	/**
	 * Defaults to strategy type 1, matching the Builder, and is overwritten by the Builder.
	 */
	private String mAesType = LoginManager.TYPE_STRATEGY_1;

	public RandomLoginImpl() {
		// init runs before the Builder assigns the fields, so it cannot rely on them.
		init();
	}

	@Override
	public void init() {

	}

	@Override
	public void login() {
		getRandomKey();
	}

	@Override
	public void logout() {
		// This only drops references. A worker that was already submitted still runs and posts to
		// mHandler.
		mRandomLoginThread = null;
		mGetRandomKeyThread = null;
		if(mContext!=null){
			SecurityManager.getInstance(mContext).setAesKey(null);
		}
	}

	private void getRandomKey() {
		// An existing key skips the fetch, and the login step is triggered through the handler as
		// if the fetch had succeeded.
		if (TextUtils.isEmpty(SecurityManager.getInstance(mContext).getAesKey())) {
			if (mGetRandomKeyThread == null) {
				mGetRandomKeyThread = new GetRandomThread(mContext, mRandomUrl,
						mRandomTransId, mAesType);
				ThreadPoolManager.getInstance().execute(mGetRandomKeyThread);
			}
		} else {
			mHandler.sendEmptyMessage(MSG_GET_RANDOM_SUC);
		}
	}

	/**
	 * Without a listener the login post is skipped, but the fetch guard is still cleared.
	 */
	private void onRandomKey() {
		if (mRandomListener != null) {
			randomLogin();
		}
		mGetRandomKeyThread = null;
	}

	private void randomLogin() {
		if (mRandomLoginThread == null) {
			mRandomLoginThread = new RandomLoginThread(mLoginUrl,
					mRandomLoginTransId, mRandomLoginParams);
			ThreadPoolManager.getInstance().execute(mRandomLoginThread);
		}
	}

	private void loginFinish(TeslaResponseWithJson resp) {
		if (mRandomListener != null) {
			mRandomListener.onFinish(resp);
			// Only error code 200 counts as success. Any other code, or a null response, clears
			// the AES key.
			if (resp != null && resp.getErrorCode() == 200) {
				LoginManager.getInstance(mContext).initCookies();
			} else {
				SecurityManager.getInstance(mContext).setAesKey(null);
			}
		}
		mRandomLoginThread = null;

	}

	/**
	 * Reports the failure as a synthetic response with code 100028 through the same onFinish
	 * callback, then clears the key and both guards.
	 */
	private void getRandomError() {
		if (mRandomListener != null) {
			TeslaResponseWithJson resp = new TeslaResponseWithJson();
			resp.setErrorCode(100028);
			resp.setErrorMsg("获取随机数失败！");
			mRandomListener.onFinish(resp);
		}
		SecurityManager.getInstance(mContext).setAesKey(null);
		mRandomLoginThread = null;
		mGetRandomKeyThread = null;
	}

	private class GetRandomThread extends Thread {
		private Context mContext;
		private String mUrl;
		private String mRandomTransId;
		private String mAesType;

		public GetRandomThread(Context context, String url,String randomTransId, String aesType) {
			this.mContext = context;
			this.mUrl = url;
			this.mRandomTransId = randomTransId;
			this.mAesType = aesType;
		}

		public void run() {
		  if(LoginManager.TYPE_STRATEGY_1.equals(mAesType)){
        // The fetch always uses flag "0" (full key agreement), so success below requires both the
        // AES key and the passguard key.
        SecurityManager.getInstance(mContext).initAesKey(mUrl, mRandomTransId,"0");
      }else{
        SecurityManager.getInstance(mContext).initAesKeyNew(mUrl, mRandomTransId,"0");
      }
			if (!TextUtils.isEmpty(SecurityManager.getInstance(mContext)
							.getAesKey()) && !TextUtils.isEmpty(SecurityManager.getInstance(mContext).getPassguardKey())) {
				mHandler.sendEmptyMessage(MSG_GET_RANDOM_SUC);
			} else {
				mHandler.sendEmptyMessage(MSG_GET_RANDOM_ERR);
			}

		};
	}

	private class RandomLoginThread extends Thread {

		private String mUrl;
		private String mLoginTransId;
		private String mParams;

		public RandomLoginThread(String url, String loginTransId, String params) {
			this.mUrl = url;
			this.mLoginTransId = loginTransId;
			this.mParams = params;
		}

		public void run() {
			// Uses the enclosing instance's context, because this worker has no context of its
			// own.
			TeslaResponseWithJson resp = SecurityManager.getInstance(mContext)
					.doEncryptPost(mUrl, mLoginTransId, mParams);

			Message message = mHandler.obtainMessage();
			message.what = MSG_RANDOM_LOGIN;

			// A null response leaves obj null. loginFinish then gets null and treats it as a
			// failure.
			if (resp != null) {
				message.obj = resp;
			}

			mHandler.sendMessage(message);

		};
	}

	/**
	 * Created with no Looper argument, so every step and listener call runs on the Looper of the
	 * thread that built this instance.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_RANDOM_ERR:
				getRandomError();
				break;
			case MSG_GET_RANDOM_SUC:
				onRandomKey();
				break;
			case MSG_RANDOM_LOGIN:
				TeslaResponseWithJson resp = null;
				if (msg.obj != null) {
					resp = (TeslaResponseWithJson) msg.obj;
				}
				loginFinish(resp);
				break;
			}
		};
	};

	public static class Builder {
		private Context mContext;
		private String mLoginUrl;
		private String mRandomUrl;
		/**
		 * Transaction ids default to "getRandom" and "login" unless they are set.
		 */
		private String mRandomTransId = "getRandom";
		private String mLoginTransId = "login";
		private LoginListener mLoginListener;
		private String mLoginParams;
		private String mAesType = LoginManager.TYPE_STRATEGY_1;

		public Builder(Context context) {
			this.mContext = context;
		}

		/**
		 * Sets the random URL too, so a different random URL needs setRandomUrl after this call.
		 */
		public Builder setLoginUrl(String url) {
			this.mLoginUrl = url;
			this.mRandomUrl = url;
			return this;
		}

		public Builder setRandomUrl(String url) {
			this.mRandomUrl = url;
			return this;
		}

		public Builder setLoinListener(LoginListener loinListener) {
			this.mLoginListener = loinListener;
			return this;
		}

		public Builder setRandomTransId(String randomTransId) {
			this.mRandomTransId = randomTransId;
			return this;
		}

		public Builder setLoginTransId(String loginTransId) {
			this.mLoginTransId = loginTransId;
			return this;
		}

		public Builder setLoginParams(String loginParams) {
			this.mLoginParams = loginParams;
			return this;
		}

		public Builder setAesType(String type) {
			this.mAesType = type;
			return this;
		}

		/**
		 * Writes each builder field straight into the private fields of the new instance, which a
		 * nested class is allowed to do.
		 */
		private void applyConfig(RandomLoginImpl loginImpl) {
			loginImpl.mLoginUrl = mLoginUrl;
			loginImpl.mRandomUrl = mRandomUrl;
			loginImpl.mRandomListener = mLoginListener;
			loginImpl.mRandomTransId = mRandomTransId;
			loginImpl.mRandomLoginTransId = mLoginTransId;
			loginImpl.mRandomLoginParams = mLoginParams;
			loginImpl.mContext = mContext;
			loginImpl.mAesType = mAesType;
		}

		public RandomLoginImpl create() {
			RandomLoginImpl loginImpl = new RandomLoginImpl();
			applyConfig(loginImpl);
			return loginImpl;
		}

	}

	/**
	 * onFinish is called both for the login response and for a failed random-number fetch, with
	 * code 100028 for the latter.
	 */
	public interface LoginListener {
		void onFinish(TeslaResponseWithJson resp);
	}

}
