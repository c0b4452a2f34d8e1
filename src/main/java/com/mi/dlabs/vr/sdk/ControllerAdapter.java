/*
 * Turns the raw controller packet from VrServiceClient into a ControllerState: orientation
 * quaternion, touch position, touch flag and three buttons. Yaw, pitch and roll are decoded from
 * fixed byte offsets and converted to a quaternion. The quaternion is re-based by fixed
 * quarter-turn rotations, then prefixed with a yaw offset so the controller's heading at reset
 * becomes the forward direction. All state is static and shared: resetYawOrientation, called on a
 * head mount, re-arms the yaw reset. The next non-zero packets then capture a new offset. pause,
 * resume and getConnectionState only forward to VrServiceClient.
 */
package com.mi.dlabs.vr.sdk;

import android.app.Activity;
import android.util.Log;

import junit.framework.Assert;

public class ControllerAdapter {

    /**
     * Yaw correction applied in front of every reading; it is replaced when a reset completes.
     */
    static private Orientation mOffsetYawOrientation = new Orientation(0.0f, 0.0f, 0.0f, 1.0f);
    /**
     * Last result, returned unchanged when a packet is too short to decode.
     */
    static private Orientation mCurrentOrientation = new Orientation(0.0f, 0.0f, 0.0f, 1.0f);

    static private double mOffsetYawRad;
    static private double mYawRadNow;

    static private String Tag = "ControllerAdapter";
    /**
     * While true, each packet runs the reset steps in processMainBytes instead of keeping the
     * stored offset.
     */
    static private boolean mNeedResetYaw = true;
    static private boolean mOrientationStartInit = false;
    static private int mCurrentOrientationFrameCount = 0;
    /**
     * Number of non-zero packets to wait after an all-zero packet before the heading is captured.
     */
    static private final int mOrientationInitTotalFrameCount = 10;


    public static void pause(Activity activity) {
        Log.d(Tag, "Controller adapter pause.");
        VrServiceClient.getInstance(activity.getApplicationContext()).pauseRemoteControl();
    }

    public static void resume(Activity activity) {
        Log.d(Tag, "Controller adapter resume.");
        VrServiceClient.getInstance(activity.getApplicationContext()).resumeRemoteControl();
    }

    public static int getConnectionState(Activity activity) {
        return VrServiceClient.getInstance(activity.getApplicationContext()).getRemoteControlState();
    }

    public static ControllerState getControllerState(Activity activity) {
        ControllerState state = new ControllerState();

        byte[] mainBytes = VrServiceClient.getInstance(activity.getApplicationContext()).getRemoteControlData();

        // Decoding reads up to index 18, so shorter packets are skipped. The state then carries
        // the last orientation with touch and buttons at their defaults.
        if (mainBytes.length < 20) {
            state.orientationX = mCurrentOrientation.x;
            state.orientationY = mCurrentOrientation.y;
            state.orientationZ = mCurrentOrientation.z;
            state.orientationW = mCurrentOrientation.w;
            return state;
        }

        processMainBytes(mainBytes, state);
        return state;

    }

