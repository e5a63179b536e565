package host.lorvatix;

import com.lorvatix.mobile.cmbc.log.MLogJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the native library cmbcMLog (MLogJni): appends trace lines to the log file given
 * to init (globally or per class). Strategy 6 (DISABLE), setEnabled(false) and setMLogClose(true)
 * stop writing; strategy 3 (PRINT) also prints the lines.
 */
@Implements(value = MLogJni.class, isInAndroidSdk = false)
public class ShadowMLogJni {
    private static String globalPath;
    private static int strategy = 4;
    private static boolean enabled = true;
    private static boolean closed = false;
    private static final Map<String, String> classPaths = new HashMap<>();

    /**
     * Empty body. Under Robolectric this replaces MLogJni's static initializer, so that
     * initializer never runs in tests.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /** Opens the global log unless one is open; called by CryptoKit's create native. */
    static synchronized void initIfUnset(String path) {
        if (globalPath == null) {
            e1578d9e0333dbb6eff72ff74e50e571d4a4969405c36ecc35bdfcd8e2f277c7(path, 4);
        }
    }

    private static synchronized void write(String level, String message, String className) {
        String path = className != null && classPaths.containsKey(className) ? classPaths.get(className) : globalPath;
        if (path == null || !enabled || closed || strategy == 6) {
            return;
        }
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + level + (className == null ? "" : " [" + className + "]") + " " + message + "\n";
        if (strategy == 3) {
            System.out.print(line);
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(line);
        } catch (IOException ignored) {
            // the log must never break its caller
        }
    }

    private static String text(byte[] data) {
        return data == null ? "null" : new String(data, StandardCharsets.UTF_8);
    }

    @Implementation
    protected static synchronized void e1578d9e0333dbb6eff72ff74e50e571d4a4969405c36ecc35bdfcd8e2f277c7(String logPath, int logStrategy) {
        globalPath = logPath;
        strategy = logStrategy;
    }

    @Implementation
    protected static synchronized void f680e964714ada5458d39d4de1a7c4a52e41da5ba15fbd07ed602755630c7e23() {
        globalPath = null;
    }

    @Implementation
    protected static synchronized void _02eb6a1970946c97f3b0a3a869badbc5d3b73da4bce1b438fcb2c1bcc127ff3a(String logPath, int logStrategy, String className) {
        classPaths.put(className, logPath);
        strategy = logStrategy;
    }

    @Implementation
    protected static synchronized void _998787642f601af60e688ef2514bd7e458cd8986aa05c26288bf7645ea9f873d(String className) {
        classPaths.remove(className);
    }

    @Implementation
    protected static void _6ebbd8a391e16bf817175fe8e429a969902425a5b0f31f22cb625f6c0c1158ba(String message) {
        write("I", message, null);
    }

    @Implementation
    protected static void b8633575f027404fc805bba9b694e1ca2ec70996d878a542d70b22f34bbccc24(byte[] data) {
        write("I", text(data), null);
    }

    @Implementation
    protected static void _0bfc24a346f9110bcbe2e7831541b8feae412451c0d138a86fbd58528e3d4050(String message, String className) {
        write("I", message, className);
    }

    @Implementation
    protected static void _45f372e9834c83a78d4d5c37349a075e0cc32d0d25ef790168dc9608f1da7bf3(byte[] data, String className) {
        write("I", text(data), className);
    }

    @Implementation
    protected static void _834468d64a20907aeaf79a86a14c4a0294ed282f1f0730ebaa3372962dca5236(String message) {
        write("E", message, null);
    }

    @Implementation
    protected static void bb8b10ee8f4b63c8093f9bc2f6e293742cdb81e9ce47744c6333e2f54ea882d1(byte[] data) {
        write("E", text(data), null);
    }

    @Implementation
    protected static void _99c8c977a2e286c55e964450db7137620bd566d0308c2a52fcd8aa58f79e8d60(String message, String className) {
        write("E", message, className);
    }

    @Implementation
    protected static void be60ef867c122c126d19fe6cf35d1bfa2e87fc0fa9b0cd795786a1f89b2fc0cf(byte[] data, String className) {
        write("E", text(data), className);
    }

    @Implementation
    protected static synchronized void a91e30a4c9f8cc17dcdfd5162102cab9a2d47e7f7092c70c48711118778c51c6(boolean close) {
        closed = close;
    }

    @Implementation
    protected static synchronized void _1fc7641e8a626e7c57e769ed34ce393e24137dac115c0deb015a7b283a4939ee(boolean on) {
        enabled = on;
    }

    @Implementation
    protected static void c894c768d2800dd67e155b9de4fcc82f8e7b245ad863746e1d947c861484369a(String name, byte[] data) {
        write("CRASH", name + ": " + text(data), null);
    }

    @Implementation
    protected static synchronized void _8e4d51abed1390aef99918606c2a24e410462249dcd5f16425a057e14bb59cf8(int logStrategy) {
        strategy = logStrategy;
    }

    @Implementation
    protected static synchronized String fa42f15b9c544c8d9d86189f89f7074ebcc9cde2de05c05ad96c5a59195d4cd3(String className, String version, String logPath) {
        String path = classPaths.containsKey(className) ? classPaths.get(className) : logPath != null ? logPath : globalPath;
        String header = className + " " + version + "\n";
        try {
            return path == null ? header : header + new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return header;
        }
    }
}
