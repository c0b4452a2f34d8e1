package com.mi.dlabs.vr.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by OtgTools.initTools: hands headset attach / detach to ServiceMgr, and starts reading
 * and the calibration chain once ServiceMgr has opened the sensor box.
 */
public class UsbBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (DockReceiver.HMD_CONNECT.equals(action)) {
            ServiceMgr.getInstance().onUsbAttached();
        } else if (DockReceiver.HMD_DISCONNECT.equals(action)) {
            ServiceMgr.getInstance().onUsbDeattached();
        } else if ("com.ud2.transfer.receive".equals(action)) {
            ServiceMgr.getInstance().receiveData();
            ServiceMgr.getInstance().setAccGyroRange();
        }
    }
}
