/*
 * Plain mutable fields that start with season "summer" and no egg hunt.
 */
package app.context;

/**
 * What a landscape context knows about its moment: the season it shows, and whether the user has
 * found the easter egg.
 */
public class ContextInfo {
    public String season = "summer";
    public boolean eggHunt;
}
