/*
 * Static helpers that open photo-editor screens as fragments inside one container view. Each
 * public show method creates its editor fragment and builds an arguments bundle from the
 * save-on-exit and finish-on-exit flags, adding a preview mode for some editors. It then passes
 * both to addFragment, which hands off to commitFragment. Depending on replaceTop, commitFragment
 * either replaces the container's contents, or adds the new fragment, removes the current top one
 * and records a back-stack entry. Entries tagged "first_fragment" are what popToFirstFragment
 * unwinds to.
 */
package yo.app.editor;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import editorfragments.BlurEditorFragment;
import editorfragments.CropEditorFragment;
import editorfragments.EditorPreview;
import editorfragments.ExtraEditorFragment;
import editorfragments.HorizonLevelEditorFragment;
import editorfragments.LevelEditorFragment;
import editorfragments.PerspectiveEditorFragment;
import editorfragments.SkyEditorFragment;

import yo.app.R;

public class EditorLauncher {

	/**
	 * Same as createArgs with finishOnExit fixed to false.
	 */
	private static Bundle createBundle(boolean saveOnExit) {
		return createArgs(saveOnExit, false);
	}

	/**
	 * Both keys are always written, so a receiving fragment finds an explicit value for each flag
	 * rather than relying on a default.
	 */
	private static Bundle createArgs(boolean saveOnExit, boolean finishOnExit) {
		Bundle args = new Bundle();
		args.putBoolean("arg_save_on_exit", saveOnExit);
		args.putBoolean("arg_finish_on_exit", finishOnExit);
		return args;
	}

	private static void prepareTransaction(FragmentTransaction transaction) {
	}


	/**
	 * With replaceTop the fragment is added and the top one removed, a step the back stack can
	 * undo; otherwise the container's contents are replaced.
	 */
	private static void addFragment(FragmentManager fragmentManager, Fragment fragment, Bundle arguments, boolean replaceTop, boolean addToStack) {
		commitFragment(fragmentManager, fragment, arguments, replaceTop, addToStack, !replaceTop);
	}

	/**
	 * isReplace comes from addFragment as !replaceTop, so the only combinations reached through it
	 * are replace with no back-stack entry, or add plus remove-top with a back-stack entry.
	 */
	private static void commitFragment(FragmentManager fragmentManager, Fragment fragment, Bundle arguments, boolean replaceTop, boolean addToStack, boolean isReplace) {
		// A null bundle (addFragmentPlain passes null) leaves whatever arguments the fragment
		// already has.
		if (arguments != null) fragment.setArguments(arguments);

		Fragment currentFragment;
		// The last fragment in the manager's list is treated as the visible top; with an empty
		// list there is nothing to remove.
		if (!fragmentManager.getFragments().isEmpty()) {
			currentFragment = fragmentManager.getFragments().get(fragmentManager.getFragments().size() - 1);
		} else {
			currentFragment = null;
		}

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Runs before the add or replace, so anything it sets on the transaction applies to that
		// operation.
		prepareTransaction(transaction);

		if (isReplace) {
			transaction.replace(R.id.sky_eraser_fragment_container, fragment);
		} else {
			transaction.add(R.id.sky_eraser_fragment_container, fragment);
		}

		// Example: replaceTop true adds the new editor, removes the old top and records both in
		// one entry, so a back press restores the old editor; replaceTop false replaces without an
		// entry, so back cannot return to it.
		if (replaceTop) {
			if (currentFragment != null) {
				transaction.remove(currentFragment);
			}
			// The tag is only set when addToStack is true; popToFirstFragment finds it by name, so
			// an untagged entry is never its target.
			transaction.addToBackStack(addToStack ? "first_fragment" : null);
		}
		// commit schedules the transaction rather than running it at once, so getFragments does
		// not list the new fragment right after this call.
		transaction.commit();
	}

	private static void addFragmentPlain(FragmentManager fragmentManager, Fragment fragment, boolean replaceTop, boolean addToStack) {
		addFragment(fragmentManager, fragment, null, replaceTop, addToStack);
	}

