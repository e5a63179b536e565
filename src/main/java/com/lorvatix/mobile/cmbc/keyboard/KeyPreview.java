/*
 * Draws a single key preview: a drawable picked by state, stretched over the whole view, then the
 * text centered in black. Its size comes only from the Info it holds, both when measuring and when
 * drawing, so a new Info shows only after a new measure and draw.
 */
package com.lorvatix.mobile.cmbc.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.lorvatix.mobile.cmbc.utils.DisplayUtils;
import com.lorvatix.mobile.cmbc.utils.DrawableUtils;
import com.lorvatix.mobile.cmbc.utils.TextMeasureUtils;

final class KeyPreview extends View {
    private final ButtonDrawables drawables;
    /**
     * Shared between draws; its size and color are set again on each onDraw and its color filter
     * is cleared at the end.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Info info;

    KeyPreview(Context context, Info info, ButtonDrawables drawables) {
        super(context);
        this.info = info;
        this.drawables = drawables;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        Drawable drawable;
        // state 0 uses borderDrawable, 1 uses backgroundDrawable, and any other value uses
        // fillDrawable.
        switch (info.state) {
            case 0:
                drawable = drawables.borderDrawable;
                break;
            case 1:
                drawable = drawables.backgroundDrawable;
                break;
            default:
                drawable = drawables.fillDrawable;
                break;
        }

        drawable.setBounds(0, 0, info.width, info.height);
        drawable.draw(canvas);

        int width = info.width;
        int height = info.height;
        int centerX = width / 2;
        int centerY = height / 2;
        String text = info.text;
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(DisplayUtils.spToPx(getContext(), 40));

        // The baseline centers the text vertically using the height measured at the full 40 sp
        // size, before the shrink below.
        float baseline = centerY + ((float) TextMeasureUtils.getTextHeight(textPaint, text)) / 2.0F;
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Shrink the text so that it fits into 90% of the preview width
        float saturation = Math.min(1.0F, (((float) width) * 0.9F) / ((float) TextMeasureUtils.getTextWidth(text, textPaint)));
        textPaint.setTextSize(saturation * textPaint.getTextSize());
        textPaint.setColor(Color.BLACK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DrawableUtils.applyTint(textPaint, Color.BLACK);
        }
        canvas.drawText(text, 0, text.length(), (float) centerX, baseline, textPaint);
        // Removes any color filter the tint call left on the shared paint, so the next draw starts
        // without one.
        textPaint.setColorFilter(null);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Parent measure specs are ignored; the view is always exactly info.width by info.height.
        setMeasuredDimension(this.info.width, this.info.height);
    }

    static final class Info {
        final int row;
        final int column;
        final int width;
        final int height;
        final int state;
        final String text;
        final int textSize;
        final int padding;

        Info(int row, int column, int width, int height, int state, String text, int textSize, int padding) {
            this.row = row;
            this.column = column;
            this.width = width;
            this.height = height;
            this.state = state;
            this.text = text;
            this.textSize = textSize;
            this.padding = padding;
        }
    }
}
