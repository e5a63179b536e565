/*
 * Response body of the app upgrade request, holding a version, a URL and a message.
 */
package com.obnoza.client.bean.download;

public class AppUpgrade {
    public String version;
    public String url;
    public String message;
}
