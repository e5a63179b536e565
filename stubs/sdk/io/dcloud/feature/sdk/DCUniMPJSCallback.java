// Stand-in for the DCloud uni-app SDK type: hands a result back to the mini-program's JavaScript. Here there is no
// JavaScript: the result is kept (last value) and logged.
package io.dcloud.feature.sdk;

import android.util.Log;

public class DCUniMPJSCallback {
    public Object result;

    public void invoke(Object data) {
        result = data;
        Log.i("DCUniMPJSCallback", "to mini-program: " + data);
    }
}
