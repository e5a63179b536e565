/*
 * Wraps a network error Throwable so failure callbacks receive it as one value.
 */
package com.obnoza.client.net.retrofit.callback;

/**
 * desc:自定义异常
 */
public class CusNetThrowable {

    public Throwable throwable;

    public CusNetThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    /**
     * Returns null when no throwable was wrapped.
     */
    public String getMessage() {
        String result = null;
        if (throwable != null)
            result = throwable.getMessage();
        return result;
    }
}
