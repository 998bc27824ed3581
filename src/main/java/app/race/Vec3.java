/*
 * Wraps a MascotCapsule Vector3D with integer access, in-place normalization to unit length and a
 * cross product.
 */
package app.race;

import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Vec3 {
  private Vector3D vector;
  /**
   * Holds each cross product before it is copied out; built in the static initializer.
   */
  public static Vector3D scratch;

  public Vec3() {
    vector = new Vector3D();
  }

  public final void setXyz(final int x, final int y, final int z) {
    vector.set(x, y, z);
  }

  public final int getX() {
    return vector.x;
  }

  public final int getY() {
    return vector.y;
  }

  public final int getZ() {
    return vector.z;
  }

  public final void normalize() {
    vector.unit();
  }

  public static void cross(final Vec3 vec1, final Vec3 vec2, final Vec3 vec3) {
    // Both inputs are read before vec3 is written, so vec3 may be one of them.
    scratch.set(Vector3D.outerProduct(vec1.vector, vec2.vector));
    vec3.setXyz(scratch.x, scratch.y, scratch.z);
  }

  static { Vec3.scratch = new Vector3D(); }
}
