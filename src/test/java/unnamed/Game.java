package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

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
        // One MIDlet per JVM, shared by every test in the class, so a test starts on whatever
        // screen the one before it left.
        if (game == null) {
            // With the system class loader the game's classes are the ones this test sees, so the
            // casts below and static reads like CakeGame.state work.
            Headless.main(new String[] {"--appclassloader", "system", "--device",
                    "org/microemu/device/large/device.xml", "unnamed.GameMIDlet"});
            Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
            // Polls for up to 10 s until the canvas is the current screen.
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
            // '6' moves the sound question to off before '5' confirms.
            press('6');
        }
        press('5');
        await("the splash", () -> CakeGame.state == 5 && game.step == 2);
        press('5');
        awaitState(7);
        await("the title menu", () -> game.panelReady);
        return game;
    }

    /**
     * The title menu: the first time after the opening screens (sound off), later from play or
     * the retry menu through their Main menu entry.
     */
    static CakeGame title() {
        if (game == null) {
            return toTitle(false);
        }
        // Only the title menu (7), play (22) and the retry menu (32) are handled; any other screen
        // times out here.
        await("a menu or play", () -> CakeGame.state == 7 || CakeGame.state == 22 || CakeGame.state == 32);
        if (CakeGame.state == 22) {
            // From play, '*' opens the pause menu, whose Main menu entry is reached the same way
            // as the retry menu's.
            press('*');
        } else if (CakeGame.state == 32) {
            await("the retry menu", () -> game.panelReady);
        }
        if (CakeGame.state != 7) {
            // '8' then '5' picks the Main menu entry in both menus.
            press('8', '5');
        }
        awaitState(7);
        await("the title menu", () -> game.panelReady);
        return game;
    }

    /**
     * From the title menu, a new game in an empty slot: name AAA, the second character, no
     * tutorial; returns at the first of level 1's tips.
     */
    static void newGame(int slot) {
        chooseSlot(slot);
        awaitState(9);
        await("the name entry", () -> game.panelReady);
        press('5');
        await("the name question", () -> game.textShown && game.panelReady);
        press('5');
        awaitState(11);
        press('5');
        awaitState(40);
        await("the tutorial question", () -> game.panelReady);
        // '6' moves to No before '5' answers.
        press('6', '5');
        await("the tips", () -> CakeGame.state == 21 && game.step == -2);
    }

    /** From the title menu, gives a slot this record and continues it into play. */
    static void continueSlot(int slot, String record) {
        // Written on the game's thread before the slots are shown, so the slot menu reads this
        // record.
        onFrame(() -> game.saveStore.setValue(CakeGame.slotKeys[slot], record));
        chooseSlot(slot);
        awaitState(10);
        await("the slot menu", () -> game.panelReady);
        press('5');
        play();
    }

    /** From the title menu: Play, then the slot's entry in the slot menu. */
    private static void chooseSlot(int slot) {
        press('5');
        awaitState(8);
        await("the slots", () -> game.panelReady);
        // One '8' for each slot below the first.
        for (int i = 0; i < slot; i++) {
            press('8');
        }
        press('5');
    }

    /** Waits for the level's title, skips it and waits for play. */
    static void play() {
        await("the level title", () -> CakeGame.state == 21 && game.step == 2);
        press('5');
        awaitState(22);
    }

    /** Clears the level in play with the pause menu's cheat code. */
    static void clearLevel() {
        press('*');
        awaitState(23);
        press('6', '2', '2', '3', '7', '2');
    }

    interface Condition {
        boolean holds();
    }

    /** Waits, with a deadline, until the condition holds between two frames. */
    static void await(String what, Condition condition) {
        // 30 s deadline, rechecked every 20 ms.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            // An array, because the lambda cannot assign a local. The condition runs on the game's
            // thread, so it sees the state of one frame and never a half-updated one.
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

    /** Waits for the game to paint n more frames. */
    static void frames(int n) {
        // nowMillis changes once per frame, so each change seen counts as a frame. Used to let the
        // game run a little and show that something did not happen.
        long[] last = {CakeGame.nowMillis};
        int[] seen = {0};
        await(n + " frames", () -> {
            if (CakeGame.nowMillis != last[0]) {
                last[0] = CakeGame.nowMillis;
                seen[0]++;
            }
            return seen[0] >= n;
        });
    }

    /**
     * Runs the action on the game's own thread, between two frames, waits for it and passes on
     * what it throws.
     */
    static void onFrame(Runnable action) {
        final boolean[] done = new boolean[1];
        final Throwable[] thrown = new Throwable[1];
        // callSerially queues the action on the game's event thread, the one that also handles
        // keys and frames.
        game.display.callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                thrown[0] = t;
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
                    // Wakes every 100 ms to recheck the 10 s deadline.
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Errors, failed assertions inside the action among them, are rethrown as they are so
        // JUnit reports a failure; other throwables are wrapped.
        if (thrown[0] instanceof Error) {
            throw (Error) thrown[0];
        }
        if (thrown[0] != null) {
            throw new RuntimeException(thrown[0]);
        }
    }

    /** Presses and releases phone keys ('0'-'9', '*', '#') on the canvas. */
    static void press(char... keys) {
        for (char key : keys) {
            // Each key gets its own call and is pressed and released before the next is queued, so
            // the game handles them one at a time, in order.
            onFrame(() -> {
                canvas.keyPressed(key);
                canvas.keyReleased(key);
            });
        }
    }

    /** A private field, for what the game shows but keeps to itself. */
    static Object field(Object owner, String name) {
        try {
            // getDeclaredField searches only the owner's own class, not its superclasses; a field
            // declared higher up ends in AssertionError.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Sets a private field, found by the same lookup rule as field().
     */
    static void setField(Object owner, String name, Object value) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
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
