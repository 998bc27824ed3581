/*
 * Runs modal screens over the race canvas. show and showAndGetText build a ScreenView, store it in
 * canvas.overlay and block in runLoop, which steps update every 40 ms, repaints, sleeps and drains
 * input until running turns false; showAndWait paints once and waits on a thread instead. The
 * constructor derives the content rectangle, wrapped text and scroll state from the layout id, and
 * paint draws the background, a layout header or results table, the body text, a mode 3 input box,
 * scroll arrows and the HUD. Layout id, slide offset and animation timers are static, so the
 * newest screen's layout drives paint, update and handleInput.
 */
package app.race;

import javax.microedition.lcdui.Graphics;

public final class ScreenView {
    /**
     * Value handed back by show: stays 0 unless handleInput sets 1 or 2 for a mode 1 confirm or
     * back, or 3 or 4 for left or right on layouts 3 and 5.
     */
    public int result = 0;
    public RaceCanvas canvas;
    /**
     * Render mode: 0 and 1 draw body text with optional scrolling, 2 is the wait screen with no
     * loop and no HUD, and 3 is text entry with an input box under centred body text.
     */
    public int mode = 0;
    /**
     * Static and overwritten by every constructor call, so all instance methods act on the layout
     * of the most recently built screen.
     */
    public static int screenType = 0;
    public BitmapFont textRenderer;
    public char[] text = new char[0];
    /**
     * Wrapped line ranges from textRenderer.wrapLines, filled only for text layouts; it stays null
     * for layouts 6 to 9, 10 and 12, which makes scrollDown skip its text clamp.
     */
    public short[][] wrappedLines;
    public char[] title = new char[0];
    public int left = 0;
    public int top = 0;
    public int width = 0;
    public int height = 0;
    public int contentTop = 0;
    public int contentBottom = 0;
    public int arrowSize = 0;
    public int margin = 0;
    public int contentLeft = 0;
    public int contentY = 0;
    public int contentWidth = 0;
    public int contentHeight = 0;
    public int buttonY = 0;
    /**
     * Held scroll direction, 1 up, 2 down, -1 none; update keeps scrolling 2 pixels per tick in
     * this direction until the next input event clears it.
     */
    public int scrollDirection = -1;
    public boolean scrollable = false;
    /**
     * Pixels of body text or table scrolled past the top of the content area; scrollUp keeps it at
     * 0 or above and scrollDown caps it.
     */
    public int scrollOffset = 0;
    public int visibleLines = 0;
    /**
     * Hint bits: in mode 0, mask 4 lets key code 1 close the screen and mask 1 lets the select
     * keys close it; the value is also passed to RaceCanvas.drawHud.
     */
    public int flags;
    /**
     * Shared horizontal slide offset, set to 50 or -1 by the constructor, moved 2 pixels per tick
     * by update for layouts 8, 9 and 10, and added to the points column x and the splash x.
     */
    public static int cursorOffset = 0;
    /**
     * Timer passed to arrows.drawArrow; layout 3 adds 40 for each arrow call that returns
     * something other than -1.
     */
    public static long frameTime = 0L;
    /**
     * Rotation fed to the preview models' pose.set, raised by 10 each update tick so the 3D
     * previews turn.
     */
    public static int animSpeed = 4096;
    public static int animCounter = 0;
    /**
     * Loop flag for runLoop, cleared by handleInput, deleteLastChar or the layout 8 slide in
     * update to end the screen.
     */
    private boolean running;

