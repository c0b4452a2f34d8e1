/*
 * Binds the SDK's service clients to services installed on a Robolectric phone and checks that
 * each call reaches the service and that each answer comes back. The controller tests write raw
 * byte packets into VRService.remoteControlData and read the decoded orientation, buttons and
 * touch back through ControllerAdapter. The VrServiceClient tests also cover a call made off the
 * main thread while the binding is still pending, and the answers given when no service is
 * installed. A binding completes only once the main looper is idled, so tests that need a live
 * service go through bindVrService or idle the looper themselves.
 */
package com.mi.dlabs.vr.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.huawei.dfx.AidlClient;
import com.huawei.vrhandle.automation.AidlService;
import com.mi.dlabs.vr.VRService;
import com.mi.dlabs.vr.host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceClientsTest {
    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Runs first in every test, ahead of building the activity, so each test starts from the
        // same reset SDK state.
        AppState.reset();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Installs the VR service, asks the client to bind, then idles the main looper, because
     * Robolectric delivers the service connection as a posted message; without the idle the client
     * would still see no service. Later getInstance(app) calls in the same test reach this
     * binding.
     */
    private VRService bindVrService() {
        VRService service = Phone.installVrService(app);
        VrServiceClient.getInstance(app).initSystemService();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Yaw, pitch and roll in degrees, then buttons and touch, in the controller's 20-byte packet. */
    private static byte[] packet(double yaw, int buttons, int touchHigh, int touchLow) {
        // Only yaw is written, so the pitch and roll bytes stay zero. Yaw is scaled by 10000 and
        // stored big-endian in bytes 2 to 4: 30 degrees gives 300000, which is 0x0493E0, written
        // as 0x04, 0x93, 0xE0. A value outside 24 bits keeps only its low 24 bits.
        byte[] p = new byte[20];
        int v = (int) Math.round(yaw * 10000);
        p[2] = (byte) (v >> 16);
        p[3] = (byte) (v >> 8);
        p[4] = (byte) v;
        p[15] = (byte) buttons;
        p[16] = (byte) touchHigh;
        p[17] = (byte) touchLow;
        return p;
    }

    /**
     * Compares all four quaternion components at once with a tolerance of 0.001, so rounding in
     * the decode does not fail the test.
     */
    private static void assertOrientation(ControllerState s, float x, float y, float z, float w) {
        assertArrayEquals(new float[] {x, y, z, w},
                new float[] {s.orientationX, s.orientationY, s.orientationZ, s.orientationW}, 1e-3f);
    }

    @Test
    public void controllerPacketDecodesWithYawReset() {
        VRService service = bindVrService();
        // sqrt(0.5) is both sin 45° and cos 45°, the quaternion parts of a 90-degree turn about
        // the y axis.
        float half = (float) Math.sqrt(0.5);

        // The first decoded packet reads as the identity quaternion whatever its yaw, and later
        // packets are measured from it.
        service.remoteControlData = packet(30, 0x04 | 0x08, 0x44, 0x00);
        ControllerState first = ControllerAdapter.getControllerState(activity);
        assertOrientation(first, 0, 0, 0, 1);
        assertArrayEquals(new boolean[] {true, false, true}, first.buttonStates);
        assertTrue(first.isTouching);
        assertEquals(1.0f, first.touchPosX, 0);

        // 120 minus the first heading of 30 gives 90 degrees, hence (0, half, 0, half); only the
        // middle button entry now reads as pressed, and touch is off.
        service.remoteControlData = packet(120, 0x10, 0x00, 0x00);
        ControllerState turned = ControllerAdapter.getControllerState(activity);
        assertOrientation(turned, 0, half, 0, half);
        assertArrayEquals(new boolean[] {false, true, false}, turned.buttonStates);
        assertFalse(turned.isTouching);

        // A packet shorter than the 20-byte layout is not decoded, so the last orientation is
        // kept.
        service.remoteControlData = new byte[5];
        assertOrientation(ControllerAdapter.getControllerState(activity), 0, half, 0, half);

        // After the reset, heading 120 reads as the identity, both from the short packet still in
        // place and from a fresh 120-degree packet.
        ControllerAdapter.resetYawOrientation();
        assertOrientation(ControllerAdapter.getControllerState(activity), 0, 0, 0, 1);
        service.remoteControlData = packet(120, 0, 0, 0);
        assertOrientation(ControllerAdapter.getControllerState(activity), 0, 0, 0, 1);
    }

    @Test
    public void controllerPauseResumeAndConnectionGoToTheService() {
        VRService service = bindVrService();
        // Set on the service so that the state read back through ControllerAdapter can only have
        // come through the binding.
        service.remoteControlStatus = RemoteControlClient.STATE_CONNECTED;

        ControllerAdapter.pause(activity);
        assertTrue(service.remoteControlPaused);
        ControllerAdapter.resume(activity);
        assertFalse(service.remoteControlPaused);
        assertEquals(RemoteControlClient.STATE_CONNECTED, ControllerAdapter.getConnectionState(activity));
    }

    @Test
    public void remoteControlClientReachesTheService() {
        VRService service = bindVrService();
        service.remoteControlData = new byte[] {1, 2, 3};
        service.softwareVersion = "1.2";
        service.hardwareVersion = "B";
        service.remoteControlStatus = RemoteControlClient.STATE_CONNECTING;

        // The name and address are stored in the service and read back from it, so this round trip
        // goes through the binder.
        RemoteControlClient.setPairedRemoteControl(activity, "pad", "00:11:22:33:44:55");
        assertEquals("pad", RemoteControlClient.getPairedRemoteControlName(activity));
        assertEquals("00:11:22:33:44:55", RemoteControlClient.getPairedRemoteControlAddress(activity));
        RemoteControlClient.pauseControl(activity);
        assertTrue(service.remoteControlPaused);
        RemoteControlClient.resumeControl(activity);
        assertFalse(service.remoteControlPaused);
        assertEquals(RemoteControlClient.STATE_CONNECTING, RemoteControlClient.getRemoteControlState(activity));
        assertArrayEquals(new byte[] {1, 2, 3}, RemoteControlClient.getRemoteControlData(activity));
        // The version getters are called with the application context rather than the activity,
        // and they still reach the bound service.
        assertEquals("1.2", RemoteControlClient.getRemoteControlSoftwareVersion(app));
        assertEquals("B", RemoteControlClient.getRemoteControlHardwareVersion(app));
    }

    @Test
    public void vrServiceCallsReachTheService() {
        VRService service = bindVrService();
        VrServiceClient client = VrServiceClient.getInstance(app);
        // An empty array rather than null, so the length check below tells a passed-through answer
        // from the null returned without a service.
        service.notifications = new StatusBarNotification[0];
        service.powerLevelState = 2;

        // The client turns the service's boolean into 0 or -1: priority 50 lies in the accepted
        // range of 1 to 99, and 500 does not.
        assertEquals(0, client.setThreadSchedFifo(activity, 42, 50));
        assertEquals(-1, client.setThreadSchedFifo(activity, 42, 500));
        // The service has 4 CPU levels, numbered 0 to 3, so level 4 is refused.
        assertTrue(client.setFreq(3, 1));
        assertFalse(client.setFreq(4, 1));
        assertTrue(client.relFreq());
        client.cpuSetAcquire(2);
        assertEquals(2, service.acquiredCore);
        client.cpuSetRelease();
        assertEquals(-1, service.acquiredCore);
        // The service answers with System.nanoTime, so a bound answer is positive, unlike the 0
        // returned without a service.
        assertTrue(client.getVsyncTimeStamp() > 0);
        assertEquals(VRService.CPU_FREQ_LEVELS, client.getNumOfCpuFreqLev());
        assertEquals(VRService.GPU_FREQ_LEVELS, client.getNumOfGpuFreqLev());
        assertEquals(2, client.getPowerLevelState());
        client.startVrApplication("com.example.vrgame");
        assertEquals("com.example.vrgame", service.launchedPackage);
        client.setVRBrightness(200);
        assertEquals(200, client.getVRBrightness());
        client.dismissPhoneCall();
        client.mutePhoneCall();
        assertTrue(service.callDismissed && service.callMuted);
        assertEquals(0, client.getNotifications().length);
        // 100 is the service's default battery level; nothing in this test sets it.
        assertEquals(100, client.getRemoteControlBatteryLevel());
        client.onBackToLauncher("com.example.vrgame");
        assertEquals("com.example.vrgame", service.backToLauncherFrom);
        client.onHmdMounted(true);
        assertEquals(Boolean.TRUE, service.mounted);
        client.requestHMDPermission();
        assertTrue(service.hmdPermissionRequested);
        client.grantPermissionsForApp("com.example.vrgame");
        assertEquals("com.example.vrgame", service.grantedPackages.get(0));

        // Releasing unbinds exactly one connection, after which the brightness call falls back to
        // -1, the same default as with no service.
        client.releaseSystemService();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(-1, client.getVRBrightness());
    }

    @Test
    public void callOffTheMainThreadWaitsForTheBinding() throws Exception {
        Phone.installVrService(app).brightness = 77;
        VrServiceClient client = VrServiceClient.getInstance(app);
        // The looper is not idled here, so the binding is still pending when the caller thread
        // asks.
        client.initSystemService();
        int[] brightness = new int[1];
        // A one-element array carries the answer out of the lambda, which can only capture
        // effectively final locals.
        Thread caller = new Thread(() -> brightness[0] = client.getVRBrightness());
        caller.start();
        // The pause lets the caller thread reach its wait before this thread idles the looper and
        // delivers the connection. Only the service can answer 77, so that result shows the caller
        // waited instead of taking the -1 default.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        caller.join();
        assertEquals(77, brightness[0]);
    }

    @Test
    public void documentedDefaultsWithoutTheService() {
        VrServiceClient client = VrServiceClient.getInstance(app);
        // Nothing is installed. Remote control data comes back as an empty array and the versions
        // as empty strings, while notifications and the paired name and address come back as null.
        assertFalse(VrServiceClient.systemServiceExists(app));

        assertEquals(-1, client.setThreadSchedFifo(activity, 42, 50));
        assertFalse(client.setFreq(1, 1));
        assertFalse(client.relFreq());
        assertEquals(0, client.getVsyncTimeStamp());
        assertEquals(0, client.getNumOfCpuFreqLev());
        assertEquals(0, client.getNumOfGpuFreqLev());
        assertEquals(0, client.getPowerLevelState());
        assertEquals(-1, client.getVRBrightness());
        assertNull(client.getNotifications());
        assertNull(client.getPairedRemoteControlAddress());
        assertNull(client.getPairedRemoteControlName());
        assertEquals(RemoteControlClient.STATE_REMOTE_SERVER_ERROR, client.getRemoteControlState());
        assertEquals(-1, client.getRemoteControlBatteryLevel());
        assertEquals(0, client.getRemoteControlData().length);
        assertEquals("", client.getRemoteControlSoftwareVersion());
        assertEquals("", client.getRemoteControlHardwareVersion());
    }

    @Test
    public void automationClientAnswersThroughTheCallerOrEchoes() throws Exception {
        AidlService service = Phone.installAutomationService(app);
        AidlClient client = new AidlClient();
        client.initConnection(app);
        shadowOf(Looper.getMainLooper()).idle();

        // Before the app registers anything, the client's own callback is already registered with
        // the service and echoes "getJSON " plus the request id.
        assertEquals("getJSON 7", service.requestJson("7"));
        // Once a JSON callback is registered, the client passes the request id to it and returns
        // its string.
        client.registerJsonCallback(tid -> "{\"tid\":\"" + tid + "\"}");
        assertEquals("{\"tid\":\"7\"}", service.requestJson("7"));

        // unInit unbinds the one connection that initConnection made.
        client.unInit(app);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
