/*
 * Drives Critter customers and Formation tables on the game's thread, with CakeGame.nowMillis set
 * by hand. walker brings a new customer from the door until it sits or waits. run plays frames
 * until the state changes. orders and wants check which cake a customer picks against the cakes
 * that other customers have already ordered.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Critter (the customers) and Formation (the tables), run on the game's thread at its sound question. */
public class CustomerRulesTest {
    private static CakeGame game;
    private static Graphics g;

    @BeforeClass
    public static void startGame() {
        game = Game.start();
        Game.awaitState(3);
        Game.onFrame(() -> {
            game.moneyLabel = new TextLabel();
            // loadAssets gives the effects their images in play; without one a sprite never runs.
            Image blank = Image.createImage(240, 60);
            for (int i = 0; i < game.customerImages.length; i++) {
                game.customerImages[i] = blank;
            }
            // paintEffects in run draws on this 240 by 320 offscreen image.
            g = Image.createImage(240, 320).getGraphics();
        });
    }

    @Test
    public void tableSetupPicksTheColumnAndArmsWhenASlotIsOne() {
        Formation table = new Formation(game);
        // The first argument picks the column: 7, 8 and 9 give slotX 37, 112 and 187, 75 apart,
        // and icons from rows 0, 2 and 4 of dotOffsetsSmall; a table is armed in each case where a
        // slot is given 1.
        table.setup(7, 0, 1);
        assertEquals(37, table.slotX);
        assertEquals(CakeGame.dotOffsetsSmall[0][0], table.iconX);
        assertTrue(table.armed);
        table.member[0] = new Critter(game);
        table.setup(8, 3, 0);
        assertEquals(112, table.slotX);
        assertEquals(CakeGame.dotOffsetsSmall[2][0], table.iconX);
        assertFalse("dishes (3) do not arm a table", table.armed);
        assertNull(table.member[0]);
        table.setup(9, 1, 0);
        assertEquals(187, table.slotX);
        assertEquals(CakeGame.dotOffsetsSmall[4][0], table.iconX);
        assertTrue(table.armed);
        // 4 is outside 7 to 9, so slotX keeps its last column, the table is not armed and seat 0
        // holds 0.
        table.setup(4, 0, 0);
        assertEquals(187, table.slotX);
        assertFalse(table.armed);
        assertEquals(0, table.slotStates[0]);
    }

    @Test
    public void customerWalksToAFreeSeatLosesHeartsAndLeavesAtZero() {
        Game.onFrame(() -> {
            Formation table = new Formation(game);
            table.setup(7, 1, 1);
            // Customer 0 of kind 2 sits straight away, because seat 0 is free (1).
            Critter c = walker(table, 0, 2);
            assertEquals(4, c.state);
            assertEquals(Cursor.positions[20][0], c.posX);
            assertEquals(Cursor.positions[20][1], c.posY);
            assertEquals(2, table.slotStates[0]);
            assertSame(c, table.member[0]);

            long hit = c.attackTimer;
            CakeGame.nowMillis = hit + 6999;
            c.update();
            assertEquals(6, c.health);
            for (int health = 5; health >= 0; health--) {
                // Each step sets the clock one kind-2 interval past the current attackTimer and
                // expects exactly one heart less, from 5 down to 0.
                CakeGame.nowMillis = c.attackTimer + Critter.attackIntervals[2] * 1000;
                c.update();
                assertEquals(health, c.health);
            }
            // From 0 hearts the customer goes to state 9, then to 11, which frees the seat, then
            // to 1, back at the door at positions[16].
            assertEquals(9, c.state);
            assertEquals(11, run(c, 9));
            assertEquals("the seat is free again", 1, table.slotStates[0]);
            assertNull(table.member[0]);
            assertEquals(1, run(c, 11));
            assertEquals(Cursor.positions[16][0], c.posX);
            assertEquals(Cursor.positions[16][1], c.posY);
        });
    }

    @Test
    public void customerWaitsWhileDishesAreOnTheSeatThenSits() {
        Game.onFrame(() -> {
            Formation table = new Formation(game);
            // Seat 0 holds dishes (3), so customer 2, who is given seat 0, stops in state 3 and
            // waits.
            table.setup(8, 3, 1);
            Critter c = walker(table, 2, 3);
            assertEquals(3, c.state);
            long waiting = c.attackTimer;
            // Waiting costs a heart at 15000 ms but not at 14999, and the customer keeps waiting.
            CakeGame.nowMillis = waiting + 14999;
            c.update();
            assertEquals(6, c.health);
            CakeGame.nowMillis = waiting + 15000;
            c.update();
            assertEquals(5, c.health);
            assertEquals(3, c.state);
            // Once seat 0 is free, the next update seats the customer (state 4) and marks the seat
            // taken (2).
            table.slotStates[0] = 1;
            c.update();
            assertEquals(4, c.state);
            assertEquals(2, table.slotStates[0]);
            assertSame(c, table.member[0]);
        });
    }