    /**
     * Packet layout used here: yaw at bytes 2-4, pitch at 5-7, roll at 8-10, buttons at 15, touch
     * flag and X position at 16-17, Y position at 18-19.
     */
    private static void processMainBytes(byte[] mainBytes, ControllerState state) {
        double yawDegree = byte3ToAngleDegreeFloat(mainBytes, 2);
        double pitchDegree = byte3ToAngleDegreeFloat(mainBytes, 5);
        double rollDegree = byte3ToAngleDegreeFloat(mainBytes, 8);

        Orientation currentOrientation = new Orientation();

        // Yaw and pitch are negated before conversion; roll is not, so the controller's frame
        // matches the one used here.
        eulerAngleDegreeToOrientation(-yawDegree, -pitchDegree, rollDegree, currentOrientation);
        {
            // Each block multiplies by a quarter-turn quaternion (components of ±√2/2 are a 90°
            // rotation about one axis). The receiver of multiply is updated in place and kept as
            // the result, so these four steps apply in a fixed order and must not be reordered.
            Orientation rightSideMultiplyQuaternion = new Orientation((float)-Math.pow(2,0.5)/2,0,0,(float)Math.pow(2,0.5)/2);
            currentOrientation.multiply(rightSideMultiplyQuaternion);
        }
        {
            Orientation rightSideMultiplyQuaternion = new Orientation(0,(float)-Math.pow(2,0.5)/2,0,(float)Math.pow(2,0.5)/2);
            currentOrientation.multiply(rightSideMultiplyQuaternion);
        }
        {
            Orientation leftSideMultiplyQuaternion = new Orientation((float)Math.pow(2,0.5)/2,0,0,(float)Math.pow(2,0.5)/2);
            leftSideMultiplyQuaternion.multiply(currentOrientation);
            currentOrientation = leftSideMultiplyQuaternion;
        }
        {
            Orientation leftSideMultiplyQuaternion = new Orientation(0,(float)Math.pow(2,0.5)/2,0,(float)Math.pow(2,0.5)/2);
            leftSideMultiplyQuaternion.multiply(currentOrientation);
            currentOrientation = leftSideMultiplyQuaternion;
        }
        mYawRadNow = yawDegree/180.0*Math.PI;

        Orientation finalOrientation = new Orientation();
        if (mNeedResetYaw) {
            // All three angles exactly 0 means the controller has not sent real data. The wait
            // restarts, so the heading is captured only after 10 non-zero packets.
            if (yawDegree == 0 && rollDegree == 0 && pitchDegree == 0) {
                mOffsetYawOrientation = new Orientation();
                mOrientationStartInit = true;
                mCurrentOrientationFrameCount = 0;
                Log.d(Tag, " euler angle all 0,data not ready, try reset yaw orientation next frame");
            } else if (mOrientationStartInit && mCurrentOrientationFrameCount < mOrientationInitTotalFrameCount) {
                mCurrentOrientationFrameCount++;
                // During the wait the orientation is forced to a default value so the pointer does
                // not jump before re-centring.
                currentOrientation = new Orientation();
                Log.d(Tag, " waiting controller orientation initial " + mCurrentOrientationFrameCount + "/" + mOrientationInitTotalFrameCount);
            } else {
                Log.d(Tag, " resetting controller orientation yaw");
                mOffsetYawRad = -mYawRadNow;
                // A rotation about Y by minus the current yaw. For example, yaw 30° gives an
                // offset of -0.5236 rad, y = sin(-0.2618) ≈ -0.259 and w ≈ 0.966.
                mOffsetYawOrientation = new Orientation(0, (float) Math.sin(mOffsetYawRad / 2), 0, (float) Math.cos(mOffsetYawRad / 2));
                mNeedResetYaw = false;
                mOrientationStartInit = false;
            }
        }
        // The offset is applied before the device rotation, which turns the captured heading to
        // forward.
        finalOrientation.multiply(mOffsetYawOrientation);
        finalOrientation.multiply(currentOrientation);
        mCurrentOrientation = finalOrientation;

        state.orientationW = finalOrientation.w;
        state.orientationX = finalOrientation.x;
        state.orientationY = finalOrientation.y;
        state.orientationZ = finalOrientation.z;

        state.touchPosX = byte2ToTPFloat(mainBytes, 16);
        state.touchPosY = byte2ToTPFloat(mainBytes, 18);

        getTPStateFromByte(mainBytes, 16, state);
        getButtonStateFromByte(mainBytes, 15, state);
    }

    /**
     * Takes effect on the next decoded packet; until then, short packets return identity.
     */
    public static void resetYawOrientation() {
        mNeedResetYaw = true;
        mCurrentOrientation = new Orientation(0.0f, 0.0f, 0.0f, 1.0f);
    }

