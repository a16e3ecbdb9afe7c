/*
 * Filled by TextFitter.fit; the two paddings add up to the line spacing it was given.
 */
package mg;

/**
 * A text's size, in px, that fits its width, and the padding that keeps its line spacing.
 */
public class TextPlacement {
    public int textSize;
    public int topPadding;
    public int bottomPadding;
}
