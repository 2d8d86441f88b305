import javax.microedition.lcdui.Canvas;

/**
 * Game actions that screens test with GameEngine.isActionPressed, whatever key the phone maps to them.
 */
public final class KeyCodes {

    /**
     * These are game action numbers, each a bit in actionsPressed, not key codes or key mask bits.
     */
    public static final int LEFT = Canvas.LEFT;

    public static final int RIGHT = Canvas.RIGHT;
}
