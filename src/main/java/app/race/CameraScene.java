/*
 * Positions the race camera each frame by rebuilding its matrix for the current state, mostly as
 * an orbit around the anchor model. tick dispatches on state to one update routine, then derives
 * heading from the matrix's x and z position elements, 3 and 11. Several routines also turn
 * RaceCanvas.models[0] toward its target angle and read the shared statics tilt, zoomOffset and
 * spinShift, so other code can steer the view live. init must run before state 7, whose fly-in
 * starts from the position init records, and anchor must be set before any state that reads it.
 * States 6, 8 and 9 all count down the same phaseTime field.
 */
package app.race;

public final class CameraScene extends Pose {

    /**
     * Selects the routine tick runs: values 0 to 11 each map to one routine, and any other value
     * leaves the matrix untouched.
     */
    public int state;
    /**
     * When 1, states 0, 2, 10 and 11 stop rebuilding the matrix; states 0 and 11 instead keep
     * shifting it along y each tick, so the view drifts until hidden is cleared.
     */
    public int hidden;
    /**
     * Pose at the end of each completed phase of state 8, which the following phase starts from.
     */
    private Matrix savedMatrix = new Matrix();
    public Model anchor;
    /**
     * Camera position captured by init from elements 3, 7 and 11 after one idle update; state 7
     * flies in toward it.
     */
    public int originX;
    public int originY;
    public int originZ;
    public int heading;
    public static int tilt = 0;
    public static int tiltTarget = 0;
    public static int zoomOffset = 0;
    public static int zoomTarget = 0;
    /**
     * Orbit angle for state 5, advanced by half the elapsed milliseconds each tick and never
     * wrapped.
     */
    public int growAngle;
    /**
     * Static, so every instance shares it; it grows by 3 on each unhidden state-11 tick, pushes
     * the anchor point along z and shifts the matrix along y before the hidden check.
     */
    public static int spinShift = 0;
    /**
     * Orbit angle for state 9, advanced by a third of the elapsed milliseconds.
     */
    public int spinOffset;
    /**
     * Remaining milliseconds of the state-7 fly-in, set to 6000 by init and clamped at 0.
     */
    public int timer;
    /**
     * Current step of the state-8 sequence; phases 0 to 3 animate and phase 4 holds the last
     * matrix. phaseTime starts at 4600, the length of phase 0.
     */
    public int phase;
    public int phaseTime = 4600;
    /** Track index of the cell the view is at: the player's. */
    public int trackIndex;

    /**
     * Passes the position and eye values to Pose and gives the scene a fresh matrix.
     */
    public CameraScene(RaceCanvas parent, int x, int y, int z, int eye) {
        super(x, y, z, eye);
        matrix = new Matrix();
    }

    public final void tick(long millis) {
        switch (state) {
        case 0:
            updateIdle();
            break;

        case 1:
            updateStart();
            break;

        case 2:
            updateRun();
            break;

        case 3:
            updateEnd();
            break;

        case 4:
            updateFinal();
            break;

        case 5:
            updateGrow(millis);
            break;

        case 6:
            updateFall(millis);
            break;

        case 7:
            updateReveal(millis);
            break;

        case 8:
            updateSequence(millis);
            break;

        case 9:
            updateGlow(millis);
            break;

        case 10:
            updateSettle();
            break;

        case 11:
            updateSpin();
            break;
        default:
            break;
        }

        // Runs after every state, including unknown ones, so heading always reflects where the
        // current matrix places the camera in x and z.
        heading = Angles.normalize(RaceCanvas.angleOf(
                matrix.element(3), matrix.element(11)));
    }

    /**
     * Moves current one step of speed toward target, leaving it unchanged once it has reached or
     * passed target. For example approach(10, 4, 3) picks sign -1, finds -10 < -4 and returns 7,
     * while approach(4, 4, 3) returns 4.
     */
    public static int approach(int current, int target, int speed) {
        int sign = current > target ? -1 : 1;
        current = current * sign < target * sign ? current + (speed * sign)
                : current;
        return current;
    }

