package pg;

/**
 * Gives a widget its colours.
 */
public interface ThemeProvider {
}
