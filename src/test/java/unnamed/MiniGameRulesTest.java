/*
 * Builds a GameScreen on the game's thread, then calls its handleKey and update directly. Its
 * private counters are read and set by reflection to check scoring against the cake's height, the
 * decay of progress over time, how difficulty steps up and how a FrameAnimator lane moves. The
 * class setup only brings the emulated game to the title menu, which GameScreen's constructor is
 * given.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameScreen's scoring and FrameAnimator's lanes; their counters and timers are private. */
public class MiniGameRulesTest {
    private static CakeGame game;

    @BeforeClass
    public static void toTitle() {
        game = Game.toTitle(false);
    }

    @Test
    public void hitScoresAndFillsUpToOneHundredMissesAndLateKeysCostFive() {
        GameScreen screen = playing();
        FrameAnimator lane = ((FrameAnimator[]) Game.field(screen, "lanes"))[0];
        int trackY = (Integer) Game.field(screen, "trackY");
        // Progress starts at 100. The key matching a lane is '4' plus its level, so LEVEL_MIN
        // takes '4'. At trackY - 94 the cake is one pixel short and the key counts as a miss of 5.
        lane.state = FrameAnimator.STATE_IDLE;
        lane.level = FrameAnimator.LEVEL_MIN;
        lane.y = trackY - 94;
        screen.handleKey('4');
        assertEquals("the cake is still too low", 95, Game.field(screen, "progress"));
        lane.y = trackY - 95;
        // At trackY - 95 the cake is in reach, but '6' does not match LEVEL_MIN: another 5 off,
        // and the lane stays IDLE.
        screen.handleKey('6');
        assertEquals(90, Game.field(screen, "progress"));
        assertEquals(FrameAnimator.STATE_IDLE, lane.state);
        screen.handleKey('4');
        assertEquals(1, screen.score);
        assertEquals(95, Game.field(screen, "progress"));
        assertEquals(FrameAnimator.STATE_DOWN, lane.state);
        // The lane is DOWN after the hit, so the same key again is a late key and costs 5.
        screen.handleKey('4');
        assertEquals("one cake scores once", 1, screen.score);
        assertEquals(90, Game.field(screen, "progress"));

        // canMove is set again so the next key is judged; 96 + 5 is capped at 100.
        Game.setField(screen, "canMove", true);
        Game.setField(screen, "progress", 96);
        lane.level = FrameAnimator.LEVEL_MAX;
        screen.handleKey('6');
        assertEquals(2, screen.score);
        assertEquals(100, Game.field(screen, "progress"));

        // With the decay clock fresh, the update only judges the lane: WAIT counts as a miss,
        // costs 5 and moves play to lane 1.
        Game.setField(screen, "lastDecayTime", System.currentTimeMillis());
        lane.state = FrameAnimator.STATE_WAIT;
        screen.update();
        assertEquals("a cake that rose past is a miss", 95, Game.field(screen, "progress"));
        assertEquals(1, Game.field(screen, "currentLane"));

        Game.setField(screen, "progress", 4);
        // 1001 ms past lastDecayTime lets the update take one decay step: from 4 it reaches 0 and
        // phase stays 1; the next step would go below zero.
        Game.setField(screen, "lastDecayTime", System.currentTimeMillis() - 1001);
        screen.update();
        assertEquals(0, Game.field(screen, "progress"));
        assertEquals(1, screen.phase);
        Game.setField(screen, "lastDecayTime", System.currentTimeMillis() - 1001);
        screen.update();
        assertEquals("below zero ends the game", 2, screen.phase);
    }

    @Test
    public void difficultyStepsUpOneLevelAnUpdate() {
        GameScreen screen = playing();
        FrameAnimator[] lanes = (FrameAnimator[]) Game.field(screen, "lanes");
        // Score 12 sets a target of 4 and difficulty climbs to it one level per update: 3, 4, then
        // stays at 4.
        screen.score = 12;
        int[] expected = {3, 4, 4};
        for (int level : expected) {
            screen.update();
            assertEquals(level, Game.field(screen, "difficulty"));
        }
        // Score 60 lifts the target past the cap: difficulty climbs one a call from 5 to 10, stays
        // at 10, and every lane's speed is then 10.
        screen.score = 60;
        for (int level = 5; level <= 11; level++) {
            screen.update();
            assertEquals(Math.min(level, 10), Game.field(screen, "difficulty"));
        }
        for (FrameAnimator lane : lanes) {
            assertEquals(10, lane.speed);
        }
        assertEquals(1, screen.phase);
    }

    @Test
    public void laneRisesBySpeedToItsTargetThenWaitsAndResetsAfterTheHold() {
        FrameAnimator lane = new FrameAnimator();
        // A 160-pixel-wide image gives 40-pixel frames.
        lane.setImage(Image.createImage(160, 30));
        assertEquals(40, lane.frameWidth);
        lane.setup(300, 240, 200);
        assertEquals(FrameAnimator.STATE_UP, lane.state);
        lane.update();
        // Right after setup the lane is UP at y 300, and UP does not move.
        assertEquals("an UP lane stands still", 300, lane.y);

        lane.state = FrameAnimator.STATE_IDLE;
        lane.speed = 7;
        // In IDLE, y falls by speed each update: fifteen steps of 7 take it from 300 to 195, and
        // the next update sets WAIT and puts y back at 300.
        for (int y = 293; y >= 195; y -= 7) {
            lane.update();
            assertEquals(y, lane.y);
        }
        lane.update();
        assertEquals(FrameAnimator.STATE_WAIT, lane.state);
        assertEquals(300, lane.y);
        lane.update();
        assertEquals(FrameAnimator.STATE_WAIT, lane.state);
        // WAIT holds for about 3 s: moving countDownTime back 3001 ms lets the next update switch
        // to UP.
        Game.setField(lane, "countDownTime", (Long) Game.field(lane, "countDownTime") - 3001);
        lane.update();
        assertEquals(FrameAnimator.STATE_UP, lane.state);

        // beginHold shows as DOWN on the next update; the same 3 s countdown then returns the lane
        // to UP at y 300.
        lane.beginHold();
        lane.update();
        assertEquals(FrameAnimator.STATE_DOWN, lane.state);
        Game.setField(lane, "countDownTime", (Long) Game.field(lane, "countDownTime") - 3001);
        lane.update();
        assertEquals(FrameAnimator.STATE_UP, lane.state);
        assertEquals(300, lane.y);

        Set<Integer> levels = new HashSet<>();
        // reset picks the level from three values, never 3; sixty calls are taken as enough to see
        // all three.
        for (int i = 0; i < 60; i++) {
            lane.reset();
            levels.add(lane.level);
        }
        assertEquals(3, levels.size());
        assertFalse(levels.contains(3));
    }

    /** A mini game from its side question, started with 5, its decay just past. */
    private static GameScreen playing() {
        GameScreen[] screen = new GameScreen[1];
        // The screen is built and started on the game's thread, where the game's own screens run.
        Game.onFrame(() -> {
            screen[0] = new GameScreen(game);
            screen[0].startGame();
        });
        assertEquals(0, screen[0].phase);
        // Answering the side question with 6 then 5 picks side 1 and starts play in phase 1;
        // lastDecayTime is then renewed so the first updates take no decay step.
        screen[0].handleKey('6');
        screen[0].handleKey('5');
        assertEquals(1, screen[0].side);
        assertEquals(1, screen[0].phase);
        Game.setField(screen[0], "lastDecayTime", System.currentTimeMillis());
        assertTrue((Boolean) Game.field(screen[0], "canMove"));
        return screen[0];
    }
}
