/*
 * Reads a photo in the background and keeps its bytes and bitmap for the editor fragments, which
 * read them and hand back a sky mask. On exit it writes photo, mask and manifest into the
 * landscape folder. onCreate picks the folder and the photo source, PreparePhotoTask reads the
 * photo, and onPhotoPrepared shows the sky editor. onEditorExit saves, pops back to an earlier
 * editor or finishes with the result.
 */
package yo.app.editor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import core.Log;
import skymask.PreparePhotoTask;
import yo.app.R;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.mp.gl.landscape.model.LandscapeManifest;

/**
 * The photo editor. It makes a photo landscape of the photo the intent's data names, or edits the
 * photo landscape whose folder is the extra "landscapeId". Its editors open in
 * R.id.sky_eraser_fragment_container, the sky eraser first. Once the landscape is saved it
 * finishes with RESULT_OK and the landscape's id in "selectedLandscapeId", as the landscape
 * organizer hands on its own result.
 */
public class EditorActivity extends AppCompatActivity {
    public static final String EXTRA_LANDSCAPE_ID = "landscapeId";
    /**
     * Passed on to PreparePhotoTask along with the stream opener.
     */
    private static final int MAX_PHOTO_SIZE = 1920;

    private File landscapeDir;
    private byte[] photoBytes;
    private Bitmap photo;
    private byte[] maskBytes;
    private boolean saved;

    /**
     * Opens the photo editor on a photo, as the landscape organizer's Photos and Camera actions do;
     * start it for a result.
     */
    public static Intent createIntent(Context context, Uri photo) {
        return new Intent(context, EditorActivity.class).setData(photo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor_activity);
        String landscapeId = getIntent().getStringExtra(EXTRA_LANDSCAPE_ID);
        Uri photoUri;
        if (landscapeId != null) {
            // The id is the landscape folder's path, and the existing photo is read back from that
            // folder.
            landscapeDir = new File(landscapeId);
            photoUri = Uri.fromFile(new File(landscapeDir, PhotoLandscape.PHOTO_FILE_NAME));
        } else {
            // A new folder named by the current time in milliseconds. It is only created by save,
            // so leaving without saving leaves nothing on disk.
            landscapeDir = new File(getFilesDir(), "landscape/photo/" + System.currentTimeMillis());
            photoUri = getIntent().getData();
        }
        // The task opens the stream through this lambda; ContentResolver opens file: Uris as well
        // as content: ones, so both sources take one path.
        PreparePhotoTask task = new PreparePhotoTask(() -> getContentResolver().openInputStream(photoUri), MAX_PHOTO_SIZE);
        task.onFinishSignal.add(e -> onPhotoPrepared(task.getPhotoBytes()));
        task.start();
    }

    private void onPhotoPrepared(byte[] bytes) {
        // The task may finish after the activity is gone, and its result is then dropped.
        if (isDestroyed()) {
            return;
        }
        if (bytes == null) {
            Log.w("EditorActivity: the photo can't be read, " + getIntent());
            // Finishing without setResult leaves RESULT_CANCELED, which the organizer ignores.
            finish();
            return;
        }
        // The raw bytes are kept to be written out unchanged; the bitmap is decoded from those
        // same bytes for display.
        photoBytes = bytes;
        photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        EditorLauncher.showSkyEditor(getSupportFragmentManager(), true);
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public byte[] getPhotoBytes() {
        return photoBytes;
    }

    public byte[] getMaskBytes() {
        return maskBytes;
    }

    public void setMaskBytes(byte[] maskBytes) {
        this.maskBytes = maskBytes;
    }

    /**
     * The user is done with the editor of these arguments: the landscape is saved when they ask
     * it; then the photo editor finishes when they ask it or the editor is the first one, else
     * the editor under it shows again.
     */
    public void onEditorExit(Bundle args) {
        if (args != null && args.getBoolean("arg_save_on_exit")) {
            save();
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Example: with null args and one editor on the back stack, it pops; with none left, the
        // activity finishes.
        if ((args == null || !args.getBoolean("arg_finish_on_exit")) && fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            return;
        }
        Intent result = new Intent();
        // The id handed back is the folder path, the same form EXTRA_LANDSCAPE_ID takes.
        result.putExtra("selectedLandscapeId", landscapeDir.getPath());
        result.putExtra("extra_landscape_modified", saved);
        // saved also holds from any earlier save, so a save in a deeper editor makes this finish
        // OK.
        setResult(saved ? RESULT_OK : RESULT_CANCELED, result);
        finish();
    }

    /**
     * Writes the landscape's folder: its manifest once, the photo, and the sky mask when there is
     * one.
     */
    private void save() {
        try {
            landscapeDir.mkdirs();
            File manifest = new File(landscapeDir, LandscapeManifest.FILE_NAME);
            // An existing manifest, as an edited landscape has, is kept; only a new folder gets
            // the empty one.
            if (!manifest.isFile()) {
                write(manifest, "{}".getBytes());
            }
            // The photo is always rewritten. The mask is written only when one was set, so
            // otherwise an earlier mask file stays.
            write(new File(landscapeDir, PhotoLandscape.PHOTO_FILE_NAME), photoBytes);
            if (maskBytes != null) {
                write(new File(landscapeDir, PhotoLandscape.MASK_FILE_NAME), maskBytes);
            }
            saved = true;
        } catch (IOException e) {
            // On failure saved stays false, and any files written before the error remain.
            Log.error(e);
        }
    }

    private static void write(File file, byte[] bytes) throws IOException {
        // FileOutputStream truncates an existing file, and try-with-resources closes it even when
        // write throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
