package app.race;

import javax.microedition.lcdui.Graphics;

/**
 * The red arrows beside a choice, nudging toward the way they point as time goes on.
 */
public final class Arrows {
    /**
     * Draws an arrow pointing right (dir 0) or left (dir 1) around (x, y), hollow when asked. It
     * returns the nudge it was drawn with, or -1 when it lies outside the clip and nothing is
     * drawn.
     */
    public int drawArrow(Graphics g, int dir, long time, int x, int y, byte shade, boolean hollow) {
        // Skips the drawing when the arrow's 16-pixel square, 8 either side of (x, y), misses the
        // clip entirely.
        if (x + 8 < g.getClipX() || x - 8 > g.getClipX() + g.getClipWidth()
                || y + 8 < g.getClipY() || y - 8 > g.getClipY() + g.getClipHeight()) return -1;
        // The nudge steps 0, 1, 2, 3 every 80 ms and repeats; at 250 ms it is 3.
        int nudge = (int) (time / 80 % 4);
        // The tip sits 6 plus the nudge from x, and the back edge 10 behind it.
        int tip = dir == 0 ? x + 6 + nudge : x - 6 - nudge, back = dir == 0 ? tip - 10 : tip + 10;
        g.setColor(shade == 0 ? 0xFF0000 : 0xFFFFFF);
        if (hollow) {
            g.drawLine(back, y - 7, tip, y);
            g.drawLine(tip, y, back, y + 7);
            g.drawLine(back, y + 7, back, y - 7);
        } else {
            g.fillTriangle(back, y - 7, tip, y, back, y + 7);
        }
        return nudge;
    }

    public int drawArrow(Graphics g, int dir, long time, int x, int y, byte shade) {
        return drawArrow(g, dir, time, x, y, shade, false);
    }
}
