/*
 * Holds a grid race track and its per-cell shape geometry, and answers drawing, collision,
 * steering and path-following queries against it. loadMap fills the grid, the ordered lap cell
 * list and per-type speed pairs, and the constructor reads ten shape tables of vertices, walls,
 * kerbs, edges and curves. Each map byte packs a tile index and a quarter-turn rotation. Every
 * query finds the cell, rotates the point into the shape's frame with rotatePoint, tests shape
 * segments, and maps results back with rotatePointInverse. Results pass through static fields and
 * RaceCanvas.hitX/hitY, so callers must read them right after the call that sets them.
 */
package app.race;

public final class Angles {
    /**
     * Ordered map cell indices that make up one lap; drawVisibleCells, advanceAlongTrack and the
     * lookups walk it by position, wrapping at the end.
     */
    public static short[] trackCells;
    /**
     * Values tested by isReversed and containsFlag; loadMap reads at most 255 of them from an
     * unsigned count byte.
     */
    public static byte[] flagValues;
    /**
     * Only its length is used here, to set how many speed pairs loadMap reads.
     */
    public static byte[] typesCircuit;
    /**
     * Two ints per circuit type: even slots hold a percentage scaled by Model.MAX_SPEEDS[2], and
     * odd slots are always Model.SPEED_STEPS[2].
     */
    public static int[] speedsCircuit;
    /**
     * Row-major cell bytes with mapWidth per row; the low six bits pick the tile and the top two
     * bits the quarter-turn rotation.
     */
    public byte[] map;
    public int mapWidth;
    public int mapHeight;
    /**
     * Maps a tile index to a shape table slot; it is sized to tiles, so tile indices at or beyond
     * tiles.length have no slot.
     */
    public byte[] typeMap;
    /**
     * Per shape slot, vertex coordinates as x,y pairs in 0..73200 cell units; the segment tables
     * index these pairs by vertex number.
     */
    private int[][] vertices;
    /**
     * Per shape slot, the path curves: each is a flat x,y array in 0..72914, with border endpoints
     * pushed 1500 outside the cell.
     */
    private int[][][] initArrayCurve;
    /**
     * Segment tables hold vertex index pairs; each matching vectors table holds one x,y byte
     * direction per segment, at the same even offset.
     */
    private byte[][] wallSegments, wallVectors, kerbSegments, kerbVectors, edgeSegments, edgeVectors;
    /**
     * Indexed by the raw tile index, not by typeMap, when drawing.
     */
    public Model3D[] tiles;
    /**
     * Quarter-turn count of the cell most recently passed to setCursor.
     */
    public byte rotation = 0;
    /**
     * Static outputs: pointX/pointY come from the rotation helpers and setCursor, pushX/pushY from
     * moveToSegment, and directionX/directionY from setDirection; each call overwrites them.
     */
    public static int pointX, pointY, pushX, pushY, directionX, directionY;
    /**
     * Written by crossKerb on each kerb hit; true when the movement ran against the kerb segment's
     * vector.
     */
    public static boolean kerbOutward;

    /**
     * Parses a level in order: width and height bytes, width*height cell bytes, a two-byte track
     * cell count and that many two-byte cell indices, an unsigned count byte and flag bytes, an
     * unsigned count byte and type bytes, then two four-byte ints per type. The offset t must
     * advance exactly as each field is read. The static arrays are replaced, so the last loaded
     * map applies to every instance.
     */
    public final void loadMap(byte[] j) {

        int t = 0;
        mapWidth = j[t++];
        mapHeight = j[t++];
        map = new byte[mapWidth * mapHeight];
        System.arraycopy(j, t, map, 0, map.length);
        t += map.length;
        trackCells = new short[RaceCanvas.readShort(j, t)];
        t += 2;
        for (int i = 0; i < trackCells.length; i++, t += 2) trackCells[i] = RaceCanvas.readShort(j, t);
        flagValues = new byte[0xff & j[t++]];
        for (int r = 0; r < flagValues.length; r++, t++) flagValues[r] = j[t];
        typesCircuit = new byte[0xff & j[t++]];
        for (int r = 0; r < typesCircuit.length; r++, t++) typesCircuit[r] = j[t];
        speedsCircuit = new int[typesCircuit.length * 2];
        for (int r = 0; r < speedsCircuit.length; r++, t += 4) {
            speedsCircuit[r] = RaceCanvas.readInt(j, t);
            // Example: a stored 80 with a Model.MAX_SPEEDS[2] of 1000 gives 800. The odd int is
            // still read so that t stays aligned, but its value is replaced.
            if (r % 2 == 0) speedsCircuit[r] = speedsCircuit[r] * Model.MAX_SPEEDS[2] / 100;
            else speedsCircuit[r] = Model.SPEED_STEPS[2];
        }

    }

