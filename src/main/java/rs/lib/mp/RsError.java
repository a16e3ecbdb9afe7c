/*
 * An error record of an id, a text and an optional numeric code, all fixed at construction. The
 * two-argument constructor leaves code null, and toString shows only the id and text.
 */
package rs.lib.mp;

public class RsError {
    private final String id;
    private final String text;
    private final Integer code;

    public RsError(String id, String text) {
        this(id, text, null);
    }

    /**
     * code: the server's or library's number for the error, when it gave one.
     */
    public RsError(String id, String text, Integer code) {
        this.id = id;
        this.text = text;
        this.code = code;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public Integer getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "RsError(id=" + id + ", text=" + text + ")";
    }
}
