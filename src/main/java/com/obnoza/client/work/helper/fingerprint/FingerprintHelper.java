/*
 * Checks whether fingerprint unlock can be used on the device and runs one fingerprint
 * authentication, passing only a success to an IFingerprintCallback. One shared instance comes
 * from getIns and holds no state of its own. Every check fetches the system services from the
 * application object afresh. Callers are expected to gate on isSupportFingerprint first, because
 * authenticate simply returns when the version check fails or the fingerprint service is missing.
 */
package com.obnoza.client.work.helper.fingerprint;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.util.Log;

import com.obnoza.client.MyApp;
import com.obnoza.client.utils.SystemUtil;
import com.obnoza.client.utils.ToastUtil;

/**
 * 自己封装成了回调的形式
 */
public class FingerprintHelper {
    private static final String TAG = FingerprintHelper.class.getSimpleName();

    private static FingerprintHelper mInstance;

    /**
     * Lazily creates the shared instance; the second null check inside the class lock stops a
     * thread that waited on the lock from building another one.
     */
    public static FingerprintHelper getIns() {
        if (mInstance == null) {
            synchronized (FingerprintHelper.class) {
                if (mInstance == null) {
                    mInstance = new FingerprintHelper();
                }
            }
        }
        return mInstance;
    }

    public boolean isSupportFingerprint() {
        // All four conditions must hold, and && stops at the first false one; for example, a
        // device with a sensor but no enrolled finger returns false without asking the keyguard.
        return SystemUtil.isAboveApi23() && isHardwareDetected() && hasEnrolledFingerprints() && isKeyguardSecure();
    }

    /**
     * 硬件是否支持指纹识别.
     *
     * @return 返回true表示硬件支持.
     */
    private boolean isHardwareDetected() {
        boolean result = false;
        // FingerprintManager is offered by the platform only from API 23, so when the version
        // check fails, or the service is null, the result stays false.
        if (SystemUtil.isAboveApi23()) {
            FingerprintManager fingerprintManager = MyApp.getApp().getSystemService(FingerprintManager.class);
            if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 是否设置指纹密码.
     *
     * @return 返回true表示设置了.
     */
    private boolean hasEnrolledFingerprints() {
        boolean result = false;
        if (SystemUtil.isAboveApi23()) {
            FingerprintManager fingerprintManager = MyApp.getApp().getSystemService(FingerprintManager.class);
            if (fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 是否设置了锁屏密码.
     *
     * @return 返回true表示设置了.
     */
    private boolean isKeyguardSecure() {

        boolean result = false;
        // Unlike the two checks above, this one has no version guard; isSupportFingerprint only
        // reaches it after the version check has passed.
        KeyguardManager keyguardManager = (KeyguardManager) MyApp.getApp().getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.isKeyguardSecure()) {
            result = true;
        }
        return result;
    }

    public void authenticate(IFingerprintCallback callback) {
        if (SystemUtil.isAboveApi23()) {
            FingerprintManager fingerprintManager = MyApp.getApp().getSystemService(FingerprintManager.class);
            if (fingerprintManager == null) {
                return;
            }
            // The session runs with no crypto object and flag 0; a null handler makes the
            // framework deliver the callbacks on the main looper.
            fingerprintManager.authenticate(null, new CancellationSignal(),
                    0, new FingerprintManager.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            super.onAuthenticationError(errorCode, errString);
                            Log.i(TAG, "onAuthenticationError: " + "errorCode = " + errorCode + " errString = " + errString);
                            // Only error code 7 is shown to the user, as a toast with the system's
                            // message; every other error is only logged and the callback is not
                            // told.
                            if (7 == errorCode) {
                                ToastUtil.show(errString.toString());
                            }

                        }

                        @Override
                        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                            super.onAuthenticationHelp(helpCode, helpString);
                            Log.i(TAG, "onAuthenticationHelp: " + "helpCode = " + helpCode + " helpString = " + helpString);
                        }

                        @Override
                        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);
                            Log.i(TAG, "onAuthenticationSucceeded: " + "result = " + result.toString());
                            if (callback != null) {
                                callback.onSuc();
                            }
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            // A finger was read but not matched; this is only logged and the
                            // callback is not called.
                            super.onAuthenticationFailed();
                            Log.i(TAG, "onAuthenticationFailed: ");
                        }
                    }, null);
        }
    }
}
