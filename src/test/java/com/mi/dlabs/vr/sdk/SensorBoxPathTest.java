/*
 * Robolectric tests of the sensor box path from USB to the native layer. setUp installs the VR
 * service and attaches a simulated sensor box. Starting the game's activity then sends the box its
 * command sequence, loads calibration into the native layer, and streams motion data into fusion
 * until uninit. Other tests check that an interface that cannot be claimed gives no connection.
 * They also check that taking the headset off darkens the screen, stops streaming and opens the
 * black screen, while putting it back on restores brightness, resets the sensor, resumes streaming
 * and starts one media player.
 */
package com.mi.dlabs.vr.sdk;

import static com.mi.dlabs.vr.sdk.AppState.nativeCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.mi.dlabs.vr.VRService;
import com.mi.dlabs.vr.host.Phone;
import com.mi.dlabs.vr.sdk.plugins.unity.MiVRUnityPlayerActivity;
import com.mi.dlabs.vr.sensorbox.SensorBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorBoxPathTest {
    private Application app;
    private VRService service;
    private SensorBox box;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        service = Phone.installVrService(app);
        box = Phone.attachSensorBox(app);
    }

    private static long motionUpdates() {
        // Only native sensor-data calls whose last field is not -1 are counted as motion updates.
        return nativeCalls().stream().filter(c -> c.startsWith("nativeUpdateSensorData") && !c.endsWith(" -1")).count();
    }

    @Test
    public void calibrationChainThenMotionReachesFusion() throws Exception {
        Robolectric.buildActivity(MiVRUnityPlayerActivity.class).setup();

        // Motion data arrives asynchronously, so the test polls for up to five seconds for the
        // first update.
        assertTrue(Phone.waitFor(() -> motionUpdates() > 0, 5000));
        // The first seven commands the box received must match this sequence in this order.
        assertEquals(Arrays.asList("243/3", "244/4", "244/5", "244/81", "244/82", "243/2", "242/1"),
                box.commands.subList(0, 7));
        assertTrue(nativeCalls().contains("nativeSetCalibrationValueofAcc 0.5 -0.25 0.125"));
        assertTrue(nativeCalls().contains("nativeSetCrossMatrixOfGyro 1 0 0 0 1 0 0 0 1"));
        // counts 0, 61440, 4096 scaled to m/s^2 and 16384, 65535, 0 to rad/s
        assertTrue(nativeCalls().stream().anyMatch(
                c -> c.startsWith("nativeUpdateSensorData 0 -9.80665 9.80665 17.4533 -0.00106526 0 0 ")));

        // After uninit, the first sleep lets any update still in flight land. Two readings taken
        // 300 ms apart must then be equal, showing that reading has stopped.
        SensorAPI.uninitSensor();
        Thread.sleep(300);
        long stopped = motionUpdates();
        Thread.sleep(300);
        assertEquals(stopped, motionUpdates());
        assertTrue(nativeCalls().contains("nativeUninitSensor"));
    }

    @Test
    public void interfaceThatCannotBeClaimedGivesNoConnection() {
        // Marks the interface as already held, so claiming it fails and openDevice must return
        // null.
        box.interfaceHeld = true;
        UsbManager manager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        assertNull(UsbTools.getInstance().openDevice(manager, box.device, box.device.getInterface(0)));
    }

    @Test
    public void takingHeadsetOffAndOnAgain() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records every media player created, so the test can check that none starts on the first
        // mount and exactly one starts after putting the headset back on.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MiVRUnityPlayerActivity activity = Robolectric.buildActivity(MiVRUnityPlayerActivity.class).setup().get();
        assertTrue(Phone.waitFor(() -> Boolean.TRUE.equals(service.mounted), 5000));
        assertTrue(players.isEmpty());

        // A proximity of 0 means the headset is off the head.
        box.setProximity(0);
        assertTrue(Phone.waitFor(() -> activity.getWindow().getAttributes().screenBrightness == 0.0f, 5000));
        assertEquals(Boolean.FALSE, service.mounted);
        assertTrue(nativeCalls().contains("nativeProximitySensor 0"));
        // Takes the last mount broadcast sent. The default of true makes a missing extra fail the
        // off-head check.
        Intent mount = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> BlackActivity.MOUNT_HANDLED_INTENT.equals(i.getAction())).reduce((a, b) -> b).get();
        assertFalse(mount.getBooleanExtra(BlackActivity.INTENT_EXTRA_ONHEAD, true));
        assertTrue(Phone.waitFor(() -> !box.isStreaming(), 2000));
        assertTrue(box.commands.contains("242/2"));
        // The black screen is not started at once, only after the main looper has advanced one
        // second.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BlackActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        box.setProximity(SensorBox.ON_HEAD);
        // Back on the head, brightness returns to the -1 default.
        assertTrue(Phone.waitFor(() -> activity.getWindow().getAttributes().screenBrightness == -1.0f, 5000));
        assertEquals(Boolean.TRUE, service.mounted);
        assertTrue(nativeCalls().contains("nativeProximitySensor 1"));
        assertTrue(nativeCalls().contains("nativeResetSensor"));
        assertTrue(Phone.waitFor(box::isStreaming, 2000));
        // Only the remount creates a player, and that player must really be playing.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isReallyPlaying());
    }
}
