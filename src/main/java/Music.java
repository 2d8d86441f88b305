import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's music, a MIDI file from the open pak, which GameEngine.playSound plays.
 */
public final class Music {

    static Player player;

    public static void load(int entry) {
        try {
            // Each cover loads the music again; the player it replaces is let go.
            if (player != null) {
                // Only a player that was made is closed.
                player.close();
            }
            // This reads lastPak, so the pak holding the music must be the last one opened.
            player = Manager.createPlayer(new ByteArrayInputStream(BitUtil.entry(entry)), "audio/midi");
            player.realize();
        } catch (Exception e) {
            // A phone or machine with no audio device leaves the game silent.
            player = null;
        }
    }
}