    public Angles(Model3D[] tiles) {
        this.tiles = tiles;
        // Tile indices 1 to 10 select shape tables 0 to 9, and all other indices use table 0. tiles
        // needs at least 11 entries.
        typeMap = new byte[tiles.length];
        typeMap[1] = 0;
        typeMap[2] = 1;
        typeMap[3] = 2;
        typeMap[4] = 3;
        typeMap[5] = 4;
        typeMap[6] = 5;
        typeMap[7] = 6;
        typeMap[8] = 7;
        typeMap[9] = 8;
        typeMap[10] = 9;
        // Runs after typeMap is filled; every collision and path query reads these tables through
        // typeMap.
        initShapeTables();
    }


    /**
     * Rotates (x,y) inside an n-by-n square by g quarter turns and writes the result to
     * pointX/pointY; a g outside 0..3 leaves them unchanged. Example with n=73200 and g=1: (100,
     * 200) gives (200, 73099).
     */
    private static void rotatePoint(int x, int y, int g, int n) {
        switch (g) {
            case (byte) 0:
                pointX = x;
                pointY = y;
                break;
            case (byte) 1:
                pointX = y;
                pointY = n - 1 - x;
                break;
            case (byte) 2:
                pointX = n - 1 - x;
                pointY = n - 1 - y;
                break;
            case (byte) 3:
                pointX = n - 1 - y;
                pointY = x;
                break;
        }
    }

    /**
     * Undoes rotatePoint for the same g and n: (200, 73099) with g=1 returns (100, 200).
     * Shape-frame results go through this to get back to cell coordinates.
     */
    private static void rotatePointInverse(int x, int y, int g, int n) {
        switch (g) {
            case (byte) 0:
                pointX = x;
                pointY = y;
                break;
            case (byte) 1:
                pointY = x;
                pointX = n - 1 - y;
                break;
            case (byte) 2:
                pointX = n - 1 - x;
                pointY = n - 1 - y;
                break;
            case (byte) 3:
                pointY = n - 1 - x;
                pointX = y;
                break;
        }
    }

    /**
     * Converts world coordinates to a row-major cell index; the 36600 offset places the cell
     * centred at column*73200 in that column. Example: t=100000 and r=0 give column 1, row 0,
     * index 1.
     */
    public final int cellIndex(int t, int r) {
        int w = (t + 36600) / 73200, h = (r + 36600) / 73200;
        return mapWidth * h + w;
    }

    /**
     * Linear search for a cell's position in the lap; returns -1 when the cell is not on the
     * track.
     */
    public static int trackIndexOf(int c) {
        for (int c1 = 0; c1 < trackCells.length; c1++) if (trackCells[c1] == c) return c1;
        return -1;
    }

    public static int trackCellAt(int index) {
        return trackCells[index];
    }

    public static int trackLength() {
        return trackCells.length;
    }

    /**
     * Top two bits as a quarter-turn count; the mask drops the sign extension of negative bytes.
     * Example: 0x85 gives 2.
     */
    private static byte getRotation(byte range) {
        return (byte) ((range >> 6) & 3);
    }

    /**
     * Low six bits, 0..63; 0x85 gives tile 5, and tile 0 is an empty cell that drawCell skips.
     */
    public static byte getTileIndex(byte range) {
        return (byte) (0x3f & range);
    }


    /**
     * Allocates 22 slots per table and fills slots 0..9 from resources; slots 1 and 2, 3 and 4,
     * and 5 and 6 are parsed from the same file, so each pair holds equal geometry in separate
     * arrays.
     */
    private void initShapeTables() {
        vertices = new int[22][];
        wallSegments = new byte[22][];
        wallVectors = new byte[22][];
        initArrayCurve = new int[22][][];
        kerbSegments = new byte[22][];
        kerbVectors = new byte[22][];
        edgeSegments = new byte[22][];
        edgeVectors = new byte[22][];
        parseShape(0, ResourceLoader.getInstance().loadResource("r3.c"));
        parseShape(1, ResourceLoader.getInstance().loadResource("c1.c"));
        parseShape(2, ResourceLoader.getInstance().loadResource("c1.c"));
        parseShape(3, ResourceLoader.getInstance().loadResource("c2.c"));
        parseShape(4, ResourceLoader.getInstance().loadResource("c2.c"));
        parseShape(5, ResourceLoader.getInstance().loadResource("r1.c"));
        parseShape(6, ResourceLoader.getInstance().loadResource("r1.c"));
        parseShape(7, ResourceLoader.getInstance().loadResource("r2.c"));
        parseShape(8, ResourceLoader.getInstance().loadResource("r22.c"));
        parseShape(9, ResourceLoader.getInstance().loadResource("r32.c"));
    }

