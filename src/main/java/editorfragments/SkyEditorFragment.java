/*
 * When the activity has no mask yet, starts a SkyMaskInferenceTask with the photo bytes. On
 * success it stores the mask in the activity and shows it, and destroying the view cancels the
 * task.
 */
package editorfragments;

import android.os.Bundle;
import android.view.View;

import app.sky.inference.SkyMaskInferenceTask;
import serverapi.ServerTaskParams;

/**
 * The sky eraser: asks the server which part of the photo is the sky, unless the photo editor
 * knows that already, and shows it.
 */
public class SkyEditorFragment extends EditorFragment {
    private SkyMaskInferenceTask task;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (getEditor().getMaskBytes() != null) {
            return;
        }
        SkyMaskInferenceTask task = new SkyMaskInferenceTask(new ServerTaskParams(getEditor().getPhotoBytes()));
        this.task = task;
        task.onFinishSignal.add(e -> {
            // When the task has no mask bytes, the photo stays without a mask.
            if (task.getMaskBytes() != null) {
                getEditor().setMaskBytes(task.getMaskBytes());
                showMask();
            }
        });
        task.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the request when the view goes; the field is null when the mask already existed
        // and no task was started.
        if (task != null) {
            task.cancel();
            task = null;
        }
    }
}
