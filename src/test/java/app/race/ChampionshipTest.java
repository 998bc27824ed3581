/*
 * Tests championship scoring on RaceCanvas's static arrays and two dialogs on the shared canvas.
 * Each dialog runs ScreenView.show on a daemon thread, since show returns only once a key closes
 * it; the test thread waits for its screen, then sends the key.
 */
package app.race;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChampionshipTest {
    private static RaceCanvas canvas;

    @BeforeClass
    public static void host() throws Exception {
        canvas = Host.start();
    }

    @Test
    public void pointsAddUpAndTiesGoToTheBetterPlaceInTheLastRace() {
        // Totals start at zero because scoreRace adds to them; racePositions[i] is rider i's
        // place, 0 being first.
        RaceCanvas.totalPoints = new int[6];
        RaceCanvas.racePositions = new int[]{0, 1, 2, 3, 4, 5};
        RaceCanvas.scoreRace();
        assertArrayEquals(new int[]{10, 8, 6, 4, 2, 1}, RaceCanvas.totalPoints);
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5}, RaceCanvas.rankPlaces);
        RaceCanvas.racePositions = new int[]{5, 4, 3, 2, 1, 0};
        RaceCanvas.scoreRace();
        // The reversed race adds 1 to 10 points: 10+1, 8+2, 6+4, 4+6, 2+8, 1+10.
        assertArrayEquals(new int[]{11, 10, 10, 10, 10, 11}, RaceCanvas.totalPoints);
        // rankPlaces lists riders by rank, and ties go by the last race: rider 5 leads rider 0 on
        // 11, and riders 4 down to 1 follow on 10.
        assertEquals("[5, 0, 4, 3, 2, 1]", Arrays.toString(RaceCanvas.rankPlaces));
    }

    private static int[] answer(int key) throws Exception {
        // Stays -1 if show hasn't returned within the five-second join.
        int[] result = {-1};
        Thread thread = Host.background(() -> result[0] = ScreenView.show(1, 1, "?".toCharArray(), null,
                RaceCanvas.font, canvas, 2));
        Host.awaitScreen(null, 1);
        Host.press(key);
        thread.join(5000);
        return result;
    }

    @Test
    public void theQuestionAnswersYesWithFireAndNoWithTheRightSoftKey() throws Exception {
        assertEquals(1, answer(Host.FIRE)[0]);
        assertEquals(2, answer(Host.SOFT_RIGHT)[0]);
    }

    @Test
    public void theInstructionsScrollAndStopAtBothEnds() throws Exception {
        Host.background(() -> ScreenView.show(0, 0, RaceCanvas.strings[7].toCharArray(), null,
                RaceCanvas.font, canvas, 5));
        ScreenView screen = Host.awaitScreen(null, 0);
        assertTrue(screen.scrollable);
        int pitch = RaceCanvas.font.lineHeight + RaceCanvas.font.spacing;
        // The furthest offset is the number of lines that don't fit times one line's pitch, for
        // example (20 - 8) * 12 = 144.
        int end = (screen.wrappedLines.length - screen.visibleLines) * pitch;
        canvas.keyPressed('8');
        Host.await(() -> screen.scrollOffset == end);
        // The pause after reaching the end shows that holding '8' goes no further; '2' then
        // scrolls back up to 0.
        Thread.sleep(200);
        assertEquals(end, screen.scrollOffset);
        canvas.keyReleased('8');
        canvas.keyPressed('2');
        Host.await(() -> screen.scrollOffset == 0);
        Thread.sleep(200);
        assertEquals(0, screen.scrollOffset);
        canvas.keyReleased('2');
        Host.press(Host.FIRE);
        Host.await(() -> canvas.overlay == null);
    }
}
