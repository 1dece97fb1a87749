package unnamed;

/**
 * Abstract strategy for measuring text pixel width.
 *
 * @see FontMeasure
 */
public abstract class TextMeasurer {
    /**
     * Returns the pixel width of the given string when rendered
     * with this measurer's font.
     *
     * @param text the string to measure
     * @return pixel width
     */
    public abstract int measure(String text);
}
