/*
 * Single-method contract that returns whether the given pair of strings passes a certificate
 * check.
 */
package com.landania.firefly.plugin;

public interface ISslStrategy {
	public boolean isCertificateSafe(String log, String certitude);
}
