/*
 * Lays out text with inline style and color markup into wrapped lines, then draws a window of them
 * and moves that window each frame. layoutText must run before paint and update do anything: it
 * fills lines, styleRuns and the size fields and resets scrollOffset. mode chooses how update
 * scrolls: 0 by keys with repeat and pointer drag, 1 a page per press, 2 a steady upward crawl
 * that restarts after the text has passed. flags bit 1 shrinks the width to the widest line, bit 2
 * fits a short text's height and bit 4 grows the view to the whole text. layoutText and paint both
 * switch BitUtil's shared font size and restore it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextViewer {

    /**
     * Default keyMap: in mode 0 entries 0 and 1 move a line up or down and 2 and 3 a page; mode 1
     * uses only entry 3, and mode 2 uses entry 0 to pause and entry 1 to speed up.
     */
    public static final int[] keyMasks = {4100, 8448, 16400, 360544};

    public int mode;

    private int maxWidth;

    private int maxHeight;

    /**
     * Height of the drawn box, set by layoutText from flags and maxHeight.
     */
    public int viewHeight;

    /**
     * Width of the drawn box, including the 5-pixel scroll bar column when there is one.
     */
    public int contentWidth;

    /**
     * Width lines wrap at and the text clip width: 5 less than maxWidth after an overflow restart,
     * or the widest line with flag 1.
     */
    public int wrapWidth;

    /**
     * One entry per markup: line index, column in that line, then style, text color and outline
     * color in force from there.
     */
    private int[][] styleRuns;

    /**
     * maxHeight rounded down to whole lines, e.g. 100 with 14-pixel lines gives 98; also the size
     * of a page step.
     */
    private int pageHeight;

    public String[] lines;

    public int fontSize;

    public int style;

    public int textColor;

    public int outlineColor;

    public int backgroundColor;

    public int flags;

    public int anchor;

    public int scrollStep;

    /**
     * Frames a scroll key has been held; above 5 the key repeats every frame.
     */
    private int holdFrames;

    private int lineHeight;

    /**
     * Pointer y and scroll offset captured when a drag starts in mode 0.
     */
    public int savedPointer;

    public int savedOffset;

    private int totalHeight;

    /**
     * Pixels of text scrolled past the top; in mode 2 a negative value places the first line that
     * far below the top.
     */
    private int scrollOffset;

    /**
     * Set once a mode 0 layout overflowed and was redone with room for the bar; paint draws the
     * bar only then.
     */
    private boolean scrollable;

    public int scrollTrackColor;

    public int scrollThumbColor;

    public int[] keyMap;

    public TextViewer(int mode, int width, int height, int textColor, int outlineColor, int backgroundColor, int flags) {
        this.scrollTrackColor = -10066330;
        this.scrollThumbColor = -5592406;
        this.style = 0;
        this.anchor = Graphics.LEFT | Graphics.TOP;
        this.scrollStep = 1;
        this.holdFrames = 0;
        this.fontSize = Font.SIZE_SMALL;
        this.keyMap = keyMasks;
        this.mode = mode;
        maxWidth = width;
        maxHeight = height;
        this.textColor = textColor;
        this.outlineColor = outlineColor;
        this.backgroundColor = backgroundColor;
        this.flags = flags;
        // Starts empty because layoutText appends one run per markup.
        styleRuns = new int[0][];
    }

    public final void layoutText(String text) {
        int previousFontSize = BitUtil.font.getSize();
        BitUtil.setFontSize(fontSize);
        // Old runs are dropped only if a layout exists; before the first layout styleRuns is
        // already empty.
        clearText();
        int charPosition = 0;
        int style = this.style;
        int color = this.textColor;
        int outlineColor = this.outlineColor;
        // Font height plus 2 pixels between lines.
        lineHeight = BitUtil.fontHeight + 2;
        Vector lineBuffer = new Vector();
        wrapWidth = maxWidth;
        scrollable = false;
        StringBuffer lineBuilder = new StringBuffer();
        int length = text.length();
        while (charPosition < length) {
            // A newline and '|' both end the current line, which may be empty.
            if (text.charAt(charPosition) == '\n' || text.charAt(charPosition) == '|') {
                lineBuffer.addElement(lineBuilder.toString());
                lineBuilder.setLength(0);
            } else {
                // '`' starts an inline markup: `bRRGGBB, `cRRGGBB or `s followed by a style letter
                if (text.charAt(charPosition) == '`') {
                    int runIndex = styleRuns.length;
                    int[][] oldRuns = styleRuns;
                    // Every markup adds a run holding line index, column, style, text color and
                    // outline color, so runs stay ordered by position.
                    styleRuns = new int[runIndex + 1][];
                    System.arraycopy(oldRuns, 0, styleRuns, 0, runIndex);
                    this.styleRuns[runIndex] = new int[5];
                    this.styleRuns[runIndex][0] = lineBuffer.size();
                    this.styleRuns[runIndex][1] = lineBuilder.length();
                    // The markup must be complete: 's' needs a letter after it and 'c' or 'b' six
                    // hex digits.
                    switch (text.charAt(charPosition + 1)) {
                        case 's':
                            switch (text.charAt(charPosition + 2)) {
                                case 'N':
                                    style = 0;
                                    break;
                                case 'C':
                                    style = 170;
                                    break;
                                case 'S':
                                    style = 256;
                                    break;
                                case 'A':
                                    style = 495;
                                    break;
                            }
                            // Skips the 's' and its letter, and the loop's increment consumes the
                            // backtick; an unknown letter keeps the style but still records a run.
                            charPosition += 2;
                            break;
                        case 'c':
                            // Six hex digits give RGB and the OR adds full alpha, e.g. `cFF0000
                            // gives 0xffff0000; skipping 7 plus the loop's 1 steps over the letter
                            // and digits, and 'b' below sets the outline the same way.
                            color = Integer.parseInt(text.substring(charPosition + 2, charPosition + 8), 16) | 0xff000000;
                            charPosition += 7;
                            break;
                        case 'b':
                            outlineColor = Integer.parseInt(text.substring(charPosition + 2, charPosition + 8), 16) | 0xff000000;
                            charPosition += 7;
                            break;
                    }
                    this.styleRuns[runIndex][2] = style;
                    this.styleRuns[runIndex][3] = color;
                    this.styleRuns[runIndex][4] = outlineColor;
                } else {
                    // On overflow the character is taken back and charPosition steps back, so the
                    // loop's increment reads it again as the start of the next line.
                    lineBuilder.append(text.charAt(charPosition));
                    int width = BitUtil.stringWidth(lineBuilder.toString());
                    if (width > wrapWidth) {
                        lineBuilder.setLength(lineBuilder.length() - 1);
                        charPosition--;
                        lineBuffer.addElement(lineBuilder.toString());
                        lineBuilder.setLength(0);
                    }
                }
            }
            // The final character closes the last line, whatever it was.
            if (charPosition == length - 1) {
                lineBuffer.addElement(lineBuilder.toString());
            }
            // text does not fit: restart the layout with room for the scroll bar
            if (mode == 0 && !scrollable && (flags & 4) == 0) {
                int totalHeight = lineBuffer.size() * lineHeight;
                // Overflow means more lines than fit, or exactly full with text still unread; e.g.
                // 8 lines of 14 pixels exceed 100.
                if (totalHeight > maxHeight || (totalHeight == maxHeight && charPosition < length - 1)) {
                    scrollable = true;
                    // -1 so the increment below restarts at 0; scrollable keeps the restart from
                    // happening twice.
                    charPosition = -1;
                    wrapWidth = maxWidth - 5;
                    lineBuffer.removeAllElements();
                    lineBuilder.setLength(0);
                    styleRuns = new int[0][];
                    style = this.style;
                    color = this.textColor;
                    outlineColor = this.outlineColor;
                }
            }
            charPosition++;
        }
        lines = new String[lineBuffer.size()];
        lineBuffer.copyInto(lines);
        totalHeight = lines.length * lineHeight;
        // Flag 1: width becomes the widest laid-out line, plus the 5-pixel bar column when
        // scrollable.
        if ((flags & 1) != 0) {
            wrapWidth = 0;
            for (int i = 0; i < lines.length; i++) {
                int w = BitUtil.stringWidth(lines[i]);
                if (w > wrapWidth) {
                    wrapWidth = w;
                }
            }
            contentWidth = wrapWidth;
            if (scrollable) {
                contentWidth += 5;
            }
        } else {
            contentWidth = maxWidth;
        }
        if ((flags & 4) != 0) {
            pageHeight = totalHeight;
            viewHeight = totalHeight;
        } else {
            // Page size counts whole lines only, so a page step never cuts a line.
            pageHeight = (maxHeight / lineHeight) * lineHeight;
            if ((flags & 2) != 0) {
                viewHeight = totalHeight <= maxHeight ? totalHeight : pageHeight;
            } else {
                viewHeight = maxHeight;
            }
        }
        // Mode 2 starts with the text one view height down, just below the visible area.
        scrollOffset = mode == 2 ? -viewHeight : 0;
        BitUtil.setFontSize(previousFontSize);
    }

    private void clearText() {
        if (lines != null) {
            styleRuns = new int[0][];
            lines = null;
        }
    }

    public final void paint(Graphics g, int x, int y) {
        if (lines == null) {
            return;
        }

        BitUtil.fillRect(g, x, y, contentWidth, viewHeight, backgroundColor);

        int startLineIndex;
        int lineOffset;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Clips to the text area only, leaving out the scroll bar column; the caller's clip is
        // restored after the lines are drawn.
        g.clipRect(x, y, wrapWidth, viewHeight);
        if (mode == 2 && scrollOffset < 0) {
            startLineIndex = 0;
            lineOffset = -scrollOffset;
        } else {
            startLineIndex = scrollOffset / lineHeight;
            lineOffset = -scrollOffset % lineHeight;
        }

        int prevFontSize = BitUtil.font.getSize();
        BitUtil.setFontSize(fontSize);
        int style = this.style;
        int textColor = this.textColor;
        int outlineColor = this.outlineColor;
        int firstStyleRunIndex;
        // take the style of the last run that starts before the first visible line
        for (firstStyleRunIndex = styleRuns.length - 1; firstStyleRunIndex >= 0; firstStyleRunIndex--) {
            if (styleRuns[firstStyleRunIndex][0] < startLineIndex) {
                style = styleRuns[firstStyleRunIndex][2];
                textColor = styleRuns[firstStyleRunIndex][3];
                outlineColor = styleRuns[firstStyleRunIndex][4];
                break;
            }
        }

        // Runs on the first visible line and later are applied while drawing; with no earlier run
        // this gives index 0.
        firstStyleRunIndex++;
        // Mode 1 draws only up to a whole page, so each page step shows the next lines in full.
        int drawHeight = mode == 1 ? pageHeight : viewHeight;
        for (int i = startLineIndex; i < lines.length && lineOffset < drawHeight; i++, lineOffset += lineHeight) {
            int chunkStart = 0;
            int chunkX = x;
            // Each run on line i splits it: the text before the run's column is drawn in the
            // current style, x moves by its width and the run's style takes over;
            // firstStyleRunIndex follows so later lines skip runs already applied.
            for (int j = firstStyleRunIndex; j < styleRuns.length && styleRuns[j][0] <= i; j++) {
                if (styleRuns[j][0] == i) {
                    String chunk = lines[i].substring(chunkStart, styleRuns[j][1]);
                    chunkStart = styleRuns[j][1];
                    firstStyleRunIndex = j;
                    BitUtil.drawString(g, chunk, textColor, outlineColor, chunkX, y + lineOffset, wrapWidth, BitUtil.fontHeight, style, anchor);
                    chunkX += BitUtil.stringWidth(chunk);
                    style = styleRuns[j][2];
                    textColor = styleRuns[j][3];
                    outlineColor = styleRuns[j][4];
                }
            }
            // The rest of the line, or all of it when no run starts there, uses the last style in
            // force.
            String tail = lines[i].substring(chunkStart, lines[i].length());
            BitUtil.drawString(g, tail, textColor, outlineColor, chunkX, y + lineOffset, wrapWidth, BitUtil.fontHeight, style, anchor);
        }

        BitUtil.setFontSize(prevFontSize);
        g.setClip(clipX, clipY, clipW, clipH);
        if (scrollable) {
            int barX = x + contentWidth - 5;
            int trackY = y + 5 - 1;
            int trackHeight = viewHeight - 8;
            BitUtil.drawBox(g, barX, y, 5, 5, 1, scrollTrackColor);
            BitUtil.drawBox(g, barX, y + viewHeight - 5, 5, 5, 1, scrollTrackColor);
            BitUtil.drawBox(g, barX, trackY, 5, trackHeight, 1, scrollTrackColor);
            // Thumb size follows the visible share, at least 1 pixel: a 98 view of 196 on a
            // 90-pixel track gives 88·98/196 = 44.
            int thumbHeight = (trackHeight - 2) * viewHeight / totalHeight;
            if (thumbHeight < 1) {
                thumbHeight = 1;
            }
            // Thumb position is proportional to scrollOffset; in the same case offset 98 gives
            // 44·98/98 + 1 = 45, the bottom of the track.
            int thumbOffset = ((trackHeight - 2 - thumbHeight) * scrollOffset) / (totalHeight - viewHeight) + 1;
            // up and down arrow tips
            BitUtil.fillRect(g, barX + 2, y + 1, 1, 1, scrollThumbColor);
            BitUtil.fillRect(g, barX + 1, y + 2, 1, 1, scrollThumbColor);
            BitUtil.fillRect(g, barX + 3, y + 2, 1, 1, scrollThumbColor);
            BitUtil.fillRect(g, barX + 2, y + viewHeight - 2, 1, 1, scrollThumbColor);
            BitUtil.fillRect(g, barX + 1, y + viewHeight - 3, 1, 1, scrollThumbColor);
            BitUtil.fillRect(g, barX + 3, y + viewHeight - 3, 1, 1, scrollThumbColor);
            BitUtil.fillRect(g, barX + 1, trackY + thumbOffset, 3, thumbHeight, scrollThumbColor);
        }
    }

    /**
     * Moves the window for one frame and returns true when the viewer is done: no text, page-down
     * at the end in mode 0, an advance past the last page in mode 1, or the crawl ending in mode
     * 2.
     */
    public final boolean update() {
        if (lines == null || lines.length == 0) {
            return true;
        }

        switch (mode) {
            case 0:
                // dragging with the pointer scrolls the text
                if (GameEngine.isKeyPressed(GameEngine.POINTER)) {
                    savedPointer = GameEngine.pointerY;
                    savedOffset = scrollOffset;
                } else if (GameEngine.isKeyHeld(GameEngine.POINTER)) {
                    // Dragging up raises scrollOffset by the distance moved since the press.
                    scrollOffset = savedOffset + savedPointer - GameEngine.pointerY;
                }
                // A key acts on its first press, or every frame once held more than 5 frames; only
                // the first matching key in this order acts per frame.
                if (holdFrames > 5 && GameEngine.isKeyHeld(keyMap[0]) || GameEngine.isKeyPressed(keyMap[0])) {
                    scrollOffset -= lineHeight;
                } else if (holdFrames > 5 && GameEngine.isKeyHeld(keyMap[1]) || GameEngine.isKeyPressed(keyMap[1])) {
                    scrollOffset += lineHeight;
                } else if (holdFrames > 5 && GameEngine.isKeyHeld(keyMap[2]) || GameEngine.isKeyPressed(keyMap[2])) {
                    scrollOffset -= pageHeight;
                } else if (holdFrames > 5 && GameEngine.isKeyHeld(keyMap[3]) || GameEngine.isKeyPressed(keyMap[3])) {
                    // Page-down at the bottom reports completion instead of moving.
                    if (scrollOffset >= totalHeight - viewHeight) {
                        return true;
                    }

                    scrollOffset += pageHeight;
                }

                // The counter resets as soon as no scroll key is held.
                holdFrames = GameEngine.isKeyHeld(keyMap[0] | keyMap[1] | keyMap[2] | keyMap[3]) ? holdFrames + 1 : 0;
                // Bottom clamp first, then top, so text shorter than the view ends at 0: total 50
                // in a 98 view gives -48, then 0.
                if (scrollOffset + viewHeight > totalHeight) {
                    scrollOffset = totalHeight - viewHeight;
                }

                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                break;
            case 1:
                if (GameEngine.isKeyPressed(keyMap[3] | GameEngine.POINTER)) {
                    // Steps a page while text remains below; on the last page the press returns
                    // true and the offset stays.
                    if (scrollOffset + pageHeight < totalHeight) {
                        scrollOffset += pageHeight;
                    } else {
                        return true;
                    }
                }
                break;
            case 2:
                // Holding entry 0 or the pointer pauses; entry 1 moves four times as fast, e.g. a
                // step of 1 becomes 4 pixels.
                if (!GameEngine.isKeyHeld(keyMap[0] | GameEngine.POINTER)) {
                    scrollOffset += GameEngine.isKeyHeld(keyMap[1]) ? scrollStep << 2 : scrollStep;
                }

                // Once the last line has passed the top, the text restarts below the view and true
                // is returned.
                if (scrollOffset >= totalHeight) {
                    scrollOffset = -viewHeight;
                    return true;
                }
                
                break;
                
            default:
                break;
        }

        return false;
    }
}
