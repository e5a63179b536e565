// Device stand-in (Robolectric shadow of android.hardware.Camera): the camera sees an image file instead of the world.
// show(file) puts a picture before the lens; while the preview runs, each frame the app asks for (one-shot or
// continuous preview callback) is that picture, scaled to fit the preview size on a white ground, as NV21 (the
// camera's default preview format), delivered on the main looper at the frame rate (every 1/30 s of looper time).
// Without a picture the camera delivers nothing. Open/parameters/release are Robolectric's ShadowCamera.
package host.app;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    private static final long FRAME_MS = 33;
    private static final List<ShadowDeviceCamera> open = new ArrayList<>();
    private static BufferedImage picture;

    @RealObject private Camera real;
    private Camera.PreviewCallback callback;
    private boolean oneShot;
    private boolean frameDue;

    /** Puts the picture in the file before the lens (null: nothing). */
    public static void show(File file) throws IOException {
        BufferedImage image = null;
        if (file != null) {
            image = ImageIO.read(file);
            if (image == null) {
                throw new IOException("not an image file: " + file);
            }
        }
        picture = image;
        for (ShadowDeviceCamera c : new ArrayList<>(open)) {
            c.nextFrame();
        }
    }

    @Resetter
    public static void reset() {
        open.clear();
        picture = null;
    }

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        if (!open.contains(this)) {
            open.add(this);
        }
        nextFrame();
    }

    @Override
    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        open.remove(this);
    }

    @Override
    @Implementation
    protected void release() {
        stopPreview();
        super.release();
    }

    @Override
    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback cb) {
        super.setPreviewCallback(cb);
        callback = cb;
        oneShot = false;
        nextFrame();
    }

    @Override
    @Implementation
    protected void setOneShotPreviewCallback(Camera.PreviewCallback cb) {
        super.setOneShotPreviewCallback(cb);
        callback = cb;
        oneShot = true;
        nextFrame();
    }

    private void nextFrame() {
        if (frameDue || callback == null || picture == null || !isPreviewing()) {
            return;
        }
        frameDue = true;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            frameDue = false;
            Camera.PreviewCallback cb = callback;
            if (cb == null || picture == null || !isPreviewing()) {
                return;
            }
            if (oneShot) {
                callback = null;
            } else {
                nextFrame();
            }
            Camera.Size size = real.getParameters().getPreviewSize();
            cb.onPreviewFrame(nv21(picture, size.width, size.height), real);
        }, FRAME_MS);
    }

    /** The picture scaled to fit width x height on white, as NV21: the luma plane, then interleaved V/U (grey). */
    static byte[] nv21(BufferedImage image, int width, int height) {
        BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
        int w = (int) (image.getWidth() * scale);
        int h = (int) (image.getHeight() * scale);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(image, (width - w) / 2, (height - h) / 2, w, h, null);
        g.dispose();
        byte[] out = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = frame.getRGB(x, y);
                int luma = (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
                out[y * width + x] = (byte) luma;
            }
        }
        java.util.Arrays.fill(out, width * height, out.length, (byte) 128);
        return out;
    }
}
