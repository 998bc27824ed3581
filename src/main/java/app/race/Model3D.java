package app.race;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;

/**
 * A figure with its texture and animation, drawn through Engine3D.
 */
public final class Model3D {
    public final Matrix matrix = new Matrix();
    /** Placement for the menu previews: its matrix, then a turn of rotation about (posX, posY, posZ). */
    public final Pose pose = new Pose(0, 4096, 0, 0);
    public final Figure figure;
    public final ActionTable animation;
    public final TextureHolder texture;

    public Model3D(String figureName, String textureName, String actionName) {
        ResourceLoader loader = ResourceLoader.getInstance();
        figure = new Figure(loader.loadResource(figureName));
        texture = new TextureHolder(loader.loadResource(textureName), true);
        // All textured figures use a texture from textureName, so the figure draws with it.
        figure.setTexture(texture.texture);
        animation = new ActionTable(loader.loadResource(actionName));
    }

    /** Draws a track tile where Engine3D.matrix stands. */
    public void render() {
        // This uses the shared Engine3D.matrix, not this model's own, so a tile goes wherever the
        // stack last moved it.
        Engine3D.draw(figure, Engine3D.matrix);
    }

    public void draw(int frame) {
        // Only action 0 of the table is ever posed.
        figure.setPosture(animation, 0, frame);
        draw();
    }

    public void draw() {
        Engine3D.draw(figure, matrix);
    }

    /** Draws the figure at its pose. */
    public void update() {
        matrix.set(pose.matrix);
        // The turn comes after the pose matrix, so it happens about the axis in the pose's own
        // frame.
        matrix.rotate(pose.posX, pose.posY, pose.posZ, pose.rotation);
        draw();
    }

    public void setFrame(int frame) {
        figure.setPosture(animation, 0, frame);
        // Setting a frame redraws the figure at once.
        update();
    }
}
