/*
 * Custom title bar that inflates a layout found by name through ResourceManager and exposes
 * setters for the title, back, close and two right buttons. Every constructor first calls
 * initView, which caches the child views; most setters then use those views without null checks.
 * The attribute constructor also applies the XML title and background and makes the back button
 * finish the hosting Activity.
 */
package com.landania.firefly.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landania.firefly.R;
import com.landania.firefly.resource.ResourceManager;
import com.landania.firefly.utils.CMBCLog;

public class TitleBarView extends RelativeLayout {
    private static final String TAG = "TitleBarView";
    /**
     * Pass this as drawableId to setBack or setClose to strip the button background so only its
     * text shows.
     */
    public static final int BTN_ONLY_TEXT = -1;
    /**
     * Zero means no resource: setters given this id leave the current background as it is.
     */
    public static final int BTN_IS_NULL = 0;
    private TextView mTvBack, mTvClose, mTvTitle, mTvRight, mTvRight2;
    private TextView mTvBackExtra;
    private ViewGroup mLlBack;
    private ViewGroup mTitleBar;
    private Context mContext;
    private ResourceManager mResourceManager;


    public TitleBarView(Context context) {
        super(context);
        this.initView(context);
    }

    public TitleBarView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context);
        // A missing background attribute comes back null, and setBackground then falls back to the
        // default title bar colour.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.fw_TitleBarView);
        String name = ta.getString(R.styleable.fw_TitleBarView_fw_titleName);
        Drawable background = ta.getDrawable(R.styleable.fw_TitleBarView_fw_background);
        this.setBackground(background);
        this.setTitle(name);

        // Casts the stored context to Activity on click. If the view was created with a
        // non-Activity context, the cast fails and is only logged, so the click does nothing.
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Activity activity = (Activity) mContext;
                    activity.finish();
                } catch (Exception e) {
                    CMBCLog.e(TAG, e.getMessage(), e);
                }
            }
        };

        // BTN_IS_NULL keeps the back button's layout background; only the finishing listener is
        // attached, to both back views.
        this.setBack(null, BTN_IS_NULL, listener);

        // Recycled only after every attribute value has been read; the TypedArray must not be used
        // afterwards.
        ta.recycle();
    }

    public TitleBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initView(context);
    }


    private View initView(Context context) {
        mContext = context;
        mResourceManager = ResourceManager.getInstance(context);
        // Inflating with this view as root attaches the layout's views to this RelativeLayout, so
        // the findViewById calls below search the inflated content.
        View view = View.inflate(context, mResourceManager.getLayoutId("fw_view_titlebar"), this);
        mTitleBar = (ViewGroup) findViewById(mResourceManager.getId("titlebar_root"));
        mLlBack = (ViewGroup) findViewById(mResourceManager.getId("ll_back"));
        mTvBack = (TextView) findViewById(mResourceManager.getId("btn_back"));
        mTvBackExtra = (TextView) findViewById(mResourceManager.getId("tv_back"));
        mTvClose = (TextView) findViewById(mResourceManager.getId("btn_close"));
        mTvTitle = (TextView) findViewById(mResourceManager.getId("tv_title"));
        // A TextView must be in the selected state for marquee ellipsizing to scroll long text.
        mTvTitle.setSelected(true);
        mTvRight = (TextView) findViewById(mResourceManager.getId("btn_right"));
        mTvRight2 = (TextView) findViewById(mResourceManager.getId("btn_right_2"));
        return view;
    }

    public void setBackground(int resid) {
        // Zero is never a valid resource id, so it is treated as "keep the current background".
        if (resid != 0) {
            mTitleBar.setBackgroundResource(resid);
        }
    }

    @Override
    public void setBackground(Drawable background) {
        // The superclass constructor can call setBackground before initView has run, while
        // mTitleBar is still null; in that case the call goes to the RelativeLayout itself.
        if (mTitleBar == null) {
            super.setBackground(background);
            return;
        }
        if (background == null) {
            // Null falls back to the named colour resource, so this path never leaves the bar
            // without a background.
            mTitleBar.setBackgroundColor(getResources().getColor(mResourceManager.getColorId("fw_titlebar_bg")));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mTitleBar.setBackground(background);
        } else {
            mTitleBar.setBackgroundDrawable(background);
        }
    }

    /**
     * 设置标题的文本
     *
     * @param name
     */
    public void setTitle(String name) {
        // A null name shows empty text, because TextView treats null as an empty string.
        mTvTitle.setText(name);
    }

    public void setTitleColor(int titleColor) {
        mTvTitle.setTextColor(titleColor);
    }

    /**
     * 设置标题的文本
     *
     * @param resId R.string.xxx 类型的
     */
    public void setTitle(int resId) {
        if (resId != 0) {
            mTvTitle.setText(resId);
        }
    }

    /**
     * 获取当前标题名
     *
     * @return
     */
    public String getTitleName() {
        if (mTvTitle == null) {
            return null;
        } else {
            return mTvTitle.getText().toString();
        }
    }


    /**
     * 设置返回键样式
     *
     * @param drawableId 返回键的样式
     */
    public void setBack(int drawableId) {
        setBack(null, drawableId, null);
    }

    public void setBack(OnClickListener listener) {
        setBack(null, BTN_IS_NULL, listener);
    }

    /**
     * 设置返回键样式
     */
    public void setBack(String name, int drawableId) {
        setBack(name, drawableId, null);
    }

    /**
     * 设置返回键样式
     *
     * @param drawable 返回键的样式，动态传入drawable。这种方式可以样式和文字都变换
     */
    public void setBack(String name, Drawable drawable, OnClickListener listener) {
        if (name != null) {
            mTvBack.setText(name);
        }
        if (drawable != null) {
            // Unlike the int overload, there is no text-only mode here: a null drawable just
            // leaves the background unchanged.
            mTvBack.setBackgroundDrawable(drawable);
        }
        if (listener != null) {
            mTvBack.setOnClickListener(listener);
            // The back button and the extra back text share the listener, so tapping either one
            // triggers it. A null listener keeps whatever was set before.
            mTvBackExtra.setOnClickListener(listener);
        }
    }

    public void setBack(String name, int drawableId, OnClickListener listener) {
        if (name != null) {
            mTvBack.setText(name);
        }
        // There are three cases. BTN_ONLY_TEXT (-1) removes the background, BTN_IS_NULL (0) leaves
        // it, and any other value is applied as a drawable resource. For example, setBack("返回",
        // -1, l) shows plain text with listener l.
        if (drawableId != BTN_ONLY_TEXT) {
            if (drawableId != BTN_IS_NULL) {
                mTvBack.setBackgroundResource(drawableId);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mTvBack.setBackground(null);
            } else {
                mTvBack.setBackgroundDrawable(null);
            }
        }
        if (listener != null) {
            mTvBack.setOnClickListener(listener);
            mTvBackExtra.setOnClickListener(listener);
        }
    }

    /**
     * 是否显示返回键
     *
     * @param flag
     */
    public void setBackVisibility(boolean flag) {
        // Only the button view is hidden; the extra back text keeps its visibility and listener.
        if (flag) {
            mTvBack.setVisibility(View.VISIBLE);
        } else {
            mTvBack.setVisibility(View.GONE);
        }
    }

    public void setBackOnlyText(String name, OnClickListener listener) {
        // A null name makes this a no-op, so neither the background nor the listener changes.
        if (name != null) {
            setBack(name, BTN_ONLY_TEXT, listener);
        }
    }

    /**
     * 设置关闭按钮的样式
     *
     * @param drawableId 关闭按钮的样式
     */
    public void setClose(int drawableId) {
        setClose(null, drawableId, null);
    }

    public void setClose(OnClickListener listener) {
        setClose(null, BTN_IS_NULL, listener);
    }

    /**
     * 设置关闭按钮的样式
     *
     * @param drawableId 关闭按钮的样式
     */
    public void setClose(String name, int drawableId) {
        setClose(name, drawableId, null);
    }

    public void setClose(String name, int drawableId, OnClickListener listener) {
        if (name != null) {
            mTvClose.setText(name);
        }
        // Same rule as setBack: -1 clears the background, 0 keeps it, and other values set it.
        if (drawableId != BTN_ONLY_TEXT) {
            if (drawableId != BTN_IS_NULL) {
                mTvClose.setBackgroundResource(drawableId);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mTvClose.setBackground(null);
            } else {
                mTvClose.setBackgroundDrawable(null);
            }
        }
        if (listener != null) {
            // Unlike setBack, only the close button itself receives the listener.
            mTvClose.setOnClickListener(listener);
        }
    }

    /**
     * 是否显示关闭按钮
     *
     * @param flag
     */
    public void setCloseVisibility(boolean flag) {
        if (flag) {
            mTvClose.setVisibility(View.VISIBLE);
        } else {
            mTvClose.setVisibility(View.GONE);
        }
    }


    public void setCloseOnlyText(String name, OnClickListener listener) {
        if (name != null) {
            setClose(name, BTN_ONLY_TEXT, listener);
        }
    }

    /**
     * 设置右侧按钮
     */
    public void setRightBtn(String text, int imgResId) {
        setRightBtn(text, imgResId, null);
    }

    public void setRightBtn(String text, OnClickListener listener) {
        setRightBtn(text, BTN_IS_NULL, listener);
    }

    /**
     * 设置右侧按钮
     */
    public void setRightBtn(String text, int imgResId, OnClickListener listener) {
        // The text is always replaced, null included, and the button is made visible even if it
        // was hidden before.
        mTvRight.setText(text);
        // Only BTN_IS_NULL skips the background; this overload has no text-only case.
        if (imgResId != BTN_IS_NULL) {
            mTvRight.setBackgroundResource(imgResId);
        }
        mTvRight.setVisibility(VISIBLE);
        if (listener != null) {
            mTvRight.setOnClickListener(listener);
        }

    }

    /**
     * 设置右侧按钮
     */
    public void setRightBtn(String text, Drawable drawable, OnClickListener listener) {
        mTvRight.setText(text);
        if (drawable != null) {
            mTvRight.setBackgroundDrawable(drawable);
        }
        mTvRight.setVisibility(VISIBLE);
        if (listener != null) {
            mTvRight.setOnClickListener(listener);
        }
    }


    public void setRightBtnVisibility(boolean flag) {
        if (flag) {
            mTvRight.setVisibility(View.VISIBLE);
        } else {
            mTvRight.setVisibility(View.GONE);
        }
    }

    /**
     * 第二个右面的按钮
     */
    public void setRight2Btn(String text, int imgResId) {
        this.setRight2Btn(text, imgResId, null);
    }

    /**
     * 第二个右面的按钮
     */
    public void setRight2Btn(String text, OnClickListener listener) {
        this.setRight2Btn(text, BTN_IS_NULL, listener);
    }

    public void setRight2Btn(String text, int imgResId, OnClickListener listener) {
        mTvRight2.setText(text);
        // Works like setRightBtn for the second right button: zero keeps the background, the
        // button is shown, and a null listener keeps the old one.
        if (imgResId != BTN_IS_NULL) {
            mTvRight2.setBackgroundResource(imgResId);
        }
        mTvRight2.setVisibility(VISIBLE);
        if (listener != null) {
            mTvRight2.setOnClickListener(listener);
        }
    }

    public void setRight2BtnVisibility(boolean flag) {
        if (flag) {
            mTvRight2.setVisibility(View.VISIBLE);
        } else {
            mTvRight2.setVisibility(View.GONE);
        }
    }

}
