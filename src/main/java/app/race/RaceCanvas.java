package app.race;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import zm.Mid;

/**
 * The game's canvas, 176x220: it loads the resources, holds the maths that the other classes
 * share, runs the race in 40 ms ticks and leads the player through the screens of a
 * championship.
 */
public final class RaceCanvas extends Canvas implements Runnable {
    // Maths
    public static int hitX, hitY;
    /**
     * One shared generator for every random range.
     */
    private static final Random random = new Random();

    // Race
    public static final int LAPS = 2;
    public static final int TRACKS = 2;
    public static Angles track;
    public static Model[] racers;
    public static CameraScene camera;
    /**
     * One target, which follows the player.
     */
    public static final CameraTarget[] models = {new CameraTarget()};
    /** 1 before the start, 2 racing, 4 the player has finished, 5 every rider has, 0 over. */
    public static int phase;
    public static int keyMask;
    public static int bikeIndex;
    public static long raceTime;
    public static int crashTimer;
    public static boolean started;
    public static int[] laps = new int[6];
    public static int finished;
    public static int crashes;
    private static long finishTime;

    // Rider animation frames, in 1/65536 frame steps
    public static final int unitScale = 65536;
    /**
     * The start frames of the steer and crash slots, as 2 and 5 whole frames.
     */
    public static final int[] slotOffsets = {2 * unitScale, 5 * unitScale};
    public static final int steerSlot = 0, crashSlot = 1;
    public static final int steerLeftSteps = 2, steerRightSteps = 2, crashSteps = 4;
    public static Matrix[] startTransforms = new Matrix[6];
    public static Model3D wheelModel;

    // Screens
    public static String[] strings;
    public static BitmapFont font;
    public static Image footerImage, headerImage, cursorImage, splashImage, backImage;
    public static Image[] trackImages = new Image[TRACKS];
    public static Image[] champImages = new Image[6];
    public static int[] bannerPixels;
    public static int trackIndex;
    public static int riderIndex;
    public static Model3D bikeModel, riderModel;
    public static Model3D[] bikeModels = new Model3D[3];
    public static Model3D[] tiles = new Model3D[11];
    public static final int[] animFrames = {0, unitScale, 2 * unitScale, 3 * unitScale};
    public static int animIndex;
    public static int[] raceTimes = new int[6];
    public static int[] racePositions = new int[6];
    /**
     * Points by finishing place, indexed 0 for first through 5.
     */
    public static final int[] placePoints = {10, 8, 6, 4, 2, 1};
    public static int[] totalPoints = new int[6];
    /**
     * rankPlaces[k] is the rider holding rank k.
     */
    public static int[] rankPlaces = {0, 1, 2, 3, 4, 5};
    public static RankRow[] rows = new RankRow[0];
    public static int highlightedRank;
    public static final Arrows arrows = new Arrows();
    public static final KeyInput input = new KeyInput();
    public static long statsTimestamp;
    /** Slots of the title, start, finish and crash sounds, in load order. */
    public static int[] sounds = new int[4];

    // Loop
    public static long startTime;
    public static long frameClock;
    public static boolean needsRepaint;
    public ScreenView overlay;

    public RaceCanvas() {
        camera = new CameraScene(this, 0, 0, 0, 0);
        Engine3D.pose = camera;
    }

    public static short readShort(byte[] b, int o) {
        // Big-endian; masking the low byte keeps its sign out: {0x01, 0xFF} gives 511.
        return (short) (b[o] << 8 | b[o + 1] & 0xff);
    }

    public static int readInt(byte[] b, int o) {
        // Big-endian, like readShort; only the top byte carries a sign.
        return b[o] << 24 | (b[o + 1] & 0xff) << 16 | (b[o + 2] & 0xff) << 8 | b[o + 3] & 0xff;
    }

