/*
 * Maps a dialog gravity to its enter or exit animation resource. BOTTOM slides, CENTER fades, and
 * any other gravity returns -1.
 */
package com.obnoza.client.utils.alertview;

import android.view.Gravity;

import com.obnoza.client.R;

/**
 * desc: 动画的工具类
 */
public class AlertAnimateUtil {
    private static final int INVALID = -1;

    static int getAnimationResource(int gravity, boolean isInAnimation) {
        switch(gravity){
            case Gravity.BOTTOM:
                return isInAnimation ? R.anim.slide_in_bottom : R.anim.slide_out_bottom;
            case Gravity.CENTER:
                return isInAnimation? R.anim.fade_in_center : R.anim.fade_out_center;
        }
        return INVALID;
    }
}
