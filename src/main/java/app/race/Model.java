/*
 * Simulates one racer: type 0 is driven by key input (or by waypoint AI in phases 4 and 5), type 1
 * always follows waypoints, and other types do not move. Each update records the old position,
 * moves the racer with last tick's velocity, recomputes speed and velocity, checks type-0
 * collisions, then rebuilds the transform to look 5000 units ahead along the eased steer. render
 * copies that transform into the scene and picks a lean or crash frame. The static drift and speed
 * fields are shared by every instance.
 */
package app.race;

import javax.microedition.lcdui.Graphics;

import zm.Mid;

public final class Model {
  public Model3D scene; // Model being animated.
  public int state; // Model state.
  public int type; // Model type.
  public int posX; // Model Viewspace-Coordinates [X Axis, Y Axis, Z Axis].
  public int posY;
  public int posZ;
  /**
   * Position before this tick's move, so the collision checks test the path from here to the new
   * position.
   */
  private int prevX;
  private int prevZ;
  public Matrix transform;
  public int heading; // Model heading.
  public int savedHeading;
  public int steer; // Model steering, eased towards the heading.
  public int speed; // Model movement speed.
  public boolean shaking;
  public boolean insideEdge;
  /**
   * -1 means no drift; otherwise it rises by 40 on each type-0 update, and updateDriving ends the
   * drift at 1000.
   */
  public static int driftTimer = -1;
  public static boolean reverse;
  public int velX;
  public int velZ;
  public long lastTick;
  public long distance;
  public int maxDistance;
  public static final int[] SPEED_STEPS = { 18, 20, 19 };
  public static int speedStep = SPEED_STEPS[0];
  public static final int[] MAX_SPEEDS = { 1450, 1350, 1400 };
  /**
   * Speed floor while a drift runs; a new drift sets it to 350 or 550.
   */
  public static int slipLimit = 500;
  public int steerAngle;
  public int drift;
  public int[] waypoints;
  public int timeLeft;
  public int segment;
  public int prevSegment;
  public int angle;
  public int bearing;
  public int baseSpeed;
  public int bonus;
  public int stage;
  public int targetX;
  public int targetY;
  public int targetZ;
  /**
   * 20% to 100% of MAX_SPEEDS[2]: 280, 560, 840, 1120, 1400.
   */
  public static final int[] SPEED_LEVELS = { 20 * MAX_SPEEDS[2] / 100, 40 * MAX_SPEEDS[2] / 100,
      60 * MAX_SPEEDS[2] / 100, 80 * MAX_SPEEDS[2] / 100, MAX_SPEEDS[2] };

  public Model(final Model3D scene, final int type, final short[] waypointData, final int stage) {
    shaking = false;
    insideEdge = false;
    velX = 0;
    velZ = 0;
    lastTick = 0L;
    distance = 0L;
    maxDistance = 4000;
    // 4096 is upright; updateDriving eases it back here by 16 per update when the key for that
    // side is released.
    steerAngle = 4096;
    drift = 0;
    transform = new Matrix();

    this.scene = scene;
    this.type = type;
    this.stage = stage;
    if (type == 1) {
      RaceCanvas.track.setCursor(0, 0, 0);
      // updateAi reads index 0 as the current cell and steers toward the point in indices 4 and 5.
      waypoints = new int[] { 0, 1, 1, 0, Angles.pointX, Angles.pointY };
    }

    resetPosition();
    // For example, stage 2 gives baseSpeed 85, bonus 60 and maxDistance 500, so the bonus lasts 13
    // updateSpeed calls.
    baseSpeed = 81 + this.stage * 2;
    bonus = stage * 30;
    maxDistance = this.stage * 250;
  }

  public final void resetPosition() {
    if (RaceCanvas.track != null) {
      final int firstCell = Angles.trackCells[0];
      // The cell index splits into column (mod mapWidth) and row (div), each 73200 units wide;
      // cell 25 with mapWidth 10 gives X 366000 and Z 146400.
      posX = firstCell % RaceCanvas.track.mapWidth * 73200;
      posY = 0;
      posZ = firstCell / RaceCanvas.track.mapWidth * 73200;
    } else {
      posZ = 0;
      posY = 0;
      posX = 0;
    }
    targetX = posX;
    targetY = posY;
    targetZ = posZ - 5000;
    initHeading(184320);
  }

  private int leanFrame() {
    // Frames move away from the slot base in proportion to lean, reaching steerLeftSteps or
    // steerRightSteps times unitScale at a lean of 512.
    final int lean = steerAngle - 4096;
    int result = 0;
    if (lean < 0) {
      result = RaceCanvas.slotOffsets[RaceCanvas.steerSlot]
          + Math.abs(lean) * RaceCanvas.steerLeftSteps * RaceCanvas.unitScale / 512;
    } else {
      result = RaceCanvas.slotOffsets[RaceCanvas.steerSlot]
          - RaceCanvas.unitScale * Math.abs(lean) * RaceCanvas.steerRightSteps / 512;
    }
    return result;
  }

