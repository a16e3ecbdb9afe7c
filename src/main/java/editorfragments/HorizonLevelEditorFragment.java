/*
 * An editor with EditorFragment's photo, mask and Done behaviour, nothing added.
 */
package editorfragments;

public class HorizonLevelEditorFragment extends EditorFragment {
}
