import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.Consumer;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

/**
 * Paks, split, and where drawString and drawImage put things, read back from an Image's pixels.
 */
public class BitUtilTest {

    /** The phone's device is set up before BitUtil asks it for a font. */
    private static final Phone PHONE = Phone.PHONE;

    /**
     * Any non-black pixel counts, alpha ignored, since draw fills the image black first.
     */
    static final IntPredicate LIT = rgb -> (rgb & 0xffffff) != 0;

    /** The pixels of a black w by h image after the painter drew on it. */
    static int[] draw(int w, int h, Consumer<Graphics> painter) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        // A new mutable Image starts white, so it is cleared to black for LIT.
        BitUtil.fillRect(g, 0, 0, w, h, 0);
        painter.accept(g);
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    /** Left, top, right and bottom of the pixels that pass, or null where none does. */
    static int[] bounds(int[] rgb, int w, IntPredicate test) {
        int[] box = null;
        for (int i = 0; i < rgb.length; i++) {
            if (test.test(rgb[i])) {
                int x = i % w;
                int y = i / w;
                box = box == null ? new int[]{x, y, x, y} : new int[]{Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y)};
            }
        }
        return box;
    }

    @Test
    public void paksGiveEntriesByIndexWithTwoOpen() {
        // png.pak is opened last so loadImage reads it, while readText still finds s.pak by name.
        BitUtil.openPak("/s.pak");
        BitUtil.openPak("/png.pak");
        Image arrow = BitUtil.loadImage(5);
        assertEquals(8, arrow.getWidth());
        assertEquals(48, BitUtil.loadImage(0).getWidth());
        assertEquals("", BitUtil.readText("/s.pak", 0));
        String[] lines = BitUtil.split(BitUtil.readText("/s.pak", 4), '\n');
        assertEquals(16, lines.length);
        assertEquals("\u65b9\u5757\u4e50\u56ed", lines[0]);
        BitUtil.closePak();
    }

    @Test
    public void splitKeepsEmptyPieces() {
        assertArrayEquals(new String[]{"a", "", "b", ""}, BitUtil.split("a||b|", '|'));
        assertArrayEquals(new String[]{""}, BitUtil.split("", '|'));
    }

    @Test
    public void drawStringPlacesTextByAnchorAndOutlinesByStyleBits() {
        int w = 60;
        int h = 40;
        int[] plain = bounds(draw(w, h, g -> BitUtil.drawString(g, "W", -1, -65536, 10, 5, 40, 30, 0, Graphics.RIGHT | Graphics.BOTTOM)), w, LIT);
        // x and y count in from the right and bottom edges of the 40 by 30 area
        assertTrue(plain[0] >= 30 - BitUtil.stringWidth("W") && plain[2] < 30);
        assertTrue(plain[1] >= 25 - BitUtil.fontHeight && plain[3] < 25);
        int[] centred = bounds(draw(w, h, g -> BitUtil.drawString(g, "W", -1, 0, 10, 5, 40, 30, 0, Graphics.HCENTER | Graphics.VCENTER)), w, LIT);
        // Centred, the left edge is 10 + (40 - width) / 2, with the same glyph inset as the plain
        // text.
        assertEquals(plain[0] - (30 - BitUtil.stringWidth("W")) + 10 + (40 - BitUtil.stringWidth("W")) / 2, centred[0]);
        // bit 2 is the copy at (1, -1): up and to the right, in the outline colour
        int[] outlined = bounds(draw(w, h, g -> BitUtil.drawString(g, "W", -1, -65536, 10, 5, 40, 30, 4, Graphics.RIGHT | Graphics.BOTTOM)), w, LIT);
        assertArrayEquals(new int[]{plain[0], plain[1] - 1, plain[2] + 1, plain[3]}, outlined);
        int[] all = bounds(draw(w, h, g -> BitUtil.drawString(g, "W", -1, -65536, 10, 5, 40, 30, 495, Graphics.RIGHT | Graphics.BOTTOM)), w, LIT);
        // 495 is every bit but 4, the centre, so the box grows by 1 on each side.
        assertArrayEquals(new int[]{plain[0] - 1, plain[1] - 1, plain[2] + 1, plain[3] + 1}, all);
    }

    @Test
    public void drawImagePlacesImageByAnchorAndMirrors() {
        // left half red, right half blue
        int[] halves = {0xffff0000, 0xffff0000, 0xff0000ff, 0xff0000ff, 0xffff0000, 0xffff0000, 0xff0000ff, 0xff0000ff};
        Image image = Image.createRGBImage(halves, 4, 2, false);
        int[] plain = draw(20, 10, g -> BitUtil.drawImage(g, image, 0, 0, 20, 10, 0, Graphics.RIGHT | Graphics.BOTTOM));
        // The 4 by 2 image sits at the bottom right of the 20 by 10 area: columns 16 to 19, rows 8
        // to 9.
        assertArrayEquals(new int[]{16, 8, 19, 9}, bounds(plain, 20, LIT));
        assertEquals(0xff0000, plain[8 * 20 + 16] & 0xffffff);
        int[] mirrored = draw(20, 10, g -> BitUtil.drawImage(g, image, 0, 0, 20, 10, Sprite.TRANS_MIRROR, Graphics.HCENTER | Graphics.TOP));
        // HCENTER gives (20 - 4) / 2 = 8. The mirror puts the blue half first, at pixel 8.
        assertArrayEquals(new int[]{8, 0, 11, 1}, bounds(mirrored, 20, LIT));
        assertEquals(0x0000ff, mirrored[8] & 0xffffff);
    }
}
