package com.lorvatix.mobile.cmbc;

/**
 * The type Code exception.
 */
public class CodeException extends Exception {
    /**
     * The int constants are sign-extended when stored here, so ERROR_INVALID_PARAMETER reads back
     * from getCode() as -2147024809, not 2147942487, and ERROR_GET_DEVICEIDENFIFY as -1342177272.
     */
    private long code;

    /**
     * 请求参数无效
     */
    public static final int ERROR_INVALID_PARAMETER = 0x80070057;

    /**
     * 获取设备标识失败
     */
    public static final int ERROR_GET_DEVICEIDENFIFY = 0xB0000008;

    /**
     * Gets code.
     *
     * @return the code
     */
    public long getCode(){
        return this.code;
    }

    /**
     * Instantiates a new Code exception.
     *
     * @param reason the reason
     */
    public CodeException(long reason){this.code = reason;}

    /**
     * Instantiates a new Code exception.
     *
     * @param reason  the reason
     * @param message the message
     */
    public CodeException(long reason,String message){super(message);this.code = reason;}

    /**
     * Instantiates a new Code exception.
     *
     * @param reason the reason
     * @param cause  the cause
     */
    public CodeException(long reason,Throwable cause){super(cause);this.code = reason;}

    /**
     * Instantiates a new Code exception.
     *
     * @param reason  the reason
     * @param message the message
     * @param cause   the cause
     */
    public CodeException(long reason,String message, Throwable cause) {super(message,cause);this.code = reason;}
}
