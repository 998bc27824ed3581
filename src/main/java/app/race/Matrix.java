package app.race;

/**
 * A 3x4 fixed-point transform, 4096 = 1.0, stored row-major: elements 3, 7 and 11 hold the
 * translation. Every operation multiplies on the right, so it acts in the matrix's own frame.
 */
public class Matrix {
    private final int[] m = new int[12];

    public Matrix() {
        setIdentity();
    }

    public Matrix(int m00, int m01, int m02, int m03, int m10, int m11, int m12, int m13,
                  int m20, int m21, int m22, int m23) {
        int[] v = {m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23};
        System.arraycopy(v, 0, m, 0, 12);
    }

    public final void setIdentity() {
        // Indices 0, 5 and 10 are the diagonal; the translation stays 0.
        for (int i = 0; i < 12; i++) m[i] = (i % 5 == 0) ? 4096 : 0;
    }

    public final int element(int i) {
        return m[i];
    }

    public final void set(Matrix other) {
        System.arraycopy(other.m, 0, m, 0, 12);
    }

    /** This = this * b. */
    public final void multiply(Matrix b) {
        int[] r = new int[12];
        for (int i = 0; i < 12; i += 4) {
            for (int j = 0; j < 4; j++) {
                // Products of two 4096-scaled ints overflow an int, hence long; >> 12 returns to
                // 4096 scale.
                long sum = (long) m[i] * b.m[j] + (long) m[i + 1] * b.m[4 + j] + (long) m[i + 2] * b.m[8 + j];
                // The implicit fourth row is (0, 0, 0, 1), so only the translation column adds
                // this matrix's own offset.
                r[i + j] = (int) (sum >> 12) + (j == 3 ? m[i + 3] : 0);
            }
        }
        System.arraycopy(r, 0, m, 0, 12);
    }

    public final void translate(int x, int y, int z) {
        for (int i = 0; i < 12; i += 4) {
            // The offset is turned by this matrix's axes first, so a move acts in its own frame.
            m[i + 3] += (int) (((long) m[i] * x + (long) m[i + 1] * y + (long) m[i + 2] * z) >> 12);
        }
    }

    /** Turns about the axis (ax, ay, az) by angle, 4096 to a turn. */
    public final void rotate(int ax, int ay, int az, int angle) {
        Vec3 axis = new Vec3();
        axis.setXyz(ax, ay, az);
        axis.normalize();
        long x = axis.getX(), y = axis.getY(), z = axis.getZ();
        // 4096 units make 2 pi, so one unit is pi / 2048.
        double a = angle * Math.PI / 2048;
        // c and s are scaled by 4096: angle 1024, a quarter turn, gives c = 0 and s = 4096.
        long c = Math.round(Math.cos(a) * 4096), s = Math.round(Math.sin(a) * 4096), t = 4096 - c;
        // t*x*y carries three scaled factors, so >> 24 removes two 4096 scales; s*z has two, so it
        // takes >> 12.
        multiply(new Matrix(
                (int) ((t * x * x >> 24) + c), (int) ((t * x * y >> 24) - (s * z >> 12)), (int) ((t * x * z >> 24) + (s * y >> 12)), 0,
                (int) ((t * x * y >> 24) + (s * z >> 12)), (int) ((t * y * y >> 24) + c), (int) ((t * y * z >> 24) - (s * x >> 12)), 0,
                (int) ((t * x * z >> 24) - (s * y >> 12)), (int) ((t * y * z >> 24) + (s * x >> 12)), (int) ((t * z * z >> 24) + c), 0));
    }

    public final void scale(int sx, int sy, int sz) {
        for (int i = 0; i < 12; i += 4) {
            m[i] = (int) ((long) m[i] * sx >> 12);
            m[i + 1] = (int) ((long) m[i + 1] * sy >> 12);
            m[i + 2] = (int) ((long) m[i + 2] * sz >> 12);
        }
    }

    /**
     * Places the matrix at the eye and turns its Z axis toward the target, its Y axis as near to
     * up as that allows.
     */
    public final void lookAt(int ex, int ey, int ez, int tx, int ty, int tz, int ux, int uy, int uz) {
        Vec3 forward = new Vec3(), up = new Vec3(), side = new Vec3();
        forward.setXyz(tx - ex, ty - ey, tz - ez);
        forward.normalize();
        up.setXyz(ux, uy, uz);
        up.normalize();
        // side is up x forward. up is then rebuilt from forward x side, so the three axes are
        // perpendicular even when the up given is not.
        Vec3.cross(up, forward, side);
        side.normalize();
        Vec3.cross(forward, side, up);
        up.normalize();
        // The axes fill columns 0, 1 and 2, and the eye is the translation.
        int[] v = {side.getX(), up.getX(), forward.getX(), ex, side.getY(), up.getY(), forward.getY(), ey,
                side.getZ(), up.getZ(), forward.getZ(), ez};
        System.arraycopy(v, 0, m, 0, 12);
    }
}
