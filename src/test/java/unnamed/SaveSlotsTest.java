/*
 * Seeds the KCH-27 store with two slot records and two other keys, then uses key presses to take
 * the slot menu through Delete, Continue and Restart. It checks both the labels the game builds
 * and what it writes back to the store. startWith has to run before the slot menu opens, because
 * it makes the game read the store again. awaitMenu waits until a menu's panel is ready with no
 * text over it, so the next press reaches the menu and not a dialog.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class SaveSlotsTest {
    /**
     * The slot menu shows the first three characters of each record as that slot's label.
     */
    private static final String ABC = "ABC0050009000000000";
    private static final String FIN = "FIN1120009000000000";

    @Test
    public void continueRestartDeleteAndAFinishedSave() {
        CakeGame game = Game.toTitle(false);
        startWith(game, "PF1", ABC, "PF2", FIN, "MG", "1234", "G", "1010");
        slotMenu(game);
        assertEquals("ABC", game.menuLabels[0].text);
        assertEquals("FIN", game.menuLabels[1].text);
        assertEquals("Slot 3", game.menuLabels[2].text);

        // A finished save opens on Restart, and moving up skips Continue to land on Back.
        Game.press('8', '5');
        awaitMenu(game, 10);
        assertEquals(1, game.menuIndex);
        Game.press('2');
        assertEquals(3, game.menuIndex);
        Game.press('8', '8');
        assertEquals("Delete", game.menuLabels[game.menuIndex].text);
        Game.press('5');
        Game.await("are you sure", () -> game.textShown && game.panelReady);
        assertEquals("Are you sure?", game.dialogLabels[0].text);
        // Pressing 8 then 5 on the question goes back to the slot's menu with PF2 unchanged.
        // Choosing Delete again and confirming with 5 alone empties PF2, and the label falls back
        // to "Slot 2".
        Game.press('8', '5');
        awaitMenu(game, 10);
        assertEquals(FIN, store("PF2"));
        Game.press('8', '5');
        Game.await("are you sure", () -> game.textShown && game.panelReady);
        Game.press('5');
        awaitMenu(game, 8);
        assertEquals("Slot 2", game.menuLabels[1].text);
        assertEquals("", store("PF2"));

        // Slot 1 is still selected, so 5 opens ABC's menu, which starts on Continue. Continuing
        // loads level 6 at stage 0 with tips off.
        Game.press('5');
        awaitMenu(game, 10);
        assertEquals("Continue", game.menuLabels[game.menuIndex].text);
        Game.press('5');
        Game.awaitState(21);
        assertEquals(6, game.level);
        assertEquals(0, game.player.stage);
        Game.await("the level title", () -> game.step == 2);
        assertFalse(game.showTips);
        assertEquals("Level 6", game.titleLabel.text);
        Game.press('5');
        Game.awaitState(22);

        // Back to the title through the pause menu's Main menu, then restart slot 1.
        Game.press('*', '8', '5');
        Game.awaitState(7);
        Game.await("the title menu", () -> game.panelReady);
        slotMenu(game);
        Game.press('5');
        awaitMenu(game, 10);
        Game.press('8', '5');
        Game.await("are you sure", () -> game.textShown && game.panelReady);
        // Restart asks first, and PF1 still holds ABC until the answer. Confirming starts level 1
        // with tips on and rewrites only PF1, leaving MG and G as seeded.
        assertEquals(ABC, store("PF1"));
        Game.press('5');
        Game.awaitState(21);
        assertEquals(1, game.level);
        assertTrue(game.showTips);
        assertEquals("ABC0000009000000000", store("PF1"));
        assertEquals("1234", store("MG"));
        assertEquals("1010", store("G"));
    }

    /**
     * Saves the records and has the game read the store as it does when it starts (the store
     * cannot be written before the MIDlet runs).
     */
    private static void startWith(CakeGame game, String... pairs) {
        // The write and the reads run inside a frame, like every other change these tests make to
        // the game.
        Game.onFrame(() -> {
            QueryParams saved = new QueryParams();
            for (int i = 0; i < pairs.length; i += 2) {
                saved.setValue(pairs[i], pairs[i + 1]);
            }
            GameEngine.writeStore("KCH-27", saved);
            // saveStore is set to null before the reads, so the game holds no store object from
            // before this write.
            game.saveStore = null;
            try {
                // The three readers are private, so they are looked up by name and called by
                // reflection. A missing or failing reader ends the test as an AssertionError.
                for (String read : new String[] {"readSlotNames", "readUnlocks", "readBest"}) {
                    Method method = CakeGame.class.getDeclaredMethod(read);
                    method.setAccessible(true);
                    method.invoke(game);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    private static void slotMenu(CakeGame game) {
        Game.press('5');
        awaitMenu(game, 8);
    }

    /**
     * Reaching the state is not enough on its own: the panel must also be ready, with no text
     * shown, before presses go to the menu.
     */
    private static void awaitMenu(CakeGame game, int state) {
        Game.awaitState(state);
        Game.await("the menu of state " + state, () -> game.panelReady && !game.textShown);
    }

    private static String store(String key) {
        return GameEngine.openStore("KCH-27").getValue(key);
    }
}
