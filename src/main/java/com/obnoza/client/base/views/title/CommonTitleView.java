package com.obnoza.client.base.views.title;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnoza.client.R;

/**
 * 通用标题栏：左侧返回按钮 + 标题（布局里的 android:text）
 */
public class CommonTitleView extends RelativeLayout {

    private ILeftTitleListener mLeftTitleListener;

    public CommonTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_common_title, this, true);
        // Reads android:text from the layout tag; when it is not set, the title stays empty.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        ((TextView) findViewById(R.id.tv_common_title)).setText(a.getText(0));
        // The TypedArray must be recycled once it has been read.
        a.recycle();
        findViewById(R.id.iv_common_title_back).setOnClickListener(v -> {
            // Taps before a listener is set do nothing; the back button never finishes the
            // activity on its own.
            if (mLeftTitleListener != null) {
                mLeftTitleListener.onClick();
            }
        });
    }

    public void setOnLeftClickListener(ILeftTitleListener listener) {
        mLeftTitleListener = listener;
    }
}
