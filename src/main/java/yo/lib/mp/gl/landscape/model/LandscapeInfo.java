/*
 * Holds one landscape's data, keyed by id, and links it to the shared entry in
 * LandscapeInfoCollection. syncToMainInfo either borrows that entry's manifest and builder or
 * loads the manifest from disk and registers itself, and apply re-registers an info after
 * invalidateAll. It also keeps per-orientation view state and trial timing.
 */
package yo.lib.mp.gl.landscape.model;

import android.net.Uri;

import java.io.File;

import kotlin.jvm.functions.Function0;
import rs.lib.mp.task.Task;
import yo.lib.gl.stage.landscape.LandscapeManifestDiskLoadTask;

/**
 * A landscape: its id, its manifest, and, for one built into the app, how it is made.
 */
public class LandscapeInfo {
    private final String id;
    private LandscapeManifest manifest;
    private Function0<Object> landscapeBuilder;
    private boolean reloadPending;
    private boolean invalid;
    private final java.util.HashMap<Integer, OrientationInfo> orientationInfos = new java.util.HashMap<>();

    /**
     * Newly added to the app's landscapes, and whether the user was told of it.
     */
    public boolean isNew;
    public boolean isNotified;
    private long trialTimestamp;
    private boolean rewardedTrial;

    public LandscapeInfo(String id) {
        this.id = id;
    }

    /**
     * The id without blanks or a closing slash, so that two ways of writing it compare equal.
     */
    public static String normalizeId(String id) {
        if (id == null) {
            return null;
        }
        String s = id.trim();
        // Only one closing slash is removed: a/b/ with blanks around it becomes a/b, but a/b//
        // becomes a/b/.
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    public String getId() {
        return id;
    }

    public LandscapeManifest getManifest() {
        if (manifest == null) {
            // Callers must check getHasManifest or sync first; an unloaded manifest raises an
            // error rather than returning null.
            throw new IllegalStateException("manifest not loaded, id=" + id);
        }
        return manifest;
    }

    public void setManifest(LandscapeManifest manifest) {
        this.manifest = manifest;
    }

    public boolean getHasManifest() {
        return manifest != null;
    }

    public Function0<Object> getLandscapeBuilder() {
        return landscapeBuilder;
    }

    public void setLandscapeBuilder(Function0<Object> landscapeBuilder) {
        this.landscapeBuilder = landscapeBuilder;
    }

    public boolean isReloadPending() {
        return reloadPending;
    }

    public void setReloadPending(boolean reloadPending) {
        this.reloadPending = reloadPending;
    }

    /**
     * Takes the manifest and builder of the info of the same id in LandscapeInfoCollection; a
     * landscape folder not there yet has its manifest read from disk and is added.
     */
    public Task syncToMainInfo() {
        // The collection's entry counts only once it holds a manifest; otherwise this info loads
        // its own.
        LandscapeInfo main = LandscapeInfoCollection.get(id);
        if (main != null && main.manifest != null) {
            manifest = main.manifest;
            landscapeBuilder = main.landscapeBuilder;
            // The task completes as soon as it is started, so callers run both paths the same way.
            Task task = new Task();
            task.setName("LandscapeInfo.syncToMainInfo, id=" + id);
            task.onStartSignal.add(e -> task.done());
            return task;
        }
        // The id is read as the file path of the landscape folder.
        LandscapeManifestDiskLoadTask task = new LandscapeManifestDiskLoadTask(Uri.fromFile(new File(id)));
        task.onFinishSignal.add(e -> {
            // On failure nothing changes: the manifest stays unset and the collection is left as
            // it was.
            if (task.isSuccess()) {
                manifest = task.getResult();
                LandscapeInfoCollection.put(this);
            }
        });
        return task;
    }

    @Override
    public String toString() {
        return "LandscapeInfo(id=" + id + ")";
    }

    public boolean hasFlag(int flag) {
        // False while no manifest is loaded; otherwise true when any bit of the mask is set in the
        // manifest's flags.
        return manifest != null && (manifest.flags & flag) != 0;
    }

    /**
     * The info kept in LandscapeInfoCollection under this id, or this one when there is none.
     */
    public LandscapeInfo getMainInfo() {
        LandscapeInfo main = LandscapeInfoCollection.get(id);
        return main != null ? main : this;
    }

    /**
     * What the user left the landscape's view at in an orientation (1 portrait, 2 landscape).
     */
    public OrientationInfo getOrientationInfo(int orientation) {
        OrientationInfo info = orientationInfos.get(orientation);
        // Created on the first request and kept, so later calls return the same object for the
        // caller to change.
        if (info == null) {
            info = new OrientationInfo();
            orientationInfos.put(orientation, info);
        }
        return info;
    }

    /**
     * Days left of the 3-day trial started at the trial timestamp; 0 when none runs, or when its
     * start lies ahead (the clock turned back lengthens no trial).
     */
    public int getTrialDaysCounter() {
        long day = 24 * 3600000L;
        long now = core.Clock.now();
        // Rounded up to whole days: a trial started 1.5 days ago has 1.5 days left and reports 2,
        // and a trial past its end gives 0 through the max.
        return trialTimestamp == 0 || trialTimestamp > now ? 0 : (int) Math.max(0, (trialTimestamp + 3 * day - now + day - 1) / day);
    }

    public void setTrialTimestamp(long value) {
        trialTimestamp = value;
    }

    public boolean isRewardedTrial() {
        return rewardedTrial;
    }

    public void setRewardedTrial(boolean value) {
        rewardedTrial = value;
    }

    public void invalidateAll() {
        invalid = true;
    }

    /**
     * Keeps an invalidated info in LandscapeInfoCollection.
     */
    public void apply() {
        // The info is put into the collection only once per invalidateAll.
        if (!invalid) return;
        invalid = false;
        LandscapeInfoCollection.put(this);
    }

    public static class OrientationInfo {
        public LandscapeTransform transform;
    }
}
