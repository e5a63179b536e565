/*
 * Stand-in for the native library patchUtil (libpatchUtil.so can't be had here): a Robolectric shadow of
 * PatchClient.applyPatchToOldApk doing bspatch (BSDIFF40) with io.sigpipe:jbsdiff: newPath = oldPath + patch.
 * Returns 0 on success, -1 on failure (then no file is written).
 */
package host.firefly;

import com.landania.firefly.patch.PatchClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@Implements(value = PatchClient.class, isInAndroidSdk = false)
public class ShadowPatchClient {

    @Implementation
    protected static void __staticInitializer__() {
        // System.loadLibrary("patchUtil"): nothing to load here
    }

    @Implementation
    protected static int applyPatchToOldApk(String oldPath, String newPath, String patch) {
        try {
            byte[] old = Files.readAllBytes(new File(oldPath).toPath());
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            io.sigpipe.jbsdiff.Patch.patch(old, Files.readAllBytes(new File(patch).toPath()), result);
            Files.write(new File(newPath).toPath(), result.toByteArray());
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
