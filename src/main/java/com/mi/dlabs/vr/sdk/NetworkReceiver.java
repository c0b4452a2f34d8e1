/*
 * Watches connectivity broadcasts and tells native code when Wi-Fi is lost to mobile data, or when
 * any connection drops. A single static instance is registered and unregistered through
 * startReceiver and stopReceiver. sRegistered guards against registering twice or unregistering
 * when not registered. Each broadcast classifies the active network, compares it with the static
 * previous state, then stores it.
 */
package com.mi.dlabs.vr.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkReceiver extends BroadcastReceiver {

    /**
     * These are local codes, not ConnectivityManager constants.
     */
    private static int TYPE_WIFI = 1;
    private static int TYPE_MOBILE = 2;
    private static int TYPE_NOT_CONNECTED = 0;
    private static int sPreviousState = TYPE_NOT_CONNECTED;

    public static void startReceiver(Activity act) {
        // A matching stopReceiver must use an activity that registered the receiver; unregistering
        // through another context throws.
        if (!sRegistered) {
            IntentFilter notificationFilter = new IntentFilter();
            notificationFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            notificationFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            act.registerReceiver(sInstance, notificationFilter);

            sRegistered = true;
        }
    }

    public static void stopReceiver(Activity act) {
        if (sRegistered) {
            act.unregisterReceiver(sInstance);

            sRegistered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager cm = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);

        int status = TYPE_NOT_CONNECTED;
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // A network of any type other than Wi-Fi or mobile counts as not connected. For example,
        // moving from Wi-Fi to such a network triggers nativeNetworkDisconnected.
        if (null != activeNetwork) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                status = TYPE_WIFI;

            if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                status = TYPE_MOBILE;
        }

        // Only Wi-Fi to mobile fires here; Wi-Fi to nothing fires only the call below, not both.
        if (status == TYPE_MOBILE && sPreviousState == TYPE_WIFI) {

            // native call
            nativeWifiDisconnected();

        }

        if (status == TYPE_NOT_CONNECTED && (sPreviousState == TYPE_WIFI || sPreviousState == TYPE_MOBILE)) {

            // native call
            nativeNetworkDisconnected();

        }

        // Stored on every broadcast, so repeated broadcasts in the same state fire nothing.
        sPreviousState = status;
    }
    private native void nativeWifiDisconnected();
    private native void nativeNetworkDisconnected();

    private static boolean           sRegistered = false;

    private static NetworkReceiver   sInstance = new NetworkReceiver();
}