    /**
     * Reads one shape resource in a fixed order: vertex count and byte pairs, then wall segment
     * count with index pairs followed by direction pairs, then curve count with each curve's point
     * count and byte pairs, then kerbs and edges in the same layout as walls. Counts are signed
     * bytes, so each table holds at most 127 entries.
     */
    private void parseShape(int cellIndex, byte[] data) {
        int o = 0;
        // Example: byte 128 becomes 128*73200/255 = 36743, and byte 255 becomes exactly 73200.
        vertices[cellIndex] = new int[data[o++] << 1];
        for (int i = 0; i < vertices[cellIndex].length; i += 2) {
            vertices[cellIndex][i] = (0xff & data[o++]) * 73200 / 255;
            vertices[cellIndex][i + 1] = (0xff & data[o++]) * 73200 / 255;
        }
        wallSegments[cellIndex] = new byte[data[o++] << 1];
        for (int i = 0; i < wallSegments[cellIndex].length; i++, o++) wallSegments[cellIndex][i] = data[o];
        wallVectors[cellIndex] = new byte[wallSegments[cellIndex].length];
        for (int i = 0; i < wallVectors[cellIndex].length; i += 2) {
            byte p1 = data[o++];
            byte p2 = data[o++];
            wallVectors[cellIndex][i] = p1;
            wallVectors[cellIndex][i + 1] = p2;
        }
        int curveCount = data[o++];
        initArrayCurve[cellIndex] = new int[curveCount][];
        for (int i = 0; i < curveCount; i++) {
            int length = data[o++];
            initArrayCurve[cellIndex][i] = new int[length << 1];
            // Largest coordinate a curve byte can encode (255 * 73200 / 256)
            int reference = 72914;
            for (int j = 0; j < length * 2; j += 2) {
                // Curves divide by 256 instead: 128 becomes 36600, the exact cell centre. Only the
                // first and last points get the border push below.
                initArrayCurve[cellIndex][i][j] = (0xff & data[o++]) * 73200 / 256;
                initArrayCurve[cellIndex][i][j + 1] = (0xff & data[o++]) * 73200 / 256;
                // Curve endpoints on a cell border are pushed 1500 units past it
                if (j == 0 || j == (length * 2) - 2) {
                    if (initArrayCurve[cellIndex][i][j] == 0) initArrayCurve[cellIndex][i][j] = -1500;
                    if (initArrayCurve[cellIndex][i][j + 1] == 0) initArrayCurve[cellIndex][i][j + 1] = -1500;
                    if (initArrayCurve[cellIndex][i][j] == reference) initArrayCurve[cellIndex][i][j] = reference + 1500;
                    if (initArrayCurve[cellIndex][i][j + 1] == reference)
                        initArrayCurve[cellIndex][i][j + 1] = reference + 1500;
                }
            }
        }

        kerbSegments[cellIndex] = new byte[data[o++] << 1];
        for (int i = 0; i < kerbSegments[cellIndex].length; i++, o++) kerbSegments[cellIndex][i] = data[o];
        kerbVectors[cellIndex] = new byte[kerbSegments[cellIndex].length];
        // The loop header and the body each advance o, so every pass consumes two bytes, as the
        // wall direction loop does.
        for (int i = 0; i < kerbVectors[cellIndex].length; i += 2, o++) {
            kerbVectors[cellIndex][i] = data[o++];
            kerbVectors[cellIndex][i + 1] = data[o];
        }

        edgeSegments[cellIndex] = new byte[data[o++] << 1];
        for (int i = 0; i < edgeSegments[cellIndex].length; i++, o++) edgeSegments[cellIndex][i] = data[o];
        edgeVectors[cellIndex] = new byte[edgeSegments[cellIndex].length];
        for (int i = 0; i < edgeVectors[cellIndex].length; i += 2, o++) {
            edgeVectors[cellIndex][i] = data[o++];
            edgeVectors[cellIndex][i + 1] = data[o];
        }

    }

    /**
     * Renders one map cell's tile model at its centre (column*73200, 0, row*73200), turned about
     * the Y axis by -1024 per quarter turn. The matrix is pushed and popped even for empty cells,
     * so the stack stays balanced.
     */
    private void drawCell(int g) {
        Engine3D.pushMatrix();
        byte flagG, typ;
        typ = getTileIndex(flagG = map[g]);
        byte rotation = getRotation(flagG);
        if (typ != 0) {
            Engine3D.matrix.translate(g % mapWidth * 73200, 0, g / mapWidth * 73200);
            Engine3D.matrix.rotate(0, 4096, 0, -1024 * rotation);
            tiles[typ].render();
        }
        Engine3D.popMatrix();
    }


    /**
     * Draws a window of lap positions around the camera's track index, wrapping at the lap end.
     * Outside phase 5 it draws offsets 0 and +1. In phase 5 the loop covers j from -1 to 2, and
     * the extra -1 shifts this to offsets -2 to +1.
     */
    public final void drawVisibleCells() {

        int cell = RaceCanvas.camera.trackIndex;
        int segs = RaceCanvas.phase == 5 ? 3 : 2;
        for (int j = -segs + 2; j <= segs - 1; j++) {
            int g = RaceCanvas.wrap(cell + j, trackCells.length);
            if (RaceCanvas.phase == 5) g = RaceCanvas.wrap(cell + j - 1, trackCells.length);
            drawCell(trackCells[g]);
        }
    }


