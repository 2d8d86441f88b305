/*
 * Shows a carousel of five downloadable items and a detail page that passes a download address to
 * the platform. GameEngine.subState drives the screen: update moves from 0 to 1 at once, left and
 * right input cycles selectedIndex in 1, and the soft keys or taps move between 1 and 2 or leave
 * for screen 2. setupScreen builds the TextViewer and reads the labels for sub-state 1 or 2. paint
 * and update read textView, labels and icon, so setupScreen must have run for the current
 * sub-state before those frames. Pak files are opened around each image or text read and closed
 * afterwards.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DownloadScreen implements Screen, Updatable {

    /**
     * Replaced on each setupScreen call: a scrolling viewer in sub-state 1 and a paged one in
     * sub-state 2.
     */
    private TextViewer textView = null;

    public Image icon;

    public Image arrowIcon;

    /**
     * Lines of text entry 4 of /s.pak: entries 0 to 4 are item titles, 10 to 14 item descriptions
     * and 15 the detail text.
     */
    private String[] labels;

    /**
     * Index of the shown item, kept in 0..4 by wrapping in update; it picks the icon, the title
     * and the description, and plus one it picks the download property key.
     */
    private int selectedIndex = 0;

    private int frameCount;

    /**
     * Only the arrow image is loaded here; the item icon is loaded per selection in setupScreen
     * and update.
     */
    public DownloadScreen() {
        BitUtil.openPak("/png.pak");
        arrowIcon = BitUtil.loadImage(5);
        BitUtil.closePak();
    }

    /**
     * A missing property makes getAppProperty return null, so trim throws and def is returned, as
     * for any other exception.
     */
    private static String readAppProperty(String key, String def) {
        try {
            return BitUtil.midlet.getAppProperty(key).trim();
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * The key is "Tj" + id + "Url", so id 3 reads Tj3Url; without that property the built-in
     * address is used, with the Term property, or a fixed device name, appended as its series
     * parameter.
     */
    private final String buildDownloadUrl(int id) {
        String key = new StringBuffer().append("Tj").append(id).append("Url").toString();
        return readAppProperty(key, new StringBuffer().append("http://downloads.example/g/s?cid=gamejx&aid=g_downApp&resId=YOUR_RES_ID&chargeMethod=S&feeType=F&series=").append(readAppProperty("Term", "N7610")).toString());
    }

    public final void setupScreen() {
        switch (GameEngine.subState) {
            case 1:
                BitUtil.openPak("/s.pak");
                BitUtil.openPak("/png.pak");
                icon = BitUtil.loadImage(selectedIndex);
                // Room left for the description: screen height less two font lines, the icon and 9
                // pixels of spacing, e.g. 208 − 2·14 − 100 − 9 = 71.
                int textHeight = Screen.HEIGHT - 2 * BitUtil.fontHeight - icon.getHeight() - 9;
                // Mode 0 viewer: scrolls by keys or pointer and gains a scroll bar once the text
                // overflows textHeight.
                textView = new TextViewer(0, Screen.WIDTH - 4, textHeight, -1, -3158065, 0, 0);
                labels = BitUtil.split(BitUtil.readText("/s.pak", 4), '\n');
                textView.layoutText(labels[10 + selectedIndex]);
                textView.textColor = -1;
                // Own masks for line up, line down, page up and page down instead of
                // TextViewer.keyMasks.
                textView.keyMap = new int[]{4100, 8448, 16400, 327712};
                break;
            case 2:
                BitUtil.openPak("/s.pak");
                // Mode 1 viewer pages through the detail text; flag 1 narrows it to its widest
                // line.
                textView = new TextViewer(1, Screen.WIDTH - 8, Screen.HEIGHT - 8 - BitUtil.fontHeight, -1, -3158065, 0, 1);
                labels = BitUtil.split(BitUtil.readText("/s.pak", 4), '\n');
                textView.layoutText(labels[15]);
                textView.textColor = -65524;
                break;
        }
        BitUtil.closePak();
    }

    public final void update() {
        frameCount++;
        int dir = 0;
        // dir is -1 or 1 for a single direction; pressing both in one frame sums to 0 and nothing
        // moves.
        dir += GameEngine.isKeyPressed(16400) || GameEngine.isActionPressed(KeyCodes.LEFT) ? -1 : 0;
        dir += GameEngine.isKeyPressed(32832) || GameEngine.isActionPressed(KeyCodes.RIGHT) ? 1 : 0;
        switch (GameEngine.subState) {
            case 0:
                GameEngine.setSubState(1);
                break;
            case 1:
                // Stepping left from 0 wraps to 4 and right from 4 to 0, then the matching icon
                // and description are reloaded.
                if (dir == -1) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = 4;
                    }
                    BitUtil.openPak("/png.pak");
                    icon = BitUtil.loadImage(selectedIndex);
                    textView.layoutText(labels[10 + selectedIndex]);
                    BitUtil.closePak();
                } else if (dir == 1) {
                    selectedIndex++;
                    if (selectedIndex > 4) {
                        selectedIndex = 0;
                    }
                    BitUtil.openPak("/png.pak");
                    icon = BitUtil.loadImage(selectedIndex);
                    textView.layoutText(labels[10 + selectedIndex]);
                    BitUtil.closePak();
                }
                // Scrolls the description every frame so its keys work while browsing.
                textView.update();
                // Select or a tap on the bottom-left label opens the detail page; back or a tap on
                // the bottom-right label leaves for screen 2.
                if (GameEngine.isKeyPressed(65536) || PointerInput.isTextTapped("\u67e5\u770b", Graphics.LEFT | Graphics.BOTTOM)) {
                    GameEngine.setSubState(2);
                } else if (GameEngine.isKeyPressed(1179648) || PointerInput.isTextTapped("\u8fd4\u56de", Graphics.RIGHT | Graphics.BOTTOM)) {
                    GameEngine.changeScreen(2);
                }
                break;
            case 2:
                // && binds tighter than ||, so textView.update() runs first every frame; the key
                // starts the download only when it returns true after the last page, while a tap
                // on the bottom-left label starts it on any page.
                if (textView.update() && GameEngine.isKeyPressed(65536) || PointerInput.isTextTapped("\u7acb\u5373\u4e0b\u8f7d", Graphics.LEFT | Graphics.BOTTOM)) {
                    try {
                        // Property keys count items from 1, so selectedIndex 0 asks for Tj1Url; a
                        // failed request is only printed.
                        BitUtil.midlet.platformRequest(buildDownloadUrl(selectedIndex + 1));
                    } catch (ConnectionNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if (GameEngine.isKeyPressed(1179648) || PointerInput.isTextTapped("\u8fd4\u56de", Graphics.RIGHT | Graphics.BOTTOM)) {
                    GameEngine.setSubState(1);
                }
                break;
        }
    }

    public final void paint(Graphics g) {
        GameEngine.fillScreen(g, -16777216);
        switch (GameEngine.subState) {
            case 1:
                BitUtil.drawString(g, "\u67e5\u770b", -1, 0, 0, 0, GameEngine.canvasWidth, GameEngine.canvasHeight, 0, Graphics.LEFT | Graphics.BOTTOM);
                BitUtil.drawString(g, "\u8fd4\u56de", -1, 0, 0, 0, GameEngine.canvasWidth, GameEngine.canvasHeight, 0, Graphics.RIGHT | Graphics.BOTTOM);
                // Title of the selected item, centred 2 pixels below the top.
                BitUtil.drawString(g, labels[selectedIndex], -1, 0, 0, 2, GameEngine.canvasWidth, GameEngine.canvasHeight, 0, Graphics.HCENTER | Graphics.TOP);
                BitUtil.drawImage(g, icon, 0, BitUtil.fontHeight + 4, Screen.WIDTH, Screen.HEIGHT, 0, Graphics.HCENTER | Graphics.TOP);
                // Both arrows get the same x, the left edge of the centred icon less one arrow
                // width, e.g. (176 − 100 >> 1) − 10 = 28, and are centred vertically on the icon;
                // the calls differ in the seventh argument and the anchor.
                BitUtil.drawImage(g, arrowIcon, (Screen.WIDTH - icon.getWidth() >> 1) - arrowIcon.getWidth(), BitUtil.fontHeight + 4 + (icon.getHeight() - arrowIcon.getHeight() >> 1), Screen.WIDTH, Screen.HEIGHT, 0, Graphics.RIGHT | Graphics.TOP);
                BitUtil.drawImage(g, arrowIcon, (Screen.WIDTH - icon.getWidth() >> 1) - arrowIcon.getWidth(), BitUtil.fontHeight + 4 + (icon.getHeight() - arrowIcon.getHeight() >> 1), Screen.WIDTH, Screen.HEIGHT, 2, Graphics.LEFT | Graphics.TOP);
                // Description centred under the icon with a 4 pixel gap, using the width the
                // viewer set in layoutText.
                textView.paint(g, Screen.WIDTH - textView.contentWidth >> 1, BitUtil.fontHeight + 4 + icon.getHeight() + 4);
                break;
            case 2:
                BitUtil.drawString(g, labels[selectedIndex], -1, 0, 0, 2, GameEngine.canvasWidth, GameEngine.canvasHeight, 0, Graphics.HCENTER | Graphics.TOP);
                BitUtil.drawString(g, "\u7acb\u5373\u4e0b\u8f7d", -1, 0, 0, 0, GameEngine.canvasWidth, GameEngine.canvasHeight, 0, Graphics.LEFT | Graphics.BOTTOM);
                BitUtil.drawString(g, "\u8fd4\u56de", -1, 0, 0, 0, GameEngine.canvasWidth, GameEngine.canvasHeight, 0, Graphics.RIGHT | Graphics.BOTTOM);
                // Detail text starts 4 pixels from the left, just below the title.
                textView.paint(g, 4, BitUtil.fontHeight + 4);
                break;
        }
    }
}