    /**
     * flags is cast to byte, so -1 keeps every bit set while a value such as 200 would become -56.
     */
    private ScreenView(int renderMode, int layoutId, char[] text, char[] title, BitmapFont textRenderer, RaceCanvas canvas, int flags) {
        this.mode = renderMode;
        screenType = layoutId;
        this.text = text;
        this.title = title;
        this.flags = (byte) flags;
        this.textRenderer = textRenderer;
        this.canvas = canvas;
        // Places the content box under each layout's header art and, for most layouts, 3 pixels
        // above the footer image: layout 1 gets top 22 and height 220 - 25 - footer height, so it
        // ends at 217 minus the footer height.
        switch (layoutId) {
            case 0:
                this.left = 0;
                this.top = 0;
                this.width = 176 - (this.left * 2);
                this.height = 220 - this.top - 20;
                break;
            case 1:
            case 4:
                this.height = 220 - (25 + RaceCanvas.footerImage.getHeight());
                this.top = 22;
                this.left = 0;
                this.width = 176 - (this.left * 2);
                break;
            case 2:
                // Leaves room for the track image at y 22, a 3 pixel gap and a banner of
                // lineHeight + 6 that paint draws directly above top.
                this.height = 220 - (22 + RaceCanvas.trackImages[RaceCanvas.trackIndex].getHeight() + 3 + RaceCanvas.font.lineHeight + 6 + RaceCanvas.footerImage.getHeight());
                this.top = 22 + RaceCanvas.trackImages[RaceCanvas.trackIndex].getHeight() + 3 + RaceCanvas.font.lineHeight + 6;
                this.left = 0;
                this.width = 176 - (this.left * 2);
                break;
            case 3:
                this.height = 220 - (100 + RaceCanvas.font.lineHeight + 6 + RaceCanvas.footerImage.getHeight());
                this.top = 100 + RaceCanvas.font.lineHeight + 6;
                this.left = 0;
                this.width = 176 - (this.left * 2);
                break;
            case 5:
                this.height = 220 - (22 + RaceCanvas.champImages[0].getHeight() + 3 + RaceCanvas.font.lineHeight + 6 + RaceCanvas.footerImage.getHeight());
                this.top = 22 + RaceCanvas.champImages[0].getHeight() + 3 + RaceCanvas.font.lineHeight + 6;
                this.left = 0;
                this.width = 176 - (this.left * 2);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                this.height = 220 - (25 + RaceCanvas.footerImage.getHeight());
                this.top = 22;
                this.left = 0;
                this.width = 176 - (this.left * 2);
                break;
            case 10:
            case 12:
                // Returns before cursorOffset and the content geometry are set, so these layouts
                // keep zero geometry, a null wrappedLines and whatever cursorOffset the previous
                // screen left.
                return;
            case 11:
                this.height = 220 - (19 + RaceCanvas.headerImage.getHeight() + RaceCanvas.font.lineHeight + 6 + RaceCanvas.footerImage.getHeight());
                this.top = 19 + RaceCanvas.headerImage.getHeight() + RaceCanvas.font.lineHeight + 6;
                this.left = 0;
                this.width = 176 - (this.left * 2);
                break;
        }
        // Layout 8 starts with its points column parked at -1 until a select key starts the slide;
        // every other layout starts at 50, from which update slides layout 9's column back in.
        if (layoutId != 8) {
            cursorOffset = 50;
        } else {
            cursorOffset = -1;
        }
        // For layout 0 (top 0, height 200) this gives contentTop 2, contentBottom 198, arrowSize
        // 10, contentLeft 2, contentY 9, contentWidth 172 and contentHeight 182, keeping a 5 pixel
        // arrow band plus gaps at each end.
        this.contentTop = this.top + 2;
        this.contentBottom = this.top + this.height - 2;
        this.margin = 5;
        this.arrowSize = this.margin * 2;
        this.contentLeft = this.left + 2;
        this.contentY = this.contentTop + this.margin + 2;
        this.contentWidth = this.width - 4;
        this.contentHeight = this.height - 4 - (this.margin * 2) - 4;
        int contentHeight = 0;
        // Layouts 6 to 9 hold fixed row tables with no wrapped text, so wrappedLines stays null
        // for them and scrollDown limits layouts 6 and 7 on their own.
        switch (screenType) {
            case 6:
                // Each row is followed by a 3 pixel gap, as paint draws it.
                contentHeight = (this.textRenderer.lineHeight << 1) + 2 + 3 + 3 + RaceCanvas.cursorImage.getHeight();
                contentHeight *= RaceCanvas.rows.length;
                break;
            case 7:
                // Six result rows, each two lines plus spacing, 4 pixels of padding and a 5 pixel
                // gap, minus the gap after the last row, which is the advance paint uses for
                // layout 7.
                contentHeight = ((this.textRenderer.lineHeight << 1) + this.textRenderer.spacing + 4 + 5) * 6 - 5;
                break;
            case 8:
            case 9:
                // Six single-line standings rows: 2 + lineHeight + 2 + 5 per row as paint steps
                // them, minus the final gap.
                contentHeight = (this.textRenderer.lineHeight + 4 + 5) * 6 - 5;
                break;
            default:
                this.wrappedLines = this.textRenderer.wrapLines(this.text, this.contentWidth);
                // Line count times the line pitch minus the trailing spacing: 20 lines with
                // lineHeight 12 and spacing 2 give 278, more than a 182 pixel content area, so the
                // screen becomes scrollable.
                contentHeight = this.wrappedLines.length * (this.textRenderer.lineHeight + this.textRenderer.spacing) - this.textRenderer.spacing;
                break;
        }
        int finalContentHeight = contentHeight;

        this.scrollDirection = -1;
        if (finalContentHeight > this.contentHeight) {
            this.scrollable = true;
        }
        // Whole lines that fit, such as 182 / (12 + 2) = 13; scrollDown and drawPaged rely on it.
        this.visibleLines = this.contentHeight / (this.textRenderer.lineHeight + this.textRenderer.spacing);
        switch (layoutId) {
            case 4:
                // Centres the body plus an 8 pixel gap and the 16 pixel input box that paint draws
                // at buttonY: contentHeight 150 with a 40 pixel body moves contentY down by (150 -
                // 40 - 24) >> 1 = 43.
                this.contentY += (this.contentHeight - finalContentHeight - 16 - 8) >> 1;
                this.buttonY = this.contentY + finalContentHeight + 8;
                return;
            case 6:
            case 7:
            case 8:
            case 9:
                // Tables that fit are centred vertically; scrollable ones stay top-aligned so
                // scrollOffset 0 shows the first row.
                if (this.scrollable) {
                    return;
                } else {
                    this.contentY += (this.contentHeight - finalContentHeight) >> 1;
                    return;
                }
        }
    }

