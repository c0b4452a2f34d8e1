/*
 * Holds one controller sample from ControllerAdapter: orientation quaternion, touch flag and
 * position, and three button flags, indexed as getButtonStateFromByte fills them.
 */
package com.mi.dlabs.vr.sdk;

public class ControllerState {
    public float orientationX = 0.0f;
    public float orientationY = 0.0f;
    public float orientationZ = 0.0f;
    public float orientationW = 0.0f;

    public boolean isTouching = false;

    public float touchPosX = 0.0f;
    public float touchPosY = 0.0f;

    public boolean[] buttonStates;

    private final int ButtonCount  = 3;

    public ControllerState(){
        buttonStates = new boolean[ButtonCount];
    }

}
