/*
 * Static helpers for a VR app. They read a simple-headset flag from the app's manifest meta-data
 * and ask whether the system VR service exists. They start or stop the network and notification
 * receivers as a pair, and return to the launcher through the VR service client. A nested receiver
 * finishes an activity when the global menu broadcasts its close action. The global-menu helpers
 * register on the activity itself, so each register call needs a matching unregister with the same
 * activity and receiver.
 */
package com.mi.dlabs.vr.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class VrLib {
    /**
     * Application meta-data with which an app declares a simple headset.
     */
    public static final String META_SIMPLE_HMD = "com.mi.dlabs.vr.simple_hmd";
    public static final String ACTION_CLOSE_GLOBAL_MENU = "com.mi.dlabs.vr.ACTION_CLOSE_GLOBAL_MENU";

    public static boolean isSimpleHMD(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // A missing meta-data bundle, a missing key or a non-boolean value all read as false.
            return metaData != null && metaData.getBoolean(META_SIMPLE_HMD, false);
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup of the app's own package fails, the app is treated as not declaring a
            // simple headset.
            return false;
        }
    }

    public static boolean systemVRServiceAvailable(Context context) {
        return VrServiceClient.systemServiceExists(context);
    }

    public static void registerHmdReceivers(Activity act) {
        NetworkReceiver.startReceiver(act);
        NotificationReceiver.startNotificationReceiver(act);
    }

    public static void unregisterHmdReceivers(Activity act) {
        NetworkReceiver.stopReceiver(act);
        NotificationReceiver.stopNotificationReceiver(act);
    }

    public static void goBackToLauncher(Activity act) {
        VrServiceClient.getInstance(act).onBackToLauncher(act.getPackageName());
    }

    public static void registerGlobalMenuReceiver(Activity act, GlobalMenuReceiver receiver) {
        act.registerReceiver(receiver, new IntentFilter(ACTION_CLOSE_GLOBAL_MENU));
    }

    public static void unregisterGlobalMenuReceiver(Activity act, GlobalMenuReceiver receiver) {
        // Throws IllegalArgumentException if this receiver is not currently registered on the
        // activity.
        act.unregisterReceiver(receiver);
    }

    /**
     * Finishes its activity when the global menu asks it to close.
     */
    public static class GlobalMenuReceiver extends BroadcastReceiver {
        private final Activity mActivity;

        public GlobalMenuReceiver(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_CLOSE_GLOBAL_MENU.equals(intent.getAction())) {
                // Finishes the activity given to the constructor, not the context passed to
                // onReceive.
                mActivity.finish();
            }
        }
    }
}
