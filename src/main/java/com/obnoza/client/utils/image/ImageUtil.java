package com.obnoza.client.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.obnoza.client.net.retrofit.interceptors.ParamsOperateIcptor;
import com.obnoza.client.net.retrofit.interceptors.ServiceUrlReIntercept;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * desc: 网络图片加载：后台下载解码，主线程显示
 */
public class ImageUtil {
    private static final String TAG = "ImageUtil";

    /**
     * Built once on first use and shared by all loads.
     */
    private static OkHttpClient sClient;
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private static synchronized OkHttpClient client() {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(new ParamsOperateIcptor())
                    .addInterceptor(new ServiceUrlReIntercept())
                    .build();
        }
        return sClient;
    }

    public static void load(Context context, String url, final ImageView imageView) {
        // The tag records the latest URL, so a reused ImageView shows only the image it last asked
        // for.
        imageView.setTag(url);
        client().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures are only logged; the view keeps whatever it showed before.
                Log.i(TAG, "load failed: " + url + " " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The response is closed when this block ends, whether or not decoding succeeded.
                try (Response r = response) {
                    // Decoding runs on OkHttp's callback thread, not the main thread. A failed
                    // status or an undecodable body gives null and is only logged.
                    final Bitmap bitmap = r.isSuccessful() ? BitmapFactory.decodeStream(r.body().byteStream()) : null;
                    if (bitmap == null) {
                        Log.i(TAG, "load failed: " + url + " HTTP " + r.code());
                        return;
                    }
                    sMainHandler.post(() -> {
                        // Checked again on the main thread, since the view may have been given a
                        // newer URL in the meantime.
                        if (url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        });
    }
}
