package com.lorvatix.mobile.cmbc.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/** A Handler that hands messages on to its owner only while the owner is alive. */
public abstract class WeakReferenceHandler extends Handler {
    /**
     * Weak, so pending messages do not keep the owner alive.
     */
    private final WeakReference<Object> ref;

    public WeakReferenceHandler(Object ref, Looper looper) {
        super(looper);
        this.ref = new WeakReference<>(ref);
    }

    @Override
    public void handleMessage(Message msg) {
        // Once the owner has been collected, its messages are dropped silently.
        Object target = ref.get();
        if (target != null) {
            onMessage(msg, target);
        }
    }

    /**
     * Reach the owner through the ref argument; a subclass that holds its own strong reference
     * defeats the weak one.
     */
    public abstract void onMessage(Message msg, Object ref);
}
