/*
 * Keeps one application-wide receiver for the headset-connected broadcast and a static list of
 * listeners. Each connected broadcast calls onDocked on every listener in the list when it
 * arrives. startDockReceiver must run before any broadcast can reach the listeners. Listeners may
 * be added or removed at any time.
 */
package com.mi.dlabs.vr.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * One shared receiver for the HMD connected broadcast; every listener added is told when the
 * headset is docked.
 */
public class DockReceiver extends BroadcastReceiver {
    public static final String HMD_CONNECT = "com.mi.dlabs.vr.ACTION_HMD_CONNECTED";
    public static final String HMD_DISCONNECT = "com.mi.dlabs.vr.ACTION_HMD_DISCONNECTED";

    public interface DockEventListener {
        void onDocked();
    }

    /**
     * Created and registered at most once, so later startDockReceiver calls do nothing and a
     * broadcast never reaches a listener twice.
     */
    private static DockReceiver sInstance = null;
    private static final List<DockEventListener> sListeners = new ArrayList<>();

    public static void startDockReceiver(Activity act) {
        if (sInstance == null) {
            sInstance = new DockReceiver();
            // Registered on the application context rather than the activity, so it keeps
            // receiving after that activity is gone.
            act.getApplicationContext().registerReceiver(sInstance, new IntentFilter(HMD_CONNECT));
        }
    }

    public static void addDockEventListener(DockEventListener listener) {
        // Adding the same listener twice is harmless: it is still called once per broadcast.
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static void removeDockEventListener(DockEventListener listener) {
        sListeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (HMD_CONNECT.equals(intent.getAction())) {
            // A copy, since a listener may remove itself in onDocked.
            for (DockEventListener listener : new ArrayList<>(sListeners)) {
                listener.onDocked();
            }
        }
    }
}
