/*
 * Checks the text and image helpers the game draws with. With the bitmap font, wrapText breaks
 * only at spaces and keeps a word wider than the line whole; with the system font it may break
 * inside a word. ImageUtils.parseRect takes exactly five dot-separated numbers, and fillSemi
 * paints only inside its rectangle. The font tests change the static useSmallFont flag and restore
 * it in finally, so they do not depend on each other's order.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextRulesTest {

    @BeforeClass
    public static void startGame() {
        Game.start();
        // State 1 sets the font flag that these tests change.
        Game.awaitState(3);
    }

    @Test
    public void bitmapFontWrapsAtSpacesAndKeepsLongWordsWhole() {
        boolean small = CakeGame.useSmallFont;
        CakeGame.useSmallFont = false;
        try {
            // The limit is the width of "AAA AAA ", so two words fit on a line and five words wrap
            // into lines of two, two and one, each without a trailing space.
            int max = CakeGame.measureText("AAA AAA ");
            assertArrayEquals(new String[] {"AAA AAA", "AAA AAA", "AAA"},
                    CakeGame.wrapText("AAA AAA AAA AAA AAA", max));
            for (String line : CakeGame.wrapText("The cake is ready, come and take it.", 60)) {
                assertTrue(line, CakeGame.measureText(line) <= 60);
            }

            // The limit is only as wide as "BIRTH", yet BIRTHDAYCAKE still comes out as one line
            // of its own, followed by IS.
            String[] lines = CakeGame.wrapText("BIRTHDAYCAKE IS", CakeGame.measureText("BIRTH"));
            assertEquals("BIRTHDAYCAKE", lines[lines.length - 2]);
            assertEquals("IS", lines[lines.length - 1]);
            // As in drawText, a character past the glyph table is skipped.
            assertTrue(CakeGame.measureText("A\u007f") <= CakeGame.measureText("A"));
        } finally {
            CakeGame.useSmallFont = small;
        }
    }

    @Test
    public void systemFontWrapsAtAnyCharacter() {
        boolean small = CakeGame.useSmallFont;
        CakeGame.useSmallFont = true;
        try {
            // With the system font every line must fit within four M's and have no space at either
            // end. Joined back together, the lines must lose nothing but spaces.
            int max = CakeGame.font.stringWidth("MMMM");
            String[] lines = CakeGame.wrapText("BIRTHDAYCAKE IS", max);
            StringBuilder joined = new StringBuilder();
            for (String line : lines) {
                assertTrue(line, CakeGame.font.stringWidth(line) <= max);
                assertEquals(line.trim(), line);
                joined.append(line);
            }
            assertEquals("BIRTHDAYCAKEIS", joined.toString().replace(" ", ""));
            assertTrue(lines.length >= 3);
        } finally {
            CakeGame.useSmallFont = small;
        }
    }

    @Test
    public void rectNeedsFiveDotSeparatedNumbers() {
        // Four numbers or one number give null. A non-number, an empty last part or a sixth part
        // throws NumberFormatException instead.
        assertArrayEquals(new int[] {30, 0, 12, 16, 14}, ImageUtils.parseRect("30.0.12.16.14"));
        assertNull(ImageUtils.parseRect("30.0.12.16"));
        assertNull(ImageUtils.parseRect("30"));
        for (String bad : new String[] {"30.0.x.16.14", "30.0.12.16.", "30.0.12.16.14.2"}) {
            try {
                ImageUtils.parseRect(bad);
                fail("accepted " + bad);
            } catch (NumberFormatException expected) {
                // the next one
            }
        }
    }

    @Test
    public void semiBackgroundFillsItsRectangleAwayFromTheOrigin() {
        // A new mutable image starts white, and the pixel at (5,5) outside the rectangle must
        // still be white. The pixel at (25,25), inside the rectangle at 20,20 of size 10 by 10,
        // must differ from it.
        Image image = Image.createImage(40, 40);
        ImageUtils.fillSemi(image.getGraphics(), 20, 20, 10, 10);
        int[] inside = new int[1];
        int[] outside = new int[1];
        image.getRGB(inside, 0, 1, 25, 25, 1, 1);
        image.getRGB(outside, 0, 1, 5, 5, 1, 1);
        assertEquals(0xffffffff, outside[0]);
        assertTrue(Integer.toHexString(inside[0]), inside[0] != outside[0]);
    }
}
