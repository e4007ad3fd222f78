package com.quabelio.android.lazarus.imt.core.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Listens for broadcasts of one action between startListening() and stopListening(), handing
 * each one to the OnIntentReceived callback.
 */
public class IntentListener {
    private final Context context;
    private final String action;
    private OnIntentReceived onIntentReceived;
    /**
     * Tracks registration because unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    private boolean listening = false;

    /**
     * One receiver for the listener's whole life, so stopListening() removes exactly what
     * startListening() added.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before a callback is set are dropped.
            if (onIntentReceived != null) {
                onIntentReceived.onIntentReceived(intent);
            }
        }
    };

    /**
     * Registers on the application context, so the receiver outlives an activity that finishes
     * before the broadcast arrives.
     */
    public IntentListener(Context context, String action) {
        this.context = context.getApplicationContext();
        this.action = action;
    }

    public IntentListener setOnIntentReceived(OnIntentReceived onIntentReceived) {
        this.onIntentReceived = onIntentReceived;
        return this;
    }

    /**
     * A second call while listening does nothing.
     */
    public void startListening() {
        if (!listening) {
            // With no handler given, onReceive runs on the main thread.
            context.registerReceiver(receiver, new IntentFilter(action));
            listening = true;
        }
    }

    /**
     * Safe to call when not listening.
     */
    public void stopListening() {
        if (listening) {
            context.unregisterReceiver(receiver);
            listening = false;
        }
    }

    public interface OnIntentReceived {
        void onIntentReceived(Intent intent);
    }
}
