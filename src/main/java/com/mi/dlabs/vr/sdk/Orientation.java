package com.mi.dlabs.vr.sdk;

/**
 * A rotation quaternion (x, y, z, w); the default is the identity.
 */
public class Orientation {
    public float x;
    public float y;
    public float z;
    public float w;

    public Orientation() {
        this(0.0f, 0.0f, 0.0f, 1.0f);
    }

    public Orientation(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /**
     * Right-multiplies this quaternion by q, in place: this = this * q.
     */
    public void multiply(Orientation q) {
        float nx = w * q.x + x * q.w + y * q.z - z * q.y;
        float ny = w * q.y - x * q.z + y * q.w + z * q.x;
        float nz = w * q.z + x * q.y - y * q.x + z * q.w;
        float nw = w * q.w - x * q.x - y * q.y - z * q.z;
        x = nx;
        y = ny;
        z = nz;
        w = nw;
    }
}
