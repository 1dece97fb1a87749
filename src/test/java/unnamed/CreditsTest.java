/*
 * Moves the title menu down to Credits, opens the credits viewer (state 16), turns its pages with
 * the keys and leaves it back to state 7. creditPages holds the first text label of each page, so
 * the entry after a page bounds that page's last line.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CreditsTest {
    @Test
    public void pagesTurnBothWaysAndStopAtTheFirstAndLastPage() {
        CakeGame game = Game.toTitle(false);
        Game.press('8', '8', '8', '8', '8', '8');
        assertEquals("Credits", game.menuLabels[game.menuIndex].text);
        Game.press('5');
        Game.awaitState(16);
        Game.await("the credits", () -> game.panelReady);
        Game.press('4', '2');
        assertEquals(0, game.menuIndex);
        Game.press('6', '8');
        assertEquals(2, game.menuIndex);
        assertEquals("Producer", firstLine(game));
        // From page 2 these four forward presses would reach page 6, but the page stops at 5, the
        // last one.
        Game.press('6', '8', '6', '8');
        assertEquals(5, game.menuIndex);
        assertEquals("Special thanks to Gina", lastLine(game));
        Game.press('2', '4');
        assertEquals(3, game.menuIndex);
        Game.press('5');
        Game.awaitState(7);
    }

    private static String firstLine(CakeGame game) {
        return game.textLabels[CakeGame.creditPages[game.menuIndex]].text;
    }

    private static String lastLine(CakeGame game) {
        return game.textLabels[CakeGame.creditPages[game.menuIndex + 1] - 1].text;
    }
}
