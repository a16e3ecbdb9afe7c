package rs.lib.mp;

public class RsError {
    private final String id;
    private final String text;

    public RsError(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "RsError(id=" + id + ", text=" + text + ")";
    }
}