    private void updateSpin() {
        // Applied before the hidden check, so a hidden spin view keeps sliding by spinShift each
        // tick instead of holding still.
        matrix.translate(0, spinShift, 0);

        if (hidden == 1)
            return;

        spinShift += 3;

        // model angles wrap at 6432 units
        RaceCanvas.models[0].angle += 20;
        RaceCanvas.models[0].angle += (RaceCanvas.models[0].angle < 0) ? 6432
                : 0;
        RaceCanvas.models[0].angle %= 6432;
        // Scales the wrapped angle by 4096/368640 with integer division, so 3216 becomes 35; an
        // angle of 6431 plus 20 first wraps to 19.
        int angle = (RaceCanvas.models[0].angle) * 4096 / 368640;

        // Rebuilt from identity each tick: move to the anchor pushed spinShift along z, turn about
        // y, tilt by 250 less tilt, pull back by 3000 plus zoomOffset, then tilt back by 125.
        matrix.setIdentity();
        matrix.translate(anchor.posX, anchor.posY,
                anchor.posZ + spinShift);
        matrix.rotate(0, 4096, 0 /* axis to rotate around */, angle);
        matrix.rotate(4096, 0, 0, 250 - tilt);
        matrix.translate(0, 200, -3000 - zoomOffset);
        matrix.rotate(4096, 0, 0, -125);
    }

    private void updateIdle() {

        // While hidden the matrix is not rebuilt; it drifts 15 units along y per tick from
        // wherever it was.
        if (hidden == 1) {
            matrix.translate(0, 15, 0);
            return;
        }

        // Adds 6432 once to a negative angle before the modulo, bringing values from -6432 upward
        // into 0 to 6431; for example -100 becomes 6332.
        int current = (RaceCanvas.models[0].angle
                + (RaceCanvas.models[0].angle < 0 ? 6432 : 0)) % 6432;
        int target = (RaceCanvas.models[0].targetAngle
                + (RaceCanvas.models[0].targetAngle < 0 ? 6432 : 0)) % 6432;
        // Steps the model's angle toward its target by what Angles.wrapDelta gives with 30 as its
        // limit, then wraps the sum the same way, so repeated ticks turn the model gradually and
        // the camera follows it.
        int turned = current + Angles.wrapDelta(current, target, 30);

        RaceCanvas.models[0].angle = (turned
                + (turned < 0 ? 6432 : 0)) % 6432;
        // The camera turns by the canvas form of the model angle, scaled by 4096/368640 as in the
        // spin view.
        int alignment = RaceCanvas.toCanvasAngle(RaceCanvas.models[0].angle);

        int angle = (alignment) * 4096 / 368640;

        matrix.setIdentity();
        matrix.translate(anchor.posX, anchor.posY, anchor.posZ);
        matrix.rotate(0, 4096, 0 /* axis to rotate around */, angle);
        // Tilt and distance respond to tilt and zoomOffset, so the shared statics change this
        // view live.
        matrix.rotate(4096, 0, 0, 250 - tilt);
        matrix.translate(0, 200, -3000 - zoomOffset);
        matrix.rotate(4096, 0, 0, -125);
    }

    /**
     * Same model turn as state 0, but the start view sits 185 above the anchor with a fixed tilt
     * of 100 and distance 2000, ignoring tilt and zoomOffset.
     */
    private void updateStart() {
        int current = (RaceCanvas.models[0].angle
                + (RaceCanvas.models[0].angle < 0 ? 6432 : 0)) % 6432;
        int target = (RaceCanvas.models[0].targetAngle
                + (RaceCanvas.models[0].targetAngle < 0 ? 6432 : 0)) % 6432;
        int turned = current + Angles.wrapDelta(current, target, 30);

        RaceCanvas.models[0].angle = (turned
                + (turned < 0 ? 6432 : 0)) % 6432;
        int alignment = RaceCanvas.toCanvasAngle(RaceCanvas.models[0].angle);

        int angle = (alignment) * 4096 / 368640;

        matrix.setIdentity();
        matrix.translate(anchor.posX, anchor.posY + 185, anchor.posZ);
        matrix.rotate(0, 4096, 0 /* axis to rotate around */, angle);
        matrix.rotate(4096, 0, 0, 100);
        matrix.translate(0, 200, -2000);
    }

