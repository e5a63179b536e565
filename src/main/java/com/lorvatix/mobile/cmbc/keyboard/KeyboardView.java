/*
 * Paints the current Keyboard and repaints only the changed keys where it can. On a
 * hardware-accelerated canvas every frame draws all keys directly; in software mode the keys go
 * into an off-screen ARGB_8888 bitmap kept between frames, which is updated fully or only for
 * dirtyKeys and then copied to the screen. refresh and invalidateKey set fullRedraw and dirtyKeys,
 * and drawKeyboard uses them and then resets them. Each key is drawn in its own coordinates: its
 * DrawablePair drawable scaled to fit, then a label or a style icon.
 */
package com.lorvatix.mobile.cmbc.keyboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.lorvatix.mobile.cmbc.utils.DrawableUtils;
import com.lorvatix.mobile.cmbc.utils.SystemUtils;
import com.lorvatix.mobile.cmbc.utils.TextMeasureUtils;

import java.util.HashSet;
import java.util.Set;

public class KeyboardView extends View {
    protected Keyboard keyboard;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Off-screen bitmap for software drawing, sized to the view and bound to bufferCanvas; null
     * until the first software draw and again after release.
     */
    private Bitmap buffer;
    private Canvas bufferCanvas = new Canvas();
    private boolean fullRedraw = false;
    /**
     * Keys waiting to be repainted; Key2 keeps Object's equals, so each key is tracked by
     * reference and held at most once.
     */
    private Set<Key2> dirtyKeys = new HashSet<>();
    private Rect dirtyRect = new Rect();
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    boolean upperCase = false;
    /**
     * Controls Key2's pressed look: getDrawable, getTextColor and the first argument of
     * getStyleDrawable give pressed variants only while this is true.
     */
    public boolean keyAnimation = false;

    public KeyboardView(Context context) {
        super(context, null);
    }

