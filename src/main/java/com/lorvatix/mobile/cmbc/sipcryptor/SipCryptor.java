/*
 * Java wrapper around one native object that is identified by a long handle. Loading the class
 * loads three native libraries. Each instance, created only through create(), gets its handle from
 * a native call while it is constructed. The setters and editing methods pass that handle, plus
 * their arguments, to a native routine and check the int status it returns. A nonzero status is
 * logged in hex through LogFacade and then either ignored or turned into false. Several natives
 * are public, so callers can also pass the handle themselves and read the status from a JniResult.
 * finalize hands the handle to one last native call.
 */
package com.lorvatix.mobile.cmbc.sipcryptor;

import com.lorvatix.mobile.cmbc.utils.logging.LogFacade;

public class SipCryptor
{
  /**
   * The libraries load in this order once, when the class is initialized. If any of them is
   * missing, UnsatisfiedLinkError makes the class unusable.
   */
  static
  {
    System.loadLibrary("cmbcMLog");
    System.loadLibrary("cmbcSmkernel");
    System.loadLibrary("cmbcSipCryptor");
  }

  private final static String TAG = SipCryptor.class.getSimpleName();

  /**
   * This initializer runs during construction, so every instance gets its own handle value, which
   * every wrapper passes as the first argument. The field is public and not final, so callers can
   * read it and replace it.
   */
  public long handle = _409b803a5bc54e37aea5c3b38c0b2cd7fd7bece1();

  /**
   * The constructor is private, so create() is the only way to get an instance from outside the
   * class.
   */
  private SipCryptor()
  {
  }

  private native long _409b803a5bc54e37aea5c3b38c0b2cd7fd7bece1();

  private native int _9f5d70948222bffafb433aef1b0b3f3eebf875a7(long handle);

  private native int _f549fa8da3906256e0c37a23ebf5046d7a128ebb(long handle,
                                                               String serverRandom);

  private native int _e3cbdc44a2d9b1cdcdc387f55f781511f2ebc44b(long handle,
                                                               String matchRegex);

  /**
   * These public natives return a JniResult whose code field holds the status, instead of the bare
   * int that the wrappers check.
   */
  public native JniResult<String> _f4820f4d47399d62bfabc441a7d917ab4b78ac5c(long handle);

  public native JniResult<int[]> _55f609b0a936d717790bf3ea749f1a13b103aa8c(long handle);

  public native JniResult<int[]> _d59598496dee925aed88f9c4d2bf625e0b388dc8(long handle, int length);

  public native int _37843f607abe5d62a944018e87fb5a7a99721b44(long handle);

  private native int _e3a37766389f34ecd7a931d83b108e856fda7375(long handle,
                                                               int keyType,
                                                               String publicKey,
                                                               String signature);

  private native boolean _8140cdac0f91474c8fccc7f066a25da6646a1aa8(long handle,
                                                                   String matchRegex);

  private native int _c22648f4ebdbb9bbc82ac51cef067962dd5e9add(long handle,
                                                               String characters);

  public native boolean _e06f395e18f4ed8f36c2e41971a0cb58b6160551(long handle,
                                                                  long peerHandle);

  private native int _d475eac72503deee12b7daa0d14ad3cd4b5ccd82(long handle);

  public native int _cacb5a4693c64814e22d8c3fadcc71c529527e75(long handle);

  private native void _b2659226a4d2c4f2c12fc64535abc0aeb23a21e0(long handle);

  public static SipCryptor create()
  {
    return new SipCryptor();
  }

  /**
   * A failing status is only logged and the caller is not told: for example, a status of 5 logs
   * "S_PK failed: 0x5" and the method returns normally. setServerRandom and setMatchRegex handle a
   * nonzero status the same way.
   */
  public final void setPublicKey(int keyType, String publicKey, String signature)
  {
    int code = _e3a37766389f34ecd7a931d83b108e856fda7375(this.handle,
                                                         keyType,
                                                         publicKey,
                                                         signature);
    if (code != 0)
    {
      LogFacade.logFormatWithTag(TAG, "S_PK failed: 0x%x", code);
    }
  }

  public final void setServerRandom(String serverRandom)
  {
    int code = _f549fa8da3906256e0c37a23ebf5046d7a128ebb(this.handle,
                                                         serverRandom);
    if (code != 0)
    {
      LogFacade.logFormatWithTag(TAG, "S_SR failed: 0x%x", code);
    }
  }

  public final void setMatchRegex(String matchRegex)
  {
    int code = _e3cbdc44a2d9b1cdcdc387f55f781511f2ebc44b(this.handle,
                                                         matchRegex);
    if (code != 0)
    {
      LogFacade.logFormatWithTag(TAG, "S_MR failed: 0x%x", code);
    }
  }

  /**
   * Returns true only when the native status is 0; any other status is logged with the D tag and
   * turned into false.
   */
  public final boolean deleteLastCharacter()
  {
    int code = _d475eac72503deee12b7daa0d14ad3cd4b5ccd82(this.handle);
    if (code != 0)
    {
      LogFacade.logFormatWithTag(TAG, "D failed: 0x%x", code);
      return false;
    }
    return true;
  }

  /**
   * Like the setters, this ignores failure apart from the log line, so the caller cannot tell
   * whether the input was cleared.
   */
  public final void clearInput()
  {
    int code = _9f5d70948222bffafb433aef1b0b3f3eebf875a7(this.handle);
    if (code != 0)
    {
      LogFacade.logFormatWithTag(TAG, "C failed: 0x%x", code);
    }
  }

  public final boolean insertCharacters(String characters)
  {
    int code = _c22648f4ebdbb9bbc82ac51cef067962dd5e9add(this.handle, characters);
    if (code != 0)
    {
      LogFacade.logFormatWithTag(TAG, "I failed: 0x%x", code);
      return false;
    }
    return true;
  }

  /**
   * The native call returns a boolean directly, so there is no status to check and nothing is
   * logged.
   */
  public final boolean matchesRegex(String matchRegex)
  {
    return _8140cdac0f91474c8fccc7f066a25da6646a1aa8(this.handle, matchRegex);
  }

  /**
   * Runs only if and when the garbage collector finalizes this object. The try/finally makes sure
   * super.finalize runs even if the native call throws.
   */
  @Override
  protected void finalize() throws Throwable
  {
    try
    {
      _b2659226a4d2c4f2c12fc64535abc0aeb23a21e0(this.handle);
    }
    finally
    {
      super.finalize();
    }
  }
}
