/*
 * Static logging front end whose methods each hand their arguments to a native routine in MLogJni,
 * turning a Class argument into its name first. setStrategy forwards only the four strategy
 * constants declared here. getAllLog also looks up the target class's own static getVersion and
 * getLogPath methods by reflection, then passes their results to the native call, and
 * saveLogToFile writes that text to a file.
 */
package com.lorvatix.mobile.cmbc.log;

import java.io.FileWriter;
import java.io.IOException;

public class MLog {


  /**
   * setStrategy forwards only these four values (3 to 6); the init overloads pass the strategy to
   * native code without checking it.
   */
  public static final int CFCALOG_STRATEGY_PRINT = 3;

  public static final int CFCALOG_STRATEGY_ANY = 5;

  public static final int CFCALOG_STRATEGY_DEFAULT = 4;

  public static final int CFCALOG_STRATEGY_DISABLE = 6;

  /**
   * Calling this first initializes MLogJni, whose static block has already loaded the library.
   */
  public static void loadMLogLibrary() {
    MLogJni.loadMLogLibrary();
  }

  public static void init(String logPath, int strategy) {
    MLogJni.e1578d9e0333dbb6eff72ff74e50e571d4a4969405c36ecc35bdfcd8e2f277c7(logPath, strategy);
  }

  public static void fini() {
    MLogJni.f680e964714ada5458d39d4de1a7c4a52e41da5ba15fbd07ed602755630c7e23();
  }

  /**
   * Passes clazz.getName(), so a null clazz throws NullPointerException before the native call is
   * made; every other Class-taking overload here behaves the same way.
   */
  public static void init(String logPath, int strategy, Class<?> clazz) {
    MLogJni._02eb6a1970946c97f3b0a3a869badbc5d3b73da4bce1b438fcb2c1bcc127ff3a(logPath, strategy, clazz.getName());
  }

  public static void fini(Class<?> clazz) {
    MLogJni._998787642f601af60e688ef2514bd7e458cd8986aa05c26288bf7645ea9f873d(clazz.getName());
  }

  public static void traceInfo(String message) {
    MLogJni._6ebbd8a391e16bf817175fe8e429a969902425a5b0f31f22cb625f6c0c1158ba(message);
  }

  public static void traceInfo(byte[] data) {
    MLogJni.b8633575f027404fc805bba9b694e1ca2ec70996d878a542d70b22f34bbccc24(data);
  }

  public static void traceInfo(String message, Class<?> clazz) {
    MLogJni._0bfc24a346f9110bcbe2e7831541b8feae412451c0d138a86fbd58528e3d4050(message, clazz.getName());
  }

  public static void traceInfo(byte[] data, Class<?> clazz) {
    MLogJni._45f372e9834c83a78d4d5c37349a075e0cc32d0d25ef790168dc9608f1da7bf3(data, clazz.getName());
  }

  public static void traceError(String message) {
    MLogJni._834468d64a20907aeaf79a86a14c4a0294ed282f1f0730ebaa3372962dca5236(message);
  }

  public static void traceError(byte[] data) {
    MLogJni.bb8b10ee8f4b63c8093f9bc2f6e293742cdb81e9ce47744c6333e2f54ea882d1(data);
  }

  public static void traceError(String message, Class<?> clazz) {
    MLogJni._99c8c977a2e286c55e964450db7137620bd566d0308c2a52fcd8aa58f79e8d60(message, clazz.getName());
  }

  public static void traceError(byte[] data, Class<?> clazz) {
    MLogJni.be60ef867c122c126d19fe6cf35d1bfa2e87fc0fa9b0cd795786a1f89b2fc0cf(data, clazz.getName());
  }

  public static void setMLogClose(boolean close) {
    MLogJni.a91e30a4c9f8cc17dcdfd5162102cab9a2d47e7f7092c70c48711118778c51c6(close);
  }

  public static void setEnabled(boolean enabled) {
    MLogJni._1fc7641e8a626e7c57e769ed34ce393e24137dac115c0deb015a7b283a4939ee(enabled);
  }

  public static void traceCrash(String name, byte[] data) {
    MLogJni.c894c768d2800dd67e155b9de4fcc82f8e7b245ad863746e1d947c861484369a(name, data);
  }

  /**
   * Any value other than 3, 4, 5 or 6 is dropped silently. Each accepted case calls the native
   * method once and then falls into the empty default, so nothing runs twice.
   */
  public static void setStrategy(int strategy) {
    switch (strategy) {
      case 3:
      case 4:
      case 5:
      case 6:
        MLogJni._8e4d51abed1390aef99918606c2a24e410462249dcd5f16425a057e14bb59cf8(strategy);
      default:
    }
  }

  /**
   * Gathers the class name, the version read from clazz and its log path (which may be null), and
   * returns whatever text the native call produces from them.
   */
  public static String getAllLog(Class<?> clazz) {
    return MLogJni.fa42f15b9c544c8d9d86189f89f7074ebcc9cde2de05c05ad96c5a59195d4cd3(clazz.getName(), readVersion(clazz), readLogPath(clazz));
  }

  /**
   * FileWriter(String) creates or truncates the file. The finally block closes the writer even
   * when getAllLog or write throws, and the IOException still reaches the caller.
   */
  public static void saveLogToFile(String filePath, Class<?> clazz) throws IOException {
    FileWriter writer = new FileWriter(filePath);

    try {
      writer.write(getAllLog(clazz));
    } finally {
      writer.close();
    }

  }

  /**
   * If MLog.class is passed to getAllLog, readVersion finds this method and yields "3.0", while
   * readLogPath yields null because MLog has no getLogPath.
   */
  public static String getVersion() {
    return "3.0";
  }

  /**
   * Invokes a public static no-argument getVersion on clazz. Any exception, such as a missing
   * method, an instance method called with a null target, or a result that is not a String, is
   * caught and gives "unknown".
   */
  private static String readVersion(Class<?> clazz) {
    try {
      return (String) clazz.getMethod("getVersion").invoke((Object) null);
    } catch (Exception e) {
      return "unknown";
    }
  }

  /**
   * Same reflective lookup as readVersion, but for getLogPath, and any failure yields null instead
   * of a marker string.
   */
  private static String readLogPath(Class<?> clazz) {
    try {
      return (String) clazz.getMethod("getLogPath").invoke((Object) null);
    } catch (Exception e) {
      return null;
    }
  }

}
