// The start command (README "Start"): runs the program in its host, Robolectric. Creates MyApp from the manifest,
// starts the LAUNCHER activity, runs an optional script of user steps (-Dsteps=..., see Screen.run), prints the
// visible texts of the screen and writes a PNG of it to target/start/screen.png. Not part of the normal test run.
package start;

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
    private Screen screen;

    @Test
    public void start() throws Exception {
        screen = Screen.launcher();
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
    }
}
