/*
 * Walks the new-game flow with key presses from the title menu. It passes the slot menu (state 8),
 * name entry (state 9) and its name question, state 11, and the tutorial question (state 40),
 * ending with level 1's tips and title and play in state 22. It checks how the name letters wrap,
 * what is stored under PF1 or PF2 at each step, and both answers to the tutorial question.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void emptySlotNameCharacterNoTutorialLevelOneWithTips() {
        CakeGame game = Game.title();
        Game.press('5');
        Game.awaitState(8);
        Game.await("the slot menu", () -> game.panelReady);
        assertEquals("Slot 1", game.menuLabels[0].text);
        Game.press('5');
        nameEntry();

        // "No" to "Is your name AAA?" goes back to the slots and saves nothing.
        Game.press('5');
        Game.await("the name question", () -> game.panelReady);
        assertEquals("Is your name AAA?", dialogText(game));
        // 8 moves to No and 5 answers it.
        Game.press('8', '5');
        Game.awaitState(8);
        assertEquals("", store("PF1"));
        Game.await("the slot menu", () -> game.panelReady);
        Game.press('5');
        nameEntry();

        // 2 on A wraps to Z, 4/6 wrap between the first and the last letter, 8 on Z wraps to A.
        Game.press('2', '6', '8', '8', '6', '6', '4', '2', '8', '8');
        Game.press('5');
        Game.await("the name question", () -> game.panelReady);
        assertEquals("Is your name ZCB?", dialogText(game));
        Game.press('5');
        Game.awaitState(11);
        assertEquals("ZCB", game.slotNames[0]);
        // Accepting the name saves it at once, in slotNames and as the first three characters of
        // PF1.
        assertEquals("ZCB", store("PF1").substring(0, 3));

        Game.press('5');
        Game.awaitState(40);
        Game.await("the tutorial question", () -> game.panelReady);
        assertEquals("Play the tutorial first?", dialogText(game));
        // The record after the step at state 11 stays the same through the tips and into play.
        assertEquals("ZCB0000009000000000", store("PF1"));
        // 8 then 5 answers No: level 1 starts straight away with the player at stage 0.
        Game.press('8', '5');
        Game.awaitState(21);
        assertEquals(1, game.level);
        assertEquals(0, game.player.stage);
        tipsToPlay(game);
        assertEquals("ZCB0000009000000000", store("PF1"));
    }

    @Test
    public void yesToTheTutorialQuestionLeadsOnToLevelOne() {
        CakeGame game = Game.title();
        Game.press('5');
        Game.awaitState(8);
        Game.await("the slot menu", () -> game.panelReady);
        // 8 then 5 picks the second slot, so this record goes under PF2.
        Game.press('8', '5');
        nameEntry();
        Game.press('5');
        Game.await("the name question", () -> game.panelReady);
        Game.press('5');
        Game.awaitState(11);
        Game.press('5');
        Game.awaitState(40);
        Game.await("the tutorial question", () -> game.panelReady);
        Game.press('5');
        Game.awaitState(18);
        // Yes leads to state 18; key 0 there moves on through state 19 to level 1 in state 21.
        Game.press('0');
        Game.awaitState(19);
        Game.awaitState(21);
        assertEquals(1, game.level);
        assertEquals("AAA0000009000000000", store("PF2"));
        tipsToPlay(game);
    }

    /** Pages through the five tips with 8, then skips the level title into play. */
    private static void tipsToPlay(CakeGame game) {
        // Tips show at step -2, and each 8 turns one of the five pages; after the fifth the level
        // title shows at step 2 with the level's target.
        Game.await("the tips", () -> game.step == -2);
        assertTrue(game.showTips);
        for (int page = 0; page < 5; page++) {
            assertEquals(page, tipsPage(game));
            Game.press('8');
        }
        Game.await("the level title", () -> game.step == 2);
        assertFalse(game.showTips);
        assertEquals("Level 1", game.titleLabel.text);
        assertEquals("Target: $300", game.subtitleLabel.text);
        Game.press('5');
        Game.awaitState(22);
    }

    private static void nameEntry() {
        Game.awaitState(9);
        // The entry is ready when its panel is up and no question text shows.
        Game.await("the name entry", () -> Game.game.panelReady && !Game.game.textShown);
        assertEquals("AAA", new String(new char[] {(char) Game.game.nameChars[0], (char) Game.game.nameChars[1],
                (char) Game.game.nameChars[2]}));
    }

    private static String dialogText(CakeGame game) {
        StringBuilder text = new StringBuilder();
        for (TextLabel label : game.dialogLabels) {
            text.append(text.length() > 0 ? " " : "").append(label.text);
        }
        return text.toString();
    }

    private static int tipsPage(CakeGame game) {
        int[] page = new int[1];
        // pageIndex is private and is read on the game's thread, between frames.
        Game.onFrame(() -> page[0] = (Integer) Game.field(game.infoBox, "pageIndex"));
        return page[0];
    }

    private static String store(String key) {
        return GameEngine.openStore("KCH-27").getValue(key);
    }
}
