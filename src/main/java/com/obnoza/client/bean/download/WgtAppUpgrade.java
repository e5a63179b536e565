/*
 * Result of the wgt upgrade request: a package URL and a version, which toString prints with each
 * value in single quotes.
 */
package com.obnoza.client.bean.download;

public class WgtAppUpgrade {
    public String wgtUrl;
    public String version;

    @Override
    public String toString() {
        return "WgtAppUpgrade{" +
                "wgtUrl='" + wgtUrl + '\'' +
                ", version='" + version + '\'' +
                '}';
    }
}
