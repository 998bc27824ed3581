package app.race;

/**
 * What the race camera follows: a point and an angle in heading units that turns toward
 * targetAngle.
 */
public final class CameraTarget {
    public int angle;
    /**
     * Set to the player's steer on every race tick.
     */
    public int targetAngle;
    public int x;
    public int z;
}
