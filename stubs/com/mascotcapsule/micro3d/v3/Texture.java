/*
 * Stand-in for the MascotCapsule Micro3D v3 renderer (no registry serves it): a texture holds
 * its image bytes; nothing is drawn with them.
 */
package com.mascotcapsule.micro3d.v3;

public class Texture {
    public final byte[] data;
    public final boolean forModel;

    public Texture(byte[] data, boolean isForModel) {
        if (data == null) throw new NullPointerException("texture data");
        this.data = data;
        this.forModel = isForModel;
    }
}
