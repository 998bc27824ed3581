/*
 * Checks where the race camera, a rider and a pose put things by reading their matrices after one
 * update: elements 3, 7 and 11 hold the position's x, y and z, and 2, 6 and 10 the Z axis scaled
 * to 4096. The host and a race on track 0 are started once for the class, and every test reuses
 * and overwrites the same static racer, model and camera, so each sets up everything it reads.
 */
package app.race;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** CameraScene, Pose and Model placing things through Matrix. */
public class CameraTest {
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
        RaceCanvas.startRace(0);
    }

    /**
     * Places the first racer at x 100000, z 200000 and sets the camera's state. It gives the first
     * model the same current and target angle, so the follow view has nothing to turn toward, and
     * then runs one tick of 40.
     */
    private static CameraScene follow(int angle, int state) {
        CameraScene camera = RaceCanvas.camera;
        Model anchor = RaceCanvas.racers[0];
        anchor.setPosition(100000, 200000);
        camera.state = state;
        RaceCanvas.models[0].angle = RaceCanvas.models[0].targetAngle = angle;
        camera.tick(40);
        return camera;
    }

    @Test
    public void theRaceViewSitsBehindAndAboveTheHeading() {
        // 4000 back along the heading, tilted up by 300 of 4096: 1778 up and 3583 back.
        CameraScene camera = follow(0, 2);
        assertEquals(100000, camera.matrix.element(3), 2);
        assertEquals(1778, camera.matrix.element(7), 2);
        assertEquals(200000 - 3583, camera.matrix.element(11), 2);
        // Heading 1608 is a quarter turn here, a full turn being 6432: the 3583 back moves from -z
        // to -x.
        camera = follow(1608, 2);
        assertEquals(100000 - 3583, camera.matrix.element(3), 2);
        assertEquals(200000, camera.matrix.element(11), 2);
        assertEquals(Angles.normalize(RaceCanvas.angleOf(100000 - 3583, 200000)), camera.heading);
    }

    @Test
    public void theFollowViewTurnsThirtyATickAcrossTheWrap() {
        CameraScene camera = follow(6420, 0);
        // 100 is 112 ahead across the wrap (6432 - 6420 + 100), but one tick turns only 30: 6420 +
        // 30 = 6450, which wraps to 18.
        RaceCanvas.models[0].targetAngle = 100;
        camera.tick(40);
        assertEquals(18, RaceCanvas.models[0].angle);
    }

    @Test
    public void theEndViewLooksDownFromAboveTheRider() {
        // A quarter turn about X sends the 4000 back straight up.
        CameraScene camera = follow(0, 3);
        assertEquals(100000, camera.matrix.element(3), 2);
        assertEquals(4000, camera.matrix.element(7), 2);
        assertEquals(200000, camera.matrix.element(11), 2);
    }

    @Test
    public void theFinalViewKeepsItsPlaceAndLooksAtTheRider() {
        CameraScene camera = follow(0, 2);
        // The race view's eye, which state 4 must keep while it re-aims at the rider.
        int x = camera.matrix.element(3), y = camera.matrix.element(7), z = camera.matrix.element(11);
        camera.state = 4;
        camera.tick(40);
        assertEquals(x, camera.matrix.element(3));
        assertEquals(z, camera.matrix.element(11));
        // The view's Z axis points from the eye to the rider: (0, -1778, 3583) made unit.
        assertEquals(0, camera.matrix.element(2), 8);
        // -1778 * 4096 / 4000 truncates to -1820 and 3583 * 4096 / 4000 to 3668, the eye-to-rider
        // vector divided by its length of about 4000.
        assertEquals(-1778 * 4096 / 4000, camera.matrix.element(6), 16);
        assertEquals(3583 * 4096 / 4000, camera.matrix.element(10), 16);
        assertEquals(y, camera.matrix.element(7));
    }

    @Test
    public void aRiderFacesAlongItsSteer() {
        Model rider = RaceCanvas.racers[0];
        rider.setPosition(73200, 0);
        rider.setHeading(1608);
        rider.update(40);
        // Scaled by 6500/4096, its Z axis is +x.
        assertEquals(6500, rider.transform.element(2), 8);
        assertEquals(0, rider.transform.element(10), 8);
        assertEquals(rider.posX, rider.transform.element(3));
    }

    @Test
    public void aPoseTurnsAndPlacesTheView() {
        Pose pose = new Pose(0, 0, 0, 1024);
        pose.setTranslation(100, 200, 300);
        // Engine3D.transform is shared, so it is reset before the pose draws into it.
        Engine3D.reset();
        pose.draw();
        assertEquals(100, Engine3D.transform.element(3));
        assertEquals(300, Engine3D.transform.element(11));
        // A quarter turn on each axis, X then Y then Z, sends the X axis to +Z.
        assertEquals(0, Engine3D.transform.element(0), 2);
        assertEquals(4096, Engine3D.transform.element(8), 2);
        assertEquals(2048, Engine3D.transform.viewportHeight);
    }
}
