/*
 * A mutable holder for a message event: a type string (TYPE_OTHER, TYPE_NET and TYPE_WEB are
 * predefined), an action, message text and an extra Bundle.
 */
package com.landania.firefly.network;

import android.os.Bundle;

public class NetworkMessageEvent {

    public static final String TYPE_OTHER = "other";
    public static final String TYPE_NET = "net";
    public static final String TYPE_WEB = "web";

    /**
     * type
     */
    public  String type;

    /**
     * 执行的动作 type
     */
    public String action;

    /**
     * message
     */
    public String msg;

    /**
     * 额外信息
     */
    public Bundle bundle;
}
