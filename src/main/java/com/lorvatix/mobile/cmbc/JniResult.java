package com.lorvatix.mobile.cmbc;

/**
 * Result of a NativeCryptoHelper call: an error code (0 on success) and either
 * a long (a native handle) or bytes.
 */
public class JniResult {
    private final long errorCode;
    private final long longResult;
    private final byte[] byteResult;

    public JniResult(long errorCode, long longResult, byte[] byteResult) {
        this.errorCode = errorCode;
        this.longResult = longResult;
        this.byteResult = byteResult;
    }

    public long getErrorCode() {
        return errorCode;
    }

    public long getlongResult() {
        return longResult;
    }

    public byte[] getByteResult() {
        return byteResult;
    }
}
