/*
 * An editor adding no behaviour to EditorFragment's photo, mask and Done.
 */
package editorfragments;

public class PerspectiveEditorFragment extends EditorFragment {
}
