package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game once and sets it going. Exiting is left to the game itself.
 */
public final class GameMIDlet extends MIDlet {
    private CakeGame game;

    protected final void startApp() {
        // startApp runs again after every pause; the null check keeps one game and starts it only
        // once.
        if (game == null) {
            game = new CakeGame(this);
            game.startGame();
        }
    }

    protected final void pauseApp() {
        game.onPause();
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