    //Touchpad State  false:Released  true:Touching
    private static void getTPStateFromByte(byte[] arr, int startIndex, ControllerState state) {
        Assert.assertEquals("array length error", arr.length >= startIndex + 1, true);
        byte tmpB = arr[startIndex]; // start from right for bit0
        // Bit 6 of byte 16 is the touch flag; bits 0-2 of the same byte belong to the X position.
        boolean stateTP = (tmpB & 0x40) != 0;
        state.isTouching = stateTP;
    }

    //[startIndex] high  ->  [startIndex+1] low
    //high 5bit not valid
    private static float byte2ToTPFloat(byte[] arr, int startIndex) {
        Assert.assertEquals("array length error", arr.length >= startIndex + 2, true);

        // Keeps 3 bits of the high byte and all 8 of the low byte, giving 0..2047. For example,
        // bytes 0x02 0x00 give 512, and 512 / 1024 = 0.5.
        int tpInt = (arr[startIndex] << 8) & 0x700;
        tpInt |= arr[startIndex + 1] & 0x00ff;

        return (float) (tpInt * 1.0 / 1024);
    }


    //[startIndex] high  ->  [startIndex+2] low, signed 24-bit value scaled by 0.0001
    private static float byte3ToAngleDegreeFloat(byte[] arr, int startIndex) {
        Assert.assertEquals("array length error", arr.length >= startIndex + 3, true);
        int tmp = (arr[startIndex] << 16) & 0xff0000;
        tmp |= (arr[startIndex + 1] << 8) & 0xff00;
        tmp |= (arr[startIndex + 2]) & 0xff;
        // Sign-extends a 24-bit two's complement value. For example, 0x01 0x5F 0x90 = 90000 →
        // 9.0°, and 0xFF 0xFF 0xFF = -1 → -0.0001°.
        return tmp >= 0x800000 ? (float)((tmp - 0x1000000) * 0.0001) : (float)(tmp * 0.0001);
    }

    //Button State
    private static void getButtonStateFromByte(byte[] arr, int startIndex, ControllerState state) {
        Assert.assertEquals("array length error", arr.length >= startIndex + 1, true);
        // Byte 15 holds the three buttons in bits 2, 4 and 3 for slots 0, 1 and 2.
        state.buttonStates[0] = (arr[startIndex] & 0x04) != 0;//Left
        state.buttonStates[1] = (arr[startIndex] & 0x10) != 0;//Right
        state.buttonStates[2] = (arr[startIndex] & 0x08) != 0;//Middle/TP
    }


    private static void eulerAngleDegreeToOrientation(double yawAngleDegree, double pitchAngleDegree, double rollAngleDegree, Orientation orientation) {
        double yawRad = yawAngleDegree / 180 * Math.PI;
        double pitchRad = pitchAngleDegree / 180 * Math.PI;
        double rollRad = rollAngleDegree / 180 * Math.PI;

        // Standard conversion from roll-pitch-yaw to a quaternion using half angles; input is in
        // degrees and is converted to radians first.
        orientation.w = (float) (Math.cos(rollRad / 2.0) * Math.cos(pitchRad / 2.0) * Math.cos(yawRad / 2.0) + Math.sin(rollRad / 2.0) * Math.sin(pitchRad / 2.0) * Math.sin(yawRad / 2.0));
        orientation.x = (float) (Math.sin(rollRad / 2.0) * Math.cos(pitchRad / 2.0) * Math.cos(yawRad / 2.0) - Math.cos(rollRad / 2.0) * Math.sin(pitchRad / 2.0) * Math.sin(yawRad / 2.0));
        orientation.y = (float) (Math.cos(rollRad / 2.0) * Math.sin(pitchRad / 2.0) * Math.cos(yawRad / 2.0) + Math.sin(rollRad / 2.0) * Math.cos(pitchRad / 2.0) * Math.sin(yawRad / 2.0));
        orientation.z = (float) (Math.cos(rollRad / 2.0) * Math.cos(pitchRad / 2.0) * Math.sin(yawRad / 2.0) - Math.sin(rollRad / 2.0) * Math.sin(pitchRad / 2.0) * Math.cos(yawRad / 2.0));
    }

}
