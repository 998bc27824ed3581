/*
 * Stand-in for the MascotCapsule Micro3D v3 renderer (no registry serves it): a figure keeps its
 * data, texture and posture; nothing is drawn with them.
 */
package com.mascotcapsule.micro3d.v3;

public class Figure {
    public final byte[] data;
    public Texture texture;
    public int action;
    public int frame;

    public Figure(byte[] data) {
        if (data == null) throw new NullPointerException("figure data");
        this.data = data;
    }

    public final void setTexture(Texture texture) {
        this.texture = texture;
    }

    /** Frames are counted in 1/65536 steps and wrap at the action's length. */
    public final void setPosture(ActionTable table, int action, int frame) {
        this.action = action;
        this.frame = frame % table.getNumFrames(action);
    }
}
