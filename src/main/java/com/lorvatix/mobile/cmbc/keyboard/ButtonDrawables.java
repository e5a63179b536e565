package com.lorvatix.mobile.cmbc.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.lorvatix.mobile.cmbc.utils.DisplayUtils;

/**
 * The keyboard's images, drawn in code: key backgrounds (released/pressed), key icons,
 * the key-preview bubbles, the overlays drawn over the keys and the logo of the space key.
 */
public final class ButtonDrawables {
    private static final int WHITE = 0xFFFFFFFF;
    private static final int LIGHT = 0xFFE4E7EB;
    private static final int FUNCTION = 0xFFADB3BC;
    private static final int FUNCTION_PRESSED = 0xFF8E949C;
    private static final int ACCENT = 0xFF2F6FDE;
    private static final int ICON = 0xFF000000;
    private static final int ICON_PRESSED = 0xFF555555;

    // Icons: [0] released, [1] pressed
    final Drawable[] checkDrawablesAlias;
    final Drawable[] dotDrawables;
    final Drawable[] cornerDrawables;
    final Drawable[] edgeDrawables;
    final Drawable[] arrowDrawables;
    final Drawable[] checkDrawables;
    final Drawable dividerDrawable;

    // Key backgrounds
    final DrawablePair focused;
    final DrawablePair pressed;
    final DrawablePair disabled;
    final DrawablePair selected;
    final DrawablePair normal;
    final DrawablePair hovered;
    final DrawablePair checked;

    // Key preview bubbles: off the left edge, off the right edge, centred
    final Drawable borderDrawable;
    final Drawable backgroundDrawable;
    final Drawable fillDrawable;

    // Transparent overlays drawn after the keys (wide and standard keyboards)
    final Drawable emptyDrawable;
    final Drawable placeholderDrawable;

    /** Image of the space key when blank space is on. */
    public final Drawable logo;

    private final float radius;

    public ButtonDrawables(Context context) {
        radius = DisplayUtils.dpToPx(context, 5);
        int size = DisplayUtils.dpToPx(context, 24);

        checkDrawablesAlias = icons(Icon.CHECK, size);
        dotDrawables = icons(Icon.DELETE, size);
        cornerDrawables = icons(Icon.SHIFT, size);
        edgeDrawables = icons(Icon.SHIFT_ON, size);
        arrowDrawables = icons(Icon.DELETE, size);
        checkDrawables = icons(Icon.CHECK, size);
        dividerDrawable = new Icon(Icon.SPACE, ICON, size);

        normal = pair(WHITE, FUNCTION);
        pressed = pair(FUNCTION, WHITE);
        disabled = pair(FUNCTION, FUNCTION_PRESSED);
        focused = pair(FUNCTION, FUNCTION_PRESSED);
        selected = pair(WHITE, LIGHT);
        hovered = pair(LIGHT, FUNCTION);
        checked = pair(WHITE, LIGHT);

        borderDrawable = bubble();
        backgroundDrawable = bubble();
        fillDrawable = bubble();

        emptyDrawable = new ColorDrawable(0);
        placeholderDrawable = new ColorDrawable(0);

        logo = new Icon(Icon.LOCK, ACCENT, size);
    }

    private static Drawable[] icons(int kind, int size) {
        return new Drawable[]{new Icon(kind, ICON, size), new Icon(kind, ICON_PRESSED, size)};
    }

    private Drawable rounded(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    private DrawablePair pair(int normalColor, int pressedColor) {
        return new DrawablePair(rounded(normalColor), rounded(pressedColor));
    }

    private Drawable bubble() {
        GradientDrawable drawable = (GradientDrawable) rounded(WHITE);
        drawable.setStroke(2, FUNCTION);
        return drawable;
    }

    /** A simple line icon drawn into its bounds. */
    static final class Icon extends Drawable {
        static final int CHECK = 0;
        static final int DELETE = 1;
        static final int SHIFT = 2;
        static final int SHIFT_ON = 3;
        static final int SPACE = 4;
        static final int LOCK = 5;

        private final int kind;
        private final int size;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        Icon(int kind, int color, int size) {
            this.kind = kind;
            this.size = size;
            paint.setColor(color);
            paint.setStrokeWidth(Math.max(2f, size / 12f));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(kind == SHIFT_ON ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float w = b.width();
            float h = b.height();
            float x = b.left;
            float y = b.top;
            path.reset();
            switch (kind) {
                case CHECK:
                    path.moveTo(x + w * .15f, y + h * .55f);
                    path.lineTo(x + w * .4f, y + h * .8f);
                    path.lineTo(x + w * .85f, y + h * .25f);
                    break;
                case DELETE:
                    path.moveTo(x + w * .35f, y + h * .2f);
                    path.lineTo(x + w * .9f, y + h * .2f);
                    path.lineTo(x + w * .9f, y + h * .8f);
                    path.lineTo(x + w * .35f, y + h * .8f);
                    path.lineTo(x + w * .1f, y + h * .5f);
                    path.close();
                    path.moveTo(x + w * .5f, y + h * .38f);
                    path.lineTo(x + w * .72f, y + h * .62f);
                    path.moveTo(x + w * .72f, y + h * .38f);
                    path.lineTo(x + w * .5f, y + h * .62f);
                    break;
                case SHIFT:
                case SHIFT_ON:
                    path.moveTo(x + w * .5f, y + h * .1f);
                    path.lineTo(x + w * .9f, y + h * .5f);
                    path.lineTo(x + w * .68f, y + h * .5f);
                    path.lineTo(x + w * .68f, y + h * .9f);
                    path.lineTo(x + w * .32f, y + h * .9f);
                    path.lineTo(x + w * .32f, y + h * .5f);
                    path.lineTo(x + w * .1f, y + h * .5f);
                    path.close();
                    break;
                case SPACE:
                    path.moveTo(x + w * .1f, y + h * .45f);
                    path.lineTo(x + w * .1f, y + h * .7f);
                    path.lineTo(x + w * .9f, y + h * .7f);
                    path.lineTo(x + w * .9f, y + h * .45f);
                    break;
                default: // LOCK
                    path.addRect(x + w * .2f, y + h * .45f, x + w * .8f, y + h * .9f, Path.Direction.CW);
                    path.moveTo(x + w * .32f, y + h * .45f);
                    path.lineTo(x + w * .32f, y + h * .28f);
                    path.quadTo(x + w * .5f, y, x + w * .68f, y + h * .28f);
                    path.lineTo(x + w * .68f, y + h * .45f);
                    break;
            }
            canvas.drawPath(path, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
