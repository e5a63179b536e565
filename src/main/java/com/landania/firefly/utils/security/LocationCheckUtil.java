/*
 * Reads the system mock-location setting to decide whether mock locations count as allowed.
 */
package com.landania.firefly.utils.security;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

final class LocationCheckUtil {

    /**
     * 是否允许虚拟地址
     * @return
     */
    static boolean isAllowMockLocation(Context context){
        boolean canMockPosition = (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0);
        // On API levels above 22 the answer is always false, and only on 22 and below does the
        // setting decide. For example, a setting of 1 gives true on API 21 but false on API 23.
        if (canMockPosition && Build.VERSION.SDK_INT > 22 ) {
            return false;
        } else {
            return canMockPosition;
        }
    }



    private LocationCheckUtil(){}
}
