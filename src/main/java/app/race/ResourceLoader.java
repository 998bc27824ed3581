package app.race;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads whole resources out of the game's jar.
 */
public final class ResourceLoader {
    private static ResourceLoader instance;

    /**
     * Created on first use without synchronization; every caller shares this one loader.
     */
    public static ResourceLoader getInstance() {
        if (instance == null) instance = new ResourceLoader();
        return instance;
    }

    /**
     * Returns the bytes of the resource, or null when it is absent or cannot be read. The name may
     * start with a slash or not; both mean the jar's root.
     */
    public byte[] loadResource(String name) {
        InputStream in = getClass().getResourceAsStream(name.startsWith("/") ? name : "/" + name);
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream and never 0 for a non-empty buffer, so the loop
            // ends only at the end.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            // A read failure gives null, the same as an absent resource.
            return null;
        }
    }
}
