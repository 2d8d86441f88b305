/*
 * Runs the title screen: the constructor loads settings, four cover images and music, and update
 * walks a small phase machine that settles in phase 2. There GameEngine.subState switches between
 * a blinking prompt (0) and the menu (1), and menu results return to the prompt or hand off to
 * other screens through GameEngine. paint draws the full cover behind the prompt and behind some
 * menu items, then the prompt image or the menu panel with the menu.
 */
import javax.microedition.lcdui.Graphics;

public final class SplashScreen implements Updatable, Screen {

    /**
     * Current phase; -1 until the first update copies nextState 0 into it.
     */
    private byte state = -1;

    /**
     * Phase to enter on the next loop pass; -1 means none is pending.
     */
    private byte nextState = 0;

    /**
     * Frames since the last phase change; reset on each change.
     */
    private int elapsed;

    public ImageSet coverImages;

    private int menuTop;

    public SplashScreen() {
        GameEngine.started = true;
        // Settings are loaded only if not yet loaded, and the volume is set to 30 right after that
        // load.
        if (!GameEngine.settingsLoaded) {
            GameEngine.loadSettings();
            BitUtil.volume = 30;
        }
        BitUtil.openPak("/cover.pak");
        coverImages = new ImageSet();
        for (int i = 0; i < 4; i++) {
            coverImages.addImage(BitUtil.loadImage(i));
        }

        Music.load(5);
        // Top of the prompt and menu panel: canvas height less half the panel image height and 41
        // pixels, e.g. 208 − 30 − 41 = 137.
        menuTop = GameEngine.canvasHeight - (coverImages.getImageHeight(2) >> 1) - 41;
        BitUtil.closePak();
        GameEngine.screenMode = 2;
        GameEngine.playSound(0, BitUtil.volume, 100);
    }

    public final void setupScreen() {
        switch (state) {
            case 0:
                GameEngine.menuVisible = false;
                break;
            case 2:
                switch (GameEngine.subState) {
                    case 0:
                        GameEngine.menuVisible = false;
                        break;
                    case 1:
                        GameEngine.menuVisible = true;
                        break;
                }
                break;
        }
    }

    public final void update() {
        elapsed++;
        // Loops while a phase change is pending, so one update call passes from phase 0 through 1
        // into 2 in the same frame.
        do {
            if (nextState != -1) {
                state = nextState;
                nextState = -1;
                elapsed = 0;
                if (state == 0) {
                    GameEngine.menuVisible = false;
                }
            }
            switch (state) {
                case 0:
                    nextState = 1;
                    break;
                case 1:
                    nextState = 2;
                    break;
                case 2:
                    switch (GameEngine.subState) {
                        case 0:
                            // -1 has every bit set, so any key leaves the prompt for the menu.
                            if (GameEngine.isKeyPressed(-1)) {
                                GameEngine.setSubState(1);
                            }
                            break;
                        case 1:
                            // -2 returns to the prompt, 3 queues screen 5 through pendingScreen
                            // and 4 switches to screen 6 at once; other results keep the menu.
                            switch (GameEngine.updateMenu()) {
                                case -2:
                                    GameEngine.setSubState(0);
                                    break;
                                case 3:
                                    GameEngine.pendingScreen = 5;
                                    break;
                                case 4:
                                    GameEngine.changeScreen(6);
                                    break;
                            }
                            break;
                    }
                    break;
                default:
                    break;
            }
        } while (nextState != -1);
    }

    public final void paint(Graphics g) {
        // the cover is drawn behind the menu only for menu items 0, 3 and 4
        if (GameEngine.subState == 0 || (GameEngine.subState == 1 && 0 != (1 << GameEngine.menuIndex & 0x19))) {
            GameEngine.fillScreen(g, -1);
            coverImages.drawImage(g, 1, 0, 0, GameEngine.canvasWidth, GameEngine.canvasHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
        }
        switch (state) {
            case 2:
                switch (GameEngine.subState) {
                    case 0:
                        // The prompt image is drawn on 7 of every 10 frames, which makes it blink.
                        if (BitUtil.frameCounter % 10 < 7) {
                            coverImages.drawImage(g, 0, 0, menuTop + 4, GameEngine.canvasWidth, GameEngine.canvasHeight, 0, Graphics.HCENTER | Graphics.TOP);
                        }
                        break;
                    case 1:
                        coverImages.drawImage(g, 2, 0, menuTop, GameEngine.canvasWidth, GameEngine.canvasHeight, 0, Graphics.HCENTER | Graphics.TOP);
                        GameEngine.drawMenu(g);
                        break;
                }
                break;
        }
    }
}
