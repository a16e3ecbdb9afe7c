/*
 * An editor reusing EditorFragment's photo, mask and Done button as is.
 */
package editorfragments;

public class ExtraEditorFragment extends EditorFragment {
}
