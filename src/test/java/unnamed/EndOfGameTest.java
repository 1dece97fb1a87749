/*
 * Continues a save slot recorded at level 11, clears level 12 with the pause menu's cheat and
 * follows the ending: the end panel (27), the earned text (28), the cards (29), the recipient's
 * name (30) and the saved card (36), then back to 7. A slot whose record already holds a card goes
 * from the end panel straight to 7. Each test reads the record back from store KCH-27.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndOfGameTest {
    @Test
    public void clearingLevelTwelveEndsTheGameAndSavesTheChosenCardAndRecipient() {
        CakeGame game = Game.title();
        clearLastLevel(game, 0, "ABC0" + "11" + "000" + "9" + "0" + "00000000");
        assertEquals("The End", game.titleLabel.text);
        Game.await("the end panel", () -> game.step == 1);
        Game.press('8');
        Game.awaitState(28);
        assertTrue(game.textLabels[0].text.startsWith("You have earned"));
        Game.press('5');
        Game.awaitState(29);
        Game.await("the cards", () -> game.step == 1);
        // Cards 1 to 4 each have their portrait loaded before one is picked.
        for (int card = 1; card <= 4; card++) {
            assertNotNull(game.portraitImages[card]);
        }
        // 4 wraps to the last card, 8 back to the first, 6 picks card 2
        Game.press('4', '8', '6', '5');
        Game.awaitState(30);
        assertEquals(2, game.cardChoice);

        // 2 turns the first A into Z; 4 wraps to the third letter, 8 makes it B; 6 6 wraps round
        // to the second letter, 8 8 makes it C
        Game.press('2', '4', '8', '6', '6', '8', '8', '5');
        assertTrue(game.textShown);
        StringBuilder question = new StringBuilder();
        for (TextLabel label : game.dialogLabels) {
            question.append(label.text).append(' ');
        }
        assertEquals("Send the card to ZCB?", question.toString().trim());
        // 6 then 5 turns the question down: the game stays in state 30 and recipientName is still
        // 000.
        Game.press('6', '5');
        assertEquals(30, CakeGame.state);
        assertEquals("000", game.recipientName);
        Game.press('5', '5');
        Game.awaitState(36);
        assertEquals("Card saved", game.titleLabel.text);
        // The record keeps its other fields; the level goes from 11 to 12, the name from 000 to
        // ZCB and the card digit from 9 to 2.
        assertEquals("ABC0" + "12" + "ZCB" + "2" + "0" + "00000000",
                GameEngine.openStore("KCH-27").getValue("PF1"));
        Game.await("the card saved panel", () -> game.step == 1);
        // With counter set to 1, the test expects the game to leave the saved panel for state 7.
        Game.onFrame(() -> game.counter = 1);
        Game.awaitState(7);
    }

    @Test
    public void aSlotThatHasACardGoesFromTheEndStraightToTheTitle() {
        CakeGame game = Game.title();
        clearLastLevel(game, 1, "DEF1" + "11" + "XYZ" + "3" + "0" + "00000000");
        Game.await("the end panel", () -> game.step == 1);
        Game.press('8');
        Game.awaitState(7);
        assertEquals("DEF1" + "12" + "XYZ" + "3" + "0" + "00000000",
                GameEngine.openStore("KCH-27").getValue("PF2"));
    }

    /** Continues the slot saved at level 11 and clears level 12 with the pause menu's cheat. */
    private static void clearLastLevel(CakeGame game, int slot, String record) {
        Game.continueSlot(slot, record);
        assertEquals(12, game.level);
        Game.clearLevel();
        assertEquals(27, CakeGame.state);
    }
}
