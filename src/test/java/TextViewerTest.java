/*
 * Tests TextViewer by driving it through a small Host screen that GameEngine updates each frame.
 * setUp installs the host and a small font. layout builds a viewer and hands it to the host. press
 * and framesToEnd feed keys through the engine and read back whether update reported the end.
 * Painted pixels are checked with BitUtilTest, and GREEN finds where green text lands.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/**
 * TextViewer's layout, markup, flags and end of text, through its own calls and GameEngine's frames.
 */
public class TextViewerTest {

    /** The phone's device is set up before BitUtil asks it for a font. */
    private static final Phone PHONE = Phone.PHONE;

    /**
     * A pixel counts as green when its green byte is above 96 and its red byte is below 64; blue
     * is ignored.
     */
    private static final IntPredicate GREEN = rgb -> (rgb >> 8 & 0xff) > 96 && (rgb >> 16 & 0xff) < 64;

    /** A screen that only updates the viewer, so keys reach it through the engine's frames. */
    private static final class Host implements Screen, Updatable {

        TextViewer viewer;

        boolean done;

        public void setupScreen() {
        }

        public void paint(Graphics g) {
        }

        public void update() {
            // Overwritten on every frame, so after engine.step it holds only the latest frame's
            // result.
            done = viewer.update();
        }
    }

    private final Host host = new Host();

    private GameEngine engine;

    private int lineHeight;

    @Before
    public void setUp() {
        engine = new GameEngine();
        GameEngine.screen = host;
        BitUtil.setFontSize(Font.SIZE_SMALL);
        // The viewHeight assertions expect each laid-out line to take the font height plus two
        // pixels.
        lineHeight = BitUtil.fontHeight + 2;
    }

    private TextViewer layout(int mode, int width, int height, int flags, String text) {
        TextViewer viewer = new TextViewer(mode, width, height, -1, -16711936, -16777216, flags);
        viewer.layoutText(text);
        // Replacing host.viewer makes later engine steps update only the newest viewer.
        host.viewer = viewer;
        return viewer;
    }

    /** Frames until update reports the end, with the key held down (0 for none), at most 1000. */
    private int framesToEnd(int keyCode) {
        // A key code of 0 skips the press, but keyReleased is still sent with 0 after the loop.
        if (keyCode != 0) {
            engine.keyPressed(keyCode);
        }
        int frames = 0;
        do {
            engine.step();
            frames++;
        } while (!host.done && frames < 1000);
        engine.keyReleased(keyCode);
        return frames;
    }

    private boolean press(int keyCode) {
        engine.keyPressed(keyCode);
        engine.step();
        engine.keyReleased(keyCode);
        return host.done;
    }

    private int[] paint(TextViewer viewer) {
        // The canvas is 100 pixels wide and three lines tall, which is why the bounds calls pass
        // 100 as the width.
        return BitUtilTest.draw(100, 3 * lineHeight, g -> viewer.paint(g, 0, 0));
    }

    @Test
    public void linesWrapAtTheWidthAndEndAtNewlineAndBar() {
        // The width fits exactly "abc", so "abcabc" splits into two lines, and the final newline
        // leaves an empty last line.
        TextViewer viewer = layout(1, BitUtil.stringWidth("abc"), 1000, 0, "abcabc\nx|y\n");
        assertArrayEquals(new String[]{"abc", "abc", "x", "y", ""}, viewer.lines);
    }

    @Test
    public void markupIsLeftOutOfTheLinesAndStylesItsRun() {
        TextViewer viewer = layout(1, 100, 1000, 0, "ab`c00FF00cd");
        assertArrayEquals(new String[]{"abcd"}, viewer.lines);
        int[] green = BitUtilTest.bounds(paint(viewer), 100, GREEN);
        // "ab" is drawn before the `c colour takes effect, so the first green bound cannot lie
        // left of its width.
        assertTrue(green[0] >= BitUtil.stringWidth("ab"));
        // `b sets the outline colour, which `s styles draw their copies in
        viewer = layout(1, 100, 1000, 0, "`b00FF00x`sAy");
        green = BitUtilTest.bounds(paint(viewer), 100, GREEN);
        assertTrue(green[0] >= BitUtil.stringWidth("x") - 1);
    }

