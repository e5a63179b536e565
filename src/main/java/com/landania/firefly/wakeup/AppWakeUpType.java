/*
 * Integer constants for wake-up kinds, restricted by IntDef so lint flags other values.
 */
package com.landania.firefly.wakeup;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * SOURCE retention keeps the annotation out of bytecode, so it checks only at compile time.
 */
@IntDef({AppWakeUpType.TYPE_NONE, AppWakeUpType.TYPE_URL, AppWakeUpType.TYPE_APP, AppWakeUpType.TYPE_MINI_APP})
@Retention(RetentionPolicy.SOURCE)
public @interface AppWakeUpType {
    // 无
    int TYPE_NONE = -1;
    // 中转页
    int TYPE_URL = 0;
    // 应用
    int TYPE_APP = 1;
    // 小程序
    int TYPE_MINI_APP = 2;
}
