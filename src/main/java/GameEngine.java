import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's full-screen canvas and frame loop: keys and pointer become bit masks once a frame, the
 * current screen is updated and painted, and the cover's menu is kept here.
 */
public final class GameEngine extends Canvas implements Runnable {

    /** Milliseconds from one frame's start to the next. */
    private static final int FRAME_PERIOD = 50;

    /**
     * The key code behind each mask bit: '0' to '9', '*', '#', up, down, left, right, the left and
     * right soft keys, fire, none (bit 19) and clear.
     */
    private static final int[] KEY_CODES = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#', -1, -2, -3, -4, -6, -7, -5, 0, -8};

    /** The pointer's bit: a press is pressed and held like a key until it is released. */
    static final int POINTER = 1 << 27;

    /**
     * updateMenu returns the index in this order, so item 3 leaves the game and item 4 opens more
     * games.
     */
    private static final String[] MENU_ITEMS = {"\u5f00\u59cb\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f", "\u66f4\u591a\u6e38\u620f"};

    /** The menu ends this far above the bottom, as the cover's backdrop does. */
    private static final int MENU_MARGIN = 41;

    public static int canvasWidth;

    public static int canvasHeight;

    public static boolean started;

    public static boolean settingsLoaded;

    public static int screenMode;

    public static int subState;

    /**
     * -1 means no change is pending. The change is applied after update, so a screen is never
     * replaced partway through its own update.
     */
    public static int pendingScreen = -1;

    public static boolean menuVisible;

    public static int menuIndex;

    public static int pointerX;

    public static int pointerY;

    static boolean running = true;

    static Screen screen;

    /** Filled by the event thread: keys down now, and keys and game actions gone down since the last frame. */
    private static int keysDown, keysHit, actionsHit;

    /** This frame's: keys gone down since the last frame, keys down, and game actions gone down. */
    private static int keysPressed, keysHeld, actionsPressed;

    public GameEngine() {
        setFullScreenMode(true);
        canvasWidth = getWidth();
        canvasHeight = getHeight();
    }