  private static int crashFrame() {
    // The crash clip plays over the first 1000 of crashTimer; at 1000 the formula would give
    // crashSteps frames, so it holds at the last one, crashSteps - 1.
    final int elapsed = RaceCanvas.crashTimer > 1000 ? 1000 : RaceCanvas.crashTimer;
    int result = RaceCanvas.slotOffsets[RaceCanvas.crashSlot]
        + RaceCanvas.crashSteps * RaceCanvas.unitScale * elapsed / 1000;
    if (elapsed == 1000) {
      result = RaceCanvas.slotOffsets[RaceCanvas.crashSlot]
          + (RaceCanvas.crashSteps - 1) * RaceCanvas.unitScale;
    }
    return result;
  }

  public final void render(final Graphics graphics) {
    if ((state == 2) && (type == 2)) {
      return;
    }
    scene.matrix.set(transform);
    // Each stage's first rendered transform is cached, and wheelModel keeps that cached transform
    // on later frames.
    if (RaceCanvas.startTransforms[stage] == null) {
      RaceCanvas.startTransforms[stage] = new Matrix();
      RaceCanvas.startTransforms[stage].set(transform);
    }
    RaceCanvas.wheelModel.matrix.set(RaceCanvas.startTransforms[stage]);
    Engine3D.refresh();
    int roll = steerAngle;
    if (type != 1) {
      // Drift tilts the model only while a drift runs; shaking adds random jitter except during a
      // crash.
      int tilt = (driftTimer >= 0) ? drift : 0;
      if (shaking && (state != 5)) {
        roll += RaceCanvas.randomRange(-25, 25);
        tilt += RaceCanvas.randomRange(-25, 25);
        scene.matrix.rotate(4096, 0, 0, RaceCanvas.randomRange(-50, 50));
      }
      scene.matrix.rotate(0, 4096, 0, tilt);
      scene.matrix.rotate(0, 0, 4096, roll);
    }
    scene.matrix.scale(15000, 15000, 15000);
    // Stage 0 draws by frame: lean frames while driving, crash frames in state 5.
    if (stage == 0) {
      if (state != 5) {
        scene.draw(leanFrame());
        return;
      }
      scene.draw(crashFrame());
      return;
    } else {
      scene.draw();
    }
  }

  public final void update(final long elapsed) {
    prevX = posX;
    prevZ = posZ;
    // A crash (state 5) lasts until crashTimer passes 5000, then driving resumes.
    if ((state == 5) && (RaceCanvas.crashTimer > 5000)) {
      state = 1;
    }
    // Type 0 follows waypoints in phases 4 and 5 and is key-driven otherwise.
    switch (type) {
      case 0: {
        if ((RaceCanvas.phase == 4) || (RaceCanvas.phase == 5)) {
          updateAi(elapsed);
          break;
        }
        updateDriving();
        break;
      }
      case 1: {
        updateAi(elapsed);
        break;
      }
      default:
        break;
    }

    if (type == 0) {
      if (driftTimer >= 0) {
        // The timer rises by a fixed 40 per update, whatever the elapsed time.
        driftTimer += 40;
      }
      if (RaceCanvas.track.checkCollision(1, prevX, prevZ, posX, posZ, true)) {
        // shaking changes only when this check reports a hit, and keeps its old value otherwise.
        shaking = Angles.kerbOutward;
      }
      if (RaceCanvas.track.checkCollision(0, prevX, prevZ, posX, posZ, true)) {
        if (Mid.vibrationOn) {
          Mid.display.vibrate(500);
        }
        RaceCanvas.playSoundOnce(3);
        // crashTimer resets only on entering the crash, so repeated hits don't extend it.
        if (state != 5) {
          RaceCanvas.crashTimer = 0;
          state = 5;
        }
        // The racer snaps to the hit point, with hitY used as Z.
        posX = RaceCanvas.hitX;
        posZ = RaceCanvas.hitY;
      }
      if (RaceCanvas.isEdgeBend(segment) && !RaceCanvas.track.isBeyondEdge(posX, posZ)) {
        insideEdge = true;
      }
    }
    transform.setIdentity();
    // steer moves toward heading by the wrapped delta, so the view turns after the heading, not at
    // once.
    final int delta = Angles.wrapDelta(steer, heading, 60);
    steer += delta;
    final int steerIndex = RaceCanvas.toCanvasAngle(steer);
    // sin and cos are scaled by 1024; a sin of 1024 puts the target exactly 5000 units ahead in X.
    targetX = posX + (int) (RaceCanvas.sin(steerIndex) * 5000L >> 10);
    targetZ = posZ + (int) (RaceCanvas.cos(steerIndex) * 5000L >> 10);
    targetY = 0;
    transform.lookAt(posX, posY, posZ, targetX, targetY, targetZ, 0, 4096, 0);
    transform.scale(6500, 6500, 6500);
  }