    /**
     * Reads RaceCanvas.rankPlaces, which the standings tables use as rank to rider index.
     */
    private static int riderAtRank(int i) {
        return RaceCanvas.rankPlaces[i];
    }

    /**
     * Exchanges indexes 0 and riderIndex and leaves others alone when picking name strings: with
     * riderIndex 3, rider 0 reads strings[81], rider 3 reads strings[78] and rider 2 keeps
     * strings[80].
     */
    private static int swapWithDefault(int i) {
        if (i == RaceCanvas.riderIndex) {
            return 0;
        }
        if (i == 0) {
            return RaceCanvas.riderIndex;
        }
        return i;
    }

    /**
     * Linear search giving the first position holding value, or -1; layout 7 uses it to turn a
     * finishing place into a rider index.
     */
    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws in fixed layers, so later ones overdraw earlier ones: background, layout extras,
     * header or table, clipped body text, mode 3 input box, scroll arrows, then the HUD.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, 176, 220);
        switch (screenType) {
            case 0:
                g.setColor(0xFF000000);
                g.fillRect(0, 0, 176, 220);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                RaceCanvas.drawScene(g);
                break;
        }
        switch (screenType) {
            case 10:
                // x is 88 plus cursorOffset, which update lowers by 2 per tick down to 0, where
                // the splash sits at x 88.
                g.drawImage(RaceCanvas.splashImage, (cursorOffset + 88), 110, 0x3);
                break;
        }
        switch (screenType) {
            case 12:
                draw3DBackground(g);
                g.drawImage(RaceCanvas.backImage, 0, (220 - RaceCanvas.footerImage.getHeight()), 0x24);
                break;
        }
        if (this.title != null && !this.title.equals("")) {
            switch (screenType) {
                case 2:
                case 3:
                case 5: {
                    g.setClip(0, 0, 176, 220);
                    // The band starts lineHeight + 6 above top, exactly what the constructor added
                    // for these layouts, so the banner fills the strip just above the content box
                    // and the second cursor image lands at top.
                    int cursorY = this.top - RaceCanvas.font.lineHeight - 6;
                    this.textRenderer.setStyle(0);
                    g.drawImage(RaceCanvas.cursorImage, 0, cursorY, 6);
                    // Banner
                    g.drawRGB(RaceCanvas.bannerPixels, 0, 176, 0, cursorY, 176, this.textRenderer.lineHeight + 6, true);
                    cursorY += 3;
                    switch (screenType) {
                        case 2:
                            this.textRenderer.drawString(g, RaceCanvas.strings[40], 88, cursorY, 0x11);
                            break;
                        case 3:
                            this.textRenderer.drawString(g, RaceCanvas.strings[40], 88, cursorY, 0x11);
                            break;
                        case 5:
                            this.textRenderer.drawString(g, RaceCanvas.strings[72 + RaceCanvas.riderIndex], 88, cursorY, 0x11);
                            break;
                    }
                    cursorY += (3 + this.textRenderer.lineHeight);
                    g.drawImage(RaceCanvas.cursorImage, 0, cursorY, 6);
                    switch (screenType) {
                        case 3:
                            draw3DPreview(g, false);
                            g.setClip(0, 0, 176, 176);
                            // The left arrow shows only while bikeIndex is above 0 and the right
                            // only while it is below 2; riderIndex is checked against 0 and 5 the
                            // same way.
                            if (RaceCanvas.bikeIndex > 0) {
                                int dx = RaceCanvas.arrows.drawArrow(g, 1, ScreenView.frameTime, 15, 48, (byte) 0, false);
                                if (-1 != dx) {
                                    ScreenView.frameTime += 40L;
                                }
                            }
                            if (RaceCanvas.bikeIndex < 2) {
                                int dx = RaceCanvas.arrows.drawArrow(g, 0, ScreenView.frameTime, 161, 48, (byte) 0, false);
                                if (-1 != dx) {
                                    ScreenView.frameTime += 40L;
                                }
                            }
                            break;
                        case 5:
                            draw3DPreview(g, true);
                            if (RaceCanvas.riderIndex > 0) {
                                RaceCanvas.arrows.drawArrow(g, 1, ScreenView.frameTime, 15, 22 + (RaceCanvas.champImages[RaceCanvas.riderIndex].getHeight() >> 1), (byte) 0);
                            }
                            if (RaceCanvas.riderIndex < 5) {
                                RaceCanvas.arrows.drawArrow(g, 0, ScreenView.frameTime, 161, 22 + (RaceCanvas.champImages[RaceCanvas.riderIndex].getHeight() >> 1), (byte) 0);
                            }
                            g.drawImage(RaceCanvas.champImages[RaceCanvas.riderIndex], 30, 22, 20);
                            break;
                        case 2:
                            g.drawImage(RaceCanvas.trackImages[RaceCanvas.trackIndex], 88, 22, 0x11);
                            break;
                        default:
                            g.drawImage(RaceCanvas.headerImage, 88, 22, 0x11);
                            break;
                    }
                    this.textRenderer.drawWrapped(g, this.title, 0, 3, 176, 10, 3);
                    break;
                }
                case 11: {
                    g.setClip(0, 0, 176, 220);
                    this.textRenderer.drawString(g, this.title, 88, 0, 0x11);
                    // The band begins at top - lineHeight - 6, which for layout 11 is y 19 plus
                    // the header height, right under the header image.
                    int topY = this.top - RaceCanvas.font.lineHeight - 6;
                    this.textRenderer.setStyle(0);
                    g.drawImage(RaceCanvas.cursorImage, 0, topY, 6);
                    g.drawImage(RaceCanvas.headerImage, 88, 19, 0x11);
                    // Banner
                    g.drawRGB(RaceCanvas.bannerPixels, 0, 176, 0, topY, 176, this.textRenderer.lineHeight + 6, true);
                    topY += 3;
                    this.textRenderer.drawString(g, RaceCanvas.strings[72 + RaceCanvas.riderIndex], 88, topY, 0x11);
                    g.drawImage(RaceCanvas.cursorImage, 0, (topY + (3 + this.textRenderer.lineHeight)), 6);
                    break;
                }
                case 7: {
                    this.textRenderer.drawWrapped(g, this.title, 0, 3, 176, 10, 3);
                    g.setClip(this.contentLeft, this.contentY, this.contentWidth, this.contentHeight);
                    int rowY = this.contentY - this.scrollOffset;
                    // Time of the rider whose racePositions entry is 0, the base for every gap in
                    // the table.
                    int winnerTime = RaceCanvas.raceTimes[indexOf(RaceCanvas.racePositions, 0)];
                    for (int place = 0; place < RaceCanvas.racePositions.length; place++) {
                        int rider;
                        // Finds the rider who finished at this place; rider 0's row gets a grey
                        // box with a white outline.
                        if ((rider = indexOf(RaceCanvas.racePositions, place)) == 0) {
                            g.setColor(0x999999);
                            g.fillRect(0, rowY, 176, 4 + (this.textRenderer.lineHeight << 1) + this.textRenderer.spacing);
                            g.setColor(0xFFFFFF);
                            g.drawRect(0, rowY, 175, 4 + (this.textRenderer.lineHeight << 1) + this.textRenderer.spacing - 1);
                        }
                        rowY += 2;
                        this.textRenderer.drawString(g, (place + 1) + "", 5, rowY, 20);
                        this.textRenderer.drawString(g, RaceCanvas.strings[78 + swapWithDefault(rider)], 25, rowY, 20);
                        int timeY = rowY + (this.textRenderer.lineHeight + this.textRenderer.spacing);
                        this.textRenderer.setStyle(1);
                        this.textRenderer.drawString(g, RaceCanvas.formatTime(RaceCanvas.raceTimes[rider]), 5, timeY, 20);
                        this.textRenderer.setStyle(0);
                        int gap;
                        // Only riders slower than the base time get a "+" gap, so the first place
                        // and any tie show none.
                        if ((gap = RaceCanvas.raceTimes[rider] - winnerTime) != 0) {
                            this.textRenderer.drawString(g, "+ " + RaceCanvas.formatDelta(gap), 171, timeY, 24);
                        }
                        // Each row is 2 pixels of padding, the name line, the time line one pitch
                        // lower, then lineHeight + 7 to the next row, matching the constructor's
                        // layout 7 height.
                        rowY = timeY + (this.textRenderer.lineHeight + 2 + 5);
                        this.textRenderer.drawWrapped(g, this.title, 0, 3, 176, 10, 3);
                    }
                    break;
                }
                case 8: {
                    int rowY = this.contentY;
                    this.textRenderer.drawWrapped(g, this.title, 0, 3, 176, 10, 3);
                    for (int rank = 0; rank < RaceCanvas.totalPoints.length; rank++) {
                        int rider;
                        if ((rider = riderAtRank(rank)) == 0) {
                            g.setColor(0x999999);
                            g.fillRect(0, rowY, 176, 4 + this.textRenderer.lineHeight);
                            g.setColor(0xFFFFFF);
                            g.drawRect(0, rowY, 175, 4 + this.textRenderer.lineHeight);
                        }
                        rowY += 2;
                        this.textRenderer.drawString(g, (rank + 1) + "\u00ba", 0, rowY, 20);
                        this.textRenderer.drawString(g, RaceCanvas.strings[78 + swapWithDefault(rider)], 25, rowY, 20);
                        this.textRenderer.setStyle(1);
                        // Points for this race, looked up by the rider's finishing place; the
                        // column x is 130 + cursorOffset, 129 while parked at -1, and it slides
                        // right past the 176 pixel width once select starts the slide.
                        this.textRenderer.drawString(g, "+" + RaceCanvas.placePoints[RaceCanvas.racePositions[rider]], 130 + cursorOffset, rowY, 20);
                        this.textRenderer.setStyle(0);
                        rowY += this.textRenderer.lineHeight + 2 + 5;
                    }
                    break;
                }
                case 9: {
                    int rowY = this.contentY;
                    this.textRenderer.drawWrapped(g, this.title, 0, 3, 176, 10, 3);
                    for (int rank = 0; rank < RaceCanvas.rankPlaces.length; rank++) {
                        int rider;
                        if ((rider = riderAtRank(rank)) == 0) {
                            g.setColor(0x999999);
                            g.fillRect(0, rowY, 176, 4 + this.textRenderer.lineHeight);
                            g.setColor(0xFFFFFF);
                            g.drawRect(0, rowY, 176, 4 + this.textRenderer.lineHeight);
                        }
                        rowY += 2;
                        this.textRenderer.drawString(g, (rank + 1) + "\u00ba", 0, rowY, 20);
                        this.textRenderer.drawString(g, RaceCanvas.strings[78 + swapWithDefault(rider)], 25, rowY, 20);
                        this.textRenderer.setStyle(1);
                        // Total points per rider; the column slides from x 180 to 129 as update
                        // lowers cursorOffset from 50 to -1.
                        this.textRenderer.drawString(g, " " + RaceCanvas.totalPoints[rider], 130 + cursorOffset, rowY, 20);
                        this.textRenderer.setStyle(0);
                        rowY += this.textRenderer.lineHeight + 2 + 5;
                    }
                    break;
                }
                case 6: {
                    g.setClip(this.contentLeft, this.contentY, this.contentWidth, this.contentHeight);
                    int rowY = this.contentY - this.scrollOffset;
                    // rowHeight covers only the highlight fill; the row advance below adds another
                    // 3 pixels, which the constructor's height counts.
                    int rowHeight = (this.textRenderer.lineHeight << 1) + 2 + 3 + RaceCanvas.cursorImage.getHeight();
                    for (int row = 0; row < RaceCanvas.rows.length; row++) {
                        // The row whose rank equals highlightedRank gets a grey fill and cursor
                        // images on its top and bottom edges.
                        if (RaceCanvas.highlightedRank == RaceCanvas.rows[row].rank) {
                            g.setColor(0xAAAAAA);
                            g.fillRect(0, rowY, 176, rowHeight);
                            g.drawImage(RaceCanvas.cursorImage, 0, rowY, 6);
                        }
                        // Text lines start below the cursor image so the highlight image does not
                        // cover them.
                        int lineY = rowY + RaceCanvas.cursorImage.getHeight();
                        this.textRenderer.drawString(g, String.valueOf(RaceCanvas.rows[row].rank), this.contentLeft + 5, lineY, 20);
                        this.textRenderer.drawString(g, RaceCanvas.rows[row].name, this.contentLeft + this.contentWidth - 5, lineY, 24);
                        int secondLineY = lineY + (this.textRenderer.lineHeight + 2 + 3);
                        this.textRenderer.drawString(g, RaceCanvas.rows[row].detail, this.contentLeft + 5, secondLineY, 20);
                        this.textRenderer.drawString(g, String.valueOf(RaceCanvas.rows[row].score), this.contentLeft + this.contentWidth - 5, secondLineY, 24);
                        rowY = secondLineY + (this.textRenderer.lineHeight + 3);
                        if (RaceCanvas.highlightedRank == RaceCanvas.rows[row].rank) {
                            g.drawImage(RaceCanvas.cursorImage, 0, rowY, 6);
                        }
                    }
                    break;
                }
                default:
                    if (this.title != null) {
                        this.textRenderer.drawWrapped(g, this.title, 0, 3, 176, 10, 3);
                    }
                    break;
            }
        }

        // Body text is clipped to the content box so scrolled lines do not spill over the header
        // or arrows.
        g.setClip(contentLeft, this.contentY, contentWidth, contentHeight);
        if (this.text != null) {
            switch (mode) {
                case 0:
                case 1:
                case 2:
                    if (this.scrollable) {
                        this.textRenderer.drawPaged(g, this.text, this.wrappedLines, this.contentLeft, this.contentY - (this.scrollOffset % (this.textRenderer.lineHeight + this.textRenderer.spacing)), this.contentWidth, 1, (this.scrollOffset / (this.textRenderer.lineHeight + this.textRenderer.spacing)), visibleLines + 1);
                    } else {
                        // Draw Text Body
                        this.textRenderer.drawWrapped(g, this.text, this.contentLeft, this.contentY, this.contentWidth, this.contentHeight, 0x3);
                    }
                    break;
                case 3:
                    // Main Body Of Page
                    this.textRenderer.drawWrapped(g, this.text, this.contentLeft, this.contentY, this.contentWidth, this.contentHeight, 0x11);
                    break;
            }

        }

        g.setClip(0, 0, 176, 220);
        switch (mode) {
            case 3:
                // The 16 pixel box at buttonY is the space the constructor reserved for layout 4;
                // typed text is drawn in it only when the buffer has any.
                g.drawRect(4, this.buttonY, 167, 15);
                if (RaceCanvas.input.buffer.length() > 0) {
                    this.textRenderer.drawWrapped(g, RaceCanvas.input.buffer.toString(), 4, this.buttonY, 168, 16, 3);
                }
                break;
        }

        if (this.scrollable) {
            g.setColor(0xff0000);
            // Each pass draws one row of both triangles centred on x 88: at i 0 the row is 10
            // pixels wide (x 83 to 92) beside the content, narrowing by 2 to 2 pixels at i 4, so
            // the up arrow tips at contentTop and the down arrow at contentBottom - 1.
            for (int i = 0; i < this.margin; i++) {
                int w = this.arrowSize - (2 * i);
                int h = (176 - w) >> 1;
                // Up Arrow
                g.drawLine(h, this.contentTop + this.margin - i - 1, h + w - 1, this.contentTop + this.margin - i - 1);
                // Down Arrow
                g.drawLine(h, this.contentBottom - this.margin + i, h + w - 1, this.contentBottom - this.margin + i);
            }
        }
        // Mode 2 wait screens draw no HUD.
        if (mode != 2) {
            RaceCanvas.drawHud(g, flags);
        }

    }

    /**
     * Blocks the calling thread until the screen's loop ends, then clears canvas.overlay and
     * returns result, 0 when the screen closes without a choice.
     */
    public static int show(int renderMode, int layoutId, char[] text, char[] title, BitmapFont textRenderer, RaceCanvas canvas, int flags) {
        canvas.overlay = new ScreenView(renderMode, layoutId, text, title, textRenderer, canvas, flags);
        canvas.overlay.runLoop();
        int result = canvas.overlay.result;
        canvas.overlay = null;
        System.gc();
        // Return choice selected
        return result;
    }

    /**
     * Opens input with the given font and character limit, empties text left from an earlier
     * entry, runs a mode 3 layout 4 screen, then closes input and returns the buffer, which is
     * empty if the user deleted past the start.
     */
    public static String showAndGetText(char[] text, char[] title, BitmapFont textRenderer, RaceCanvas canvas, int limit, int font) {
        RaceCanvas.input.open(true, font);
        RaceCanvas.input.limit = limit;
        if (RaceCanvas.input.buffer.length() > 0) {
            RaceCanvas.input.buffer.delete(0, RaceCanvas.input.buffer.length());
        }
        canvas.overlay = new ScreenView(3, 4, text, title, textRenderer, canvas, 4);
        canvas.overlay.runLoop();
        RaceCanvas.input.open(false, 0);
        canvas.overlay = null;
        System.gc();
        return RaceCanvas.input.buffer.toString();
    }

    /**
     * Paints one frame synchronously, then blocks until thread ends; with no update or input loop
     * the screen stays as first painted. Throws whatever join throws.
     */
    public static void showAndWait(char[] text, char[] title, BitmapFont textRenderer, Thread thread, RaceCanvas canvas) throws Exception {
        canvas.overlay = new ScreenView(2, 1, text, title, textRenderer, canvas, -1);
        canvas.repaint();
        canvas.serviceRepaints();
        thread.join();
        canvas.overlay = null;
        System.gc();
    }

    /**
     * Renders the bike model behind layout 12 between Engine3D.begin and end, rebuilding the pose
     * each frame with rotation taken from animSpeed; an exception only prints a line, so painting
     * carries on.
     */
    private static void draw3DBackground(Graphics g) {
        g.setClip(0, 0, 176, 220);
        Engine3D.begin(g);
        Engine3D.reset();
        Engine3D.setNear(2000);
        Engine3D.setFar(10000);
        try {
            RaceCanvas.bikeModel.pose.reset();
            RaceCanvas.bikeModel.pose.setTranslation(0, -100, 2500);
            RaceCanvas.bikeModel.pose.set(0, 4096, 0, ScreenView.animSpeed);
            RaceCanvas.bikeModel.update();
            Engine3D.end(g);
        } catch (Exception e) {
            System.out.println("Error");
        }
    }

    private static void draw3DPreview(Graphics g, boolean isRider) {
        g.setClip(0, 0, 176, 220);
        Engine3D.begin(g);
        Engine3D.reset();
        Engine3D.setNear(2000);
        Engine3D.setFar(10000);
        try {
            if (isRider) {
                RaceCanvas.riderModel.pose.reset();
                RaceCanvas.riderModel.pose.setTranslation(-100, 40, 1100);
                RaceCanvas.riderModel.pose.set(0, 4096, 0, ScreenView.animSpeed);
                // The frame is (animCounter << 10) modulo the frame count from getNumFrames(0);
                // animCounter 40 gives 40960 before the modulo.
                RaceCanvas.riderModel.setFrame((ScreenView.animCounter << 10) % RaceCanvas.riderModel.animation.getNumFrames(0));
                Engine3D.end(g);
            } else {
                RaceCanvas.bikeModels[RaceCanvas.bikeIndex].pose.reset();
                RaceCanvas.bikeModels[RaceCanvas.bikeIndex].pose.setTranslation(0, 50, 1300);
                RaceCanvas.bikeModels[RaceCanvas.bikeIndex].pose.set(0, 4096, 0, ScreenView.animSpeed);
                RaceCanvas.bikeModels[RaceCanvas.bikeIndex].setFrame(RaceCanvas.animFrames[RaceCanvas.animIndex]);
                Engine3D.end(g);
            }
        } catch (Exception e) {
            System.out.println("Error");
        }
    }

    /**
     * One 40 ms step: advances the shared animation values, moves the slide offset for layouts 8,
     * 9 and 10, continues held scrolling, and in mode 3 refreshes flags from the typed length.
     */
    private void update() {
        ScreenView.animSpeed += 10;
        ScreenView.animCounter += 40;
        // Layout 8's slide runs only once select has moved cursorOffset off -1; climbing 2 per
        // tick from 0, it passes 50 on the 26th tick, about 1 second, and ends the screen.
        if (cursorOffset != -1 && screenType == 8) {
            cursorOffset += 2;
            if (cursorOffset > 50) {
                this.running = false;
            }
        } else if (cursorOffset != -1 && screenType == 9) {
            // From 50 it steps 48, 46 down to 0, then -2, which is raised to the parked value -1.
            cursorOffset -= 2;
            if (cursorOffset < -1) {
                cursorOffset = -1;
            }
        } else if (cursorOffset >= 0 && screenType == 10) {
            cursorOffset -= 2;
            if (cursorOffset <= 0) {
                cursorOffset = 0;
            }
        }

        if (this.scrollable) {
            if (this.scrollDirection == 1) {
                this.scrollUp();
            } else if (this.scrollDirection == 2) {
                this.scrollDown();
            }
        }
        switch (mode) {
            case 3:
                // Passes drawHud 4 for an empty buffer, 8 for one or two characters and 9 from
                // three on.
                if (RaceCanvas.input.buffer.length() == 0) {

                    this.flags = 4;

                } else if (RaceCanvas.input.buffer.length() < 3) {
                    this.flags = 8;
                } else if (RaceCanvas.input.buffer.length() >= 3) {
                    this.flags = 9;

                }
                break;
        }
    }

    /**
     * Drains every queued key; each key is matched both as a digit character and as a small code
     * from nextKey, and only events in state 0 act.
     */
    private void handleInput() {
        if (RaceCanvas.input == null) {
            return;
        }
        while (RaceCanvas.input.hasEvents) {
            // Any new event cancels held scrolling; the scroll keys below set it again.
            this.scrollDirection = -1;
            char key = RaceCanvas.input.nextKey();

            switch (RaceCanvas.input.state) {
                case 0:
                    switch (key) {
                        // '8' or code 6 scrolls down and '2' or code 5 up, moving 2 pixels at once
                        // and then each tick while scrollDirection holds.
                        case '8':
                        case 6:
                            if (this.scrollable) {
                                this.scrollDirection = 2;
                                this.scrollDown();
                            }
                            break;
                        case '2':
                        case 5:
                            if (this.scrollable) {
                                this.scrollDirection = 1;
                                this.scrollUp();
                            }
                            break;
                        case 9:
                            this.deleteLastChar();
                            break;
                        // Code 1: mode 0 closes only when flags has mask 4, mode 1 returns 2, and
                        // mode 3 deletes a character or closes on an empty buffer.
                        case 1:
                            switch (mode) {
                                case 0:
                                    if ((flags & 4) == 4) {
                                        this.running = false;
                                    }
                                    break;
                                case 1:
                                    result = 2;
                                    this.running = false;
                                    break;
                                case 3:
                                    this.deleteLastChar();
                                    break;
                            }
                            break;
                        case '4':
                        case 3:
                            // Left and right choices end the screen only on layouts 3 and 5,
                            // returning 3 for '4' or code 3 and 4 for '6' or code 4.
                            if (screenType == 3 || screenType == 5) {
                                result = 3;
                                this.running = false;
                            }
                            break;
                        case '6':
                        case 4:
                            if (screenType == 3 || screenType == 5) {
                                result = 4;
                                this.running = false;
                            }
                            break;
                        case '5':
                        case 2:
                        case 0:
                            switch (mode) {
                                case 0:
                                    // On layout 8 the first press starts the points slide by
                                    // moving -1 to 0, and a press mid-slide jumps to 50 so the
                                    // next update ends the screen; other mode 0 layouts close only
                                    // if flags has mask 1.
                                    if (screenType == 8) {
                                        if (cursorOffset != -1) {
                                            cursorOffset = 50;
                                        } else {
                                            cursorOffset = 0;
                                        }
                                    } else if ((flags & 1) == 1) {
                                        this.running = false;
                                    }
                                    break;
                                case 1:
                                    result = 1;
                                    this.running = false;
                                    break;
                                case 3:
                                    this.running = false;
                                    break;
                            }
                            break;
                    }
                    break;
                case 1:
                    this.scrollDirection = -1;
            }

        }
        // Leaves state at -100, which matches neither case above, so later events do nothing
        // unless input sets state again.
        RaceCanvas.input.state = -100;
    }

    /**
     * Removes the last typed character, or ends the screen when nothing is left to delete.
     */
    private void deleteLastChar() {
        if (RaceCanvas.input.buffer == null) {
            return;
        }
        if (RaceCanvas.input.buffer.length() > 0) {
            RaceCanvas.input.buffer.deleteCharAt(RaceCanvas.input.buffer.length() - 1);
        } else {
            this.running = false;
        }
    }

    /**
     * Moves 2 pixels down, then caps: layouts 6 and 7 at table height minus content height, text
     * layouts at (lines - visibleLines) pitches; 20 lines, 13 visible and pitch 14 cap at 98.
     */
    private void scrollDown() {
        this.scrollOffset += 2;
        if (screenType == 6 || screenType == 7) {
            int totalHeight = screenType == 6 ? ((this.textRenderer.lineHeight << 1) + 2 + 3 + 3 + RaceCanvas.cursorImage.getHeight()) * RaceCanvas.rows.length
                    : ((this.textRenderer.lineHeight << 1) + this.textRenderer.spacing + 4 + 5) * 6 - 5;
            if (this.scrollOffset >= totalHeight - this.contentHeight) {
                this.scrollOffset = totalHeight - this.contentHeight;
            }
        }
        if (this.wrappedLines == null) {
            return;
        }
        if (this.scrollOffset >= (this.wrappedLines.length - this.visibleLines) * (this.textRenderer.lineHeight + this.textRenderer.spacing)) {
            this.scrollOffset = (this.wrappedLines.length - this.visibleLines) * (this.textRenderer.lineHeight + this.textRenderer.spacing);
        }
    }

    private void scrollUp() {
        // Moves 2 pixels up and stops at 0, the first line or row.
        this.scrollOffset -= 2;
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }

    /**
     * Fixed-step loop: elapsed time accumulates in frameClock and update runs once per whole 40
     * ms, so 95 ms gives two updates and leaves 15; a repaint is forced and serviced only when at
     * least one update ran.
     */
    private void runLoop() {
        RaceCanvas.input.reset();
        RaceCanvas.startTime = System.currentTimeMillis();
        // frameClock restarts at 0 so steps are counted from this screen's start.
        RaceCanvas.frameClock = 0;
        this.running = true;

        while (this.running) {
            RaceCanvas.needsRepaint = false;
            RaceCanvas.frameClock += RaceCanvas.elapsedMillis();
            // Strictly above 40, so exactly 40 ms waits for the next pass; checking running stops
            // catch-up steps as soon as update ends the screen.
            while (RaceCanvas.frameClock > 40 && this.running) {
                RaceCanvas.needsRepaint = true;
                this.update();
                RaceCanvas.frameClock -= 40;
            }
            if (RaceCanvas.needsRepaint) {
                this.canvas.repaint();
                this.canvas.serviceRepaints();
            }

            try {
                // The short sleep yields to other threads between frames before pending input is
                // handled.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.handleInput();
        }
        RaceCanvas.input.reset();
    }

}
