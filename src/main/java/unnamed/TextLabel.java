package unnamed;

// A string together with its width as measured by CakeGame.stringWidth.
public final class TextLabel {
    public String text;
    public int lineCount;
    public int padding;
    public int width;

    public final void setText(String text) {
        this.text = text;
        this.width = CakeGame.stringWidth(this.text);
    }
}
