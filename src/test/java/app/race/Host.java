package app.race;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import zm.Mid;

/**
 * MicroEmulator's headless device in the test's JVM, so that lcdui, RMS, MMAPI and HTTP work,
 * with the game's resources loaded and one canvas.
 */
final class Host {
    static RaceCanvas canvas;

    static synchronized RaceCanvas start() throws Exception {
        if (canvas != null) return canvas;
        Headless headless = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(headless);
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Images are looked up beside the current MIDlet's class.
        MIDletBridge.setCurrentMIDlet(new Mid());
        Mid.vibrationOn = false;
        RaceCanvas.load();
        canvas = new RaceCanvas();
        return canvas;
    }
}
