import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game; GameEngine sets it up on every sub-state change and paints it each frame.
 */
public interface Screen {

    /** The design size that the screens lay themselves out in. */
    int WIDTH = 240;

    /**
     * GameEngine's canvasWidth and canvasHeight are the real canvas, which need not match this.
     */
    int HEIGHT = 320;

    void setupScreen();

    void paint(Graphics g);
}
