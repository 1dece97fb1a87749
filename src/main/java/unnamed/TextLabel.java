package unnamed;

// A string, the x and y it is drawn at, and its width as measured by CakeGame.measureText.
public final class TextLabel {
    public String text;
    public int x;
    public int y;
    public int textWidth;

    public final void setText(String text) {
        this.text = text;
        this.textWidth = CakeGame.measureText(this.text);
    }
}
