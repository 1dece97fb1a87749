/*
 * Plays level 1 of a new game in slots 1 and 2, holding customers back by pushing nextSpawnTime
 * ten minutes ahead and letting exactly one in on demand. The first test takes one customer
 * through a whole order: seating, menu, cake, eating, a lost heart, the bill and the dishes. It
 * then checks that dishes hold the closing. The second leaves cakes in an oven, on the tray and in
 * hand while the customer's hearts run out, then checks the penalties and what a retry resets.
 * Timers are moved on by subtracting from their fields on the game's thread, never by waiting them
 * out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest {
    @Test
    public void aCustomerOrdersIsServedPaysAndItsDishesHoldTheClosing() {
        CakeGame game = enterLevel1(0);
        Critter c = letACustomerIn(game);
        holdSpawns(game);
        Formation table = c.slots;
        // seatIndex / 2 picks the key upward from '7', so seats 0 and 1 share '7' and seats 2 and
        // 3 share '8'; the player's spot for a key is its digit minus one, e.g. '7' is spot 6.
        char tableKey = (char) ('7' + c.seatIndex / 2);

        Game.press(tableKey);
        Game.await("the player at the table",
                () -> game.player.phase == 0 && game.player.currentSpot == tableKey - '1');
        Game.await("the customer seated", () -> c.state >= 4);
        assertEquals(2, table.slotStates[c.slot]);
        Game.press(tableKey);
        Game.await("the menu read", () -> c.state == 5);
        // Reading the menu within 3 s earns 10, from a start of 0.
        assertEquals("seen within 3 s", 10, game.money);
        // Pulling idleTimer back 5 s lets the customer finish reading and order without a real
        // wait.
        Game.onFrame(() -> c.idleTimer -= 5000);
        Game.await("the order", () -> c.state == 6);
        assertTrue(c.selector == 1 || c.selector == 2);

        // Cake n bakes in the oven on key 4 - n.
        Marker oven = c.selector == 1 ? game.thirdStation : game.secondStation;
        // For selector 1 this is key '3' and the third station; for selector 2, key '2' and the
        // second station.
        char ovenKey = (char) ('4' - c.selector);
        Game.press(ovenKey);
        bake(oven);
        Game.press(ovenKey);
        Game.await("the cake in hand", () -> game.player.slotA == c.selector);
        assertEquals(1, oven.state);

        // Ageing the order by 6 s makes the serve late, so no bonus is added and money stays 10.
        Game.onFrame(() -> c.stateTimer -= 6000);
        Game.press(tableKey);
        Game.await("the cake served", () -> c.state == 7);
        assertEquals(0, game.player.slotA);
        assertEquals("served after 5 s: no bonus", 10, game.money);
        // progressSteps and attackIntervals are scaled by 1000 here to match the millisecond
        // timers they are subtracted from.
        Game.onFrame(() -> c.idleTimer -= Critter.progressSteps[c.kind] * 1000);
        Game.await("the cake eaten", () -> c.state == 8);
        Game.onFrame(() -> c.attackTimer -= Critter.attackIntervals[c.kind] * 1000);
        Game.await("a heart lost", () -> c.health == 5);
        Game.onFrame(() -> c.stateTimer -= 4000);
        Game.press(tableKey);
        Game.await("the bill", () -> c.state == 10);
        // The bill pays Critter.tips indexed by the hearts left: 5, after one of them was lost.
        assertEquals("the tip of five hearts", 10 + Critter.tips[5], game.money);
        Game.await("the customer gone", () -> c.state == 1);
        assertNull(table.member[c.slot]);
        // The seat's member is cleared, but slot state 3 marks dishes left; taking them sets it to
        // 1.
        assertEquals("dishes left", 3, table.slotStates[c.slot]);

        // Moving to tick 12 ends the day, and five frames then show play, state 22, still going
        // while dishes remain.
        tickTo(game, 12);
        Game.frames(5);
        assertEquals("dishes on the table hold the closing", 22, CakeGame.state);
        Game.press(tableKey);
        Game.await("the dishes in hand", () -> game.player.slotA == 7);
        assertEquals(1, table.slotStates[c.slot]);
        Game.frames(5);
        assertEquals("dishes in hand hold the closing", 22, CakeGame.state);
        // After key 6 the closing goes ahead to the results, state 26.
        Game.press('6');
        Game.awaitState(26);
        assertEquals(1, game.servedCount);
        assertEquals("1", game.servedValueLabel.text);
        assertEquals("0", game.penaltyValueLabel.text);
        assertEquals("$40", game.totalValueLabel.text);
    }

    @Test
    public void closingCostsForOvensTrayAndHandsAndAFailedLevelCanBeRetried() {
        CakeGame game = enterLevel1(1);
        Critter c = letACustomerIn(game);
        // A spawn requested right after the first is not granted: spawnIndex stays 1 because the
        // second customer is due only at tick 3.
        Game.onFrame(() -> game.nextSpawnTime = CakeGame.nowMillis - 1000);
        Game.frames(5);
        assertEquals("the second customer waits for tick 3", 1, game.spawnIndex);
        holdSpawns(game);

        // Bake cake 1, take it, start another, put the first on the tray, then hold cake 2.
        Game.press('3');
        bake(game.thirdStation);
        Game.press('3');
        Game.await("cake 1 in hand", () -> game.player.slotA == 1);
        Game.press('3');
        // Pressing 3 with cake 1 in hand starts another bake in the same oven, so a cake is still
        // in an oven at closing.
        Game.await("the oven busy again", () -> game.thirdStation.state == 2);
        Game.press('4');
        Game.await("cake 1 on the tray", () -> game.turnSlot == 1 && game.player.slotA == 0);
        Game.press('2');
        bake(game.secondStation);
        Game.press('2');
        Game.await("cake 2 in hand", () -> game.player.slotA == 2);

        Game.await("the customer seated", () -> c.state == 4);
        tickTo(game, 12);
        Game.frames(5);
        assertEquals("a customer in the shop holds the closing", 22, CakeGame.state);
        // Each pass pulls attackTimer back one full interval and waits for one heart to go; at 0
        // hearts the level closes by itself.
        while (c.health > 0) {
            int hearts = c.health;
            Game.onFrame(() -> c.attackTimer -= Critter.attackIntervals[c.kind] * 1000);
            Game.await("a heart lost", () -> c.health < hearts);
        }
        Game.awaitState(26);
        // Three penalties of 15 each take money from 0 to -45, shown with the minus before the
        // dollar sign.
        assertEquals(3, game.penaltyCount);
        assertEquals(-45, game.money);
        assertEquals("-$45", game.moneyLabel.text);
        assertEquals("3", game.penaltyValueLabel.text);
        assertEquals("-$45", game.totalValueLabel.text);

        Game.awaitState(32);
        Game.await("the retry menu", () -> game.panelReady);
        // The first retry entry is string 27; choosing it restarts level 1 at tick 1 with the
        // clock, money, penalties, oven, tray and hands all reset.
        assertEquals(game.strings.get(27), game.menuLabels[0].text);
        Game.press('5');
        assertEquals(21, CakeGame.state);
        assertEquals(1, game.level);
        assertEquals(1, game.tick);
        assertEquals(0, clockFrame(game));
        assertEquals(0, game.money);
        assertEquals(0, game.penaltyCount);
        assertEquals(1, game.thirdStation.state);
        assertEquals(0, game.turnSlot);
        assertEquals(0, game.player.slotA);
    }

    /** A new game in the empty slot, into play with no customer let in yet. */
    private static CakeGame enterLevel1(int slot) {
        CakeGame game = Game.title();
        Game.newGame(slot);
        // Holding spawns before the tips are paged through keeps any customer from arriving before
        // the test lets one in.
        holdSpawns(game);
        // Five presses of 8 page through the five tips, as tipsToPlay in NewGameTest does, up to
        // the level title.
        Game.press('8', '8', '8', '8', '8');
        Game.play();
        return game;
    }

    private static void holdSpawns(CakeGame game) {
        // 600000 ms is ten minutes, far beyond any wait in these tests.
        Game.onFrame(() -> game.nextSpawnTime = CakeGame.nowMillis + 600000);
    }

    private static Critter letACustomerIn(CakeGame game) {
        Critter[] in = new Critter[1];
        // A spawn time one second in the past lets a customer in on a coming frame; state 2 is
        // taken as the customer who just came in.
        Game.onFrame(() -> game.nextSpawnTime = CakeGame.nowMillis - 1000);
        Game.await("a customer", () -> {
            for (Critter c : game.critters) {
                if (c.state == 2) {
                    in[0] = c;
                }
            }
            return in[0] != null;
        });
        assertEquals(1, game.spawnIndex);
        // Level 1's first customer must be of kind spawnKinds[1][0].
        assertEquals(CakeGame.spawnKinds[1][0], in[0].kind);
        return in[0];
    }

    private static void bake(Marker oven) {
        Game.await("the cake in the oven", () -> oven.state == 2);
        // Moving startTime back by BAKING_SECONDS in milliseconds finishes the bake, taking the
        // oven from state 2 to 3.
        Game.onFrame(() -> oven.startTime -= Marker.BAKING_SECONDS * 1000);
        Game.await("the cake ready", () -> oven.state == 3);
    }

    /** Moves the day clock on tick by tick; the clock on the wall follows. */
    private static void tickTo(CakeGame game, int tick) {
        while (game.tick < tick) {
            int next = game.tick + 1;
            // Pulling intervalStart back one spawnIntervals[1] period in milliseconds brings the
            // next tick, and the wall clock's frame then reads tick - 1.
            Game.onFrame(() -> game.intervalStart -= CakeGame.spawnIntervals[1] * 1000);
            Game.await("tick " + next, () -> game.tick >= next);
            assertEquals(game.tick - 1, clockFrame(game));
        }
        assertTrue(game.dayOver);
    }

    private static int clockFrame(CakeGame game) {
        // The clock sprite keeps its frame private.
        return (Integer) Game.field(game.clockSprite, "frame");
    }
}
