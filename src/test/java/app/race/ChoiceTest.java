/*
 * Steps through the championship's rider and bike choices by keys and checks that each index stops
 * at its ends. The championship runs on a daemon thread; step presses a key and waits for the next
 * screen, so each assertion sees the key already handled.
 */
package app.race;

import static org.junit.Assert.*;

import org.junit.Test;

/** In a JVM of its own: the championship it starts stays at the first track's intro. */
public class ChoiceTest {
    /** Presses the key and waits for the screen it opens. */
    private static ScreenView step(ScreenView screen, int key, int layout) throws Exception {
        Host.press(key);
        return Host.awaitScreen(screen, layout);
    }

    @Test
    public void riderAndBikeChoicesMoveAndStopAtBothEnds() throws Exception {
        RaceCanvas canvas = Host.start();
        Host.background(() -> {
            try {
                canvas.championship();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        ScreenView screen = Host.awaitScreen(null, 5);
        // LEFT on the first rider keeps index 0, and six RIGHTs stop at 5.
        screen = step(screen, Host.LEFT, 5);
        assertEquals(0, RaceCanvas.riderIndex);
        for (int i = 1; i <= 6; i++) {
            screen = step(screen, Host.RIGHT, 5);
            assertEquals(Math.min(i, 5), RaceCanvas.riderIndex);
        }
        screen = step(screen, Host.FIRE, 3);
        assertEquals(5, RaceCanvas.riderIndex);
        // Three RIGHTs reach only bike 2, and FIRE keeps the chosen bike with track 0.
        for (int i = 1; i <= 3; i++) screen = step(screen, Host.RIGHT, 3);
        assertEquals(2, RaceCanvas.bikeIndex);
        screen = step(screen, Host.LEFT, 3);
        assertEquals(1, RaceCanvas.bikeIndex);
        step(screen, Host.FIRE, 2);
        assertEquals(1, RaceCanvas.bikeIndex);
        assertEquals(0, RaceCanvas.trackIndex);
    }
}
