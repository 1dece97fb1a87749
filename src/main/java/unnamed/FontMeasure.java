package unnamed;

import javax.microedition.lcdui.Font;

public final class FontMeasure extends TextMeasurer 
{
    private Font font;


    /**
     * @param font The font to measure strings with
     */
    public FontMeasure(Font font, int color) 
    {
        this.font = font;
    }


    /**
     * Width in pixels in the given font; the second constructor argument is ignored.
     */
    public final int measure(String s) 
    {
        return font.stringWidth(s);
    }
}
