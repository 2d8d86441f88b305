import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A set of images that a screen loads once and draws by index.
 */
public final class ImageSet {

    /**
     * An image's index is the order it was added. An index never added throws.
     */
    private final Vector images = new Vector();

    public void addImage(Image image) {
        images.addElement(image);
    }

    public int getImageHeight(int i) {
        return ((Image) images.elementAt(i)).getHeight();
    }

    public void drawImage(Graphics g, int i, int x, int y, int w, int h, int transform, int anchor) {
        BitUtil.drawImage(g, (Image) images.elementAt(i), x, y, w, h, transform, anchor);
    }
}
