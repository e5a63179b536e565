package com.lorvatix.mobile.cmbc.log;

/**
 * 类描述：
 * 包含错误CODE码的异常类
 */
public class CodeException extends Exception {

  // <editor-fold defaulstate="collapsed" desc="常量">

  /**
   * Cfca错误CODE码
   */
  public static final int CFCA_OK = 0;

  public static final int CFCA_ERROR = -1;

  /**
   * Hex literals above 0x7FFFFFFF wrap to negative ints, so getCode() returns a negative value for
   * these two codes.
   */
  public static final int ERROR_INVALID_PARAMETER = 0x80070057;

  public static final int ERROR_SERVER_RANDOM_NULL = 0xe0010004;

  // </editor-fold>

  // <editor-fold defaulstate="collapsed" desc="私有变量">
  private static final long serialVersionUID = -3058040130681661476L;
  /**
   * 错误CODE
   */
  private int code;
  /**
   * 错误信息
   */
  private String message;
  // </editor-fold>

  // <editor-fold defaulstate="collapsed" desc="构造函数">

  /**
   * functionName: CodeException description: 构造函数
   *
   * @param code 异常的错误码
   */
  public CodeException(int code) {
    // Every constructor writes the code to the native log as soon as the exception is built, even
    // if it is never thrown.
    this.code = code;
    MLog.traceError("error new CodeException :" + code);
  }

  /**
   * functionName: CodeException description: 构造函数
   *
   * @param code    异常的错误码
   * @param message 异常的错误信息
   */
  public CodeException(int code, String message) {
    super(message);
    this.code = code;
    // The message text is copied into the native log, so anything passed as message ends up there.
    MLog.traceError("error new CodeException :" + code + ",  with meeage:" + message);
  }

  /**
   * functionName: CodeException description: 构造函数
   *
   * @param code    异常的错误码
   * @param cause   异常的引起的异常
   * @param message 异常的错误信息
   */
  public CodeException(int code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
    MLog.traceError("error new CodeException :" + code + ", " + message);
  }

  /**
   * functionName: CodeException description: 构造函数
   *
   * @param code  异常的错误码
   * @param cause 异常的引起的异常
   */
  public CodeException(int code, Throwable cause) {
    super(cause);
    this.code = code;
    MLog.traceError("error new CodeException :" + code + ",  with Throwable:" + cause.getMessage());
  }
  // </editor-fold>

  // <editor-fold defaulstate="collapsed" desc="方法">

  /**
   * functionName: getCode description: 获得异常的错误码
   *
   * @return 异常的错误码
   */
  public int getCode() {
    return code;
  }
  // </editor-fold>
}
