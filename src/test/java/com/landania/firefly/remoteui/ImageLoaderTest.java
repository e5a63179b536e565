package com.landania.firefly.remoteui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.landania.firefly.utils.images.ImageLoader;
import com.landania.firefly.utils.images.OnMultiImageListener;
import com.landania.firefly.utils.images.core.RxImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import host.bank.BankServer;
import host.bank.RemoteUiArea;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private BankServer bank;

    /**
     * Each test starts its own server; stopping it frees the port.
     */
    @After
    public void stop() {
        bank.stop();
    }

    /**
     * A blank square PNG whose width identifies which image a view got.
     */
    private static byte[] png(int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static int shown(ImageView view) {
        // 0 when the view holds no bitmap drawable.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    /** Memory, disk (seeded from the assets) and network; a prefetch of a list; clearing the caches. */
    @Test
    public void displaysFromMemoryDiskAndNetwork() throws Exception {
        bank = new BankServer(0, new RemoteUiArea());
        bank.putFile("loans.png", png(16));
        bank.putFile("fx.png", png(12));
        bank.putFile("gold.png", png(10));
        Application app = RemoteUiTestSupport.start(bank, new RemoteUiTestSupport.Recorder());
        ImageLoader loader = ImageLoader.getInstance();
        // transfer.png is not put on the server; the 8-pixel image comes from the assets copied
        // into the disk cache.
        String transfer = bank.url() + "/files/transfer.png";

        ImageView fromDisk = new ImageView(app);
        loader.displayImageByName(app, fromDisk, "transfer.png", com.landania.firefly.R.drawable.fw_default_menu);
        RemoteUiTestSupport.await(() -> shown(fromDisk) == 8); // an asset icon, copied into the disk cache at init
        ImageView fromMemory = new ImageView(app);
        // By full URL, this finds the bitmap the name lookup put in memory, so name and URL share
        // a cache key.
        loader.displayImage(app, fromMemory, transfer);
        assertEquals(8, shown(fromMemory)); // at once, without a worker thread

        ImageView fromNetwork = new ImageView(app);
        loader.displayImageByName(app, fromNetwork, "loans.png", com.landania.firefly.R.drawable.fw_default_menu);
        RemoteUiTestSupport.await(() -> shown(fromNetwork) == 16);
        AtomicReference<Bitmap> got = new AtomicReference<>();
        RxImageLoader.getInstance().getImageByName("loans.png", new RxImageLoader.ImageRequestListener() {
            public void onSuccess(Bitmap response) {
                got.set(response);
            }

            public void onError(Throwable error) {
            }
        });
        // Read without waiting: the listener is called at once because loans.png is already
        // cached.
        assertEquals(16, got.get().getWidth());

        List<String> done = new ArrayList<>();
        loader.getMultiImage(app, new ArrayList<>(Arrays.asList("fx.png", "gold.png")), new OnMultiImageListener() {
            public void onFinish(ArrayList<String> successList) {
                done.addAll(successList);
            }

            public void onError(Throwable throwable) {
                done.add("error " + throwable);
            }
        });
        RemoteUiTestSupport.await(() -> !done.isEmpty());
        assertEquals(2, done.size());
        assertEquals(12, loader.getDrawableByName(app, "fx.png").getIntrinsicWidth());
        // The prefetch cached gold.png under its full URL.
        assertEquals(10, RxImageLoader.getInstance().getBitmapByUrl(bank.url() + "/files/gold.png").getWidth());

        loader.clearCache();
        // After clearing, the lookup by URL finds nothing.
        assertNull(RxImageLoader.getInstance().getBitmapByUrl(bank.url() + "/files/gold.png"));
        ImageView again = new ImageView(app);
        loader.displayImageByName(app, again, "gold.png");
        RemoteUiTestSupport.await(() -> shown(again) == 10); // fetched anew and cached again
        assertTrue(RxImageLoader.getInstance().getBitmapByUrl(bank.url() + "/files/gold.png") != null);
    }
}
