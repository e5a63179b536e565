package com.obnoza.client.utils.alertview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnoza.client.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * desc: 盖在界面上的提示框（Alert 居中，ActionSheet 在底部）。
 * 按钮位置：destructive 从 0 开始，others 接在后面，取消为 {@link #CANCELPOSITION}。
 */
public class AlertView {

    /**
     * ActionSheet sits at the bottom at full width; Alert is centred and 270dp wide.
     */
    public enum Style {
        ActionSheet,
        Alert
    }

    /**
     * Position reported for the cancel button; item positions start at 0.
     */
    public static final int CANCELPOSITION = -1;

    private final Context mContext;
    private final OnItemClickListener mOnItemClickListener;
    private final FrameLayout mRootView;
    private final LinearLayout mContentContainer;
    private final int mGravity;
    private ViewGroup mDecorView;
    private boolean mIsDismissing;

    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others, Context context,
                     Style style, OnItemClickListener onItemClickListener, boolean cancelable) {
        mContext = context;
        mOnItemClickListener = onItemClickListener;
        mGravity = style == Style.Alert ? Gravity.CENTER : Gravity.BOTTOM;

        mRootView = new FrameLayout(context);
        mRootView.setBackgroundColor(context.getResources().getColor(R.color.bgColor_overlay));
        // Clickable so touches never reach the screen underneath. Only a cancelable alert closes
        // on an outside tap.
        mRootView.setClickable(true);
        if (cancelable) {
            mRootView.setOnClickListener(v -> dismiss());
        }
        mContentContainer = new LinearLayout(context);
        mContentContainer.setOrientation(LinearLayout.VERTICAL);
        mContentContainer.setBackgroundColor(Color.WHITE);
        // Clickable so taps inside the box are consumed and do not reach the overlay's dismiss
        // listener.
        mContentContainer.setClickable(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                style == Style.Alert ? dp(270) : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, mGravity);
        mRootView.addView(mContentContainer, params);

        if (title != null) {
            addText(title, 18, Color.BLACK);
        }
        if (msg != null) {
            addText(msg, 15, Color.DKGRAY);
        }

        // Destructive items come first, then others: destructive {"Delete"} and others {"A", "B"}
        // give positions 0, 1 and 2.
        List<String> items = new ArrayList<>();
        if (destructive != null) {
            items.addAll(Arrays.asList(destructive));
        }
        if (others != null) {
            items.addAll(Arrays.asList(others));
        }
        LinearLayout buttons = new LinearLayout(context);
        // An Alert with at most two buttons, cancel included, lays them side by side; an
        // ActionSheet is always stacked.
        boolean horizontal = style == Style.Alert && items.size() + (cancel != null ? 1 : 0) <= 2;
        buttons.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        // Side by side, cancel comes first, on the left; when stacked it comes last.
        if (cancel != null && horizontal) {
            addButton(buttons, cancel, CANCELPOSITION, horizontal);
        }
        for (int i = 0; i < items.size(); i++) {
            addButton(buttons, items.get(i), i, horizontal);
        }
        if (cancel != null && !horizontal) {
            addButton(buttons, cancel, CANCELPOSITION, horizontal);
        }
        mContentContainer.addView(buttons);
    }

    private void addText(String text, int sp, int color) {
        TextView tv = new TextView(mContext);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(16), dp(12), dp(16), 0);
        mContentContainer.addView(tv);
    }

    private void addButton(LinearLayout parent, String text, final int position, boolean horizontal) {
        TextView tv = new TextView(mContext);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        tv.setTextColor(mContext.getResources().getColor(position == CANCELPOSITION ? R.color.c202A32 : R.color.c409EFF));
        tv.setGravity(Gravity.CENTER);
        // The listener runs before dismiss starts, so the alert is still showing while it runs.
        tv.setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(AlertView.this, position);
            }
            dismiss();
        });
        parent.addView(tv, horizontal ? new LinearLayout.LayoutParams(0, dp(48), 1f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
    }

    /**
     * mContext must be an Activity, because the overlay is added to its content view. A second
     * call while showing does nothing.
     */
    public void show() {
        if (isShowing()) {
            return;
        }
        mDecorView = ((Activity) mContext).getWindow().getDecorView().findViewById(android.R.id.content);
        mDecorView.addView(mRootView);
        mContentContainer.startAnimation(AnimationUtils.loadAnimation(mContext, AlertAnimateUtil.getAnimationResource(mGravity, true)));
    }

    public boolean isShowing() {
        // Stays true through the dismiss animation, until the view is removed.
        return mRootView.getParent() != null;
    }

    public void dismiss() {
        // The flag stops a second tap during the exit animation from scheduling another removal.
        if (mIsDismissing || !isShowing()) {
            return;
        }
        mIsDismissing = true;
        Animation out = AnimationUtils.loadAnimation(mContext, AlertAnimateUtil.getAnimationResource(mGravity, false));
        mContentContainer.startAnimation(out);
        // Removal waits for the exit animation's duration so the animation plays in full.
        mDecorView.postDelayed(() -> {
            mDecorView.removeView(mRootView);
            mIsDismissing = false;
        }, out.getDuration());
    }

    private int dp(int dp) {
        // Rounds half up: 270dp at density 2.625 is 708.75, giving 709.
        return (int) (dp * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }
}