    /**
     * id 0 tests the walls, 1 the kerbs (CF) and 2 the edges (BM). Adding 36600 puts
     * cell corners on multiples of 73200.
     */
    public final boolean checkCollision(int id, int x1, int y1, int x2, int y2, boolean isActual) {
        x1 = x1 + 36600;
        y1 = y1 + 36600;
        x2 = x2 + 36600;
        y2 = y2 + 36600;
        boolean hit = false;
        switch (id) {
            case 0:
                hit = checkSegment(id, x1, y1, x2, y2, isActual, wallSegments, wallVectors);
                break;
            case 1:
                hit = checkSegment(id, x1, y1, x2, y2, isActual, kerbSegments, kerbVectors);
                break;
            case 2:
                hit = checkSegment(id, x1, y1, x2, y2, isActual, edgeSegments, edgeVectors);
        }
        if (hit) return true;
        // The first test used the end point's cell. The start's cell is tested only when it
        // differs, with the points swapped so checkSegment frames them in that cell. Example: raw
        // x1=0 and x2=80000 shift to columns 0 and 1, so both cells are tested.
        int d1, d2;
        d1 = y2 / 73200 * mapWidth + x2 / 73200;
        d2 = y1 / 73200 * mapWidth + x1 / 73200;
        if (d1 == d2) return false;
        switch (id) {
            case 0:
                hit = checkSegment(id, x2, y2, x1, y1, isActual, wallSegments, wallVectors);
                break;
            case 1:
                hit = checkSegment(id, x2, y2, x1, y1, isActual, kerbSegments, kerbVectors);
                break;
            case 2:
                hit = checkSegment(id, x2, y2, x1, y1, isActual, edgeSegments, edgeVectors);
        }
        if (hit) return true;
        return false;
    }


    /**
     * Returns a step from heading i toward heading v on a 6432-unit circle, taking the shorter way
     * round and no larger than s; 3216 is half a turn. Both headings are expected in 0..6431.
     * Example: i=100, v=6300, s=50: the gap 6200 exceeds half a turn, so the target becomes -132
     * and the step is -50; with s=500 it is -232, landing exactly on v.
     */
    public static int wrapDelta(int i, int v, int s) {
        int d = 0;
        if (v >= i) { //derecha
            if (v - i < 3216) {
                if (i + s > v) d = v - i;
                else d = s;
            } else {
                if (i - s < v - 6432) d = v - 6432 - i;
                else d = -s;
            }
        } else {//izquierda
            if (v - i < -3216) {
                if (i + s > v + 6432) d = v + 6432 - i;
                else d = s;
            } else {
                if (i - s < v) d = v - i;
                else d = -s;
            }
        }
        return d;
    }

    /** Wraps a heading into 0..6431. */
    public static int normalize(int heading) {
        return RaceCanvas.wrap(heading, 6432);
    }

    /**
     * Turns racer 0's heading toward the direction of every wall segment crossed by the ray from a
     * shape-frame reference corner to the point. The corner is (73200, 73200), or (0, 0) when
     * isReversed(c). Each step is at most dir. Each wall vector is rotated back by the cell
     * rotation, as setDirection does. Always returns true.
     */
    public final boolean addHitAngles(int x, int y, int dir, int c) {
        x = x + 36600;
        y = y + 36600;
        int xRef = 73200, yRef = 73200;
        if (isReversed(c)) xRef = yRef = 0;
        int w = (x / 73200), h = y / 73200;
        int xg = x % 73200, yg = y % 73200;
        byte flagG = map[h * mapWidth + w], shape = getTileIndex(flagG);
        rotatePoint(xg, yg, getRotation(flagG), 73200);
        int x1, y1;
        x1 = pointX;
        y1 = pointY;
        shape = typeMap[shape];
        for (int i = 0; i < wallSegments[shape].length; i += 2) {
            if (RaceCanvas.segmentsIntersect(xRef, yRef, x1, y1,
                    vertices[shape][wallSegments[shape][i] << 1], vertices[shape][(wallSegments[shape][i] << 1) + 1],
                    vertices[shape][wallSegments[shape][i + 1] << 1], vertices[shape][(wallSegments[shape][i + 1] << 1) + 1])) {
                int p1 = wallVectors[shape][i];
                int p2 = wallVectors[shape][i + 1];
                int xi = 0, yi = 0;
                switch (getRotation(flagG)) {
                    case 0:
                        xi = p1;
                        yi = p2;
                        break;
                    case 1:
                        xi = -p2;
                        yi = p1;
                        break;
                    case 2:
                        xi = -p1;
                        yi = -p2;
                        break;
                    case 3:
                        xi = p2;
                        yi = -p1;
                        break;
                }
                // The next line folds 6432 to 0 and lifts negatives by a full turn, giving
                // 0..6431.
                int angle = 6432 - RaceCanvas.angleOf(yi, xi);
                int h1 = (angle + (angle < 0 ? 6432 : 0)) % 6432;
                angle = RaceCanvas.racers[0].heading;
                int h2 = (angle + (angle < 0 ? 6432 : 0)) % 6432;
                RaceCanvas.racers[0].heading += wrapDelta(h2, h1, dir);
            }
        }
        return true;
    }


