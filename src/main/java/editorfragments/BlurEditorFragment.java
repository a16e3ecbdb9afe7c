/*
 * An editor that keeps EditorFragment's photo, mask and Done behaviour unchanged.
 */
package editorfragments;

public class BlurEditorFragment extends EditorFragment {
}
