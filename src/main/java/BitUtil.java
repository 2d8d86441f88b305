import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Shared state and helpers: the running MIDlet, the current font, resource paks, and drawing text
 * and images placed in a box by an anchor.
 */
public final class BitUtil {

    /**
     * Set by GameMIDlet on its first startApp; a null value there is what tells a first start from
     * a resume.
     */
    public static MIDlet midlet;

    public static int volume;

    public static int frameCounter;

    public static Font font;

    public static int fontHeight;

    /** The open paks by resource name, each a Vector of its entries' bytes. */
    private static final Hashtable paks = new Hashtable();

    /**
     * The pak that entry and loadImage read. It is null after closePak, so reading then throws.
     */
    private static Vector lastPak;

    static {
        // Screens read fontHeight before any of them sets a font.
        setFontSize(Font.SIZE_SMALL);
    }

    public static void setFontSize(int size) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        fontHeight = font.getHeight();
    }

    public static int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /**
     * Empty pieces are kept, so that a piece's index is its line number in the text.
     */
    public static String[] split(String text, char separator) {
        Vector pieces = new Vector();
        int start = 0;
        // Each search starts just past the last separator. For example, "a||b|" gives "a", "", "b"
        // and then the tail "".
        for (int end = text.indexOf(separator); end >= 0; end = text.indexOf(separator, start)) {
            pieces.addElement(text.substring(start, end));
            start = end + 1;
        }
        // The text after the last separator is always added, so n separators give n + 1 pieces,
        // and "" gives one empty piece.
        pieces.addElement(text.substring(start));
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }

    /**
     * A pak holds its entries one after another, each a 4-byte big-endian length and that many
     * bytes; the last one opened is the one loadImage reads.
     */
    public static void openPak(String name) {
        Vector entries = new Vector();
        // A missing resource gives a null stream, which fails on the first read.
        DataInputStream in = new DataInputStream(BitUtil.class.getResourceAsStream(name));
        try {
            while (true) {
                int length;
                try {
                    // Ending on a whole length is the normal end. A tail of 1 to 3 bytes also ends
                    // here and is dropped.
                    length = in.readInt();
                } catch (EOFException end) {
                    break;
                }
                byte[] entry = new byte[length];
                // A body shorter than its length throws EOFException here, outside the inner
                // catch, so it becomes the RuntimeException below.
                in.readFully(entry);
                entries.addElement(entry);
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
        // Opening a name again replaces its entries.
        paks.put(name, entries);
        lastPak = entries;
    }

    static byte[] entry(int i) {
        return (byte[]) lastPak.elementAt(i);
    }

    public static Image loadImage(int i) {
        byte[] data = entry(i);
        return Image.createImage(data, 0, data.length);
    }

    public static String readText(String name, int i) {
        try {
            // This looks up by name, not lastPak, so any open pak can be read. A name not open
            // throws.
            return new String((byte[]) ((Vector) paks.get(name)).elementAt(i), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static void closePak() {
        // This drops every pak, not only the last one.
        paks.clear();
        lastPak = null;
    }

    /**
     * Where something size wide starts in a w-wide area by the anchor: x in from its left or right
     * edge, or off its middle, so one x puts a pair anchored left and right either side of a centre.
     */
    static int alignX(int x, int w, int size, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // HCENTER is tested first, so it wins over RIGHT. With x 10, w 40 and size 8 this
            // gives 10 + 16 = 26.
            return x + (w - size) / 2;
        }
        // With RIGHT, x 10, w 40 and size 8, this gives 22, so the right edge sits at 30.
        return (anchor & Graphics.RIGHT) != 0 ? w - x - size : x;
    }

    static int alignY(int y, int h, int size, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y + (h - size) / 2;
        }
        return (anchor & Graphics.BOTTOM) != 0 ? h - y - size : y;
    }

    /**
     * style is a 3x3 mask of copies drawn first in outlineColor: bit k puts one at the offset
     * (k % 3 - 1, k / 3 - 1), so 170 is a cross, 256 a shadow down and right and 495 all round.
     */
    public static void drawString(Graphics g, String text, int color, int outlineColor, int x, int y, int w, int h, int style, int anchor) {
        int left = alignX(x, w, stringWidth(text), anchor);
        int top = alignY(y, h, fontHeight, anchor);
        g.setFont(font);
        g.setColor(outlineColor);
        for (int k = 0; k < 9; k++) {
            if ((style >> k & 1) != 0) {
                // k 0 draws at (-1, -1) and k 8 at (1, 1). The copies go first so the text in
                // color covers them.
                g.drawString(text, left + k % 3 - 1, top + k / 3 - 1, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setColor(color);
        g.drawString(text, left, top, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * transform is a Sprite transform; those from 4 on turn the image a quarter, so its sides swap.
     */
    public static void drawImage(Graphics g, Image image, int x, int y, int w, int h, int transform, int anchor) {
        int width = image.getWidth();
        int height = image.getHeight();
        // The quarter-turn transforms all have bit 4 set, so the anchor uses the turned size.
        boolean turned = (transform & 4) != 0;
        int left = alignX(x, w, turned ? height : width, anchor);
        int top = alignY(y, h, turned ? width : height, anchor);
        g.drawRegion(image, 0, 0, width, height, transform, left, top, Graphics.LEFT | Graphics.TOP);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /** The outline of the box, lineWidth thick, inside it. */
    public static void drawBox(Graphics g, int x, int y, int w, int h, int lineWidth, int color) {
        // With lineWidth over half of w or h, the sides overlap into a solid fill.
        fillRect(g, x, y, w, lineWidth, color);
        fillRect(g, x, y + h - lineWidth, w, lineWidth, color);
        fillRect(g, x, y, lineWidth, h, color);
        fillRect(g, x + w - lineWidth, y, lineWidth, h, color);
    }
}
