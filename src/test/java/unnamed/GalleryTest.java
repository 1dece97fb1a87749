/*
 * Continues a saved slot at level 4, clears it with the pause-menu cheat, and checks that key G in
 * the store gets '1' as its second character. It then opens Gallery, four presses down the title
 * menu, where page 2 shows BOB with an image while pages 1, 3 and 4 stay locked. Key 6 steps
 * forward and 4 back, wrapping at both ends, and 5 goes back to the title menu, state 7.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GalleryTest {
    @Test
    public void clearingLevelFourUnlocksBobWhoseGalleryPageShowsWhileOthersStayLocked() {
        CakeGame game = Game.toTitle(false);
        // A record that, as asserted next, continues play at level 4.
        Game.continueSlot(0, "ABC0" + "03" + "000" + "9" + "0" + "00000000");
        assertEquals(4, game.level);
        Game.clearLevel();
        assertEquals(38, CakeGame.state);
        assertEquals('1', GameEngine.openStore("KCH-27").getValue("G").charAt(1));
        Game.await("the unlock notice", () -> game.step == 1);
        // Pulling markTime back 2000 ms cuts the notice's wait short, so the next level's title
        // comes up for Game.play to skip.
        Game.onFrame(() -> game.markTime -= 2000);
        Game.play();
        Game.title();

        Game.press('8', '8', '8');
        assertEquals("Gallery", game.menuLabels[game.menuIndex].text);
        Game.press('5');
        Game.awaitState(37);
        assertEquals("Gallery 1", game.titleLabel.text);
        assertTrue(game.textLabels[0].text.startsWith("This character"));
        assertNull(game.unlockImages[0]);
        Game.press('6');
        assertEquals("BOB", game.titleLabel.text);
        assertNotNull(game.unlockImages[1]);
        assertTrue(page(game), page(game).startsWith("Bob carries"));
        Game.press('6');
        assertEquals("Gallery 3", game.titleLabel.text);
        // From page 3, two more presses of 6 pass page 4 and wrap round to page 1.
        Game.press('6', '6');
        assertEquals("Gallery 1", game.titleLabel.text);
        Game.press('4');
        assertEquals("Gallery 4", game.titleLabel.text);
        Game.press('4', '4');
        assertEquals("BOB", game.titleLabel.text);
        assertTrue(page(game), page(game).startsWith("Bob carries"));
        Game.press('5');
        Game.awaitState(7);
    }

    private static String page(CakeGame game) {
        // The info box keeps its pages and current index private, so both are read by reflection.
        return ((String[]) Game.field(game.infoBox, "pages"))[(Integer) Game.field(game.infoBox, "pageIndex")];
    }
}
