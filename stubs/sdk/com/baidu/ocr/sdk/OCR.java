// Stand-in for the Baidu OCR SDK entry com.baidu.ocr.sdk.OCR. The real SDK gets its access token by a licence check
// (assets/aip.license, bound to the app's package and signature, verified with Baidu's servers). That check can't be
// passed here and no key is made for it: initAccessToken always refuses, so OCR ends in the caller's error path.
package com.baidu.ocr.sdk;

import android.content.Context;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;

import java.io.IOException;
import java.io.InputStream;

public class OCR {
    /** Baidu's codes: licence file missing / licence not valid for this app. */
    public static final int LICENSE_FILE_NOT_FOUND = 110;
    public static final int LICENSE_CHECK_FAILED = 111;

    private static OCR sInstance;

    public static synchronized OCR getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new OCR();
        }
        return sInstance;
    }

    public void initAccessToken(OnResultListener<AccessToken> listener, Context context) {
        try (InputStream ignored = context.getAssets().open("aip.license")) {
            listener.onError(new OCRError(LICENSE_CHECK_FAILED, "licence not valid for this app (no Baidu service here)"));
        } catch (IOException e) {
            listener.onError(new OCRError(LICENSE_FILE_NOT_FOUND, "assets/aip.license not found"));
        }
    }
}
