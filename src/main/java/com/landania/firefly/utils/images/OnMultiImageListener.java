/*
 * A callback for batch image downloads that receives either a final list of strings or a
 * throwable.
 */
package com.landania.firefly.utils.images;

import java.util.ArrayList;

/**
 * 图片下载监听，用于批量下载图片
 */

public interface OnMultiImageListener {

        void onFinish(ArrayList<String> successList);
        void onError(Throwable throwable);
}