    private void refresh() {
        // Pending key rectangles are dropped because the whole view will be repainted; invalidate
        // runs on the main thread and postInvalidate on any other.
        this.dirtyKeys.clear();
        this.fullRedraw = true;
        if (SystemUtils.isMainThread()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    private void drawKeyboard(Canvas canvas) {
        if (keyboard == null) {
            return;
        }
        boolean isHardwareAccelerated = canvas.isHardwareAccelerated();
        Drawable background = getBackground();
        // Only the dirty keys are redrawn when no full redraw is pending
        boolean hasDirtyKeys = !fullRedraw && !dirtyKeys.isEmpty();

        // A hardware canvas holds no pixels from earlier frames, so it repaints every key even
        // when only some are dirty.
        if (!hasDirtyKeys || isHardwareAccelerated) {
            // In software mode the buffer is cleared to transparent and the view background is
            // painted into it, and CLEAR mode ignores the color given; with hardware the View
            // draws its background itself before onDraw.
            if (!isHardwareAccelerated && background != null) {
                canvas.drawColor(0xFF000000, PorterDuff.Mode.CLEAR);
                background.draw(canvas);
            }

            for (Key2 key : keyboard.keys) {
                drawKey(canvas, key, paint);
            }
        } else {
            for (Key2 key : dirtyKeys) {
                // Keys marked while a different keyboard was shown are skipped.
                if (!keyboard.containsKey(key)) {
                    continue;
                }
                if (background != null) {
                    int left = key.drawBounds.left;
                    int top = key.drawBounds.top;
                    // dirtyRect equals drawBounds, so left 10, top 20 and a 100 by 60 key give 10,
                    // 20, 110, 80; the clip keeps the clear and the background redraw inside that
                    // key.
                    dirtyRect.set(left, top, key.drawBounds.width() + left, key.drawBounds.height() + top);
                    canvas.save();
                    canvas.clipRect(dirtyRect);
                    canvas.drawColor(0xFF000000, PorterDuff.Mode.CLEAR);
                    background.draw(canvas);
                    canvas.restore();
                }
                drawKey(canvas, key, paint);
            }
        }
        // The keyboard's own background is drawn after the keys, so it lies on top of them.
        drawKeyboardBackground(canvas);
        dirtyKeys.clear();
        fullRedraw = false;
    }

    private static void drawDrawableAt(Canvas canvas, Drawable drawable, int translateX, int translateY, int boundsRight, int boundsBottom) {
        canvas.translate(translateX, translateY);
        drawable.setBounds(0, 0, boundsRight, boundsBottom);
        drawable.draw(canvas);
        canvas.translate(-translateX, -translateY);
    }

    private void drawKey(Canvas canvas, Key2 key, Paint paint) {
        float left = key.drawBounds.left;
        float top = key.drawBounds.top;
        // Moving the origin to the key's top-left lets the helpers work in key coordinates; the
        // reverse translate at the end must match it.
        canvas.translate(left, top);
        Drawable drawable = key.getDrawable(keyAnimation);
        if (drawable != null) {
            drawKeyDrawable(canvas, key, drawable);
        }
        drawKeyLabel(canvas, key, paint);
        canvas.translate(-left, -top);
    }

    private void drawKeyDrawable(Canvas canvas, Key2 key, Drawable drawable) {
        int keyWidth = key.drawBounds.width();
        int keyHeight = key.drawBounds.height();
        int targetWidth = keyWidth;
        int targetHeight = keyHeight;
        int offsetX = 0;
        int offsetY = 0;

        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();

        // Scale the drawable to fit the key while keeping its aspect ratio, centered
        if (intrinsicWidth != -1 || intrinsicHeight != -1) {
            // Example: a 100 by 60 key and a 50 by 50 drawable give scales 2 and 1.2, and the
            // smaller one yields 60 by 60 drawn 20 px from the left and 0 from the top. Only when
            // both intrinsic sizes are -1 does the drawable fill the whole key.
            float scaleX = keyWidth / (float) intrinsicWidth;
            float scaleY = keyHeight / (float) intrinsicHeight;
            float scale = Math.min(scaleX, scaleY);
            targetWidth = (int) (scale * intrinsicWidth);
            targetHeight = (int) (scale * intrinsicHeight);
            offsetX = (keyWidth - targetWidth) / 2;
            offsetY = (keyHeight - targetHeight) / 2;
        }

        // Bitmaps are copied from the full bitmap into the target rectangle, so the drawable's own
        // bounds play no part on this path.
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            srcRect.set(0, 0, intrinsicWidth, intrinsicHeight);
            dstRect.set(0, 0, targetWidth, targetHeight);
            canvas.translate(offsetX, offsetY);
            canvas.drawBitmap(bitmap, srcRect, dstRect, null);
        } else {
            Rect bounds = drawable.getBounds();
            // Bounds are reset only when the right or bottom edge differs from the target size.
            if (bounds.right != targetWidth || bounds.bottom != targetHeight) {
                bounds.set(0, 0, targetWidth, targetHeight);
            }
            canvas.translate(offsetX, offsetY);
            drawable.draw(canvas);
        }
        canvas.translate(-offsetX, -offsetY);
    }


    private static void normalizePaintAlpha(Paint paint) {
        int color = paint.getColor();
        int alpha = paint.getAlpha();
        paint.setARGB(alpha * 255 / 255, Color.red(color), Color.green(color), Color.blue(color));
    }

    private void releaseBuffer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            bufferCanvas.setBitmap(null);
        }
        bufferCanvas.setMatrix(null);
        if (buffer != null) {
            buffer.recycle();
            buffer = null;
        }
    }

    private void drawKeyboardBackground(Canvas canvas) {
        Drawable background = keyboard.background;
        if (background != null) {
            background.setBounds(0, 0, keyboard.width, keyboard.height);
            background.draw(canvas);
        }
    }

    private void drawKeyLabel(Canvas canvas, Key2 key, Paint paint) {
        int keyWidth = key.drawBounds.width();
        int keyHeight = key.drawBounds.height();
        float centerX = 0.5F * keyWidth;
        float centerY = 0.5F * keyHeight;

        Drawable styledDrawable = key.getStyleDrawable(keyAnimation, upperCase);
        String label = key.getLabel(upperCase);

        // The label branch and the icon branch exclude each other, so a key with both a label and
        // a style drawable, or with neither, gets nothing drawn here.
        if (styledDrawable == null && label != null) {
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(key.getStyle().textSize);

            float baseline = centerY + ((float) TextMeasureUtils.getTextHeight(paint, label)) / 2.0F;
            paint.setTextAlign(Paint.Align.CENTER);
            // Shrink the label so that it fits into 90% of the key width
            float saturation = Math.min(1.0F, (float) keyWidth * 0.9F / (float) TextMeasureUtils.getTextWidth(label, paint));
            paint.setTextSize(paint.getTextSize() * saturation);

            paint.setColor(key.getTextColor(keyAnimation));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                DrawableUtils.applyTint(paint, key.getTextColor(keyAnimation));
            }

            paint.clearShadowLayer();
            normalizePaintAlpha(paint);
            canvas.drawText(label, 0, label.length(), centerX, baseline, paint);

            paint.clearShadowLayer();
            paint.setTextScaleX(1.0F);
            paint.setColorFilter(null);
        }

        if (label == null && styledDrawable != null) {
            int intrinsicWidth = styledDrawable.getIntrinsicWidth();
            int intrinsicHeight = styledDrawable.getIntrinsicHeight();

            // A zero intrinsic width or height skips the icon, which keeps the aspect-ratio
            // division away from zero.
            if (intrinsicWidth != 0 && intrinsicHeight != 0) {
                float aspectRatio = 1.0F * (float) intrinsicWidth / (float) intrinsicHeight;
                // Example: a 100 px tall key with scale 0.523 gets 52 px, and a 48 by 24 drawable
                // (ratio 2) then needs 104 px, which on a 100 px wide key is capped to 90 with
                // height 45, placed 5 px from the left and 27 from the top.
                int drawHeight = (int) ((float) keyHeight * key.getTextScale(KeyboardUtils.isWide(keyboard.kind)));
                int drawWidth = (int) ((float) drawHeight * aspectRatio);

                if ((float) drawWidth > (float) keyWidth * 0.9F) {
                    drawWidth = (int) ((float) keyWidth * 0.9F);
                    drawHeight = (int) ((float) drawWidth / aspectRatio);
                }

                int left = (keyWidth - drawWidth) / 2;
                int top = (keyHeight - drawHeight) / 2;
                drawDrawableAt(canvas, styledDrawable, left, top, drawWidth, drawHeight);
            }
        }
    }

    public final void invalidateKey(Key2 key) {
        if (keyboard == null) {
            return;
        }
        // A pending full redraw already covers this key, and a null key has nothing to mark.
        if (fullRedraw || key == null) {
            return;
        }
        // The key is not checked against the current keyboard here; drawKeyboard skips keys that
        // are not in it.
        dirtyKeys.add(key);
        int left = key.drawBounds.left;
        int top = key.drawBounds.top;
        if (SystemUtils.isMainThread()) {
            invalidate(left, top, key.drawBounds.width() + left, key.drawBounds.height() + top);
        } else {
            postInvalidate(left, top, key.drawBounds.width() + left, key.drawBounds.height() + top);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        releaseBuffer();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas.isHardwareAccelerated()) {
            drawKeyboard(canvas);
            return;
        }

        // Software rendering: keys are drawn into an off-screen buffer that is then copied
        boolean needRefresh = fullRedraw || !dirtyKeys.isEmpty();
        boolean bufferReallocated = false;
        // With nothing dirty and a buffer present, the cached bitmap is copied unchanged.
        if (needRefresh || buffer == null) {
            int currentHeight = getHeight();
            int currentWidth = getWidth();
            if (currentHeight != 0 && currentWidth != 0) {
                if (buffer == null || buffer.getWidth() != currentWidth || buffer.getHeight() != currentHeight) {
                    releaseBuffer();
                    buffer = Bitmap.createBitmap(currentWidth, currentHeight, Bitmap.Config.ARGB_8888);
                    bufferReallocated = true;
                }
            }

            if (bufferReallocated) {
                // A new bitmap is empty, so every key must be drawn into it, not just the dirty
                // ones.
                fullRedraw = true;
                bufferCanvas.setBitmap(buffer);
            }

            drawKeyboard(bufferCanvas);
        }
        canvas.drawBitmap(buffer, 0.0F, 0.0F, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (keyboard == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(keyboard.width, keyboard.height);
    }

    public final void setKeyAnimation(boolean keyAnimation) {
        this.keyAnimation = keyAnimation;
    }

    public final void setKeyboard(Keyboard keyboard) {
        this.keyboard = keyboard;
        // A full redraw and a new layout pass follow because the new keyboard may differ in size
        // and keys.
        this.refresh();
        this.requestLayout();
    }

    public final void setUpperCase(boolean isUpperCase) {
        if (this.upperCase == isUpperCase) {
            return;
        }
        this.upperCase = isUpperCase;
        // Labels and style icons may change with the case flag, so all keys are repainted.
        this.refresh();
    }
}