    @Test
    public void servedDishesTipByHeartsPlusOneWithinThreeSeconds() {
        Game.onFrame(() -> {
            // hearts, ms from the end of the meal to the dishes being taken, hearts then
            int[][] cases = {{3, 4000, 3}, {3, 3999, 4}, {6, 0, 6}};
            for (int[] k : cases) {
                Formation table = new Formation(game);
                table.setup(9, 1, 1);
                Critter c = walker(table, 5, 0);
                // State 8 leaves dishes (3) on seat 1; the time until setState(10) is counted from
                // stateTimer.
                c.setState(8);
                assertEquals(3, table.slotStates[1]);
                c.health = k[0];
                int money = game.money;
                CakeGame.nowMillis = c.stateTimer + k[1];
                c.setState(10);
                assertEquals(k[2], c.health);
                // The tip is tips indexed by the hearts after any bonus, so 3 hearts plus 1 pays
                // tips[4].
                assertEquals(Critter.tips[k[2]], game.money - money);
                assertEquals(11, run(c, 10));
                assertEquals("the dishes stay", 3, table.slotStates[1]);
                assertNull(table.member[1]);
            }
        });
    }

    @Test
    public void orderPicksACakeTheOvensMakeAndAtMostTwoAlike() {
        Game.onFrame(() -> {
            // The game's customers and oven count are replaced here and restored in finally,
            // because which cake is ordered depends on game.critters and game.stationCount.
            Critter[] saved = game.critters;
            int stations = game.stationCount;
            Formation[] tables = {new Formation(game), new Formation(game), new Formation(game)};
            game.critters = new Critter[6];
            for (int i = 0; i < 6; i++) {
                // Customers 0 to 5 sit two to a table, with i / 2 picking the table.
                tables[i / 2].setup(7 + i / 2, 1, 1);
                game.critters[i] = new Critter(game);
                game.critters[i].init(tables[i / 2], i);
            }
            try {
                Critter c = game.critters[5];
                c.setState(5);
                CakeGame.nowMillis = c.idleTimer + 4999;
                c.update();
                assertEquals(5, c.state);

                game.stationCount = 2;
                assertEquals(new HashSet<>(java.util.Arrays.asList(1, 2)), orders(c, 40));
                game.stationCount = 3;
                assertTrue(orders(c, 60).contains(3));
                // Customers 0 and 1 want cake 1, and 2 and 3 want cake 2; with two of each already
                // taken, only 3 is left.
                wants(0, 1);
                wants(1, 1);
                wants(2, 2);
                wants(3, 2);
                assertEquals(java.util.Collections.singleton(3), orders(c, 20));
                game.stationCount = 2;
                // With two ovens and cakes 1 and 3 each wanted twice, only 2 can be ordered.
                wants(2, 3);
                wants(3, 3);
                assertEquals(java.util.Collections.singleton(2), orders(c, 20));
            } finally {
                game.critters = saved;
                game.stationCount = stations;
            }
        });
    }

    private static void wants(int index, int cake) {
        game.critters[index].selector = cake;
        game.critters[index].setState(6);
    }

    /** The cakes critter c orders in state 5 over the given number of orders. */
    private static Set<Integer> orders(Critter c, int times) {
        Set<Integer> cakes = new HashSet<>();
        for (int i = 0; i < times; i++) {
            c.setState(5);
            // Each pass restarts state 5 and sets the clock exactly at the 5000 ms mark, so one
            // update places the order.
            CakeGame.nowMillis = c.idleTimer + 5000;
            c.update();
            assertEquals(6, c.state);
            cakes.add(c.selector);
        }
        return cakes;
    }

    /** A new customer of this kind walked from the door until it leaves state 2. */
    private static Critter walker(Formation table, int index, int kind) {
        Critter c = new Critter(game);
        c.init(table, index);
        assertEquals(1, c.state);
        c.setKind(kind);
        assertEquals(2, c.state);
        // corner is the x of the route's spot routes[index][1]; whenever the customer is off the
        // door's row, it must be in this column.
        int corner = Cursor.positions[Critter.routes[index][1]][0];
        for (int step = 0; c.state == 2; step++) {
            assertTrue("still walking", step < 100);
            int x = c.posX;
            int y = c.posY;
            // Each 50 ms step runs two updates and may move at most moveSpeeds[kind] in x and y
            // together.
            CakeGame.nowMillis += 50;
            c.update();
            c.update();
            assertTrue(Math.abs(c.posX - x) + Math.abs(c.posY - y) <= Critter.moveSpeeds[kind]);
            assertTrue("along the door's row, then down",
                    c.posY == Cursor.positions[16][1] || c.posX == corner);
        }
        return c;
    }

    /** Runs frames (update, then paint) while the critter stays in this state; its next state. */
    private static int run(Critter c, int state) {
        for (int frame = 0; c.state == state; frame++) {
            assertTrue("stuck in state " + state, frame < 200);
            CakeGame.nowMillis += 50;
            c.update();
            c.paintEffects(g);
        }
        return c.state;
    }
}
