package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real game in MicroEmulator without a window, in this JVM, and drives it the way a
 * player does: phone keys on its canvas, waiting for what the screen shows.
 */
final class Game {
    static CakeGame game;
    static MainCanvas canvas;

    /** Starts the MIDlet once a JVM (surefire forks one a test class). */
    static CakeGame start() {
        if (game == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--device",
                    "org/microemu/device/large/device.xml", "unnamed.GameMIDlet"});
            Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
            long deadline = System.currentTimeMillis() + 10000;
            while (!(display.getCurrent() instanceof MainCanvas)) {
                assertTrue("the canvas is not shown", System.currentTimeMillis() < deadline);
                sleep(20);
            }
            canvas = (MainCanvas) display.getCurrent();
            game = (CakeGame) canvas.engine;
        }
        return game;
    }

    /**
     * Starts the game if needed and answers its opening screens until the title menu is up:
     * sound on or off, then past the splash.
     */
    static CakeGame toTitle(boolean sound) {
        start();
        awaitState(3);
        await("the sound question", () -> game.panelReady);
        if (!sound) {
            press('6');
        }
        press('5');
        await("the splash", () -> CakeGame.state == 5 && game.step == 2);
        press('5');
        awaitState(7);
        await("the title menu", () -> game.panelReady);
        return game;
    }

    interface Condition {
        boolean holds();
    }

    /** Waits, with a deadline, until the condition holds between two frames. */
    static void await(String what, Condition condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            final boolean[] result = new boolean[1];
            onFrame(() -> result[0] = condition.holds());
            if (result[0]) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            sleep(20);
        }
    }

    static void awaitState(int state) {
        await("state " + state + " (now " + CakeGame.state + ")", () -> CakeGame.state == state);
    }

    /** Runs the action on the game's own thread, between two frames, and waits for it. */
    static void onFrame(Runnable action) {
        final boolean[] done = new boolean[1];
        game.display.callSerially(() -> {
            try {
                action.run();
            } finally {
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        long deadline = System.currentTimeMillis() + 10000;
        synchronized (done) {
            while (!done[0]) {
                assertTrue("the game's thread does not run", System.currentTimeMillis() < deadline);
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** Presses and releases phone keys ('0'-'9', '*', '#') on the canvas. */
    static void press(char... keys) {
        for (char key : keys) {
            onFrame(() -> {
                canvas.keyPressed(key);
                canvas.keyReleased(key);
            });
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
