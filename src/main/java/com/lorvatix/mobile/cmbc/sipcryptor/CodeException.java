/*
 * Exception that carries an int status code, which can be read either raw or as lowercase hex
 * without sign or padding.
 */
package com.lorvatix.mobile.cmbc.sipcryptor;

public class CodeException extends Exception {
	
	private int code;
	
	public CodeException(int code) {
		this.code = code;
	}
	
	public CodeException(int code, String message) {
		super(message);
		this.code = code;
	}
	
	public CodeException(int code, String message, Throwable cause) {
		super(message,cause);
		this.code = code;
	}
	
    public CodeException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    /**
     * Uses Integer.toHexString: a code of 255 gives "ff" and -1 gives "ffffffff".
     */
    public String getCode() {
		return Integer.toHexString(code);
	}
    
    public int getCodeInteger() {
        return code;
    }
}
