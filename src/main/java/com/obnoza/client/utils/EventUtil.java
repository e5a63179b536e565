package com.obnoza.client.utils;

import org.greenrobot.eventbus.EventBus;

/**
 * desc: 事件总线工具
 */
public class EventUtil {

    public static void register(Object subscriber) {
        // The check makes repeated register calls harmless; EventBus throws when the same
        // subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public static void unRegister(Object subscriber) {
        // Unregistering is likewise a no-op when the subscriber is not registered.
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    public static void post(Object event) {
        EventBus.getDefault().post(event);
    }
}
