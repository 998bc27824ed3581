package app.race;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of Angles on the shipped tracks: cell (c, r) is centred on (c * 73200, r * 73200). */
public class TrackTest {
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
    }

    @Test
    public void theWalkerGoesRoundTheLoopCellByCell() {
        RaceCanvas.startRace(1);
        int[] s = RaceCanvas.racers[1].waypoints;
        int n = Angles.trackLength(), index = 0, entered = 0, width = RaceCanvas.track.mapWidth;
        // Two laps, so the wrap from n - 1 back to 0 is crossed; the 1000-step cap makes a stuck
        // walker fail at the end instead of hanging.
        for (int step = 0; step < 1000 && entered < 2 * n; step++) {
            RaceCanvas.track.advanceAlongTrack(s);
            int now = Angles.trackIndexOf(s[0]);
            if (now != index) {
                assertEquals((index + 1) % n, now);
                index = now;
                entered++;
            }
            // Each point lies in the walker's cell, or at most 1500 past its border.
            assertTrue(Math.abs(s[4] - s[0] % width * 73200) <= 38100);
            assertTrue(Math.abs(s[5] - s[0] / width * 73200) <= 38100);
        }
        assertEquals(2 * n, entered);
    }

    @Test
    public void aWallStopsTheMoveAndPushesBackIntoTheTrack() {
        RaceCanvas.startRace(0);
        // Cell (1, 0) runs along x; its walls stand at z -21960 and 21960.
        assertTrue(RaceCanvas.track.checkCollision(0, 73200, 0, 73200, 30000, false));
        assertEquals(21960, RaceCanvas.hitY, 1);
        // With the last argument true the hit is set back 100 inside the wall: 21960 - 100 =
        // 21860.
        assertTrue(RaceCanvas.track.checkCollision(0, 73200, 0, 73200, 30000, true));
        assertEquals(21860, RaceCanvas.hitY, 1);
        assertEquals(73200, RaceCanvas.hitX, 1);
        assertFalse(RaceCanvas.track.checkCollision(0, 73200, 0, 100000, 10000, true));
    }

    @Test
    public void aKerbShakesOnTheWayOutOnly() {
        RaceCanvas.startRace(0);
        assertTrue(RaceCanvas.track.checkCollision(1, 73200, 10000, 73200, 20000, true));
        assertTrue(Angles.kerbOutward);
        assertTrue(RaceCanvas.track.checkCollision(1, 73200, 20000, 73200, 10000, true));
        assertFalse(Angles.kerbOutward);
    }

    @Test
    public void insideABendsEdgeTheBikeIsNotHeld() {
        RaceCanvas.startRace(0);
        // Cell 0 turns about its corner (36600, 36600); its edge lies 22964 from it.
        assertFalse(RaceCanvas.track.isBeyondEdge(36600 - 12728, 36600 - 12728));
        assertTrue(RaceCanvas.track.isBeyondEdge(36600 - 25456, 36600 - 25456));
        Model player = RaceCanvas.racers[0];
        player.setPosition(36600 - 12728, 36600 - 12728);
        RaceCanvas.raceTick();
        assertTrue(player.insideEdge);
    }

    @Test
    public void wrapDeltaTakesTheShortWayAcrossTheWrap() {
        // The results fit a full turn of 6432: from 6400 to 100 the short way is +132, which the
        // limit of 50 cuts to 50.
        assertEquals(50, Angles.wrapDelta(6400, 100, 50));
        assertEquals(132, Angles.wrapDelta(6400, 100, 200));
        assertEquals(-50, Angles.wrapDelta(100, 6400, 50));
        assertEquals(-132, Angles.wrapDelta(100, 6400, 200));
        assertEquals(-30, Angles.wrapDelta(3000, 100, 30));
    }

    @Test
    public void aDeflectionWithNoNeighbourSnapsToTheNearestQuarter() {
        RaceCanvas.startRace(0);
        Model player = RaceCanvas.racers[0];
        player.insideEdge = true;
        player.heading = 3000;
        // Cell (0, 1) runs along -z; the ray from its corner meets its wall just past the start,
        // whose direction is 3216 already: the heading is taken there, less 75.
        assertTrue(RaceCanvas.track.tryDeflect(9, 0, 86600, 3216));
        assertEquals(3141, player.heading);
    }

    /**
     * Deflects the insideEdge player where the ray from cell 0's corner meets the inner wall, at
     * the angle given in 32nds of a half turn past pi (a segment each).
     */
    private static int deflect(double angle) {
        RaceCanvas.startRace(0);
        Model player = RaceCanvas.racers[0];
        player.insideEdge = true;
        player.heading = 0;
        double a = Math.PI + angle * Math.PI / 32;
        assertTrue(RaceCanvas.track.tryDeflect(0, 36600 + (int) (18000 * Math.cos(a)),
                36600 + (int) (18000 * Math.sin(a)), 3216));
        return player.heading;
    }

    @Test
    public void aDeflectionBlendsOnlyWithAJoiningNeighbourOrSnaps() {
        // Past the middle of segment 1 (walls are listed from their end back): it blends with
        // segment 0, whose wall heads 101 further round, and keeps within half of that of its own.
        assertEquals(3014 - 75, deflect(1.2), 51);
        // Before the middle of the last segment, 1607, whose next is the outer wall: it snaps
        // to the quarter.
        assertEquals(1608 - 75, deflect(15.9), 2);
        // Past the middle of segment 0, which has none before it: it snaps too, from 3115.
        assertEquals(3115 - 75, deflect(0.2), 51);
    }
}
