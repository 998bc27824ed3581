package app.race;

import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;

/**
 * Static facade over the 3D renderer: the frame's begin and end, a matrix stack for the track
 * tiles, the view transform that a pose builds, and the figures handed to the renderer.
 */
public final class Engine3D {
    public static final Graphics3D graphics3D = new Graphics3D();
    /** Matrix of the tiles: drawCell pushes it, moves it to the cell and pops it. */
    public static final Matrix matrix = new Matrix();
    public static final Transform transform = new Transform();
    /** The pose whose translation is pushed to the view when it changes: the camera. */
    public static Pose pose;
    public static int near, far;
    private static final Matrix view = new Matrix();
    /**
     * This allows at most 8 nested pushes. A matrix is allocated the first time its depth is
     * reached and then reused.
     */
    private static final Matrix[] stack = new Matrix[8];
    private static int depth;
    private static int translationX, translationY, translationZ;

    /** The view transform: what a pose multiplies in, rotates, and then applies. */
    public static final class Transform extends Matrix {
        public int viewportX, viewportY, viewportWidth, viewportHeight;

        /** Turns about X, then Y, then Z, each angle 4096 to a turn. */
        public void rotate(int rx, int ry, int rz) {
            // Each turn multiplies on the right, so it acts in the frame left by the turn before
            // it.
            rotate(4096, 0, 0, rx);
            rotate(0, 4096, 0, ry);
            rotate(0, 0, 4096, rz);
        }

        public void setViewport(int x, int y, int width, int height) {
            viewportX = x;
            viewportY = y;
            viewportWidth = width;
            viewportHeight = height;
        }

        /** Makes this the view that the next figures are drawn through. */
        public void apply() {
            view.set(this);
            // Moving by the negated translation brings the camera's position to the origin of the
            // view.
            view.translate(-translationX, -translationY, -translationZ);
        }
    }

    public static void begin(javax.microedition.lcdui.Graphics g) {
        graphics3D.bind(g);
    }

    public static void end(javax.microedition.lcdui.Graphics g) {
        graphics3D.release(g);
    }

    public static void reset() {
        // Each frame starts with an empty stack, even if the last frame left pushes unpopped.
        depth = 0;
        matrix.setIdentity();
        transform.setIdentity();
        view.setIdentity();
    }

    public static void setNear(int distance) {
        near = distance;
    }

    public static void setFar(int distance) {
        far = distance;
    }

    public static void pushMatrix() {
        if (stack[depth] == null) stack[depth] = new Matrix();
        stack[depth++].set(matrix);
    }

    public static void popMatrix() {
        // Popping more than was pushed throws, because depth goes negative.
        matrix.set(stack[--depth]);
    }

    /** Applies the view again, after the pose or its translation changed. */
    public static void refresh() {
        transform.apply();
    }

    public static void setTranslation(int x, int y, int z) {
        translationX = x;
        translationY = y;
        translationZ = z;
        // The view is rebuilt at once, so figures drawn after this use the new translation.
        refresh();
    }

    public static Pose currentPose() {
        return pose;
    }

    /** Hands the figure to the renderer, placed by model through the current view. */
    static void draw(Figure figure, Matrix model) {
        Matrix m = new Matrix();
        m.set(view);
        // The result is view times model: the model places the figure, then the view sees it.
        m.multiply(model);
        int[] elements = new int[12];
        // The renderer gets the 12 elements in this matrix's row-major 3x4 order.
        for (int i = 0; i < 12; i++) elements[i] = m.element(i);
        graphics3D.renderFigure(figure, elements);
    }
}
