/*
 * Stand-in for the MascotCapsule Micro3D v3 renderer (no registry serves it): a vector in
 * 4096 fixed point, with only the members that the game calls.
 */
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
    public int x;
    public int y;
    public int z;

    public Vector3D() {
    }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void set(Vector3D v) {
        set(v.x, v.y, v.z);
    }

    /** Scales the vector to length 4096; a zero vector stays zero. */
    public final void unit() {
        long length = (long) Math.sqrt((double) x * x + (double) y * y + (double) z * z);
        if (length == 0) return;
        set((int) (x * 4096L / length), (int) (y * 4096L / length), (int) (z * 4096L / length));
    }

    /** The cross product a x b, in the units of its factors multiplied. */
    public static Vector3D outerProduct(Vector3D a, Vector3D b) {
        Vector3D r = new Vector3D();
        r.set(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
        return r;
    }
}
