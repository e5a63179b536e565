/*
 * Defines two network type values, 10 and 11, and a Config annotation that lint uses to restrict
 * annotated ints to them; the annotation is dropped after compilation.
 */
package com.landania.firefly.network;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class NetworkConfig {

    /**
     * 国密版
     */
    public static final int NET_TYPE_SM = 10;

    /**
     * 国际版（默认）
     */
    public static final int NET_TYPE_INTERNATIONAL = 11;

    @IntDef({
            NET_TYPE_SM,
            NET_TYPE_INTERNATIONAL
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Config {
    }

}
