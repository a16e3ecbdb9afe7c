/*
 * Records in preferences that the ball game has been played and reads that flag back; it is false
 * until play is called.
 */
package game;

import app.prefs.Preferences;

/**
 * The ball game's record: whether it was played.
 */
public class BallGame {
    public static void play() {
        Preferences.putBoolean("ball_game_played", true);
    }

    public static boolean wasPlayed() {
        return Preferences.getBoolean("ball_game_played", false);
    }
}
