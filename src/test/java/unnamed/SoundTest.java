/*
 * Replaces each SoundPlayer's player with a proxy that logs its calls. The test then checks that
 * the splash and title play nothing while sound is off. Turning sound on from the title menu must
 * start the first player looping and stop the others, and turning it off must stop the first
 * player again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    @Test
    public void theQuestionAndTheTitleEntrySetSoundWhichStartsOrSilencesThePlayers() {
        CakeGame game = Game.start();
        Game.awaitState(3);
        List<List<String>> calls = new ArrayList<>();
        // The proxies go in during a frame after state 3 and before the title, so they log every
        // call from then on.
        Game.onFrame(() -> {
            for (SoundPlayer sound : game.sounds) {
                calls.add(record(sound));
            }
        });
        Game.toTitle(false);
        assertFalse(game.soundOn);
        assertEquals("the splash and the title played nothing", "[[], [], []]", calls.toString());

        Game.press('8', '8', '8', '8', '8');
        assertEquals("Sound", game.menuLabels[game.menuIndex].text);
        Game.press('5');
        assertTrue(game.textShown);
        Game.press('5');
        assertTrue(game.soundOn);
        assertEquals("[[stop, setLoopCount -1, start], [stop], [stop]]", calls.toString());

        // 5 opens the question again, and 6 then 5 give the other answer. That adds only a stop to
        // the first player's log.
        Game.press('5', '6', '5');
        assertFalse(game.soundOn);
        assertEquals("[stop, setLoopCount -1, start, stop]", calls.get(0).toString());
    }

    /** Puts a player into the SoundPlayer that records the calls it gets. */
    private static List<String> record(SoundPlayer sound) {
        List<String> calls = new ArrayList<>();
        Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> {
                    // Each call is logged as its method name plus its first argument, so
                    // setLoopCount(-1) appears as "setLoopCount -1".
                    calls.add(method.getName() + (args == null ? "" : " " + args[0]));
                    Class<?> type = method.getReturnType();
                    // Methods returning int or long get 0 and all others get null, because a proxy
                    // cannot hand back null for a primitive return type.
                    return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
                });
        Game.setField(sound, "player", player);
        return calls;
    }
}
