package app.race;

import com.mascotcapsule.micro3d.v3.Texture;

/**
 * Builds one MascotCapsule Texture from the given bytes and keeps it public.
 */
public final class TextureHolder {
    public Texture texture;

    public TextureHolder(byte[] data, boolean isForModel) {
        texture = new Texture(data, isForModel);
    }
}
