/*
 * Told by FingerprintHelper when a fingerprint matches.
 */
package com.obnoza.client.work.helper.fingerprint;

public interface IFingerprintCallback {
    void onSuc();
}