    /**
     * Chase view with a fixed tilt of 300, distance 4000 and back-tilt of 150; while hidden, the
     * matrix and the model's angle are left as they are.
     */
    private void updateRun() {

        if (hidden == 1)
            return;

        int current = (RaceCanvas.models[0].angle
                + (RaceCanvas.models[0].angle < 0 ? 6432 : 0)) % 6432;
        int target = (RaceCanvas.models[0].targetAngle
                + (RaceCanvas.models[0].targetAngle < 0 ? 6432 : 0)) % 6432;
        int turned = current + Angles.wrapDelta(current, target, 30);

        RaceCanvas.models[0].angle = (turned
                + (turned < 0 ? 6432 : 0)) % 6432;
        int alignment = RaceCanvas.toCanvasAngle(RaceCanvas.models[0].angle);

        int angle = (alignment) * 4096 / 368640;

        matrix.setIdentity();
        matrix.translate(anchor.posX, anchor.posY, anchor.posZ);
        matrix.rotate(0, 4096, 0 /* axis to rotate around */, angle);
        matrix.rotate(4096, 0, 0, 300);
        matrix.translate(0, 0, -4000);
        matrix.rotate(4096, 0, 0, -150);
    }

    /**
     * Counts down phaseTime, shared with states 8 and 9, and keeps a close view offset 200 right,
     * 200 up and 1500 back while the model turns toward its target.
     */
    private void updateFall(long millis) {
        phaseTime -= millis;

        matrix.setIdentity();
        matrix.translate(anchor.posX, anchor.posY, anchor.posZ);
        RaceCanvas.models[0].angle += Angles.wrapDelta(
                RaceCanvas.models[0].angle,
                RaceCanvas.models[0].targetAngle, 30);
        int alignment = RaceCanvas.toCanvasAngle(RaceCanvas.models[0].angle);
        int angle = (alignment) * 4096 / 368640;

        matrix.setIdentity();
        matrix.translate(anchor.posX, anchor.posY, anchor.posZ);
        matrix.rotate(0, 4096, 0 /* axis to rotate around */, angle);
        matrix.translate(200, 200, -1500);
    }

    /**
     * Builds on the anchor's whole transform rather than its position alone, so the view also
     * follows the anchor's orientation; hidden leaves the matrix as it was.
     */
    private void updateSettle() {
        if (hidden == 1)
            return;

        matrix.set(anchor.transform);
        matrix.translate(0, 400, -300);
        matrix.rotate(4096, 0, 0, 100);
    }

    /**
     * Keeps the camera where the previous state left it, reading its position from elements 3, 7
     * and 11, and turns it to face the anchor with up vector 0, 4096, 0.
     */
    private void updateFinal() {
        matrix.lookAt(
                matrix.element(3),
                matrix.element(7),
                matrix.element(11),
                anchor.posX,
                anchor.posY,
                anchor.posZ,
                0,
                4096, /* rotate Y axis */
                0);
    }

    /**
     * A 33 ms tick adds 16 to growAngle; ticks under 2 ms add nothing because of integer division.
     */
    private void updateGrow(long millis) {
        growAngle += millis / 2;

        matrix.setIdentity();
        matrix.translate(anchor.posX, anchor.posY, anchor.posZ);
        matrix.rotate(0, 4096, 0 /* axis to rotate around */, growAngle);
        matrix.rotate(4096, 0, 0, 200);
        matrix.translate(0, 200, -2500);
    }

    /**
     * Fixed view tilted 1024 about x and pulled back 4000 from the anchor, with no turn about y.
     */
    private void updateEnd() {
        matrix.setIdentity();
        matrix.translate(anchor.posX, anchor.posY, anchor.posZ);
        matrix.rotate(4096, 0, 0 /* axis to rotate around */, 1024);
        matrix.translate(0, 0, -4000);
    }

    /**
     * Places the matrix with one idle update, which also steps models[0] toward its target angle,
     * then stores that position as the fly-in origin and arms the 6000 ms timer for state 7.
     */
    public final void init() {
        updateIdle();
        originX = matrix.element(3);
        originY = matrix.element(7);
        originZ = matrix.element(11);
        timer = 6000;
    }