  private void updateSpeed(final int index) {
    int total;
    if (distance < maxDistance) {
      // Each call adds 40 until maxDistance, after which the bonus drops out.
      distance += 40L;
      total = baseSpeed + bonus;
    } else {
      total = baseSpeed;
    }
    // speedsCircuit holds a pair per track cell: the even entry is the target percent, the odd one
    // the step percent.
    final int step = total * Math.abs(Angles.speedsCircuit[(index % Angles.trackCells.length << 1) + 1])
        / 100;
    final int target = total * Angles.speedsCircuit[index % Angles.trackCells.length << 1] / 100;
    // Stage 0 ignores target and step and uses its own per-bike acceleration.
    if (stage == 0) {
      final int lean = Math.abs(steerAngle - 4096);
      // Leaning between 128 and 384 scales the step by lean/512; a lean of 256 with step 20 gives
      // 10.
      if (lean > 384) {
        speedStep = SPEED_STEPS[RaceCanvas.bikeIndex] >> 1;
      } else if (lean < 128) {
        speedStep = SPEED_STEPS[RaceCanvas.bikeIndex];
      } else {
        speedStep = SPEED_STEPS[RaceCanvas.bikeIndex] * lean / 512;
      }
      // Speed changes at most once per 100 of raceTime.
      if ((RaceCanvas.raceTime - lastTick) > 100L) {
        lastTick = RaceCanvas.raceTime;
        // Key bit 4 brakes by four steps, never below four steps (72 for bike 0).
        if (((RaceCanvas.keyMask & 4) == 4) && (speed > SPEED_STEPS[RaceCanvas.bikeIndex] << 2)) {
          speed -= SPEED_STEPS[RaceCanvas.bikeIndex] << 2;
          speed = (speed < (SPEED_STEPS[RaceCanvas.bikeIndex] << 2))
              ? SPEED_STEPS[RaceCanvas.bikeIndex] << 2
              : speed;
          return;
        }
        // Above max, or above half max while shaking, speed drops by one step each tick.
        if ((speed <= MAX_SPEEDS[RaceCanvas.bikeIndex])
            && (!shaking || (speed <= (MAX_SPEEDS[RaceCanvas.bikeIndex] / 2)))) {
          // During a drift speed falls by eight steps down to slipLimit.
          if ((driftTimer > 0) && (speed > slipLimit)) {
            speed -= SPEED_STEPS[RaceCanvas.bikeIndex] << 3;
            speed = (speed < slipLimit) ? slipLimit : speed;
            System.out.println("(" + speed + "/" + slipLimit + ")");
            return;
          }
          if (speed >= MAX_SPEEDS[RaceCanvas.bikeIndex]) {
            return;
          }
          // This can pass MAX by less than one speedStep; the next tick's else branch pulls it
          // back.
          speed += speedStep;
        } else {
          speed -= SPEED_STEPS[RaceCanvas.bikeIndex];
        }
      }
      return;
    }
    if ((RaceCanvas.raceTime - lastTick) > 100L) {
      lastTick = RaceCanvas.raceTime;
      // Other stages move toward the target, slowing four times as fast as they speed up; step 14
      // falls by 56.
      if (speed < target) {
        speed += step;
      } else if (speed > target) {
        speed -= step << 2;
      }
    }
  }

