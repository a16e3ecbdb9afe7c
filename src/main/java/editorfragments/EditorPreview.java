/*
 * Holds the preview modes an editor can be opened with.
 */
package editorfragments;

/**
 * The photo as an editor previews it.
 */
public class EditorPreview {
    /**
     * Passed to an editor by ordinal, in its "preview_mode" argument.
     */
    public enum PreviewMode {
        MODE_BLUR,
        MODE_CROP,
        MODE_HORIZON_LEVEL
    }
}
