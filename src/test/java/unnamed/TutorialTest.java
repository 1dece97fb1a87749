package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {
    @Test
    public void onlyTheHintedKeyCountsAndZeroLeavesForTheTitle() {
        CakeGame game = Game.toTitle(false);
        Game.press('8');
        assertEquals("Tutorial", game.menuLabels[game.menuIndex].text);
        Game.press('5');
        Game.awaitState(18);
        // Leaving the tutorial returns to state 7, the title.
        assertEquals(7, CakeGame.resumeState);
        assertEquals(0, page(game));

        // Before the first hint no key moves the player.
        Game.press('8');
        // Spot 4 is where the player starts.
        assertIdle(game, 4);

        // The first customer sits: page 2, hint 8. Another key does nothing, 8 walks to her table.
        Game.await("hint 8", () -> game.tutorialStep == 4);
        assertEquals(1, page(game));
        assertEquals(8, game.hintSpot);
        Game.press('2');
        assertIdle(game, 4);
        assertTrue(game.awaitingKey);
        Game.press('8');
        assertFalse(game.awaitingKey);
        // The hinted key 8 ends with currentSpot 7.
        Game.await("the player at table 8", () -> game.player.currentSpot == 7 && game.player.phase == 0);

        // She orders cake 2: page 3, hint 2. Key 2 puts a cake in the second oven.
        Game.await("hint 2", () -> game.tutorialStep == 7);
        assertEquals(2, page(game));
        assertEquals(2, game.critters[2].selector);
        Game.press('2');
        Game.await("the second oven baking", () -> game.secondStation.state == 2);
        // Moving startTime back the whole baking time makes the cake ready on the next check.
        Game.onFrame(() -> game.secondStation.startTime -= Marker.BAKING_SECONDS * 1000);

        // The cake is ready: page 4, hint 2 takes it out, hint 8 serves it: page 5.
        Game.await("the cake ready", () -> game.tutorialStep == 9);
        assertEquals(3, page(game));
        Game.press('2');
        Game.await("the cake in hand", () -> game.player.slotA == 2);
        Game.await("hint 8", () -> game.tutorialStep == 10 && game.hintSpot == 8);
        Game.press('8');
        Game.await("the cake served", () -> game.tutorialStep == 11);
        // Serving the cake puts the customer in state 7.
        assertEquals(7, game.critters[2].state);
        assertEquals(4, page(game));

        // 0 leaves the tutorial and goes to the title.
        Game.press('0');
        Game.awaitState(7);
        Game.await("the title menu", () -> game.panelReady);
        assertEquals("Play", game.menuLabels[0].text);
    }

    /** The player stands at the spot with nothing queued, a frame after the key. */
    private static void assertIdle(CakeGame game, int spot) {
        // An empty frame lets the game handle the key before the checks.
        Game.onFrame(() -> { });
        assertEquals(spot, game.player.targetSpot);
        for (int place : game.player.queue) {
            // -1 marks an empty place in the queue.
            assertEquals(-1, place);
        }
    }

    private static int page(CakeGame game) {
        // pageIndex counts from 0, so the page 2 of the comments is index 1.
        return (Integer) Game.field(game.infoBox, "pageIndex");
    }
}
