// The host's part of a run under Robolectric, as the phone would provide it: the VR service and the
// automation service installed and bindable, the sensor box attached, and audio for the mount sound.
package com.mi.dlabs.vr.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.huawei.vrhandle.automation.AidlService;
import com.mi.dlabs.vr.VRService;
import com.mi.dlabs.vr.sensorbox.SensorBox;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

public class Phone {
    public static final ComponentName VR_SERVICE = new ComponentName("com.mi.dlabs.vr", "com.mi.dlabs.vr.VRService");
    public static final ComponentName AUTOMATION_SERVICE =
            new ComponentName("com.huawei.vrhandle", "com.huawei.vrhandle.automation.AidlService");

    public static VRService installVrService(Application app) {
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(VR_SERVICE);
        VRService service = Robolectric.setupService(VRService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(VR_SERVICE, service.onBind(null));
        return service;
    }

    public static AidlService installAutomationService(Application app) {
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(AUTOMATION_SERVICE);
        AidlService service = Robolectric.setupService(AidlService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(AUTOMATION_SERVICE, service.onBind(null));
        return service;
    }

    /** Plugs the sensor box in, with the app's permission to use it, and lets the mount sound play. */
    public static SensorBox attachSensorBox(Application app) {
        SensorBox box = new SensorBox();
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(box.device, true);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
        return box;
    }

    /** Sends a broadcast as the system would and delivers it. */
    public static void broadcast(Context context, Intent intent) {
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return condition.getAsBoolean();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return condition.getAsBoolean();
            }
        }
    }
}
