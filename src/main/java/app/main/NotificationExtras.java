/*
 * Intent extra keys that mark and carry a notification's title, text and type.
 */
package app.main;

public class NotificationExtras {
    public static final String TITLE = "title";
    public static final String TEXT = "text";
    public static final String TYPE = "type";
}
