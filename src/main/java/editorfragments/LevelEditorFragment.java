/*
 * An editor that inherits everything from EditorFragment and adds nothing.
 */
package editorfragments;

public class LevelEditorFragment extends EditorFragment {
}
