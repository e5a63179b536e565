// Device stand-in (Robolectric shadow of android.view.SurfaceView): a device's display gives a SurfaceView its
// surface once the view is in a window and takes it away when it leaves; Robolectric's own shadow never does. This one
// tells the holder's callbacks (surfaceCreated + surfaceChanged on attach, surfaceDestroyed on detach), so an app
// that starts its camera preview when the surface exists (the QR scanner) runs as on a device.
package host.app;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDeviceSurfaceView extends ShadowSurfaceView {
    @RealObject private SurfaceView real;

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        FakeSurfaceHolder holder = getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
            cb.surfaceCreated(holder);
            // Sizes are taken at attach, 0 until first layout; a device reports the laid-out size.
            cb.surfaceChanged(holder, PixelFormat.OPAQUE, real.getWidth(), real.getHeight());
        }
        real.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                real.removeOnAttachStateChangeListener(this);
                for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
                    cb.surfaceDestroyed(holder);
                }
            }
        });
    }
}
