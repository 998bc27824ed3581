/*
 * Stand-in for the MascotCapsule Micro3D v3 renderer (no registry serves it). A renderer is not
 * rebuilt: this one binds to the lcdui Graphics, counts the figures handed to it in a frame and
 * draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private Graphics bound;
    public int figures;

    public final void bind(Graphics g) {
        bound = g;
        figures = 0;
    }

    /** matrix is the 3x4 view-space transform of the figure, 4096 = 1. */
    public final void renderFigure(Figure figure, int[] matrix) {
        if (bound == null) throw new IllegalStateException("not bound");
        figures++;
    }

    public final void release(Graphics g) {
        bound = null;
    }
}
