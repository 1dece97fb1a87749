/*
 * Plays the mini game through keys in the running game: once from the title menu's Mini game entry
 * (state 34), picking side 1, and once as the screen after clearing level 6 (state 33), which goes
 * on to level 7. Each run hits one or two cakes, then loses on purpose. It checks the best score
 * kept in the game and in the store under MG.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MiniGameTest {
    @Test
    public void fromTheTitlePickTheSideScoreLoseAndKeepTheBestScore() {
        CakeGame game = Game.title();
        Game.press('8', '8');
        assertEquals("Mini game", game.menuLabels[game.menuIndex].text);
        Game.press('5');
        Game.awaitState(34);
        GameScreen mini = game.cutscene;
        // 6, 4, 6 leaves the side question on side 1, whose arrow is the right one.
        Game.press('6', '4', '6');
        assertEquals(0, mini.phase);
        assertEquals(1, mini.side);
        Game.press('5');
        assertEquals(1, mini.phase);
        assertSame(Game.field(mini, "rightArrow"), Game.field(mini, "currentArrow"));

        hit(mini);
        // bestScore may already hold a higher score from an earlier test in the same JVM, hence
        // the max.
        int best = Math.max(game.bestScore, 1);
        lose(game, mini);
        assertEquals(best, game.bestScore);
        assertEquals(String.valueOf(best), GameEngine.openStore("KCH-27").getValue("MG"));
        // Once the game over shows, counter is below 40; setting it to 1 ends that wait so the
        // game returns to the title menu.
        Game.onFrame(() -> game.counter = 1);
        Game.awaitState(7);
    }

    @Test
    public void afterLevelSixTheMiniGamePlaysAsTheSavedCharacterThenLevelSeven() {
        CakeGame game = Game.title();
        // A record that, as asserted next, continues play at level 6.
        Game.continueSlot(0, "ABC1" + "05" + "000" + "9" + "0" + "00000000");
        assertEquals(6, game.level);
        Game.clearLevel();
        assertEquals(39, CakeGame.state);
        Game.await("the notice", () -> game.step == 1);
        Game.onFrame(() -> game.markTime -= 2000);
        Game.awaitState(33);
        GameScreen mini = game.cutscene;
        assertEquals(1, mini.phase);
        assertSame(Game.field(mini, "rightArrow"), Game.field(mini, "currentArrow"));

        hit(mini);
        hit(mini);
        int best = Math.max(game.bestScore, 2);
        lose(game, mini);
        assertEquals(best, game.bestScore);
        assertEquals(String.valueOf(best), GameEngine.openStore("KCH-27").getValue("MG"));
        Game.onFrame(() -> game.counter = 1);
        Game.awaitState(20);
        assertEquals(7, game.level);
        // Saving after the mini game writes 106 after the name, where the record continued with
        // 105.
        assertEquals("ABC106", GameEngine.openStore("KCH-27").getValue("PF1").substring(0, 6));

        Game.play();
        Game.title();
    }

    private static void hit(GameScreen mini) {
        int score = mini.score;
        // The lane must be IDLE, movable and above trackY - 94, the height MiniGameRulesTest shows
        // a hit needs.
        Game.await("a cake in reach", () -> inReach(mini));
        int[] pose = new int[1];
        Game.onFrame(() -> {
            FrameAnimator lane = lane(mini);
            // Key code 52 is '4', so level 0 takes '4', 1 takes '5' and 2 takes '6'; the lane
            // turning DOWN shows the key hit.
            key(52 + lane.level);
            pose[0] = lane.state;
        });
        assertEquals(FrameAnimator.STATE_DOWN, pose[0]);
        assertEquals(score + 1, mini.score);
    }

    /** Keys that never match the current cake take the progress below 0; the next decay ends it. */
    private static void lose(CakeGame game, GameScreen mini) {
        Game.onFrame(() -> {
            for (int i = 0; i < 21; i++) {
                // Level + 1 mod 3 never matches the current cake, and 21 misses of 5 take even a
                // full 100 below zero.
                key(52 + (lane(mini).level + 1) % 3);
            }
        });
        Game.await("the game over", () -> mini.phase == 2 && game.counter < 40 && game.step == 1);
    }

    private static boolean inReach(GameScreen mini) {
        return lane(mini).state == FrameAnimator.STATE_IDLE && (Boolean) Game.field(mini, "canMove")
                && lane(mini).y < (Integer) Game.field(mini, "trackY") - 94;
    }

    private static FrameAnimator lane(GameScreen mini) {
        return ((FrameAnimator[]) Game.field(mini, "lanes"))[(Integer) Game.field(mini, "currentLane")];
    }

    /**
     * Calls the canvas directly, so callers run it inside Game.onFrame.
     */
    private static void key(int code) {
        Game.canvas.keyPressed(code);
        Game.canvas.keyReleased(code);
    }
}