    private void updateReveal(long millis) {
        timer -= millis;
        if (timer < 0) {
            timer = 0;
        }

        // alpha rises from 0 at the start to 1024 when timer reaches 0; with 3000 ms left it is
        // 1024 - 3000*1024/6000 = 512. The clamp above keeps it at 1024 afterwards.
        int alpha = 1024 - (timer * 1024 / 6000);

        int camX = originX;
        int camY = originY + RaceCanvas.lerp(2000, 0, alpha);
        int camZ = originZ + RaceCanvas.lerp(-7500, 0, alpha);

        matrix.setIdentity();
        // Both the eye and the look-at point carry offsets interpolated with alpha, so camera and
        // target move together toward the origin and the anchor.
        matrix.lookAt(camX, camY, camZ, anchor.posX,

                anchor.posY + RaceCanvas.lerp(700, 0, alpha),
                anchor.posZ
                        + RaceCanvas.lerp(-7500, 0, alpha),
                0, 4096, 0);
        matrix.rotate(0, 0, 4096, 4096);

    }

    private void updateSequence(long millis) {
        phaseTime -= millis;
        switch (phase) {
        case 0:
            // Phase 0 scales against 4600 ms, the field's initial value, so it plays its full
            // length only if phaseTime still holds 4600 when state 8 starts.
            int alpha = 1024 - phaseTime * 1024 / 4600;
            matrix.setIdentity();
            matrix.lookAt(500, 6000 - RaceCanvas.lerp(0, 5400, alpha),
                    31900, 500, 600, 29900
                            - RaceCanvas.lerp(5000, 0,
                                    alpha), 0,
                    4096, 0);
            if (phaseTime < 0) {
                phase = 1;
                // Carries the overshoot into the next phase: a phaseTime of -40 starts phase 1 at
                // 6960 instead of 7000.
                phaseTime = 7000 - RaceCanvas.abs(phaseTime);
                // The final pose of each phase is saved in savedMatrix, so the next phase builds on
                // it.
                savedMatrix.set(matrix);
            }
            break;
        case 1:
            alpha = 1024 - phaseTime * 1024 / 7000;
            matrix.setIdentity();
            // Starts from the saved pose and swings it about a point 2000 ahead: shift forward,
            // turn about y by an interpolated angle, shift back.
            matrix.set(savedMatrix);
            matrix.translate(0, 0, 2000);
            matrix.rotate(0, 4096, 0, RaceCanvas.lerp(50, 2048, alpha));
            matrix.translate(0, 0, -2000);
            if (phaseTime < 0) {
                phase = 2;
                phaseTime = 9000 - RaceCanvas.abs(phaseTime);
                savedMatrix.set(matrix);
            }
            break;
        // Phase 2 leaves the matrix unchanged for 9000 ms, holding the end of phase 1.
        case 2:
            if (phaseTime < 0) {
                phase = 3;
                phaseTime = 2000 - RaceCanvas.abs(phaseTime);
            }
            break;
        case 3:
            alpha = 1024 - phaseTime * 1024 / 2000;
            matrix.setIdentity();
            matrix.set(savedMatrix);
            // Raises the saved pose along y over 2000 ms; phase 4 has no case, so the matrix stays
            // at its last position while phaseTime keeps falling.
            matrix.translate(0, RaceCanvas.lerp(0, 3500, alpha), 0);
            if (phaseTime < 0) {
                phase = 4;
            }
            break;
        }
    }

    /**
     * Orbits a point 500 up over the player model's x and z, turning by a third of the elapsed
     * milliseconds; phaseTime is also counted down here.
     */
    private void updateGlow(long millis) {
        phaseTime -= millis;
        spinOffset += millis / 3;

        matrix.setIdentity();
        matrix.translate(RaceCanvas.models[0].x, 500,
                RaceCanvas.models[0].z);
        matrix.rotate(0, 4096, 0, spinOffset);
        matrix.rotate(4096, 0, 0, 100);
        matrix.translate(0, 0, -1900);

    }

}
