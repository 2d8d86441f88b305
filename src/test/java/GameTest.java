/*
 * Drives the game without a frame thread: each test starts a fresh engine on the cover through
 * Phone, hands key and pointer events to the canvas methods the event thread would call, and runs
 * frames by calling step itself. GameEngine keeps its state in static fields, so each test resets
 * what Phone.startGame leaves alone. The helpers release a key only after its frame, so it counts
 * as pressed for exactly that frame. Results are read from GameEngine's statics, the current
 * screen, and what the Phone records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/**
 * The jobs, stepped through GameEngine's frames with keys and pointer handed to its canvas.
 */
public class GameTest {

    /**
     * Touching PHONE first runs Phone's static setup, which must come before any Font or Image is
     * made.
     */
    private static final Phone PHONE = Phone.PHONE;

    private static final String DEFAULT_LINK = "http://downloads.example/g/s?cid=gamejx&aid=g_downApp&resId=YOUR_RES_ID&chargeMethod=S&feeType=F&series=";

    private GameEngine engine;

    @Before
    public void startGame() {
        // menuIndex is static and would otherwise carry the last test's marked item into this one.
        GameEngine.menuIndex = 0;
        engine = Phone.startGame();
        // One frame runs so the cover has been updated and painted before any input.
        engine.step();
    }

    /** The key goes down, one frame runs, and it comes up again. */
    private void press(int keyCode) {
        engine.keyPressed(keyCode);
        engine.step();
        // Releasing after step only clears keysDown; the press was already copied into this
        // frame's keysPressed.
        engine.keyReleased(keyCode);
    }

    private void tap(int x, int y) {
        engine.pointerPressed(x, y);
        engine.step();
        engine.pointerReleased(x, y);
    }

    private void openMenu() {
        press('7');
        assertTrue(GameEngine.menuVisible);
    }

    private void openMoreGames() {
        openMenu();
        // Up from item 0 wraps to item 4: (0 + 5 - 1) % 5 = 4. Code -1 is bit 12, inside the mask
        // 4100.
        press(-1);
        // The left soft key is bit 16, one of the choose bits in 327712.
        press(-6);
        engine.step();
        assertTrue(GameEngine.screen instanceof DownloadScreen);
        assertEquals(1, GameEngine.subState);
    }

    /** Opens the detail page with the left soft key and pages it to its end, where it downloads. */
    private String download() {
        press(-6);
        assertEquals(2, GameEngine.subState);
        int pages = 0;
        // Presses are capped at 20 so a detail page that never downloads fails the test instead of
        // looping forever.
        while (PHONE.requests.isEmpty() && pages < 20) {
            press(-6);
            pages++;
        }
        assertTrue("the detail text needs more than one page", pages > 1);
        // Exactly one request is expected, so the last page must not download twice.
        assertEquals(1, PHONE.requests.size());
        return (String) PHONE.requests.elementAt(0);
    }

    @Test
    public void coverOpensMenuOnAnyKeyAndBackReturnsToPrompt() {
        assertTrue(GameEngine.screen instanceof SplashScreen);
        assertFalse(GameEngine.menuVisible);
        openMenu();
        assertEquals(1, GameEngine.subState);
        press(-7);
        assertEquals(0, GameEngine.subState);
        assertFalse(GameEngine.menuVisible);
    }

    @Test
    public void menuItemFourOpensMoreGamesWhoseBackKeyReturnsToCover() {
        openMoreGames();
        press(-8);
        assertTrue(GameEngine.screen instanceof SplashScreen);
        assertEquals(0, GameEngine.subState);
    }

    @Test
    public void arrowsStandEitherSideOfTheIcon() {
        openMoreGames();
        DownloadScreen more = (DownloadScreen) GameEngine.screen;
        int iconWidth = more.icon.getWidth();
        int arrowWidth = more.arrowIcon.getWidth();
        int[] band = BitUtilTest.draw(Screen.WIDTH, more.icon.getHeight(), g -> {
            // Shifting up by one menu row plus its gap makes the band of the screen that starts
            // there land on the image's first row.
            g.translate(0, -BitUtil.fontHeight - 4);
            more.paint(g);
        });
        int[] lit = BitUtilTest.bounds(band, Screen.WIDTH, BitUtilTest.LIT);
        // The lit span runs from one arrow width left of the centred icon to one arrow width right
        // of it; a 48-wide icon with 8-wide arrows would give 88 to 151 on a 240-wide band.
        assertEquals((Screen.WIDTH - iconWidth) / 2 - arrowWidth, lit[0]);
        assertEquals((Screen.WIDTH + iconWidth) / 2 + arrowWidth - 1, lit[2]);
    }

    @Test
    public void menuItemThreeEndsTheMidlet() {
        openMenu();
        press(-1);
        // Two presses of up from item 0 mark item 3, the exit item.
        press(-1);
        // Moving the mark must not end the MIDlet; only choosing the item does.
        assertFalse(PHONE.destroyed);
        press(-5);
        assertTrue(PHONE.destroyed);
    }

