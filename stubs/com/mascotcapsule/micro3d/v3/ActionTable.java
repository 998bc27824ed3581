/*
 * Stand-in for the MascotCapsule Micro3D v3 renderer (no registry serves it): an animation table.
 * Its data is read as one byte, the number of actions, then a big-endian short frame count for
 * each action, in 1/65536 frame steps (the placeholder files under src/main/resources).
 */
package com.mascotcapsule.micro3d.v3;

public class ActionTable {
    private final int[] frames;

    public ActionTable(byte[] data) {
        frames = new int[data[0]];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = ((data[1 + 2 * i] & 0xff) << 8 | (data[2 + 2 * i] & 0xff)) << 16;
        }
    }

    public final int getNumFrames(int action) {
        return frames[action];
    }
}
