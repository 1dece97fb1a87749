/*
 * Drives a Cursor and the game's Marker ovens by hand inside Game.onFrame blocks, setting
 * CakeGame.nowMillis directly so each timing is exact. walk queues a spot and updates in 50 ms
 * steps until the walking phase 1 ends. The tests cover the six-slot move queue, taking cakes out
 * of ovens into the two hands, oven timing, and throwing things in the trash at spot 6.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Cursor (the player) with the game's ovens, run on the game's thread at its sound question. */
public class CursorRulesTest {
    private static CakeGame game;

    @BeforeClass
    public static void startGame() {
        game = Game.start();
        Game.awaitState(3);
        // A fresh money label and three tables are put in place before any test runs; the trash
        // test sets up formations[0].
        Game.onFrame(() -> {
            game.moneyLabel = new TextLabel();
            game.formations = new Formation[] {new Formation(game), new Formation(game), new Formation(game)};
        });
    }

    @Test
    public void queueHoldsSixMovesAndAnIdleTickTakesOne() {
        Game.onFrame(() -> {
            Cursor c = player();
            // Seven moves go in; the seventh, 8, finds all six slots full and is not kept.
            for (int spot = 0; spot < 7; spot++) {
                c.queueMove(spot == 6 ? 8 : spot);
            }
            assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5}, c.queue);
            // An idle player takes the move at queueHead, starts walking (phase 1) to spot 0 and
            // marks the taken slot -1.
            c.update();
            assertEquals(1, c.phase);
            assertEquals(0, c.targetSpot);
            assertEquals(1, c.queueHead);
            assertEquals(-1, c.queue[0]);
            CakeGame.nowMillis += 50;
            c.update();
            assertEquals("a walking player takes no move", 1, c.queueHead);
            assertEquals(1, c.queue[1]);
            // The new move lands in slot 0, the one just freed, so writing wraps round behind
            // reading as in a ring.
            c.queueMove(8);
            assertArrayEquals(new int[] {8, 1, 2, 3, 4, 5}, c.queue);
        });
    }

    @Test
    public void ovenIsEmptiedOnlyIntoAFreeHandAFirstThenB() {
        Game.onFrame(() -> {
            Cursor c = player();
            Marker oven = game.secondStation;
            // Oven index 1 stands at the second spot, which walk(c, 2) reaches as currentSpot 1.
            oven.start(1);
            walk(c, 2);
            assertEquals("the empty oven gets a cake", 2, oven.state);
            oven.setState(3);
            walk(c, 2);
            assertEquals(2, c.slotA);
            assertEquals(0, c.slotB);
            assertEquals(1, oven.state);
            oven.setState(3);
            walk(c, 2);
            assertEquals(2, c.slotB);
            assertEquals(1, oven.state);
            oven.setState(3);
            walk(c, 2);
            assertEquals("no free hand", 3, oven.state);
            oven.setState(4);
            walk(c, 2);
            assertEquals(4, oven.state);
            assertEquals(2, c.slotA);
            assertEquals(2, c.slotB);
        });
    }

    @Test
    public void ovenBakesAndThenBurnsOnItsOwnTimeFromItsLastChange() {
        Game.onFrame(() -> {
            Marker oven = game.firstStation;
            oven.start(0);
            oven.setState(2);
            long start = oven.startTime;
            // BAKING_SECONDS is 6, so 5999 ms after startTime the cake still bakes and 6000 ms
            // makes it ready.
            CakeGame.nowMillis = start + Marker.BAKING_SECONDS * 1000 - 1;
            oven.tick();
            assertEquals(2, oven.state);
            CakeGame.nowMillis = start + Marker.BAKING_SECONDS * 1000;
            oven.tick();
            assertEquals(3, oven.state);
            // setState(3) reset startTime to the 6000 ms mark, so burning counts from there: 9999
            // ms more keeps the cake ready and the next millisecond burns it.
            CakeGame.nowMillis += Marker.BURNING_SECONDS * 1000 - 1;
            oven.tick();
            assertEquals(3, oven.state);
            CakeGame.nowMillis += 1;
            oven.tick();
            assertEquals(4, oven.state);
            CakeGame.nowMillis += 60000;
            oven.tick();
            assertEquals("burnt stays burnt", 4, oven.state);
        });
    }

    @Test
    public void trashCostsFifteenForABurntCakeAndCountsDishes() {
        Game.onFrame(() -> {
            Cursor c = player();
            Marker oven = game.thirdStation;
            oven.start(2);
            oven.setState(4);
            walk(c, 3);
            assertEquals("burnt cake of the third oven", 4, c.slotA);
            assertEquals(1, oven.state);
            int money = game.money;
            int penalties = game.penaltyCount;
            // hintTimer is zeroed first, so the 60 seen after the throw can only come from the
            // throw.
            game.hintTimer = 0;
            walk(c, 6);
            assertEquals(0, c.slotA);
            assertEquals(money - 15, game.money);
            assertEquals(penalties + 1, game.penaltyCount);
            assertEquals(60, game.hintTimer);

            oven.setState(3);
            walk(c, 3);
            assertEquals(1, c.slotA);
            walk(c, 6);
            assertEquals("a good cake is kept on the way past", 1, c.slotA);
            walk(c, 6);
            assertEquals("and thrown away on a second 6", 0, c.slotA);
            // Each of the two throws costs 15, a good cake the same as a burnt one.
            assertEquals(money - 30, game.money);
            assertEquals(penalties + 2, game.penaltyCount);

            Formation table = game.formations[0];
            // Seat 0 of this table is given dishes (state 3), so walking to spot 7 picks them up.
            table.setup(7, 1, 0);
            table.slotStates[0] = 3;
            int served = game.servedCount;
            walk(c, 7);
            assertEquals(7, c.slotA);
            assertEquals(1, table.slotStates[0]);
            // Dishes in the trash count as served and cost nothing.
            walk(c, 6);
            assertEquals(0, c.slotA);
            assertEquals(served + 1, game.servedCount);
            assertEquals(money - 30, game.money);
        });
    }

    private static Cursor player() {
        Cursor c = new Cursor(game);
        c.setStage(0);
        return c;
    }

    /** Presses the spot's key (queues spot - 1) and runs the player's ticks until it has arrived. */
    private static void walk(Cursor c, int spot) {
        c.queueMove(spot - 1);
        c.update();
        // The 500-tick limit turns a player that never arrives into a failure instead of an
        // endless loop.
        for (int tick = 0; c.phase == 1; tick++) {
            assertTrue("still walking to " + spot, tick < 500);
            CakeGame.nowMillis += 50;
            c.update();
        }
        assertEquals(spot - 1, c.currentSpot);
    }
}