    @Test
    public void modeZeroRestartsWithRoomForTheScrollBarWhenTextOverflows() {
        assertEquals(100, layout(0, 100, 2 * lineHeight, 0, "abc|abc").wrapWidth);
        // exactly two lines, but a character remains for a third
        TextViewer viewer = layout(0, 100, 2 * lineHeight, 0, "abc|abc|d");
        assertEquals(95, viewer.wrapWidth);
        assertEquals(3, viewer.lines.length);
        assertEquals(100, layout(1, 100, 2 * lineHeight, 0, "abc|abc|d").wrapWidth);
        // the restart also forgets the markup of the first pass: "aaaa" has no outline
        viewer = layout(0, 100, 2 * lineHeight, 0, "`cFF0000aaaa`sCb|b|b|b");
        assertEquals(95, viewer.wrapWidth);
        // Keeping only the first 100 * lineHeight pixels limits the check to the first line of
        // text.
        int[] green = BitUtilTest.bounds(Arrays.copyOf(paint(viewer), 100 * lineHeight), 100, GREEN);
        assertTrue(green[0] >= BitUtil.stringWidth("aaaa") - 1);
    }

    @Test
    public void flagsShrinkTheWidthFitTheHeightAndSkipTheScrollBar() {
        assertEquals(BitUtil.stringWidth("abcabc"), layout(1, 100, 1000, 1, "ab|abcabc").contentWidth);
        assertEquals(BitUtil.stringWidth("abc") + 5, layout(0, 100, 2 * lineHeight, 1, "abc|ab|a").contentWidth);
        assertEquals(100, layout(1, 100, 1000, 0, "ab").contentWidth);
        // 3.5 lines tall: with flag 2, one line fits to one line height, and four lines are capped
        // at three whole lines.
        int height = 3 * lineHeight + lineHeight / 2;
        assertEquals(height, layout(1, 100, height, 0, "a").viewHeight);
        assertEquals(lineHeight, layout(1, 100, height, 2, "a").viewHeight);
        assertEquals(3 * lineHeight, layout(1, 100, height, 2, "a|b|c|d").viewHeight);
        // With flag 4 the wrap width stays at 100, and viewHeight grows to all three lines
        // although the given height is one line.
        TextViewer viewer = layout(0, 100, lineHeight, 4, "a|b|c");
        assertEquals(100, viewer.wrapWidth);
        assertEquals(3 * lineHeight, viewer.viewHeight);
    }

    @Test
    public void modeZeroReportsTheEndWhenPagingDownAtTheBottom() {
        layout(0, 100, 2 * lineHeight, 0, "a|b|c|d");
        assertFalse(press(-5));
        // The first -5 press pages down to the bottom; the second, already at the bottom, reports
        // the end.
        assertTrue(press(-5));
        layout(0, 100, 2 * lineHeight, 0, "a");
        assertFalse(press(-1));
        assertTrue(press('5'));
    }

    @Test
    public void modeOneReportsTheEndWhenPagedPastTheLastPage() {
        layout(1, 100, 2 * lineHeight, 0, "a|b|c|d|e");
        assertFalse(press(-6));
        assertFalse(press(-6));
        // After two pages a pointer press ends the five-line text.
        engine.pointerPressed(0, 0);
        engine.step();
        engine.pointerReleased(0, 0);
        assertTrue(host.done);
        layout(1, 100, 2 * lineHeight, 0, "");
        // Empty text reports the end on its first frame.
        engine.step();
        assertTrue(host.done);
    }

    @Test
    public void modeTwoScrollsInFromBelowAndReportsWhenThrough() {
        TextViewer viewer = layout(2, 100, 2 * lineHeight, 0, "a");
        viewer.scrollStep = 1;
        // With scrollStep 1 the text scrolls from below for three line heights. Holding -2 cuts
        // that to a quarter, rounded up: for example, 36 frames become (36 + 3) / 4 = 9.
        assertEquals(3 * lineHeight, framesToEnd(0));
        assertEquals((3 * lineHeight + 3) / 4, framesToEnd(-2));
        engine.keyPressed(-1);
        engine.step();
        engine.step();
        engine.keyReleased(-1);
        assertEquals(3 * lineHeight, framesToEnd(0));
    }
}