    public static int wrap(int v, int n) {
        // The result is always in 0..n-1, even for negative v: wrap(-1, 6432) is 6431. n must be
        // positive.
        return (v % n + n) % n;
    }

    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    public static long min(long a, long b) {
        return a < b ? a : b;
    }

    /** a at alpha 0, b at alpha 1024. */
    public static int lerp(int a, int b, int alpha) {
        // For example, lerp(0, 100, 512) is 50. (b - a) * alpha must fit an int.
        return a + (b - a) * alpha / 1024;
    }

    public static int randomRange(int lo, int hi) {
        // Both ends are inclusive; hi below lo throws from nextInt.
        return lo + random.nextInt(hi - lo + 1);
    }

    public static long distanceSquared(int x1, int y1, int x2, int y2) {
        // long keeps the squares of large coordinate differences from overflowing.
        long dx = x2 - x1, dy = y2 - y1;
        return dx * dx + dy * dy;
    }

    /** True when segment 1-2 crosses segment 3-4; the crossing is left in hitX and hitY. */
    public static boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        long rx = x2 - x1, ry = y2 - y1, sx = x4 - x3, sy = y4 - y3, qx = x3 - x1, qy = y3 - y1;
        // Parallel segments, overlapping ones included, give d = 0 and count as not crossing.
        long d = rx * sy - ry * sx, t = qx * sy - qy * sx, u = qx * ry - qy * rx;
        if (d == 0) return false;
        // Flipping all three signs keeps the ratios and lets the test compare against 0..d.
        if (d < 0) {
            d = -d;
            t = -t;
            u = -u;
        }
        // Both fractions must lie in 0..1, so touching at an endpoint counts as a crossing.
        if (t < 0 || t > d || u < 0 || u > d) return false;
        // The division truncates toward zero.
        hitX = (int) (x1 + rx * t / d);
        hitY = (int) (y1 + ry * t / d);
        return true;
    }

    /** atan2(y, x) in heading units, -3216..3216. */
    public static int angleOf(int y, int x) {
        // 3216 units make a half turn, so the result rounds to the nearest unit.
        return (int) Math.floor(Math.atan2(y, x) * 3216 / Math.PI + 0.5);
    }

    /** Canvas angle (368640 a turn) to heading units (6432 a turn). */
    public static int toHeading(int angle) {
        // long keeps the product from overflowing, and the result truncates: 92160, a quarter
        // turn, gives 1608.
        return (int) ((long) angle * 6432 / 368640);
    }

    /** Heading units to canvas angle. */
    public static int toCanvasAngle(int heading) {
        return (int) ((long) heading * 368640 / 6432);
    }

    /** sin of a canvas angle, times 1024. */
    public static int sin(int angle) {
        // 184320 canvas units make a half turn, i.e. pi.
        return (int) Math.floor(Math.sin(angle * Math.PI / 184320) * 1024 + 0.5);
    }

    /** cos of a canvas angle, times 1024. */
    public static int cos(int angle) {
        return (int) Math.floor(Math.cos(angle * Math.PI / 184320) * 1024 + 0.5);
    }

    public static void wrapHeading() {
        // Keeps the player's heading in 0..6431 after each change.
        racers[0].heading = wrap(racers[0].heading, 6432);
    }

    private static boolean cellKind(int index, int bit) {
        // Indexes outside the table, such as segment -1, match no kind.
        return index >= 0 && index < Angles.typesCircuit.length && (Angles.typesCircuit[index] & bit) != 0;
    }

    /** A bend whose edges (BM) hold the bike: inside them it is deflected. */
    public static boolean isEdgeBend(int index) {
        return cellKind(index, 1);
    }

    /** A bend that can be entered in a drift. */
    public static boolean isDriftBend(int index) {
        return cellKind(index, 2);
    }

    /** The finish cell, where a drift keeps less speed. */
    public static boolean isFinishCell(int index) {
        return cellKind(index, 4);
    }

    /** Plays a sound unless it is the one playing; every wall hit calls it with 3, the crash. */
    public static void playSoundOnce(int sound) {
        // This compares the playing slot with the slot of sound, so a crash repeated on every hit
        // does not restart it.
        if (SoundManager.getPlaying() != sounds[sound]) playSound(sound);
    }

    /**
     * Plays sound i of sounds. The host closes a player that has played to its end, where MMAPI
     * would keep it for another start: then the sounds are loaded again.
     */
    public static void playSound(int i) {
        try {
            SoundManager.getInstance().play(sounds[i]);
        } catch (IllegalStateException e) {
            // Reloading happens once. If the new player fails too, the exception propagates.
            SoundManager.getInstance().releaseAll();
            loadSounds();
            SoundManager.getInstance().play(sounds[i]);
        }
    }

    private static void loadSounds() {
        String[] names = {"/title.mid", "/start.mid", "/finish.mid", "/crash.mid"};
        SoundManager.getInstance();
        for (int i = 0; i < sounds.length; i++) sounds[i] = SoundManager.loadSound(names[i]);
    }

    /** Rider i entered another track cell: laps and places. */
    public static void countLap(int i) {
        Model r = racers[i];
        int n = Angles.trackCells.length;
        // Crossing from the last cell to cell 0 adds a lap. Crossing back takes it away, so
        // rocking over the line gains nothing.
        if (r.segment == 0 && r.prevSegment == n - 1) laps[i]++;
        else if (r.segment == n - 1 && r.prevSegment == 0) laps[i]--;
        // raceTimes 0 means not yet finished, so the time and place are set only once.
        if (laps[i] == LAPS && raceTimes[i] == 0) {
            raceTimes[i] = (int) raceTime;
            // finished is both the count so far and the next place, 0 being first.
            racePositions[i] = finished++;
            if (i == 0) {
                // The player's bike drives itself from here, walking on from the next cell.
                phase = 4;
                r.waypoints = new int[]{Angles.trackCells[r.segment], 1, 0, 1 << 20, r.posX, r.posZ};
                camera.state = 11;
                playSound(2);
            }
            // The last finisher starts the 2 s wind-down that raceTick waits for.
            if (finished == 6) {
                phase = 5;
                finishTime = raceTime;
            }
        }
    }

    /** Live place of a rider: laps and cells done, ties going to the lower index. */
    public static int placeOf(int rider) {
        // A finished rider keeps the place it finished in.
        if (raceTimes[rider] != 0) return racePositions[rider];
        int place = 0, n = Angles.trackCells.length;
        for (int i = 0; i < 6; i++) {
            // Progress is laps * n + cell: with 20 cells, lap 1 in cell 5 gives 25.
            int a = laps[i] * n + racers[i].segment, b = laps[rider] * n + racers[rider].segment;
            // Any finished rider ranks ahead of every rider still racing.
            if (i != rider && (raceTimes[i] != 0 || a > b || a == b && i < rider)) place++;
        }
        return place;
    }

    /** Loads track t and puts the six riders on its first cell, the start 3 s away. */
    public static void startRace(int t) {
        trackIndex = t;
        track = new Angles(tiles);
        track.loadMap(ResourceLoader.getInstance().loadResource("track" + t + ".map"));
        racers = new Model[6];
        // Rider 0 uses riderModel, the other five use bikeModel.
        for (int i = 0; i < 6; i++) racers[i] = new Model(i == 0 ? riderModel : bikeModel, i == 0 ? 0 : 1, null, i);
        laps = new int[6];
        raceTimes = new int[6];
        racePositions = new int[6];
        startTransforms = new Matrix[6];
        finished = crashes = keyMask = crashTimer = 0;
        raceTime = 0;
        started = false;
        phase = 1;
        Model.driftTimer = -1;
        camera.anchor = racers[0];
        camera.state = 1;
        models[0].angle = models[0].targetAngle = racers[0].heading;
    }

    /** One 40 ms step of the race; false once it is over. */
    public static boolean raceTick() {
        raceTime += 40;
        crashTimer += 40;
        Model player = racers[0];
        // The countdown lasts 3000 ms, which is 75 ticks.
        if (phase == 1 && raceTime >= 3000) {
            phase = 2;
            started = true;
            for (int i = 0; i < 6; i++) racers[i].state = 1;
            playSound(1);
        }
        // Once the player has finished, keys no longer steer or brake.
        if (phase >= 4) keyMask = 0;
        if (phase == 2 && player.state == 1) {
            // The held key leans the bike, 32 a tick up to 512, and the heading follows the lean.
            if ((keyMask & 8) != 0) player.steerAngle = Math.max(player.steerAngle - 32, 4096 - 512);
            if ((keyMask & 2) != 0) player.steerAngle = Math.min(player.steerAngle + 32, 4096 + 512);
            player.heading += (player.steerAngle - 4096) >> 3;
            wrapHeading();
        }
        // Saved so a crash is counted only on the tick it begins.
        int stateBefore = player.state;
        // Cleared before the riders move, so it reflects only this tick.
        player.insideEdge = false;
        for (int i = 0; i < 6; i++) {
            int before = racers[i].segment;
            racers[i].update(40);
            // Laps are counted here only for riders 1 to 5, when their cell changes.
            if (i > 0 && racers[i].segment != before) countLap(i);
        }
        if (player.state == 5) {
            // The fallen bike stops, and rides on upright.
            if (stateBefore != 5) crashes++;
            // Speed is zeroed on every tick the bike lies fallen, not just the first.
            player.speed = player.velX = player.velZ = 0;
            player.steerAngle = 4096;
        }
        if (phase == 2 && player.segment >= 0) {
            // The track turns the heading toward its walls' direction, and inside a bend's edge
            // the bike is deflected.
            if (player.insideEdge) track.tryDeflect(player.segment, player.posX, player.posZ, 40);
            else track.addHitAngles(player.posX, player.posZ, 30, player.segment);
            wrapHeading();
        }
        // The race view follows the bike, and comes down close while it lies fallen.
        if (phase == 2) camera.state = player.state == 5 ? 6 : 0;
        // Off the track (segment -1) the camera keeps its last cell.
        if (player.segment >= 0) camera.trackIndex = player.segment;
        models[0].x = player.posX;
        models[0].z = player.posZ;
        models[0].targetAngle = player.steer;
        camera.tick(40);
        // The race ends 2000 ms after the last rider finishes.
        return phase != 5 || raceTime - finishTime < 2000;
    }

    /** Adds the race's points to the totals, then ranks the riders by them, ties by this race. */
    public static void scoreRace() {
        for (int i = 0; i < 6; i++) {
            totalPoints[i] += placePoints[racePositions[i]];
            // The first ranking is by race place. The insertion sort swaps only on strictly more
            // points, so ties keep this race's order.
            rankPlaces[racePositions[i]] = i;
        }
        for (int i = 1; i < 6; i++) {
            for (int j = i; j > 0 && totalPoints[rankPlaces[j]] > totalPoints[rankPlaces[j - 1]]; j--) {
                int swap = rankPlaces[j];
                rankPlaces[j] = rankPlaces[j - 1];
                rankPlaces[j - 1] = swap;
            }
        }
    }

    public static String formatTime(int millis) {
        // For example, 83456 ms gives "1:23.45".
        int hundredths = millis / 10 % 100, seconds = millis / 1000 % 60;
        return millis / 60000 + ":" + (seconds < 10 ? "0" : "") + seconds + "." + (hundredths < 10 ? "0" : "") + hundredths;
    }

    public static String formatDelta(int millis) {
        int hundredths = millis / 10 % 100;
        // Under a minute there are no minutes: 12340 gives "12.34".
        return millis < 60000 ? millis / 1000 + "." + (hundredths < 10 ? "0" : "") + hundredths : formatTime(millis);
    }

    /** Milliseconds since the last call. */
    public static long elapsedMillis() {
        // The first call measures from wherever startTime was last set.
        long now = System.currentTimeMillis(), elapsed = now - startTime;
        startTime = now;
        return elapsed;
    }

    /** The race behind every overlay: the 3D view, then the lap, place, time and speed. */
    public static void drawScene(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0x102030);
        g.fillRect(0, 0, 176, 220);
        // Advances once per paint, not per race tick.
        animIndex = (animIndex + 1) % animFrames.length;
        // Before a race exists only the background is drawn.
        if (racers == null) return;
        Engine3D.begin(g);
        Engine3D.reset();
        Engine3D.setNear(100);
        Engine3D.setFar(100000);
        camera.draw();
        track.drawVisibleCells();
        for (int i = 0; i < 6; i++) racers[i].render(g);
        Engine3D.end(g);
        if (phase == 0) return;
        font.setStyle(0);
        // Anchor 20 is TOP|LEFT, 24 TOP|RIGHT, 0x11 TOP|HCENTER. The lap shown is capped at LAPS
        // once finished.
        font.drawString(g, strings[33] + " " + Math.min(laps[0] + 1, LAPS) + "/" + LAPS, 4, 4, 20);
        font.drawString(g, strings[34] + " " + (placeOf(0) + 1) + "/6", 172, 4, 24);
        font.drawString(g, formatTime((int) raceTime), 4, 4 + font.lineHeight, 20);
        font.drawString(g, racers[0].speed / 10 + " " + strings[35], 172, 4 + font.lineHeight, 24);
        // Shows 3, 2, 1 during the start phase.
        if (phase == 1) font.drawString(g, String.valueOf(3 - raceTime / 1000), 88, 90, 0x11);
        if (racers[0].state == 5) font.drawString(g, strings[36], 88, 90, 0x11);
    }

    /** The footer with the soft-key labels that the screen's flags ask for. */
    public static void drawHud(Graphics g, int flags) {
        g.setClip(0, 0, 176, 220);
        g.drawImage(footerImage, 0, 220, Graphics.BOTTOM | Graphics.LEFT);
        int y = 220 - font.lineHeight - 2;
        font.setStyle(0);
        if ((flags & 1) != 0) font.drawString(g, strings[0], 3, y, 20);
        if ((flags & 2) != 0) {
            font.drawString(g, strings[2], 3, y, 20);
            font.drawString(g, strings[3], 173, y, 24);
        }
        if ((flags & 4) != 0) font.drawString(g, strings[1], 173, y, 24);
        if ((flags & 8) != 0) font.drawString(g, strings[4], 173, y, 24);
    }

    protected void paint(Graphics g) {
        if (overlay != null) overlay.paint(g);
        else drawScene(g);
    }

    /**
     * The order gives codes 2 to 6: fire, left, right, up, down.
     */
    private static final int[] GAME_KEYS = {FIRE, LEFT, RIGHT, UP, DOWN};

    protected void keyPressed(int keyCode) {
        // Only codes of 32 and above are typed; negative soft-key codes still reach key().
        if (input.typing && keyCode >= 32) {
            input.type((char) keyCode);
            return;
        }
        key(keyCode, 0);
    }

    protected void keyReleased(int keyCode) {
        key(keyCode, 1);
    }

    /** Hands the key to the screens as a code, and to the race as lean (2, 8) and brake (4). */
    private void key(int keyCode, int state) {
        int action = 0;
        try {
            // Codes with no game action throw here; they are treated as none.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            action = 0;
        }
        int code = -1;
        // Digits pass as their own character. -6, -7 and -8 become left soft, right soft and
        // clear.
        if (keyCode >= '0' && keyCode <= '9') code = keyCode;
        else if (keyCode == -6) code = 0;
        else if (keyCode == -7) code = 1;
        else if (keyCode == -8) code = 9;
        else for (int i = 0; i < GAME_KEYS.length; i++) if (action == GAME_KEYS[i]) code = i + 2;
        if (code >= 0) input.add((char) code, state);
        // Left or 4 sets bit 2, right or 6 bit 8, down or 8 bit 4.
        int bit = action == LEFT || keyCode == KEY_NUM4 ? 2 : action == RIGHT || keyCode == KEY_NUM6 ? 8
                : action == DOWN || keyCode == KEY_NUM8 ? 4 : 0;
        // A release clears only its own bit, so other held keys stay down.
        keyMask = state == 0 ? keyMask | bit : keyMask & ~bit;
    }

    private static Image image(String name) throws java.io.IOException {
        return Image.createImage("/" + name + ".png");
    }

    /** Strings, font, images, figures and sounds. */
    public static void load() throws java.io.IOException {
        String text = new String(ResourceLoader.getInstance().loadResource("strings.txt"), "UTF-8");
        strings = new String[100];
        // Each line becomes one string, up to 100. A final '\n' adds no empty entry. strings[99]
        // is overwritten with built messages.
        for (int i = 0, start = 0; start < text.length(); i++) {
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            strings[i] = text.substring(start, end);
            start = end + 1;
        }
        font = new BitmapFont();
        footerImage = image("footer");
        headerImage = image("header");
        cursorImage = image("cursor");
        splashImage = image("splash");
        backImage = image("back");
        for (int i = 0; i < TRACKS; i++) trackImages[i] = image("track" + i);
        for (int i = 0; i < 6; i++) champImages[i] = image("rider" + i);
        bannerPixels = new int[176 * (font.lineHeight + 6)];
        for (int i = 0; i < bannerPixels.length; i++) bannerPixels[i] = 0xA0800000;
        for (int i = 0; i < tiles.length; i++) tiles[i] = new Model3D("/tile.mbac", "/texture.bmp", "/action.mtra");
        for (int i = 0; i < 3; i++) bikeModels[i] = new Model3D("/bike.mbac", "/texture.bmp", "/action.mtra");
        bikeModel = new Model3D("/bike.mbac", "/texture.bmp", "/action.mtra");
        riderModel = new Model3D("/rider.mbac", "/texture.bmp", "/action.mtra");
        wheelModel = new Model3D("/bike.mbac", "/texture.bmp", "/action.mtra");
        loadSounds();
    }

    private int show(int mode, int layoutId, int text, int title, int flags) {
        // A negative index means no text or no title.
        return ScreenView.show(mode, layoutId, text < 0 ? null : strings[text].toCharArray(),
                title < 0 ? null : strings[title].toCharArray(), font, this, flags);
    }

    public void run() {
        try {
            load();
            ScreenView.cursorOffset = 176;
            show(0, 10, -1, 40, 1);
            while (true) {
                racers = null;
                playSound(0);
                show(0, 12, -1, 40, 1);
                // The title sound is stopped only if it is still the one playing.
                if (SoundManager.getPlaying() == sounds[0]) SoundManager.stopSound(sounds[0]);
                if (show(1, 1, 6, 40, 2) == 1) show(0, 0, 7, -1, 5);
                championship();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Left and right move the choice between 0 and last; confirming returns it. */
    private int choose(int layoutId, int value, int last, int text, int title) {
        // Result 0 confirms, 3 and 4 move; value stays within 0..last, and text + value picks each
        // choice's string.
        for (int result; (result = show(0, layoutId, text + value, title, 1)) != 0; ) {
            if (result == 3 && value > 0) value--;
            if (result == 4 && value < last) value++;
            // The choice is stored on every move, not only when confirmed.
            if (layoutId == 5) riderIndex = value;
            else bikeIndex = value;
        }
        return value;
    }

    public void championship() throws Exception {
        riderIndex = choose(5, riderIndex, 5, 41, 8);
        bikeIndex = choose(3, bikeIndex, 2, 26, 9);
        totalPoints = new int[6];
        for (int t = 0; t < TRACKS; t++) {
            trackIndex = t;
            racers = null;
            show(0, 2, 31 + t, 29 + t, 1);
            race(t);
            // Stats are recorded after every race, before points are added.
            RecordSync.addStats(raceTimes[0], 1, placePoints[racePositions[0]], crashes);
            show(0, 7, -1, 10, 1);
            scoreRace();
            show(0, 8, -1, 11, 1);
            show(0, 9, -1, 12, 1);
        }
        int place = 0;
        while (rankPlaces[place] != 0) place++;
        strings[99] = strings[14] + " " + (place + 1) + ". " + strings[15] + " " + totalPoints[0] + ".";
        show(0, 11, 99, 13, 1);
        if (show(1, 1, 16, 40, 2) == 1) sendRecords();
    }

    private void race(int t) {
        startRace(t);
        input.reset();
        startTime = System.currentTimeMillis();
        frameClock = 0;
        for (boolean going = true; going; ) {
            frameClock += elapsedMillis();
            // The race runs in fixed 40 ms steps, catching up with several per frame; the
            // remainder carries to the next pass.
            while (frameClock > 40 && going) {
                going = raceTick();
                frameClock -= 40;
                needsRepaint = true;
            }
            if (needsRepaint) {
                repaint();
                // Waits for the paint, so a frame is never drawn between ticks.
                serviceRepaints();
                needsRepaint = false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
        phase = 0;
    }

    /** Runs one request on its own thread behind the wait screen. */
    private RecordSync sync(int type, ByteArrayOutputStream body) throws Exception {
        RecordSync request = new RecordSync(type, body);
        Thread thread = new Thread(request);
        thread.start();
        ScreenView.showAndWait(strings[19].toCharArray(), null, font, thread, this);
        if (request.responseStatus != 0) {
            // On failure the reply's first byte is shown as a signed number beside the message for
            // this type.
            strings[99] = strings[22 + type] + " (" + (byte) request.responseStream.read() + ")";
            show(0, 1, 99, 21, 1);
            return null;
        }
        return request;
    }

    /** Asks for a name if none is known, then sends it and the stats, and shows the ranking. */
    public void sendRecords() throws Exception {
        // A name needs at least 3 characters. Empty input cancels; a shorter one asks again.
        while (Mid.userId.length() < 3) {
            String name = ScreenView.showAndGetText(strings[17].toCharArray(), strings[18].toCharArray(), font, this, 12, 0);
            if (name.length() == 0) return;
            if (name.length() >= 3) Mid.userId = name;
        }
        Mid.hash = Integer.toHexString((Mid.userId + Mid.deviceId).hashCode());
        Mid.timestamp = System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(Mid.stringBytes(Mid.userId));
        // The name, the stats and the ranking are sent in that order, and any failure stops the
        // rest.
        if (sync(2, body) == null) return;
        body = new ByteArrayOutputStream();
        RecordSync.loadStats();
        RecordSync.writeStats(new DataOutputStream(body));
        if (sync(0, body) == null) return;
        RecordSync ranking = sync(3, new ByteArrayOutputStream());
        if (ranking == null) return;
        readRanking(new DataInputStream(ranking.responseStream));
        show(0, 6, -1, 20, 1);
    }

    /** The ranking reply: the sender's rank, a row count, then rank, name, detail, score a row. */
    public static void readRanking(DataInputStream in) throws java.io.IOException {
        highlightedRank = in.readInt();
        // The row count is one unsigned byte, so at most 255 rows.
        rows = new RankRow[in.readUnsignedByte()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new RankRow();
            rows[i].rank = in.readInt();
            rows[i].name = in.readUTF();
            rows[i].detail = in.readUTF();
            rows[i].score = in.readInt();
        }
    }
}
