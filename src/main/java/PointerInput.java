/**
 * Pointer tests against what the screens draw.
 */
public final class PointerInput {

    /**
     * True on the frame the pointer is pressed on the text where BitUtil.drawString puts it on the
     * whole canvas with this anchor, as the soft-key labels are drawn.
     */
    public static boolean isTextTapped(String text, int anchor) {
        if (!GameEngine.isKeyPressed(GameEngine.POINTER)) {
            return false;
        }
        int width = BitUtil.stringWidth(text);
        // These match drawString's placement with x and y at 0, so the hit box is the label's
        // width by the font's height.
        int x = BitUtil.alignX(0, GameEngine.canvasWidth, width, anchor);
        int y = BitUtil.alignY(0, GameEngine.canvasHeight, BitUtil.fontHeight, anchor);
        // The right and bottom edges are exclusive.
        return GameEngine.pointerX >= x && GameEngine.pointerX < x + width
                && GameEngine.pointerY >= y && GameEngine.pointerY < y + BitUtil.fontHeight;
    }
}
