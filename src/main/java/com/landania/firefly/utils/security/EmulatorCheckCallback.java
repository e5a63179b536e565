/*
 * Callback for reporting an emulator finding, carrying a pipeline string and an int value.
 */
package com.landania.firefly.utils.security;

public interface EmulatorCheckCallback {
    void findEmulator(String pipeline, int value);
}
