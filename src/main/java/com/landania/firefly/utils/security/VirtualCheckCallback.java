/*
 * Callback with no arguments, invoked when a suspicious condition is found.
 */
package com.landania.firefly.utils.security;

/**
 * 发现可疑情况时回调
 */
public interface VirtualCheckCallback {
    void findSuspect();
}
