/*
 * Callback through which FfWakeUpManager hands pending wake-up parameters to a caller.
 */
package com.landania.firefly.wakeup;

import android.net.Uri;
import android.os.Bundle;

public interface AppWakeUpListener {
    void onAppWakeUp(@AppWakeUpType int type, Uri uri, Bundle bundle);
}
