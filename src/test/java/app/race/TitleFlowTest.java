/*
 * Drives the title flow with FIRE presses, from splash to title to a question screen in mode 1. It
 * checks that the soft-key labels are painted on both the splash and the title.
 */
package app.race;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TitleFlowTest {
    /** Counts the white (label) pixels of the soft-key row. */
    private static int labelPixels(RaceCanvas canvas) {
        Image image = Image.createImage(176, 220);
        canvas.paint(image.getGraphics());
        int[] row = new int[176 * 12];
        // Copies rows 205 to 216 across the full 176-pixel width. The mask drops alpha, so any
        // pixel with pure-white RGB counts.
        image.getRGB(row, 0, 176, 0, 205, 176, 12);
        int count = 0;
        for (int pixel : row) if ((pixel & 0xFFFFFF) == 0xFFFFFF) count++;
        return count;
    }

    @Test
    public void splashSlidesInThenTheTitleWaitsForAKey() throws Exception {
        RaceCanvas canvas = Host.start();
        Host.background(canvas);
        ScreenView splash = Host.awaitScreen(null, 10);
        Host.await(() -> ScreenView.cursorOffset == 0);
        assertTrue("soft-key label drawn", labelPixels(canvas) > 20);
        Host.press(Host.FIRE);
        ScreenView title = Host.awaitScreen(splash, 12);
        // The pause gives the title time to advance on its own; the overlay must still be that
        // same title.
        Thread.sleep(300);
        assertSame("the title waits", title, canvas.overlay);
        assertTrue(labelPixels(canvas) > 20);
        Host.press(Host.FIRE);
        ScreenView question = Host.awaitScreen(title, 1);
        assertEquals(1, question.mode);
    }
}
