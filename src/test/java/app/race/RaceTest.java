/*
 * Plays races one tick at a time through RaceCanvas.raceTick, which returns false once the race is
 * over. It checks laps, places, crashes, acceleration, drifting and the camera's turn. Keys are
 * faked by setting RaceCanvas.keyMask directly, and each test starts its own race on the shared
 * static state.
 */
package app.race;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest {
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
    }

    /**
     * Tests the condition before each tick, so no tick runs if it already holds; it fails if most
     * ticks pass first or if the race ends.
     */
    private static void tickUntil(Host.Condition condition, int most) {
        for (int i = 0; !condition.holds(); i++) {
            assertTrue("gave up", i < most);
            assertTrue("race over", RaceCanvas.raceTick());
        }
    }

    @Test
    public void ridersCompleteTheirLapsAndGetDistinctPlaces() {
        for (int t = 0; t < RaceCanvas.TRACKS; t++) {
            RaceCanvas.startRace(t);
            // The 10000-tick bound keeps a race that never ends from hanging the test.
            int ticks = 0;
            while (RaceCanvas.raceTick()) assertTrue(++ticks < 10000);
            boolean[] taken = new boolean[6];
            for (int i = 0; i < 6; i++) {
                assertTrue(RaceCanvas.laps[i] >= RaceCanvas.LAPS);
                // Every place from 0 to 5 is taken exactly once, and a later place never has a
                // shorter time.
                assertFalse(taken[RaceCanvas.racePositions[i]]);
                taken[RaceCanvas.racePositions[i]] = true;
                for (int j = 0; j < 6; j++) {
                    if (RaceCanvas.racePositions[j] > RaceCanvas.racePositions[i]) {
                        assertTrue(RaceCanvas.raceTimes[j] >= RaceCanvas.raceTimes[i]);
                    }
                }
            }
            // The player's bike drove itself once it finished, and the camera followed its cell.
            assertEquals(5, RaceCanvas.phase);
            assertEquals(RaceCanvas.racers[0].segment, RaceCanvas.camera.trackIndex);
        }
    }

    @Test
    public void leaningIntoTheWallCrashesAndTheBikeRidesOnAfterFiveSeconds() {
        RaceCanvas.startRace(0);
        Model player = RaceCanvas.racers[0];
        tickUntil(() -> player.segment == 1, 2000);
        // Mask 2 is held until the player crashes into state 5.
        RaceCanvas.keyMask = 2;
        tickUntil(() -> player.state == 5, 500);
        RaceCanvas.keyMask = 0;
        assertEquals(1, RaceCanvas.crashes);
        assertEquals(0, player.speed);
        assertEquals(6, RaceCanvas.camera.state);
        // The bike lies just inside the wall: cell 1 runs along x, its walls at z -21960 and 21960.
        assertTrue(Math.abs(player.posZ) < 21960 && Math.abs(player.posZ) > 21800);
        int x = player.posX;
        tickUntil(() -> player.state == 1, 200);
        // The rider is back in state 1 only after more than 5000 on the crash timer. It then rides
        // 20000 further along x, with the camera back in its follow state and no second crash
        // counted.
        assertTrue(RaceCanvas.crashTimer > 5000);
        tickUntil(() -> player.posX > x + 20000, 400);
        assertEquals(0, RaceCanvas.camera.state);
        assertEquals(1, RaceCanvas.crashes);
    }

    @Test
    public void aHardLeanEitherWayHalvesTheAcceleration() {
        // Runs twice: lean -512 with mask 8, then lean 512 with mask 2.
        for (int lean = -512; lean <= 512; lean += 1024) {
            RaceCanvas.startRace(0);
            Model player = RaceCanvas.racers[0];
            tickUntil(() -> RaceCanvas.phase == 2, 100);
            RaceCanvas.keyMask = lean < 0 ? 8 : 2;
            player.steerAngle = 4096 + lean;
            int speed = player.speed;
            RaceCanvas.raceTime += 200;
            player.update(40);
            RaceCanvas.keyMask = 0;
            // Either way the speed grows by half the bike's step; for example, a step of 40 adds
            // 20.
            assertEquals(speed + (Model.SPEED_STEPS[RaceCanvas.bikeIndex] >> 1), player.speed);
        }
    }

    @Test
    public void aBendEnteredFastWithItsKeyReleasedDrifts() {
        RaceCanvas.startRace(0);
        Model player = RaceCanvas.racers[0];
        tickUntil(() -> Model.driftTimer >= 0, 2000);
        assertTrue(RaceCanvas.isDriftBend(player.segment));
        assertTrue(player.speed >= 950);
        // Drift must start within five ticks of the timer starting, and must end, back at 0,
        // within 30.
        tickUntil(() -> player.drift != 0, 5);
        int speed = player.speed;
        tickUntil(() -> Model.driftTimer < 0, 30);
        assertEquals(0, player.drift);
        // The drift bleeds 8 steps at a time, at least four times in its second.
        assertTrue(player.speed <= speed - 4 * (Model.SPEED_STEPS[0] << 3));
    }

    @Test
    public void theCameraKeepsItsOwnHeadingWhileTheModelTurns() {
        RaceCanvas.startRace(1);
        tickUntil(() -> RaceCanvas.racers[0].segment == 3, 3000);
        CameraTarget target = RaceCanvas.models[0];
        int before = target.angle;
        RaceCanvas.raceTick();
        // The camera turns at most 30 a tick toward the player's heading, in heading units.
        assertTrue(Math.abs(Angles.wrapDelta(before, target.angle, 3216)) <= 30);
        // The model's target is the rider's steer; only its angle is held to the per-tick turn.
        assertEquals(RaceCanvas.racers[0].steer, target.targetAngle);
    }
}
