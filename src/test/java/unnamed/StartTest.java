/*
 * Goes through start-up from state 2 past the sound question, the splash and the title menu. It
 * then picks Exit and waits up to ten seconds for the MIDlet to end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void logoSoundQuestionSplashTitleMenuAndExit() {
        CakeGame game = Game.start();
        Game.awaitState(2);
        Game.awaitState(3);
        assertTrue(game.textShown);
        // Answering the question with 5 turns sound on before the splash.
        Game.press('5');
        Game.awaitState(5);
        assertTrue(game.soundOn);
        Game.await("the splash", () -> game.step == 2);
        Game.press('5');
        Game.awaitState(7);
        Game.await("the title menu", () -> game.panelReady);
        assertEquals("Play", game.menuLabels[0].text);

        Game.press('8', '8', '8', '8', '8', '8', '8');
        assertEquals("Exit", game.menuLabels[game.menuIndex].text);
        Game.press('5');
        long deadline = System.currentTimeMillis() + 10000;
        // The MIDlet counts as ended once MIDletBridge no longer reports a GameMIDlet. The test
        // polls every 20 ms and fails after 10000 ms.
        while (MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet) {
            assertTrue("the MIDlet did not end", System.currentTimeMillis() < deadline);
            Game.sleep(20);
        }
    }
}
