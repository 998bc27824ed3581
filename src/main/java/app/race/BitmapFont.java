package app.race;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text, drawn with the device font: style 0 is plain white, style 1 the yellow
 * highlight. Anchors are the lcdui ones; VCENTER centres a text block in its box.
 */
public final class BitmapFont {
    /**
     * Every width and the line height come from this font, so changing it rewraps all text.
     */
    private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public final int lineHeight = font.getHeight();
    public final int spacing = 1;
    private int color = 0xFFFFFF;

    public void setStyle(int style) {
        color = style == 1 ? 0xFFDD00 : 0xFFFFFF;
    }

    /**
     * Breaks the text at spaces, or inside a word that is wider than the box, and at '\n'. Each
     * line is {offset, length}.
     */
    public short[][] wrapLines(char[] text, int width) {
        // There is at most one line per character, plus one, so this array never overflows.
        short[][] lines = new short[text.length + 1][];
        int count = 0, start = 0;
        while (start < text.length) {
            int end = start, lastSpace = -1;
            while (end < text.length && text[end] != '\n') {
                if (text[end] == ' ') lastSpace = end;
                // Stops at the first character that would make the line wider than the box.
                if (font.charsWidth(text, start, end - start + 1) > width) break;
                end++;
            }
            // A line broken mid-text goes back to its last space, unless that space is the line's
            // first character.
            if (end < text.length && text[end] != '\n' && lastSpace > start) end = lastSpace;
            // A single character wider than the box still takes a line of its own, so the loop
            // always moves on.
            if (end == start && end < text.length && text[end] != '\n') end++;
            // Offsets and lengths are shorts, so text beyond 32767 characters does not fit.
            lines[count++] = new short[]{(short) start, (short) (end - start)};
            // The space or '\n' that ended the line is consumed; a broken word resumes at its next
            // character.
            start = end < text.length && (text[end] == '\n' || text[end] == ' ') ? end + 1 : end;
        }
        short[][] result = new short[count][];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawString(g, text.toCharArray(), x, y, anchor);
    }

    public void drawString(Graphics g, char[] text, int x, int y, int anchor) {
        drawChars(g, text, 0, text.length, x, y, anchor);
    }

    private void drawChars(Graphics g, char[] text, int offset, int length, int x, int y, int anchor) {
        int width = font.charsWidth(text, offset, length);
        if ((anchor & Graphics.HCENTER) != 0) x -= width / 2;
        else if ((anchor & Graphics.RIGHT) != 0) x -= width;
        g.setFont(font);
        g.setColor(color);
        // x already holds the left edge, so only the horizontal anchor bits matter here.
        g.drawChars(text, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawWrapped(Graphics g, String text, int x, int y, int w, int h, int anchor) {
        drawWrapped(g, text.toCharArray(), x, y, w, h, anchor);
    }

    /** Wraps the text to w and draws it in the box; VCENTER centres the block in h. */
    public void drawWrapped(Graphics g, char[] text, int x, int y, int w, int h, int anchor) {
        short[][] lines = wrapLines(text, w);
        if ((anchor & Graphics.VCENTER) != 0) {
            // For example, 3 lines with lineHeight 12 and spacing 1 make a 38-pixel block, so in h
            // = 50 y moves down 6.
            y += (h - (lines.length * (lineHeight + spacing) - spacing)) / 2;
        }
        drawPaged(g, text, lines, x, y, w, anchor, 0, lines.length);
    }

    /** Draws count lines from firstLine on, one pitch apart, within a box w wide at x. */
    public void drawPaged(Graphics g, char[] text, short[][] lines, int x, int y, int w, int anchor,
                          int firstLine, int count) {
        int lineX = (anchor & Graphics.HCENTER) != 0 ? x + w / 2 : (anchor & Graphics.RIGHT) != 0 ? x + w : x;
        for (int i = firstLine; i < lines.length && i < firstLine + count; i++, y += lineHeight + spacing) {
            drawChars(g, text, lines[i][0], lines[i][1], lineX, y, anchor & (Graphics.HCENTER | Graphics.RIGHT));
        }
    }
}