    /**
     * Rotates a shape-frame vector into the cell's orientation by flag quarter turns, the vector
     * form of rotatePointInverse, and stores it in directionX/directionY. Example: flag 1 turns
     * (5, 2) into (-2, 5).
     */
    private static void setDirection(int i1, int i2, int flag) {
        switch (flag) {
            case 0:
                directionX = i1;
                directionY = i2;
                break;
            case 1:
                directionX = -i2;
                directionY = i1;
                break;
            case 2:
                directionX = -i1;
                directionY = -i2;
                break;
            case 3:
                directionX = i2;
                directionY = -i1;
                break;
        }
    }

    /**
     * True when the ray from the shape-frame corner (73200, 73200) to the point crosses any edge
     * segment of the point's cell.
     */
    public final boolean isBeyondEdge(int x, int y) {
        x = x + 36600;
        y = y + 36600;
        int xRef = 73200, yRef = 73200;
        int w = (x / 73200), h = y / 73200, xg = x % 73200, yg = y % 73200;
        byte flagG = map[h * mapWidth + w], shape = getTileIndex(flagG);
        rotatePoint(xg, yg, getRotation(flagG), 73200);
        int x1, y1;
        x1 = pointX;
        y1 = pointY;
        shape = typeMap[shape];
        for (int i = 0; i < edgeSegments[shape].length; i += 2) {
            if (RaceCanvas.segmentsIntersect(xRef, yRef, x1, y1,
                    vertices[shape][edgeSegments[shape][i] << 1], vertices[shape][(edgeSegments[shape][i] << 1) + 1],
                    vertices[shape][edgeSegments[shape][i + 1] << 1], vertices[shape][(edgeSegments[shape][i + 1] << 1) + 1]))
                return true;
        }
        return false;
    }

    /**
     * Tests whether index minus one is in flagValues, with index 1 always false. Example: with
     * flagValues {3}, isReversed(4) is true and isReversed(3) is false.
     */
    public static boolean isReversed(int index) {
        if (--index == 0) return false;
        for (int i = 0; i < flagValues.length; i++) {
            if (flagValues[i] == index) return true;
        }
        return false;
    }

    /**
     * Tests index itself, with 0 always false; with flagValues {3}, containsFlag(3) is true.
     */
    public static boolean containsFlag(int index) {
        if (index == 0) return false;
        for (int i = 0; i < flagValues.length; i++) {
            if (flagValues[i] == index) return true;
        }
        return false;
    }

