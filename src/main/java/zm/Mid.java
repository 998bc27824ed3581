package zm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import app.race.RaceCanvas;
import app.race.SoundManager;

/**
 * The MIDlet: it shows the game's canvas full screen and starts its thread. It also holds what
 * the records protocol sends about the player and the device, and the RMS records.
 */
public final class Mid extends MIDlet {
    public static Display display;
    public static boolean vibrationOn = true;
    /** The records server, from the MIDlet property Records-URL. */
    public static String serverUrl;
    public static String userId = "";
    public static String deviceId = "";
    public static String hash = "";
    public static long timestamp;
    private RaceCanvas canvas;

    protected void startApp() {
        // startApp runs again on every resume from pause, so the canvas and its thread are made
        // only the first time.
        if (canvas != null) return;
        display = Display.getDisplay(this);
        serverUrl = getAppProperty("Records-URL");
        String platform = System.getProperty("microedition.platform");
        // The property may be unset, and the records protocol then reports "unknown".
        deviceId = platform == null ? "unknown" : platform;
        canvas = new RaceCanvas();
        canvas.setFullScreenMode(true);
        display.setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
        // getPlaying gives -1 when nothing plays, so stopSound is called only for a real sound.
        if (SoundManager.getPlaying() != -1) SoundManager.stopSound(SoundManager.getPlaying());
    }

    protected void destroyApp(boolean unconditional) {
        SoundManager.getInstance().releaseAll();
    }

    /** The string's bytes and a terminating zero. */
    public static byte[] stringBytes(String s) {
        // Uses the platform's default encoding, so a non-ASCII character may take several bytes.
        byte[] bytes = s.getBytes();
        // New arrays are zero-filled, so the extra last slot is the terminator, e.g. "Ann" gives 4
        // bytes.
        byte[] out = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, out, 0, bytes.length);
        return out;
    }

    /** The records protocol's encoding: each byte mixed with a key that runs with its position. */
    public static byte[] encode(byte[] data) {
        byte[] out = new byte[data.length];
        // The key for byte i is 0x5A + 31 * i, cut to its low 8 bits by the cast; XOR with it is
        // its own inverse.
        for (int i = 0; i < data.length; i++) out[i] = (byte) (data[i] ^ (0x5A + 31 * i));
        return out;
    }

    public static byte[] decode(byte[] data) {
        // Mixing twice with the same position keys gives the input back.
        return encode(data);
    }

    /** Keeps the bytes as the only record of the store called name. */
    public static void saveRecord(String name, ByteArrayOutputStream data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        byte[] bytes = data.toByteArray();
        // The store keeps a single record with id 1: the first save adds it and later saves
        // overwrite it.
        if (store.getNumRecords() == 0) store.addRecord(bytes, 0, bytes.length);
        else store.setRecord(1, bytes, 0, bytes.length);
        store.closeRecordStore();
    }

    /** The record of the store called name, or null when there is no such store. */
    public static DataInputStream loadRecord(String name) throws Exception {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(name, false);
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
        // A store written by saveRecord always holds record 1.
        byte[] bytes = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }
}
