// The start command (README "Start"): runs the program in its host, Robolectric. Starts the app backend stand-in
// (or uses the one given by -Dbackend=URL), points the app at it through the service-address setting that
// ServiceUrlReIntercept reads, creates MyApp from the manifest, starts the LAUNCHER activity, runs an optional script
// of user steps (-Dsteps=..., see Screen.run; {sms} = the last code the in-process stand-in printed; the device has a
// fingerprint sensor with one finger enrolled and a secure lock screen, see Screen.fingerprintDevice), prints the
// visible texts of the screen and writes a PNG of it to target/start/screen.png. Not part of the normal test run.
package start;

import appbackend.AppBackend;

import com.obnoza.client.net.retrofit.interceptors.ServiceUrlReIntercept;
import com.obnoza.client.utils.sharedPreferences.SPUtil;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private AppBackend backend;
    private Screen screen;

    @Test
    public void start() throws Exception {
        String backendUrl = System.getProperty("backend");
        if (backendUrl == null) {
            backend = new AppBackend(0, AppBackend.readUsers(AppBackend.DEFAULT_USERS));
            backendUrl = backend.url();
        }
        SPUtil.putString(ServiceUrlReIntercept.SP_KEY_SERVICE_URL, backendUrl);
        Screen.fingerprintDevice();
        screen = Screen.launcher();
        if (backend != null) {
            screen.vars.put("sms", backend::lastCode);
        }
        screen.run(System.getProperty("steps", ""));
        screen.print();
        File png = screen.png(new File(System.getProperty("png", "target/start/screen.png")));
        System.out.println("PNG: " + png.getAbsolutePath());
    }

    @After
    public void close() {
        if (screen != null) {
            screen.close();
        }
        if (backend != null) {
            backend.stop();
        }
    }
}
