/*
 * Plays level 1 with the game's key and frame helpers to check pausing. Resuming must move every
 * running timer of the oven, a critter and the player forward by the time spent paused, and
 * another screen over the canvas must pause play too. The pause menu's entries must also lead on.
 * A second test types two digit codes on the pause menu: one changes the walking speed, the other
 * clears the level and writes to the KCH-27 store. Each test starts a new game in its own slot
 * through enterLevel1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
    @Test
    public void resumeShiftsTheRunningTimersByThePauseAndTheMenuLeadsOn() {
        CakeGame game = enterLevel1(0);
        Marker oven = game.thirdStation;
        Critter critter = game.critters[2];
        Game.press('3');
        // The oven must reach state 2 before the pause, because after resuming the test expects to
        // find it still in state 2.
        Game.await("a cake baking", () -> oven.state == 2);
        Game.press('*');
        assertEquals(23, CakeGame.state);
        assertEquals(game.strings.get(23), game.menuLabels[game.menuIndex].text);

        long[] before = new long[6];
        // Moving pauseStart back 60000 ms inside one frame makes the pause look a minute long. The
        // timers are read in that same frame, so nothing changes them before the resume.
        Game.onFrame(() -> {
            game.pauseStart -= 60000;
            before[0] = oven.startTime;
            before[1] = critter.attackTimer;
            before[2] = critter.idleTimer;
            before[3] = critter.stateTimer;
            before[4] = critter.lastTick;
            before[5] = game.player.time;
        });
        Game.press('5');
        assertEquals(22, CakeGame.state);
        // The shift is the 60000 ms added to pauseStart plus the few real milliseconds the test
        // took, so it falls between 60000 and 70000. Every other timer must then get exactly the
        // same shift.
        long shift = oven.startTime - before[0];
        assertTrue("shifted by " + shift, shift >= 60000 && shift < 70000);
        assertEquals(shift, critter.attackTimer - before[1]);
        assertEquals(shift, critter.idleTimer - before[2]);
        assertEquals(shift, critter.stateTimer - before[3]);
        assertEquals(shift, critter.lastTick - before[4]);
        assertEquals(shift, game.player.time - before[5]);
        // A few frames later the oven is still in state 2, so the minute of pause was not counted
        // as baking time.
        Game.frames(3);
        assertEquals("the pause did not bake the cake", 2, oven.state);

        // Another screen over the canvas, as an incoming call does, pauses play.
        Game.onFrame(() -> game.display.setCurrent(new Form("")));
        // Setting another Displayable hides the canvas, and the game enters state 23 without a key
        // press. The canvas is put back before 5 resumes play.
        Game.await("the pause menu", () -> CakeGame.state == 23);
        Game.onFrame(() -> game.display.setCurrent(game.canvas));
        Game.press('5');
        assertEquals(22, CakeGame.state);

        Game.press('#');
        assertEquals(23, CakeGame.state);
        // Two steps down select the entry labelled string 25. Choosing it shows a text with string
        // 22, and closing that text returns to the menu in state 23 with soundOn still true.
        Game.press('8', '8');
        assertEquals(game.strings.get(25), game.menuLabels[game.menuIndex].text);
        Game.press('5');
        assertTrue(game.textShown);
        assertEquals(game.strings.get(22), game.dialogLabels[0].text);
        Game.press('5');
        assertFalse(game.textShown);
        assertTrue(game.soundOn);
        assertEquals(23, CakeGame.state);
        // One step up selects the entry labelled string 24, and choosing it leads to state 7.
        Game.press('2');
        assertEquals(game.strings.get(24), game.menuLabels[game.menuIndex].text);
        Game.press('5');
        assertEquals(7, CakeGame.state);
    }

    @Test
    public void cheatCodesDoubleTheWalkAndClearTheLevel() {
        CakeGame game = enterLevel1(1);
        Game.press('*');
        // On the pause menu this digit sequence sets secondCheatOn, and the ticker then shows
        // string 15 once its state reaches 3.
        Game.press('9', '2', '3', '2', '7', '8');
        assertTrue(game.secondCheatOn);
        Game.await("the cheat notice", () -> game.tickerState[0] == 3);
        assertEquals(game.strings.get(15), game.totalCaptionLabel.text);
        // The digits 2 and 8 of the code moved the menu to Exit; 8 wraps round to Resume.
        Game.press('8', '5');
        assertEquals(22, CakeGame.state);
        Game.press('3');
        Game.await("the player walking", () -> game.player.phase == 1);
        assertEquals(12, game.player.speed);

        Game.press('*');
        // The second code ends the level: the state becomes 21 at level 2, secondCheatOn goes off,
        // and characters 4 and 5 of the PF2 record read 01.
        Game.press('6', '2', '2', '3', '7', '2');
        assertEquals(21, CakeGame.state);
        assertEquals(2, game.level);
        assertFalse(game.secondCheatOn);
        assertEquals("01", GameEngine.openStore("KCH-27").getValue("PF2").substring(4, 6));
    }

    /** A new game in the empty slot, into play. */
    private static CakeGame enterLevel1(int slot) {
        CakeGame game = Game.title();
        Game.newGame(slot);
        Game.press('8', '8', '8', '8', '8');
        Game.play();
        return game;
    }
}
