/*
 * Puts test components into the running game's sprite list and checks what the engine does with
 * them each frame. onShow is called on every tick, even while hidden. paint runs only while
 * visible, clipped to the box and moved to its position. Keys go only to the component in
 * currentScene, and nothing reaches it once removeSprite has run. A second test pages a TextBox
 * with keys and closes it with 5.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest {

    /** A component that records what the engine does with it. */
    static final class Probe extends Component {
        /**
         * These are volatile because the game's thread writes the counts while the test waits on
         * them.
         */
        volatile int shown;
        volatile int painted;
        int clipWidth;
        int clipHeight;
        int translateX;
        final List<Integer> keys = new ArrayList<>();

        public void handleKey(int key) {
            keys.add(key);
        }

        public void onShow() {
            shown++;
        }

        public void paint(Graphics g) {
            painted++;
            clipWidth = g.getClipWidth();
            clipHeight = g.getClipHeight();
            translateX = g.getTranslateX();
        }
    }

    @BeforeClass
    public static void toTitle() {
        Game.toTitle(false);
    }

    @Test
    public void componentIsTickedPaintedInItsBoxAndTakesTheKeysWhileFocused() {
        CakeGame game = Game.game;
        Probe probe = new Probe();
        probe.posX = 10;
        probe.posY = 20;
        probe.width = 30;
        probe.height = 40;
        Game.onFrame(() -> {
            probe.owner = Game.canvas;
            game.sprites.addElement(probe);
        });
        try {
            Game.await("three frames", () -> probe.shown >= 3 && probe.painted >= 3);
            // Painting is clipped to the 30 by 40 box and moved right by posX 10 plus the game's
            // offsetX.
            assertEquals(30, probe.clipWidth);
            assertEquals(40, probe.clipHeight);
            assertEquals(10 + game.offsetX, probe.translateX);

            // visible is turned off on the game's thread; the counts read just after serve as the
            // baseline.
            Game.onFrame(() -> probe.visible = false);
            int painted = probe.painted;
            int shown = probe.shown;
            // onShow keeps coming while the component is invisible; only paint stops.
            Game.await("three more ticks", () -> probe.shown >= shown + 3);
            assertEquals("an invisible component is not painted", painted, probe.painted);

            int menuIndex = game.menuIndex;
            Game.onFrame(() -> game.currentScene = probe);
            Game.press('8', '5');
            // While the probe is currentScene it gets 8 and 5 as their character codes 56 and 53,
            // and the menu neither moves nor is chosen.
            assertEquals(Arrays.asList(56, 53), probe.keys);
            assertEquals(menuIndex, game.menuIndex);
            assertEquals(7, CakeGame.state);

            Game.onFrame(() -> game.removeSprite(probe));
            // removeSprite also drops the component from currentScene and clears its owner.
            assertNull(game.currentScene);
            assertNull(probe.owner);
            assertFalse(game.sprites.contains(probe));
            int after = probe.shown;
            Game.press('8');
            // With the probe gone, the next 8 reaches the title menu again.
            assertEquals(menuIndex + 1, game.menuIndex);
            long now = CakeGame.nowMillis;
            Game.await("a few frames", () -> CakeGame.nowMillis > now + 200);
            assertEquals("a removed component is not ticked", after, probe.shown);
            assertEquals(2, probe.keys.size());
        } finally {
            Game.onFrame(() -> game.removeSprite(probe));
            Game.press('2');
        }
    }

    @Test
    public void focusedTextBoxPagesWithSixAndFourAndClosesOnFive() throws Exception {
        CakeGame game = Game.game;
        TextBox box = new TextBox(game);
        box.width = 240;
        box.height = 320;
        box.load(167772160);
        Game.onFrame(() -> {
            ((Component) box).owner = Game.canvas;
            game.sprites.addElement(box);
            game.currentScene = box;
        });
        try {
            Game.press('4');
            assertEquals("no page before the first", 0, page(box));
            Game.press('6', '6');
            assertEquals(2, page(box));
            Game.press('4');
            assertEquals(1, page(box));
            // Four pages: the fourth 6 stays on the last one.
            Game.press('6', '6', '6');
            assertEquals(3, page(box));
            int menuIndex = game.menuIndex;
            Game.press('5');
            // 5 closes the box: it returns to page 0 and leaves the sprite list, and the title
            // menu gets the next 8.
            assertEquals(0, page(box));
            assertFalse(game.sprites.contains(box));
            assertNull(game.currentScene);
            assertEquals("5 went to the box, not the menu", 7, CakeGame.state);
            Game.press('8');
            assertEquals(menuIndex + 1, game.menuIndex);
        } finally {
            Game.onFrame(() -> game.removeSprite(box));
            Game.press('2');
        }
    }

    private static int page(TextBox box) {
        return (Integer) Game.field(box, "pageIndex");
    }
}
