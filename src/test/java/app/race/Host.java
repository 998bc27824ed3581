package app.race;

import static org.junit.Assert.fail;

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
 * with the game's resources loaded and one canvas. Each test class runs in a JVM of its own.
 */
final class Host {
    /**
     * The negative key codes the canvas receives for these keys on the emulated device.
     */
    static final int FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static RaceCanvas canvas;

    static synchronized RaceCanvas start() throws Exception {
        // One emulator and one canvas per JVM; later calls return the first canvas.
        if (canvas != null) return canvas;
        Headless headless = new Headless();
        // The emulator sits in a private field of Headless, so reflection reads it.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(headless);
        // RMS lives in memory, so every store starts empty in each JVM.
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Images are looked up beside the current MIDlet's class.
        MIDletBridge.setCurrentMIDlet(new Mid());
        // Keeps the game from asking the emulated device to vibrate.
        Mid.vibrationOn = false;
        // The static game data is loaded before any canvas is made.
        RaceCanvas.load();
        canvas = new RaceCanvas();
        return canvas;
    }

    interface Condition {
        boolean holds();
    }

    static void await(Condition condition) throws InterruptedException {
        // Polls every 5 ms and fails after 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; !condition.holds(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) fail("timed out");
        }
    }

    /** Waits for a screen other than the one given, of the layout given. */
    static ScreenView awaitScreen(ScreenView previous, int layout) throws InterruptedException {
        // Checking against previous skips the screen still showing from the last step.
        await(() -> canvas.overlay != null && canvas.overlay != previous && ScreenView.screenType == layout);
        return canvas.overlay;
    }

    static void press(int keyCode) {
        // Pressed and released at once, as one tap.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    static Thread background(Runnable body) {
        Thread thread = new Thread(body);
        // A daemon, so a screen left waiting for keys does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
