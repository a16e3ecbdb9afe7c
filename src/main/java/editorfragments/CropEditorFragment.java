/*
 * An editor adding nothing to EditorFragment's photo, mask and Done button.
 */
package editorfragments;

public class CropEditorFragment extends EditorFragment {
}
