/*
 * Holds a model's transform matrix together with an integer position and rotation. reset and
 * setTranslation edit the matrix, while set stores position and rotation and also pushes the
 * position into Engine3D when this pose is the engine's current one. draw multiplies
 * Engine3D.transform by the matrix, rotates it by the rotation on all three axes, fixes the
 * viewport and applies the result.
 */
package app.race;

public class Pose {
    public Matrix matrix = new Matrix();
    public int posX;
    public int posY;
    public int posZ;
    public int rotation;

    static {
        new Matrix(
                -4096,
                0, 0,
                0, 0, 4096,
                0, 0, 0,
                0, -4096, 0
        );
    }

    public Pose(int x, int y, int z, int rotation) {
        posX = x;
        posY = y;
        posZ = z;
        this.rotation = rotation;
    }

    public final void reset() {
        matrix.setIdentity();
    }

    public final void setTranslation(int x, int y, int z) {
        matrix.translate(x, y, z);
    }

    public final void applyTranslation() {
        Engine3D.setTranslation(posX, posY, posZ);
    }

    public final void set(int x, int y, int z, int angle) {
        posX = x;
        posY = y;
        posZ = z;
        rotation = angle;
        if (this == Engine3D.currentPose()) {
            Engine3D.setTranslation(x, y, z);
        }
    }

    public final void draw() {
        Engine3D.transform.multiply(matrix);
        Engine3D.transform.rotate(rotation, rotation, rotation);
        Engine3D.transform.setViewport(0, 0, 4096, 2048);
        Engine3D.transform.apply();
    }
}