  private void updateDriving() {
    if (state != 5) {
      if ((steerAngle < 4096) && ((RaceCanvas.keyMask & 8) != 8)) {
        steerAngle += 16;
        steerAngle = (steerAngle > 4096) ? 4096 : steerAngle;
      }
      if ((steerAngle > 4096) && ((RaceCanvas.keyMask & 2) != 2)) {
        steerAngle -= 16;
        steerAngle = (steerAngle < 4096) ? 4096 : steerAngle;
      }
      // For its first 500 the drift swings 35 per update one way, set by reverse, then swings back
      // and is cleared at 1000.
      if (driftTimer >= 0) {
        if (driftTimer < 500) {
          drift -= (!reverse) ? 35 : -35;
        } else {
          drift += (!reverse) ? 35 : -35;
          if (driftTimer >= 1000) {
            drift = 0;
            driftTimer = -1;
          }
        }
      }
    }
    switch (state) {
      case 1: {
        // Camera goals scale with the speed fraction; speed 700 of 1400 gives zoom 900 and tilt
        // 87.
        CameraScene.zoomTarget = speed * 100 / MAX_SPEEDS[RaceCanvas.bikeIndex] * 1800 / 100;
        CameraScene.tiltTarget = speed * 100 / MAX_SPEEDS[RaceCanvas.bikeIndex] * 175 / 100;
        // Far goals are approached 600 per update and capped at 1800; within 600 the zoom snaps to
        // the goal.
        if (Math.abs(CameraScene.zoomOffset - CameraScene.zoomTarget) >= 600) {
          CameraScene.zoomOffset = CameraScene.approach(CameraScene.zoomOffset,
              CameraScene.zoomTarget, 600);
          CameraScene.zoomOffset = (CameraScene.zoomOffset > 1800) ? 1800
              : CameraScene.zoomOffset;
        } else {
          CameraScene.zoomOffset = CameraScene.zoomTarget;
        }
        if (Math.abs(CameraScene.tilt - CameraScene.tiltTarget) >= 58) {
          CameraScene.tilt = CameraScene.approach(CameraScene.tilt, CameraScene.tiltTarget,
              58);
          CameraScene.tilt = (CameraScene.tilt > 175) ? 175 : CameraScene.tilt;
        } else {
          CameraScene.tilt = CameraScene.tiltTarget;
        }
        prevSegment = segment;
        segment = RaceCanvas.track.cellIndex(posX, posZ);
        // The map cell becomes an index along the track; any change calls countLap.
        segment = Angles.trackIndexOf(segment);
        if (segment != prevSegment) {
          RaceCanvas.countLap(0);
        }
        // A drift starts on moving to a higher segment at 950 or more on a drift bend, unless the
        // key for that bend's side is held (2 if reversed, else 8).
        if ((prevSegment < segment) && (speed >= 950) && RaceCanvas.isDriftBend(segment)
            && (((Angles.isReversed(segment) && ((RaceCanvas.keyMask & 2) != 2))
                || (!Angles.isReversed(segment)
                    && ((RaceCanvas.keyMask & 8) != 8))))) {
          reverse = Angles.isReversed(segment);
          driftTimer = 0;
          slipLimit = RaceCanvas.isFinishCell(segment) ? 350 : 550;
        }
        if (RaceCanvas.started) {
          updateSpeed(segment);
        }
        // The move uses last tick's velocity, then velocity is recomputed from the new heading and
        // speed.
        posX += velX;
        posZ += velZ;
        angle = RaceCanvas.toCanvasAngle(heading);
        velX = (int) (RaceCanvas.sin(angle) * speed >> 10);
        velZ = (int) (RaceCanvas.cos(angle) * speed >> 10);
        break;
      }
      default:
        break;
    }
  }

  public final void setPosition(final int x, final int z) {
    posX = x;
    posZ = z;
    // Clearing the previous position keeps the next collision check from spanning the jump.
    prevX = posX;
    prevZ = posZ;
  }

  private void initHeading(final int n) {
    // n is a canvas angle; heading is derived from it while angle keeps n as given.
    heading = RaceCanvas.toHeading(n);
    savedHeading = heading;
    steer = heading;
    angle = n;
  }

  public final void setHeading(final int n) {
    heading = n;
    savedHeading = heading;
    steer = heading;
    angle = RaceCanvas.toCanvasAngle(heading);
  }

  private void updateAi(final long elapsed) {
    if (state == 0) {
      return;
    }
    if (state == 2) {
      return;
    }
    timeLeft -= elapsed;
    // Waypoints advance while the racer is within 1000 units (squared distance below 1000000) of
    // the target point.
    while (RaceCanvas.distanceSquared(posX, posZ, waypoints[4], waypoints[5]) < 1000000L) {
      RaceCanvas.track.advanceAlongTrack(waypoints);
    }
    prevSegment = segment;
    segment = Angles.trackIndexOf(waypoints[0]);
    updateSpeed(segment);
    bearing = RaceCanvas.angleOf(waypoints[5] - posZ, waypoints[4] - posX);
    // Turn the angle into a heading and wrap it into [0, 6432).
    bearing = 6432 - bearing + 1608;
    // An angleOf result of 0 becomes 8040, which the modulo cuts to 1608.
    bearing += ((bearing < 0) ? 6432 : 0);
    bearing %= 6432;
    // As in updateDriving, the move uses last tick's velocity before it is recomputed.
    posX += velX;
    posZ += velZ;
    heading = bearing;
    angle = RaceCanvas.toCanvasAngle(heading);
    velX = (int) (RaceCanvas.sin(angle) * speed >> 10);
    velZ = (int) (RaceCanvas.cos(angle) * speed >> 10);
  }
}
