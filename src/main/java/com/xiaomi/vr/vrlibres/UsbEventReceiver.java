/*
 * Rebroadcasts the headset-connected broadcast as a USB-attached action and copies the UsbManager
 * device extra, so listeners for the attached action get the same device. Intents with any other
 * action are ignored.
 */
package com.xiaomi.vr.vrlibres;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.util.Log;

public class UsbEventReceiver extends BroadcastReceiver {
    public static final String ACTION_USB_DEVICE_ATTACHED = "com.example.ACTION_USB_DEVICE_ATTACHED";
    
    public static String HMD_CONNECT = "com.mi.dlabs.vr.ACTION_HMD_CONNECTED";
    public static String HMD_DISCONNECT = "com.mi.dlabs.vr.ACTION_HMD_DISCONNECTED";
    
    @Override
    public void onReceive(Context context,  Intent intent) {
        // Only the connect action is forwarded; a null intent is skipped.
        if(null !=intent && intent.getAction().equals(HMD_CONNECT)){
            Log.v("UsbEvent", "usb attached event");
            Parcelable device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // The new intent has no target component, so every receiver registered for the action
            // gets it.
            Intent _intent = new Intent(ACTION_USB_DEVICE_ATTACHED);
            _intent.putExtra(UsbManager.EXTRA_DEVICE, device);
            context.sendBroadcast(_intent);
        }
    }
}
