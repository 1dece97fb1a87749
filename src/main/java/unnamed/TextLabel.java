package unnamed;

// A string together with its width as measured by CakeGame.measureText.
public final class TextLabel {
    public String text;
    public int lineCount;
    public int padding;
    public int textWidth;

    public final void setText(String text) {
        this.text = text;
        this.textWidth = CakeGame.measureText(this.text);
    }
}
