/*
 * Exposes the remote control as static calls. Each method gets the VrServiceClient instance for
 * the given activity or context and forwards to the matching method, adding no logic of its own.
 * The state constants give names to integer states: negative values for failure conditions, and
 * zero to three for the steps from not paired up to connected.
 */
package com.mi.dlabs.vr.sdk;

import android.app.Activity;
import android.content.Context;

public class RemoteControlClient {
    public static final int STATE_REMOTE_SERVER_ERROR = -3;
    public static final int STATE_BT_NOT_OPENED = -2;
    public static final int STATE_BLE_NOT_SUPPORTED = -1;
    public static final int STATE_NOT_PAIRED = 0;
    public static final int STATE_DISCONNECTED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    /**
     * Stores the paired remote's name and address through the service client; the two getters
     * below read the paired address and name.
     */
    public static void setPairedRemoteControl(Activity activity, String name, String address) {
        VrServiceClient.getInstance(activity).setPairedRemoteControl(name, address);
    }

    public static String getPairedRemoteControlAddress(Activity activity) {
        return VrServiceClient.getInstance(activity).getPairedRemoteControlAddress();
    }

    public static String getPairedRemoteControlName(Activity activity) {
        return VrServiceClient.getInstance(activity).getPairedRemoteControlName();
    }

    public static void pauseControl(Activity activity) {
        VrServiceClient.getInstance(activity).pauseRemoteControl();
    }

    public static void resumeControl(Activity activity) {
        VrServiceClient.getInstance(activity).resumeRemoteControl();
    }

    /**
     * Compare the returned value against the constants above rather than raw numbers.
     */
    public static int getRemoteControlState(Activity activity) {
        return VrServiceClient.getInstance(activity).getRemoteControlState();
    }
    /**
     * Returns the service client's byte array as it is, with no parsing here.
     */
    public static byte[] getRemoteControlData(Activity activity) {
        return VrServiceClient.getInstance(activity).getRemoteControlData();
    }

    /**
     * The two version queries accept any Context rather than requiring an Activity.
     */
    public static String getRemoteControlSoftwareVersion(Context context) {
        return VrServiceClient.getInstance(context).getRemoteControlSoftwareVersion();
    }

    public static String getRemoteControlHardwareVersion(Context context) {
        return VrServiceClient.getInstance(context).getRemoteControlHardwareVersion();
    }

}