    /**
     * This only acts while racer 0 is inside a bend's edge. It takes the first segment, in table order, that is
     * crossed by the ray from corner (73200, 73200) to the point. The heading is turned toward
     * that segment's direction by at most c.
     */
    public final boolean tryDeflect(int index, int x, int y, int c) {
        if (!RaceCanvas.racers[0].insideEdge) return false;
        x = x + 36600;
        y = y + 36600;
        int xRef = 73200, yRef = 73200;
        int w = x / 73200, h = y / 73200, xg = x % 73200, yg = y % 73200;
        byte flagG = map[h * mapWidth + w], shape = getTileIndex(flagG);
        byte rot = getRotation(flagG);
        rotatePoint(xg, yg, rot, 73200);
        int localX, localY;
        localX = pointX;
        localY = pointY;
        shape = typeMap[shape];
        if (isReversed(index)) System.out.println("a");
        int p1, p2, p3, p4;
        for (int i = 0; i < wallSegments[shape].length; i += 2) {
            p1 = vertices[shape][wallSegments[shape][i] << 1];
            p2 = vertices[shape][(wallSegments[shape][i] << 1) + 1];
            p3 = vertices[shape][wallSegments[shape][i + 1] << 1];
            p4 = vertices[shape][(wallSegments[shape][i + 1] << 1) + 1];
            if (RaceCanvas.segmentsIntersect(xRef, yRef, localX, localY, p1, p2, p3, p4)) {
                int hitX = RaceCanvas.hitX;
                int hitY = RaceCanvas.hitY;
                setDirection(wallVectors[shape][i], wallVectors[shape][i + 1], rot);
                int initHit;
                // Reversed travel uses the negated vector, which lies half a turn (3216 units)
                // away.
                if (isReversed(index)) initHit = 6432 - RaceCanvas.angleOf(-directionY, -directionX);
                else initHit = 6432 - RaceCanvas.angleOf(directionY, directionX);
                initHit = (initHit + (initHit < 0 ? 6432 : 0)) % 6432;
                long segLength = RaceCanvas.distanceSquared(p1, p2, p3, p4),
                        hitLength = RaceCanvas.distanceSquared(p1, p2, hitX, hitY);
                // Position of the hit along the segment, in thousandths
                int alpha = (int) (hitLength * 1000L / segLength);
                boolean snapped = false;
                int neighbourHit = 0;
                int start, target, desiredHit;
                if (alpha > 500) {
                    // Blend with the previous segment if it joins this one's end
                    int side = i - 2;
                    if (side >= 0) {
                        int joinX = vertices[shape][wallSegments[shape][side] << 1],
                                joinY = vertices[shape][(wallSegments[shape][side] << 1) + 1];
                        if (joinX == p3 && joinY == p4) {
                            setDirection(wallVectors[shape][side], wallVectors[shape][side + 1], rot);
                            if (isReversed(index)) neighbourHit = 6432 - RaceCanvas.angleOf(-directionY, -directionX);
                            else neighbourHit = 6432 - RaceCanvas.angleOf(directionY, directionX);
                            neighbourHit = (neighbourHit + (neighbourHit < 0 ? 6432 : 0)) % 6432;
                        } else {
                            snapped = true;
                            int rest = initHit % 1608;
                            // Snaps to the nearest quarter turn of 1608 units: 2000 has a rest of
                            // 392 and becomes 1608, and 2500 has a rest of 892 and becomes 3216.
                            neighbourHit = rest < 804 ? initHit - rest : initHit + (1608 - rest);
                        }
                    } else {
                        snapped = true;
                        int rest = initHit % 1608;
                        neighbourHit = rest < 804 ? initHit - rest : initHit + (1608 - rest);
                    }
                    if (snapped) {
                        start = neighbourHit;
                        target = initHit;
                    } else {
                        start = initHit;
                        target = neighbourHit;
                    }
                    // middle is stepped from start toward target by half their difference.
                    // desiredHit moves from initHit at alpha 500 to middle at alpha 1000. Example:
                    // initHit 1000, middle 1200 and alpha 750 give 1100.
                    int middle = start + wrapDelta(start, target, (initHit - neighbourHit) >> 1);
                    desiredHit = initHit - (initHit - middle) * (alpha - 500) / 500;
                } else {
                    // Blend with the next segment if it joins this one's start
                    int side = i + 2;
                    if (side < wallSegments[shape].length) {
                        int joinX = vertices[shape][wallSegments[shape][side + 1] << 1],
                                joinY = vertices[shape][(wallSegments[shape][side + 1] << 1) + 1];
                        if (joinX == p1 && joinY == p2) {
                            setDirection(wallVectors[shape][side], wallVectors[shape][side + 1], rot);
                            if (isReversed(index)) neighbourHit = 6432 - RaceCanvas.angleOf(-directionY, -directionX);
                            else neighbourHit = 6432 - RaceCanvas.angleOf(directionY, directionX);
                            neighbourHit = (neighbourHit + (neighbourHit < 0 ? 6432 : 0)) % 6432;
                        } else {
                            snapped = true;
                            int rest = initHit % 1608;
                            neighbourHit = rest < 804 ? initHit - rest : initHit + (1608 - rest);
                        }
                    } else {
                        snapped = true;
                        int rest = initHit % 1608;
                        neighbourHit = rest < 804 ? initHit - rest : initHit + (1608 - rest);
                    }
                    if (snapped) {
                        start = neighbourHit;
                        target = initHit;
                    } else {
                        start = initHit;
                        target = neighbourHit;
                    }
                    int middle = start + wrapDelta(start, target, (neighbourHit - initHit) >> 1);
                    // Mirror of the other branch: middle at alpha 0 and initHit at alpha 500.
                    // Example: middle 1200, initHit 1000 and alpha 250 give 1100.
                    desiredHit = middle + (initHit - middle) * alpha / 500;
                }
                if (isReversed(index)) desiredHit += 75;
                else desiredHit -= 75;
                int heading = RaceCanvas.racers[0].heading;
                heading = (heading + (heading < 0 ? 6432 : 0)) % 6432;
                // Only the first crossing segment in table order is used. The turn is capped at c,
                // and RaceCanvas.wrapHeading is then called.
                RaceCanvas.racers[0].heading += wrapDelta(heading, desiredHit, c);
                RaceCanvas.wrapHeading();
                return true;
            }
        }
        return false;
    }