	public static void popToFirstFragment(FragmentManager fragmentManager) {
		// POP_BACK_STACK_INCLUSIVE also pops the tagged entry itself, undoing the transaction that
		// first added a fragment over the original screen.
		fragmentManager.popBackStack("first_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	public static void showBlurEditor(FragmentManager fragmentManager, boolean addToStack, boolean replaceTop, boolean saveOnExit, boolean finishOnExit) {
		BlurEditorFragment fragment = new BlurEditorFragment();
		Bundle arguments = createArgs(saveOnExit, finishOnExit);
		// The mode is sent as an enum ordinal, so the receiving side must map it back with the
		// same PreviewMode order.
		arguments.putInt("preview_mode", EditorPreview.PreviewMode.MODE_BLUR.ordinal());
		addFragment(fragmentManager, fragment, arguments, replaceTop, addToStack);
	}

	public static void showCrop(FragmentManager fragmentManager, boolean addToStack, boolean replaceTop, boolean saveOnExit) {
		// Shorthand for showCropEditor with finishOnExit false.
		showCropEditor(fragmentManager, addToStack, replaceTop, saveOnExit, false);
	}

	public static void showCropEditor(FragmentManager fragmentManager, boolean addToStack, boolean replaceTop, boolean saveOnExit, boolean finishOnExit) {
		CropEditorFragment fragment = new CropEditorFragment();
		Bundle arguments = createArgs(saveOnExit, finishOnExit);
		arguments.putInt("preview_mode", EditorPreview.PreviewMode.MODE_CROP.ordinal());
		addFragment(fragmentManager, fragment, arguments, replaceTop, addToStack);
	}

	public static void showStraighten(FragmentManager fragmentManager, boolean addToStack, boolean replaceTop) {
		showStraightenEditor(fragmentManager, addToStack, replaceTop, false);
	}

	public static void showStraightenEditor(FragmentManager fragmentManager, boolean addToStack, boolean replaceTop, boolean finishOnExit) {
		ExtraEditorFragment fragment = new ExtraEditorFragment();
		// The straighten editor never saves on exit and gets no preview_mode.
		Bundle arguments = createArgs(false, finishOnExit);
		addFragment(fragmentManager, fragment, arguments, replaceTop, addToStack);
	}

	public static void showSkyEditor(FragmentManager fragmentManager, boolean saveOnExit) {
		SkyEditorFragment fragment = new SkyEditorFragment();
		// replaceTop and addToStack are both false, so the sky editor replaces the container
		// contents with no back-stack entry.
		addFragment(fragmentManager, fragment, createArgs(saveOnExit, false), false, false);
	}

	public static void showHorizonLevelEditor(FragmentManager fragmentManager, boolean finishOnExit) {
		HorizonLevelEditorFragment fragment = new HorizonLevelEditorFragment();
		Bundle arguments = createArgs(false, finishOnExit);
		arguments.putInt("preview_mode", EditorPreview.PreviewMode.MODE_HORIZON_LEVEL.ordinal());
		// Always added over the current top with an untagged back-stack entry, so back returns to
		// the previous editor but popToFirstFragment does not stop here.
		addFragment(fragmentManager, fragment, arguments, true, false);
	}

	public static void showLevel(FragmentManager fragmentManager, boolean finishOnExit) {
		// Note the parameter order of showLevelEditor is finishOnExit then saveOnExit; this
		// shorthand passes saveOnExit false.
		showLevelEditor(fragmentManager, finishOnExit, false);
	}

	public static void showLevelEditor(FragmentManager fragmentManager, boolean finishOnExit, boolean saveOnExit) {
		LevelEditorFragment fragment = new LevelEditorFragment();
		Bundle arguments = createArgs(saveOnExit, finishOnExit);
		// Like the horizon editor it always stacks over the top with an untagged entry, but it
		// sets no preview_mode.
		addFragment(fragmentManager, fragment, arguments, true, false);
	}

	public static void showPerspective(FragmentManager fragmentManager, boolean addToStack, boolean replaceTop, boolean saveOnExit) {
		showPerspectiveEditor(fragmentManager, addToStack, replaceTop, saveOnExit, false);
	}

	public static void showPerspectiveEditor(FragmentManager fragmentManager, boolean addToStack, boolean replaceTop, boolean saveOnExit, boolean finishOnExit) {
		PerspectiveEditorFragment fragment = new PerspectiveEditorFragment();
		Bundle arguments = createArgs(saveOnExit, finishOnExit);
		addFragment(fragmentManager, fragment, arguments, replaceTop, addToStack);
	}
}
