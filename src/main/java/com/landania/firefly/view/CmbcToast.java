package com.landania.firefly.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landania.firefly.resource.ResourceManager;
import com.landania.firefly.utils.CMBCLog;

/**
 * Toast-like popup that adds its own view straight to the WindowManager and removes it after
 * mDuration milliseconds. Each instance shows at most once.
 */
public class CmbcToast {
    private static final String TAG = CmbcToast.class.getSimpleName();
    private Context mContext;

    /**
     * Milliseconds, passed as-is to postDelayed. Any other positive value works too.
     */
    public static final int LENGTH_SHORT = 1500;
    public static final int LENGTH_LONG = 3000;

    private int mDuration;
    private WindowManager wm;
    private View mNextView;
    private ResourceManager mResourceManager;

    public CmbcToast(Context context) {
        // The WindowManager and the dip conversion in show() use the application context. The view
        // built in makeText uses the caller's context.
        this.mContext = context.getApplicationContext();
        wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        mResourceManager = ResourceManager.getInstance(context);
    }

    /**
     * Make a standard toast that just contains a text view.
     *
     * @param context  The context to use.  Usually your {@link Activity} object.
     * @param text     The text to show.  Can be formatted text.
     * @param duration How long to display the message.  Either {@link #LENGTH_SHORT} or {@link
     *                 #LENGTH_LONG}
     */
    public static CmbcToast makeText(Context context, CharSequence text, int duration) {
        ResourceManager.getInstance(context);

        CmbcToast result = new CmbcToast(context);

        LinearLayout ll = new LinearLayout(context);
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(llParams);
        ll.setBackgroundResource(android.R.drawable.toast_frame);

        TextView tv = new TextView(context);
        LinearLayout.LayoutParams tParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tParams.setMargins(dip2px(context, 10), dip2px(context, 10), dip2px(context, 10), dip2px(context, 10));
        tv.setLayoutParams(tParams);
        tv.setText(text);
        tv.setTextColor(Color.parseColor("#ffffffff"));

        ll.addView(tv);

        result.mNextView = ll;

        result.mDuration = duration;

        return result;
    }

    /**
     * Make a standard toast that just contains a text view with the text from a resource.
     *
     * @param context  The context to use.  Usually your {@link Activity} object.
     * @param resId    The resource id of the string resource to use.  Can be formatted text.
     * @param duration How long to display the message.  Either {@link #LENGTH_SHORT} or {@link
     *                 #LENGTH_LONG}
     */
    public static CmbcToast makeText(Context context, int resId, int duration) throws Resources.NotFoundException {
        return makeText(context, context.getResources().getText(resId), duration);
    }

    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5f rounds to the nearest pixel before truncation: 10dip at density 2.75 gives
        // 27.5 + 0.5, which is 28px.
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Show the view for the specified duration.
     */
    public void show() {
        // Bottom-centred, with y = 64 in dip; show() converts it to pixels.
        show(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 64);
    }

    public void show(int gravity, int y) {

        try {
            // The removal runnable nulls mNextView and wm. A second show() on the same instance
            // then does nothing.
            if (mNextView != null) {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.gravity = gravity;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                // Not focusable and not touchable, so input goes to the window underneath.
                params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ;
                params.format = PixelFormat.TRANSLUCENT;
                params.windowAnimations = mResourceManager.getStyleId("fw_animation_toast");
                params.y = dip2px(mContext, y);
                // 此处必须要用TYPE_TOAST，否则报：Unable to add window -- token android.os.BinderProxy@41dbc4d8 is not valid； is your activity running?
                // 另外，如果应用最高级别的Activity已经被finish，则不会抛出异常，也会无法显示Toast
                params.type = WindowManager.LayoutParams.TYPE_TOAST;
                wm.addView(mNextView, params);

                // new Handler() binds to the calling thread's Looper. show() must run on a thread
                // that has one, normally the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mNextView != null) {
                            wm.removeView(mNextView);
                            mNextView = null;
                            wm = null;
                        }
                    }
                }, mDuration);
            }
        } catch (Exception e) {
            // Any failure here is only logged, and nothing is shown.
            CMBCLog.e(TAG, e.getMessage(), e);
        }
    }
}
