/*
 * Base editor screen inside EditorActivity. It shows the activity's photo and lays the sky mask
 * over it when the activity holds mask bytes. Done hands this fragment's arguments to the
 * activity's onEditorExit. Subclasses call showMask again after the mask changes.
 */
package editorfragments;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import locale.Localizer;
import yo.app.R;
import yo.app.editor.EditorActivity;

/**
 * One editor of the photo editor: the photo, the sky mask over it once there is one, and a Done
 * button. When the user is done, the editor's arguments tell whether the landscape is saved
 * (arg_save_on_exit) and the photo editor closed (arg_finish_on_exit).
 */
public class EditorFragment extends Fragment {
    private ImageView maskView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.editor_fragment, container, false);
        ((ImageView) view.findViewById(R.id.editor_photo)).setImageBitmap(getEditor().getPhoto());
        maskView = view.findViewById(R.id.editor_mask);
        // Runs once maskView is found, so an existing mask shows at once; before this, showMask
        // does nothing.
        showMask();
        Button done = view.findViewById(R.id.editor_done);
        done.setText(Localizer.localize("Done"));
        done.setOnClickListener(v -> getEditor().onEditorExit(getArguments()));
        return view;
    }

    protected void showMask() {
        byte[] mask = getEditor().getMaskBytes();
        if (mask != null && maskView != null) {
            // The bytes are decoded as an encoded image; bytes that fail to decode give a null
            // bitmap, which clears the view.
            maskView.setImageBitmap(BitmapFactory.decodeByteArray(mask, 0, mask.length));
        }
    }

    protected EditorActivity getEditor() {
        // Fails unless the fragment is attached to an EditorActivity.
        return (EditorActivity) requireActivity();
    }
}
