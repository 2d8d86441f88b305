import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the engine's canvas on the display and its frame thread, which opens the cover.
 */
public final class GameMIDlet extends MIDlet {

    protected void startApp() {
        // startApp runs again when the phone resumes the MIDlet; the engine is made only once.
        if (BitUtil.midlet == null) {
            BitUtil.midlet = this;
            GameEngine engine = new GameEngine();
            Display.getDisplay(this).setCurrent(engine);
            // The thread starts after the canvas is current. Its run opens the cover.
            new Thread(engine).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // This only ends the frame loop, after the frame that is running.
        GameEngine.running = false;
    }
}