    public void run() {
        changeScreen(2);
        while (running) {
            long start = System.currentTimeMillis();
            step();
            // A 30 ms frame sleeps 20 ms. A 70 ms frame still sleeps 1 ms, so other threads get a
            // turn.
            long rest = FRAME_PERIOD - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One frame. */
    void step() {
        // This uses the same lock as the key handlers, so a press during the frame lands in the
        // next one. Clearing the hits makes "pressed" last one frame.
        synchronized (this) {
            keysPressed = keysHit;
            keysHeld = keysDown;
            actionsPressed = actionsHit;
            keysHit = 0;
            actionsHit = 0;
        }
        ((Updatable) screen).update();
        if (pendingScreen != -1) {
            int id = pendingScreen;
            pendingScreen = -1;
            changeScreen(id);
        }
        BitUtil.frameCounter++;
        repaint();
        serviceRepaints();
    }

    /** Screens: 2 the cover, 5 leaving the game, 6 more games. */
    public static void changeScreen(int id) {
        // An unknown id keeps the screen but still resets it to sub-state 0.
        switch (id) {
            case 2:
                screen = new SplashScreen();
                break;
            case 5:
                running = false;
                BitUtil.midlet.notifyDestroyed();
                // Returning here skips setSubState, so the old screen is not set up again.
                return;
            case 6:
                screen = new DownloadScreen();
                break;
        }
        setSubState(0);
    }

    public static void setSubState(int s) {
        subState = s;
        // This runs even when s equals the current sub-state.
        screen.setupScreen();
    }

    private static int keyBit(int keyCode) {
        for (int i = 0; i < KEY_CODES.length; i++) {
            if (KEY_CODES[i] == keyCode) {
                // Bit i is KEY_CODES[i], so '5' gives 32. An unknown code sets no key bit but
                // still sets its game action.
                return 1 << i;
            }
        }
        return 0;
    }

    protected synchronized void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        keysDown |= bit;
        keysHit |= bit;
        // A key with no game action sets bit 0.
        actionsHit |= 1 << getGameAction(keyCode);
    }

    protected synchronized void keyReleased(int keyCode) {
        keysDown &= ~keyBit(keyCode);
    }

    protected synchronized void pointerPressed(int x, int y) {
        // The position is set before the bit goes down, so a frame that sees the press also sees
        // where it was.
        pointerDragged(x, y);
        keysDown |= POINTER;
        keysHit |= POINTER;
    }

    protected void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    protected synchronized void pointerReleased(int x, int y) {
        pointerDragged(x, y);
        keysDown &= ~POINTER;
    }

    /** mask -1 is any key. */
    public static boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    public static boolean isKeyHeld(int mask) {
        return (keysHeld & mask) != 0;
    }

    public static boolean isActionPressed(int action) {
        return (actionsPressed & 1 << action) != 0;
    }

    protected void paint(Graphics g) {
        if (screen != null) {
            screen.paint(g);
        }
    }

    public static void fillScreen(Graphics g, int color) {
        BitUtil.fillRect(g, 0, 0, canvasWidth, canvasHeight, color);
    }

    private static int menuRowHeight() {
        return BitUtil.fontHeight + 4;
    }

    private static int menuTop() {
        // The menu's bottom sits MENU_MARGIN above the screen's bottom. With height 320 and row
        // 17: 320 - 41 - 85 = 194.
        return canvasHeight - MENU_MARGIN - MENU_ITEMS.length * menuRowHeight();
    }

    /**
     * Returns the marked item when it is chosen (5, the left soft key, fire, or a tap on an item),
     * -2 on the right soft key or clear, and -1 otherwise.
     */
    public static int updateMenu() {
        if (!menuVisible) {
            return -1;
        }
        // 4100 is up (bit 12) or '2' (bit 2). 8448 is down (bit 13) or '8' (bit 8).
        if (isKeyPressed(4100)) {
            // Adding the length first keeps the index from going negative, so 0 wraps to 4.
            menuIndex = (menuIndex + MENU_ITEMS.length - 1) % MENU_ITEMS.length;
        } else if (isKeyPressed(8448)) {
            menuIndex = (menuIndex + 1) % MENU_ITEMS.length;
        }
        int top = menuTop();
        // A tap outside the rows falls through to the key tests.
        if (isKeyPressed(POINTER) && pointerY >= top && pointerY < top + MENU_ITEMS.length * menuRowHeight()) {
            // With rows 17 high, a tap 20 px below the top picks item 1.
            menuIndex = (pointerY - top) / menuRowHeight();
            return menuIndex;
        }
        // 327712 is fire (bit 18), the left soft key (bit 16) or '5' (bit 5).
        if (isKeyPressed(327712)) {
            return menuIndex;
        }
        // 1179648 is clear (bit 20) or the right soft key (bit 17).
        return isKeyPressed(1179648) ? -2 : -1;
    }

    public static void drawMenu(Graphics g) {
        if (!menuVisible) {
            return;
        }
        int top = menuTop();
        int row = menuRowHeight();
        for (int i = 0; i < MENU_ITEMS.length; i++) {
            boolean marked = i == menuIndex;
            // The marked item is yellow with a black outline all round. The others are plain
            // white.
            BitUtil.drawString(g, MENU_ITEMS[i], marked ? -256 : -1, -16777216, 0, top + i * row, canvasWidth, row, marked ? 495 : 0, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /** This code stores no setting; loading only marks that the defaults are set once. */
    public static void loadSettings() {
        settingsLoaded = true;
    }

    /** index 0, the music that Music loaded, is the game's only sound. */
    public static void playSound(int index, int volume, int loops) {
        Player player = Music.player;
        try {
            // setLoopCount throws on a started player, so the player is stopped first.
            player.stop();
            player.setLoopCount(loops);
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
            player.start();
        } catch (Exception e) {
            // No music was loaded or the device cannot play it: the game goes on silent.
        }
    }
}
