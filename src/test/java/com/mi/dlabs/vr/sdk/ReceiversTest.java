/*
 * Robolectric tests that broadcasts reach the right code. They cover dock listeners, headset
 * detach and attach reaching the sensor box service, and the USB event receiver relaying an
 * attach. They also cover network loss, notifications filtered by package, and phone calls
 * reaching the native layer. launchInVrMode installs the VR service, attaches a sensor box and
 * starts the game's activity, which most tests need before their receivers respond. Native effects
 * are counted from the log lines gathered by AppState.nativeCalls.
 */
package com.mi.dlabs.vr.sdk;

import static com.mi.dlabs.vr.sdk.AppState.nativeCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.mi.dlabs.vr.host.Phone;
import com.mi.dlabs.vr.sdk.plugins.unity.MiVRUnityPlayerActivity;
import com.mi.dlabs.vr.sensorbox.SensorBox;
import com.xiaomi.vr.vrlibres.UsbEventReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private Activity launchInVrMode() {
        Phone.installVrService(app);
        Phone.attachSensorBox(app);
        return Robolectric.buildActivity(MiVRUnityPlayerActivity.class).setup().get();
    }

    /**
     * Counts exact matches only, so the same call logged with other arguments is not counted.
     */
    private static long count(String call) {
        return nativeCalls().stream().filter(c -> c.equals(call)).count();
    }

    @Test
    public void dockingReachesEachListenerOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> docked = new ArrayList<>();
        DockReceiver.DockEventListener removed = () -> docked.add("removed");
        // Starting twice must still register one receiver. Otherwise each connected broadcast
        // would reach the listeners twice and the expected list would have doubled entries.
        DockReceiver.startDockReceiver(activity);
        DockReceiver.startDockReceiver(activity);
        DockReceiver.addDockEventListener(new DockReceiver.DockEventListener() {
            @Override
            public void onDocked() {
                docked.add("self-removing");
                // Removing itself inside onDocked works because the receiver loops over a copy of
                // the listener list.
                DockReceiver.removeDockEventListener(this);
            }
        });
        DockReceiver.addDockEventListener(removed);
        DockReceiver.addDockEventListener(() -> docked.add("staying"));
        // This listener is removed before any broadcast, so its entry must never appear.
        DockReceiver.removeDockEventListener(removed);

        // The disconnect action is not in the dock receiver's filter, so no listener runs.
        Phone.broadcast(app, new Intent(DockReceiver.HMD_DISCONNECT));
        assertTrue(docked.isEmpty());
        Phone.broadcast(app, new Intent(DockReceiver.HMD_CONNECT));
        Phone.broadcast(app, new Intent(DockReceiver.HMD_CONNECT));
        // On the first connect, the self-removing listener runs and drops out, then staying runs.
        // On the second connect only staying runs. Within a broadcast, listeners are called in the
        // order they were added.
        assertEquals(List.of("self-removing", "staying", "staying"), docked);
    }

    @Test
    public void undockAndDockReachTheSensorBoxService() {
        launchInVrMode();
        // The first present status can come after setup returns, so the test polls for up to a
        // second.
        assertTrue(Phone.waitFor(() -> count("nativeSetSensorBoxStatus true") == 1, 1000));

        Phone.broadcast(app, new Intent(DockReceiver.HMD_DISCONNECT));
        // The detach broadcast must report the box gone exactly once.
        assertEquals(1, count("nativeSetSensorBoxStatus false"));

        Phone.broadcast(app, new Intent(DockReceiver.HMD_CONNECT));
        // Reattaching reports the box present again, bringing the count of present reports to two.
        assertEquals(2, count("nativeSetSensorBoxStatus true"));
    }

    @Test
    public void usbEventReceiverRelaysHeadsetAttach() {
        SensorBox box = new SensorBox();
        // Carries the sensor box's USB device in the standard extra, and the relayed broadcast
        // must hold that same device.
        Phone.broadcast(app, new Intent(DockReceiver.HMD_CONNECT).putExtra(UsbManager.EXTRA_DEVICE, box.device));

        Intent relayed = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> UsbEventReceiver.ACTION_USB_DEVICE_ATTACHED.equals(i.getAction())).findFirst().get();
        assertEquals(box.device, relayed.getParcelableExtra(UsbManager.EXTRA_DEVICE));
    }

    @Test
    public void networkLossReachesNativeLayer() {
        launchInVrMode();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The three states are Wi-Fi, mobile, and no active network, where a negative type means
        // null. Across them the native layer must hear exactly one Wi-Fi loss and exactly one loss
        // of all networks.
        int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, -1};
        for (int type : types) {
            shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
            Phone.broadcast(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        assertEquals(1, count("nativeWifiDisconnected"));
        assertEquals(1, count("nativeNetworkDisconnected"));
    }

    /**
     * Builds the broadcast the notification receiver listens for. It wraps a notification from the
     * given package with a fixed title, text and post time of 12345.
     */
    private static Intent notification(String packageName) {
        Notification n = new Notification();
        n.when = 12345L;
        n.extras.putCharSequence(Notification.EXTRA_TITLE, "Anna");
        n.extras.putCharSequence(Notification.EXTRA_TEXT, "Lunch?");
        StatusBarNotification sbn = new StatusBarNotification(packageName, packageName, 1, null,
                Process.myUid(), 0, n, Process.myUserHandle(), null, 12345L);
        return new Intent("com.mi.dlabs.vr.ACTION_NEW_NOTIFICATION").putExtra("com.mi.dlabs.vr.EXTRA_NOTIFICATION", sbn);
    }

    @Test
    public void notificationsFromListedPackagesOnly() {
        launchInVrMode();
        // Gives the listed package a 32 by 32 bitmap icon, whose size then appears in the native
        // call.
        shadowOf(app.getPackageManager()).setApplicationIcon("com.tencent.mm",
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)));

        Phone.broadcast(app, notification("com.example.other"));
        // A package outside the receiver's list must produce no native notification at all.
        assertTrue(nativeCalls().stream().noneMatch(c -> c.startsWith("nativeShowNotification")));
        Phone.broadcast(app, notification("com.tencent.mm"));
        // The expected call carries title, text, icon width by height, and post time.
        assertEquals(1, count("nativeShowNotification Anna Lunch? 32x32 12345"));

        // An adaptive launcher icon is drawn at its own size, two thirds of its layers'.
        GradientDrawable foreground = new GradientDrawable();
        // A 96 px layer times two thirds gives the 64 by 64 size the next assertion expects.
        foreground.setSize(96, 96);
        shadowOf(app.getPackageManager()).setApplicationIcon("com.tencent.mobileqq",
                new AdaptiveIconDrawable(new ColorDrawable(Color.WHITE), foreground));
        Phone.broadcast(app, notification("com.tencent.mobileqq"));
        assertEquals(1, count("nativeShowNotification Anna Lunch? 64x64 12345"));
    }

    @Test
    public void phoneCallsReachNativeLayerUntilDismissed() {
        launchInVrMode();
        Phone.broadcast(app, new Intent("com.mi.dlabs.vr.ACTION_NEW_PHONE_CALL").putExtra("com.mi.dlabs.vr.EXTRA_PHONE_NUMBER", "10086"));
        // An unknown number is shown with the placeholder contact name and a 48 by 48 icon, and
        // the receiver marks that a call is ongoing.
        assertEquals(1, count("nativeNewPhoneCall 10086 Unknown contact 48x48"));
        assertTrue(NotificationReceiver.sIsCalling);

        // While the call is ongoing, refreshing sends the same call to the native layer again, so
        // the count becomes two.
        NotificationReceiver.refreshCallingStatus();
        assertEquals(2, count("nativeNewPhoneCall 10086 Unknown contact 48x48"));

        // Dismissing clears the calling flag, so the refresh after it must send nothing and the
        // count stays at two.
        Phone.broadcast(app, new Intent("com.mi.dlabs.vr.ACTION_PHONE_CALL_DISMISSED"));
        assertEquals(1, count("nativePhoneCallDismissed"));
        assertFalse(NotificationReceiver.sIsCalling);
        NotificationReceiver.refreshCallingStatus();
        assertEquals(2, count("nativeNewPhoneCall 10086 Unknown contact 48x48"));
    }
}
