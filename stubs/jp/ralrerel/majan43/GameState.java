package jp.ralrerel.majan43;

/**
 * Stand-in for the melody player. No package that can be had here plays the .mld format, so this
 * plays nothing: it keeps what the game sets (the melody, looping, the duration, playing or not).
 */
final class GameState {
    private static final GameState instance = new GameState();

    private MldFile melody;
    private boolean loop;
    private int duration;
    private boolean playing;

    static GameState getInstance() {
        return instance;
    }

    // A new melody replaces the old one and starts stopped.
    void load(MldFile melody) {
        this.melody = melody;
        playing = false;
    }

    void setLoop(boolean loop) {
        this.loop = loop;
    }

    // 0 stops the effect; the game gives 20 for each step of its sound setting.
    void setDuration(int duration) {
        this.duration = duration;
    }

    // Plays only once a melody is loaded.
    void start() {
        playing = melody != null;
    }

    void stop() {
        playing = false;
    }
}
