/*
 * Extracts plugin archives with ZipUtil, passing ZIP_KEY as the key for every archive. An asset
 * package is first copied to a temporary file under the app cache path and unzipped from there,
 * and the temporary copy is then deleted.
 */
package com.landania.firefly.plugin;

import android.content.Context;

import com.landania.firefly.FwConstants;
import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.FileUtil;
import com.landania.firefly.utils.ZipUtil;

import java.io.File;

import net.lingala.zip4j.exception.ZipException;

class PluginSecurityManager {
    private static final String TAG = "PluginSecurityManager";
    private static final String ZIP_KEY = "ZIP_PASSWORD_PLACEHOLDER";

    /**
     * Returns false without unzipping when the asset copy fails; otherwise the temporary file is
     * deleted whether or not the unzip succeeded.
     */
    static boolean unzipFromAssetToDest(Context context, String asset, String dest) {
        boolean ret = false;
        String cachePath = FwConstants.getAppCachePath(context) + File.separator + asset;
        if (FileUtil.copyFileFromAsset(context, asset, cachePath)) {
            ret = unzip(cachePath, dest);
            FileUtil.deleteFile(cachePath);
        }
        return ret;
    }

    /**
     * Only a ZipException becomes false; any other exception from ZipUtil reaches the caller.
     */
    static boolean unzip(String source, String dest) {
        boolean ret = false;
        try {
            ZipUtil.unzipToDest(source, dest, ZIP_KEY);
            ret = true;
        } catch (ZipException e) {
            ret = false;
            CMBCLog.e(TAG, e.getMessage(), e);
        }
        return ret;
    }
}