    @Test
    public void tappingAMenuItemChoosesIt() {
        openMenu();
        int row = BitUtil.fontHeight + 4;
        // The menu ends 41 pixels above the bottom, so this is the middle of the last row:
        // (pointerY - top) / row is 5 * row - row / 2 divided by row, which gives 4.
        tap(120, GameEngine.canvasHeight - 41 - row / 2);
        assertTrue(GameEngine.screen instanceof DownloadScreen);
    }

    @Test
    public void leftWrapsToTheLastItemWhoseLinkIsItsProperty() {
        // The spaces around the property's value are expected to be gone from the request.
        PHONE.properties.put("Tj5Url", " http://example.org/five ");
        openMoreGames();
        press(-3);
        assertEquals("http://example.org/five", download());
    }

    @Test
    public void rightWrapsToTheFirstItemWhoseDefaultLinkCarriesTerm() {
        PHONE.properties.put("Term", "K300");
        openMoreGames();
        press(-4);
        press('6');
        press(-3);
        press(-4);
        // With Term set, the default link ends in its value instead of N7610.
        assertEquals(DEFAULT_LINK + "K300", download());
    }

    @Test
    public void defaultLinkWithoutTermNamesN7610() {
        openMoreGames();
        assertEquals(DEFAULT_LINK + "N7610", download());
    }

    @Test
    public void softLabelsAreTappedAndBackLeavesTheDetailPage() {
        openMoreGames();
        int bottom = GameEngine.canvasHeight - 1;
        // The bottom corners are where the soft-key labels are drawn: left opens the detail page,
        // right goes back.
        tap(2, bottom);
        assertEquals(2, GameEngine.subState);
        tap(GameEngine.canvasWidth - 2, bottom);
        assertEquals(1, GameEngine.subState);
        assertTrue(PHONE.requests.isEmpty());
        tap(2, bottom);
        tap(2, bottom);
        assertEquals(1, PHONE.requests.size());
        press(-7);
        assertEquals(1, GameEngine.subState);
    }

    @Test
    public void pressedLastsOneFrameAndHeldLastsUntilRelease() {
        engine.keyPressed('5');
        engine.step();
        assertTrue(GameEngine.isKeyPressed(327712));
        assertTrue(GameEngine.isKeyHeld(327712));
        engine.step();
        // keysHit was cleared by the last step, so with no new event no bit is pressed, yet the
        // key is still held.
        assertFalse(GameEngine.isKeyPressed(-1));
        assertTrue(GameEngine.isKeyHeld(327712));
        engine.keyReleased('5');
        engine.step();
        assertFalse(GameEngine.isKeyHeld(-1));
    }

    @Test
    public void eachKeyHasItsMaskBit() {
        int[] codes = {'0', '9', '*', '#', -1, -2, -3, -4, -6, -7, -5, -8};
        // Each bit is the key's index in KEY_CODES; bit 19, code 0, is left out.
        int[] bits = {0, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 20};
        for (int i = 0; i < codes.length; i++) {
            engine.keyPressed(codes[i]);
            engine.step();
            engine.keyReleased(codes[i]);
            assertTrue("key " + codes[i], GameEngine.isKeyPressed(1 << bits[i]));
            // The mask of every other bit must find nothing, so each key sets only its own bit.
            assertFalse("key " + codes[i], GameEngine.isKeyPressed(~(1 << bits[i])));
        }
        engine.pointerPressed(3, 4);
        engine.step();
        assertTrue(GameEngine.isKeyPressed(1 << 27));
        assertTrue(GameEngine.isKeyPressed(-1));
        engine.pointerDragged(5, 6);
        // Dragging and releasing move the pointer without a step between them, so the release's
        // position is what stays.
        engine.pointerReleased(5, 6);
        engine.step();
        assertFalse(GameEngine.isKeyHeld(-1));
        assertEquals(5, GameEngine.pointerX);
        assertEquals(6, GameEngine.pointerY);
    }

    @Test
    public void softLabelIsHitOnlyWhereItIsDrawnAndOnlyOnThePressFrame() {
        int bottom = GameEngine.canvasHeight - 1;
        tap(GameEngine.canvasWidth - 1, bottom);
        // The check follows the tap's step: the release cleared only keysDown, so POINTER is still
        // in this frame's pressed bits.
        assertTrue(PointerInput.isTextTapped("\u8fd4\u56de", Graphics.RIGHT | Graphics.BOTTOM));
        assertFalse(PointerInput.isTextTapped("\u8fd4\u56de", Graphics.LEFT | Graphics.BOTTOM));
        engine.step();
        // The next frame no longer has the press, so the same spot is not a hit.
        assertFalse(PointerInput.isTextTapped("\u8fd4\u56de", Graphics.RIGHT | Graphics.BOTTOM));
        // Right- and bottom-anchored text spans rows canvasHeight - fontHeight to canvasHeight -
        // 1, so this tap is one row above it.
        tap(GameEngine.canvasWidth - 1, bottom - BitUtil.fontHeight);
        assertFalse(PointerInput.isTextTapped("\u8fd4\u56de", Graphics.RIGHT | Graphics.BOTTOM));
    }
}
