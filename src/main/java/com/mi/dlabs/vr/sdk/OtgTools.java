/*
 * Sets up USB sensor-box handling through a single shared instance. initTools registers a
 * broadcast receiver for dock connect, dock disconnect and a transfer action, hands the caller's
 * callback and context to UsbTools, and starts ServiceMgr. unInitTools undoes those steps.
 * isDeviceExist asks UsbTools for the device matching DataTools.vid and DataTools.pid.
 */
package com.mi.dlabs.vr.sdk;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class OtgTools {
    private static OtgTools mOtgTools = null;
    private final Context context;

    /**
     * The first caller's context is the one kept; later contexts are ignored once the instance
     * exists.
     */
    public static OtgTools getInstance(Context context) {
        if (mOtgTools == null) {
            mOtgTools = new OtgTools(context);
        }
        return mOtgTools;
    }

    public OtgTools(Context context) {
        // Holding the application context keeps the instance from pinning an activity.
        this.context = context.getApplicationContext();
    }

    private UsbBroadcastReceiver mReceiver;
    public void initTools(UsbTools.CallBack resultCall) {
        // A non-null receiver marks the tools as set up, so repeat calls do nothing.
        if (mReceiver == null) {
            mReceiver = new UsbBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(DockReceiver.HMD_CONNECT);
            filter.addAction(DockReceiver.HMD_DISCONNECT);
            filter.addAction("com.ud2.transfer.receive");

            context.registerReceiver(mReceiver, filter);

            UsbTools.getInstance().setValueCallback(resultCall);
            UsbTools.getInstance().setContext(context.getApplicationContext());

            ServiceMgr.getInstance().startService(context);
        }
    }

    public void unInitTools() {
        if (mReceiver != null) {
            context.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        // The service is stopped even when no receiver was registered.
        ServiceMgr.getInstance().stopService();
    }

    public boolean isDeviceExist () {
        UsbManager usbManager =
                (UsbManager)context.getSystemService(Context.USB_SERVICE);
        UsbDevice usbDevice = UsbTools.getInstance().getDevice(usbManager, DataTools.vid, DataTools.pid);
        return usbDevice != null;
    }
}