    /**
     * Tests movement from (x1,y1) to (x2,y2), in shifted coordinates, against one segment table of
     * the cell holding the end point; an end outside the map returns false. Both points are made
     * local to that cell, so the start may lie outside 0..73200, and then rotated into the shape
     * frame. Edges (id 2) test only the table's last segment.
     */
    private boolean checkSegment(int id, final int x1, final int y1, int x2, int y2,
                                 final boolean isActual, byte[][] ts, byte[][] idr) {
        int xi = x1, yi = y1, xf = x2, yf = y2;
        x2 = xf / 73200;
        y2 = yf / 73200;
        if (x2 >= mapWidth || x2 < 0 || y2 >= mapHeight || y2 < 0) return false;
        int dx = (xi - xf), dy = (yi - yf);
        xf = xf % 73200;
        yf = yf % 73200;
        xi = xf + dx;
        yi = yf + dy;
        int p1, p2, p3, p4;
        int pos = 0;
        boolean hit = false;
        int flag = mapWidth * y2 + x2;
        byte flagG, shape;
        flag = map[flag];
        shape = getTileIndex((byte) flag);
        flagG = getRotation((byte) flag);
        rotatePoint(xi, yi, flagG, 73200);
        xi = pointX;
        yi = pointY;
        rotatePoint(xf, yf, flagG, 73200);
        xf = pointX;
        yf = pointY;
        shape = typeMap[shape];

        int c = 0;
        if (id == 2) {
            c = ts[shape].length - 2;
            if (c < 0) c = 0;
        }

        for (int i = c; i < ts[shape].length; i += 2) {
            p1 = vertices[shape][ts[shape][i] << 1];
            p2 = vertices[shape][(ts[shape][i] << 1) + 1];
            p3 = vertices[shape][ts[shape][i + 1] << 1];
            p4 = vertices[shape][(ts[shape][i + 1] << 1) + 1];

            // Each hit shortens the tested path so that it ends at RaceCanvas.hitX/hitY. Later
            // segments count only if they cross before that point, and pos keeps the last such
            // segment.
            if (RaceCanvas.segmentsIntersect(xi, yi, xf, yf, p1, p2, p3, p4)) {
                xf = RaceCanvas.hitX;
                yf = RaceCanvas.hitY;
                hit = true;
                pos = i;
            }
        }
        // The hit point is still in the shape frame here, and the handlers convert it back. Walls
        // move the position, kerbs set kerbOutward, and edges reset Model.driftTimer.
        if (hit) {
            if (id == 0)
                moveToSegment(idr, flagG, x2, y2, shape, pos, isActual);
            else if (id == 1)
                crossKerb(idr, flagG, x2, y2, shape, pos, xi, yi, xf, yf);
            else
                Model.driftTimer = 0;
        }
        return hit;
    }


    /**
     * Converts the hit from the shape frame to world coordinates by inverse rotation, adding the
     * cell corner (x2*73200, y2*73200), and subtracting 36600. When isActual, it adds the wall's
     * direction bytes turned to the cell orientation, as setDirection does. The result stays in
     * hitX/hitY, and the vector is stored in pushX/pushY.
     */
    private static void moveToSegment(byte[][] ts, int flag, int x2, int y2, int shape, int pos, boolean isActual) {
        rotatePointInverse(RaceCanvas.hitX, RaceCanvas.hitY, flag, 73200);
        RaceCanvas.hitX = pointX;
        RaceCanvas.hitY = pointY;
        RaceCanvas.hitX += x2 * 73200;
        RaceCanvas.hitY += y2 * 73200;
        RaceCanvas.hitX -= 36600;
        RaceCanvas.hitY -= 36600;
        if (isActual) {
            int p1 = ts[shape][pos];
            int p2 = ts[shape][pos + 1];
            switch (flag) {
                case 0:
                    pushX = p1;
                    pushY = p2;
                    break;
                case 1:
                    pushX = -p2;
                    pushY = p1;
                    break;
                case 2:
                    pushX = -p1;
                    pushY = -p2;
                    break;
                case 3:
                    pushX = p2;
                    pushY = -p1;
                    break;
            }
            RaceCanvas.hitX += pushX;
            RaceCanvas.hitY += pushY;
        }
    }


    /**
     * Multiplies by 512*720/6432, so that after crossKerb's >>10 a heading difference comes out in
     * degrees: 1608 gives 92160, and 92160>>10 is 90.
     */
    private static int scaleAngle(int value) {
        return (1 << 9) * 720 * value / 6432;
    }

    /**
     * Converts the hit point to world coordinates like moveToSegment, then compares the movement's
     * angle with the kerb segment's vector angle. Returns whether the movement ran against the
     * vector.
     */
    private static boolean crossKerb(byte[][] ts, int flag, int x2, int y2, int shape, int pos, int px, int py, int pxf, int pyf) {
        rotatePointInverse(RaceCanvas.hitX, RaceCanvas.hitY, flag, 73200);
        RaceCanvas.hitX = pointX;
        RaceCanvas.hitY = pointY;
        RaceCanvas.hitX += x2 * 73200;
        RaceCanvas.hitY += y2 * 73200;
        RaceCanvas.hitX -= 36600;
        RaceCanvas.hitY -= 36600;
        // dy holds the x change and dx the y change, so angleOf(dx, dy) receives the y component
        // first, as every angleOf call here does.
        int dy = pxf - px;
        int dx = pyf - py;
        int al1 = RaceCanvas.angleOf(dx, dy);
        int p1, p2;

        p1 = ts[shape][pos + 1];
        p2 = ts[shape][pos];
        int al2 = RaceCanvas.angleOf(p1, p2);
        al2 = al2 - al1;
        int r = scaleAngle(al2) >> 10;
        // Only kerbOutward carries this result, because checkSegment ignores the return value. It
        // is set when the movement points 90 to 270 degrees away from the segment's vector.
        if (Math.abs(r) >= 90 && Math.abs(r) <= 270) {
            kerbOutward = true;
            return true;
        } else {
            kerbOutward = false;
            return false;
        }
    }


