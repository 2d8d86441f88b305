/**
 * Something that GameEngine advances once a frame.
 */
public interface Updatable {

    /**
     * GameEngine casts its screen to this type, so every Screen it holds must also implement it.
     */
    void update();
}