    /**
     * s is a cursor: s[0] is the cell index, s[1] the step direction +1 or -1, s[2] the curve
     * number in that cell's shape, s[3] the even offset of the current point's x, and s[4]/s[5]
     * its world position. Each call moves one point. Past a curve end, it moves to the next lap
     * cell, starts at the curve end nearest the old position and steps in from it. Finally
     * s[4]/s[5] receive the new point.
     */
    public final void advanceAlongTrack(int[] s) {
        byte id = getTileIndex(map[s[0]]);
        id = typeMap[id];
        int[] is = initArrayCurve[id][s[2]];
        s[3] = s[3] + 2 * s[1];
        // Past either end of the curve: continue on the next track cell,
        // starting from the curve end closest to the last position
        if (s[3] >= is.length && s[1] == 1 || s[3] < 0 && s[1] == -1) {
            // Always the next lap cell, whatever s[1] is; a cell not on the lap gives -1+1, which
            // is position 0.
            int t = (trackIndexOf(s[0]) + 1) % trackCells.length;
            s[0] = trackCells[t];
            byte flag = map[s[0]];
            byte rotation = getRotation(flag);
            id = getTileIndex(flag);
            id = typeMap[id];
            int[][] param = initArrayCurve[id];
            long minDistance = Long.MAX_VALUE, actual;
            int rp = 0, rpp = 0;
            // Both ends of every curve are tested. The nearest end picks the curve and the
            // direction: a start gives +1 and an end gives -1.
            for (int k = 0; k < param.length; k++) {
                is = param[k];
                rotatePointInverse(is[0], is[1], rotation, 73200);
                pointX = pointX + s[0] % mapWidth * 73200 - (73200 / 2);
                pointY = pointY + s[0] / mapWidth * 73200 - (73200 / 2);
                actual = RaceCanvas.distanceSquared(pointX, pointY, s[4], s[5]);
                if (RaceCanvas.min(minDistance, actual) == actual) {
                    minDistance = actual;
                    rp = k;
                    rpp = 0;
                }
                is = param[k];
                rotatePointInverse(is[is.length - 2], is[is.length - 1], rotation, 73200);
                pointX = pointX + s[0] % mapWidth * 73200 - (73200 / 2);
                pointY = pointY + s[0] / mapWidth * 73200 - (73200 / 2);
                actual = RaceCanvas.distanceSquared(pointX, pointY, s[4], s[5]);
                if (RaceCanvas.min(minDistance, actual) == actual) {
                    minDistance = actual;
                    rp = k;
                    rpp = is.length - 2;
                }
            }
            s[1] = (rpp == 0) ? 1 : -1;
            s[2] = rp;
            s[3] = rpp;
            // The recursive call steps one point in from the chosen end, so the end point itself
            // is not returned; it also carries on to the following cell when the chosen curve is
            // too short for that step.
            advanceAlongTrack(s);
        }
        // After a recursive call this repeats the same values, so the result is unchanged.
        setCursor(s[0], s[2], s[3]);
        s[4] = pointX;
        s[5] = pointY;
    }

    /**
     * Puts the world position of point l of curve p in cell s into pointX/pointY: inverse-rotate
     * from the shape frame, add the cell's column and row times 73200, and subtract 36600. It also
     * stores the cell's rotation in the rotation field. Example: rotation 0 and local (36600,
     * 36600) in column 2, row 1 give (146400, 73200), that cell's centre.
     */
    public final void setCursor(int s, int p, int l) {
        byte flag = map[s];
        rotation = getRotation(flag);
        byte id = getTileIndex(flag);
        id = typeMap[id];
        int[] is = initArrayCurve[id][p];
        rotatePointInverse(is[l], is[l + 1], rotation, 73200);
        pointX = pointX + s % mapWidth * 73200 - (73200 / 2);
        pointY = pointY + s / mapWidth * 73200 - (73200 / 2);
    }

    /**
     * Returns the offset of the last point's x in curve 1 of the cell's shape, not a count; a
     * 5-point curve has 10 entries and gives 8. The shape needs at least two curves.
     */
    public final int pointCount(int s) {
        byte flag = map[s];
        byte id = getTileIndex(flag);
        id = typeMap[id];
        int[] extN = initArrayCurve[id][1];
        return extN.length - 2;
    }

    /**
     * Returns RaceCanvas.distanceSquared from point l of curve 1 in cell s to (x2,y2); setCursor
     * overwrites pointX/pointY and rotation along the way.
     */
    public final long distanceTo(int x2, int y2, int s, int l) {
        setCursor(s, 1, l);
        long distance = RaceCanvas.distanceSquared(pointX, pointY, x2, y2);
        return distance;
    }
}
