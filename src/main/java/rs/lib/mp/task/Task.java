/*
 * Holds the lifecycle flags of one unit of work and of the tree of child tasks under it. start()
 * sets the flags, fires onStartSignal, then calls doInit and doStart; the base doStart hands
 * control to runChildren, which each child's finish calls again through one shared listener. Every
 * end, whether done(), errorFinish() or cancel(), goes through finish(), which acts once:
 * doFinish, then the two callbacks, then onFinishSignal.
 */
package rs.lib.mp.task;

import java.util.ArrayList;
import java.util.List;

import core.Clock;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.ThreadController;

/**
 * A piece of work that starts, runs and finishes once: done, cancelled or failed with an error.
 * Its children, added with add(), start when it starts (a "successive" child once those added
 * before it have finished); when it has children it finishes after the last of them, and fails
 * or is cancelled when a child does, unless that child was added with ignoreError.
 */
public class Task {
    public interface OnFinishCallback {
        void onFinish(TaskEvent event);
    }

    /**
     * Callback, FinishCallback and OnFinishListener add nothing, so any of them can be set as the
     * onFinishCallback.
     */
    public interface Callback extends OnFinishCallback {
    }

    public interface FinishCallback extends OnFinishCallback {
    }

    public interface OnFinishListener extends OnFinishCallback {
    }

    private static class Child {
        final Task task;
        final boolean ignoreError;
        final boolean successive;

        Child(Task task, boolean ignoreError, boolean successive) {
            this.task = task;
            this.ignoreError = ignoreError;
            this.successive = successive;
        }
    }

    public final Signal<Event> onStartSignal = new Signal<>();
    public final Signal<Event> onFinishSignal = new Signal<>();
    /**
     * Fired from runChildren each time the children are checked while some are still unfinished.
     */
    public final Signal<Event> onProgressSignal = new Signal<>();
    private OnFinishCallback onFinishCallback;
    private Function0<Unit> onFinishCallbackFun;
    private boolean userCanCancel;
    private boolean restartAllowed;
    private long startMs;
    private String name;
    private RsError error;
    private boolean started;
    private boolean running;
    private boolean finished;
    private boolean cancelled;
    private boolean disposed;
    private boolean childrenStarted;
    /**
     * Captured in start() from Clock; it is null until then, which makes errorFinishThreadSafe run
     * inline.
     */
    private ThreadController threadController;
    private final ArrayList<Child> children = new ArrayList<>();
    /**
     * One listener shared by all children, so remove() can detach it from the removed task.
     */
    private final EventListener<Event> childFinishListener = e -> onChildFinish();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public OnFinishCallback getOnFinishCallback() {
        return onFinishCallback;
    }

    public void setOnFinishCallback(OnFinishCallback onFinishCallback) {
        this.onFinishCallback = onFinishCallback;
    }

    public Function0<Unit> getOnFinishCallbackFun() {
        return onFinishCallbackFun;
    }

    public void setOnFinishCallbackFun(Function0<Unit> onFinishCallbackFun) {
        this.onFinishCallbackFun = onFinishCallbackFun;
    }

    public boolean getUserCanCancel() {
        return userCanCancel;
    }

    public void setUserCanCancel(boolean userCanCancel) {
        this.userCanCancel = userCanCancel;
    }

    public boolean isRestartAllowed() {
        return restartAllowed;
    }

    public void setRestartAllowed(boolean restartAllowed) {
        this.restartAllowed = restartAllowed;
    }

    public long getStartMs() {
        return startMs;
    }

    public RsError getError() {
        return error;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isSuccess() {
        return finished && !cancelled && error == null;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public List<Task> getChildren() {
        // Builds a new list on each call, so changing it leaves the children as they are.
        ArrayList<Task> result = new ArrayList<>();
        for (Child c : children) {
            result.add(c.task);
        }
        return result;
    }

    public void add(Task task) {
        add(task, false, null);
    }

    public void add(Task task, boolean ignoreError) {
        add(task, ignoreError, null);
    }

    /**
     * A child added while this task runs starts at once, or, when "successive", after the
     * children added before it.
     */
    public void add(Task task, boolean ignoreError, String mode) {
        // Any mode other than "successive", null included, lets the child start beside the others.
        children.add(new Child(task, ignoreError, "successive".equals(mode)));
        task.onFinishSignal.add(childFinishListener);
        // Does nothing before doStart has run, so children added before start() wait for it.
        onChildFinish();
    }

    public void remove(Task task) {
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).task == task) {
                children.remove(i);
                task.onFinishSignal.remove(childFinishListener);
                // Checks the children again, so removing the last unfinished child can finish this
                // task.
                onChildFinish();
                return;
            }
        }
    }

    /**
     * A task may be started once, unless isRestartAllowed: then a start while it runs does
     * nothing, and a start after it finished runs it again.
     */
    public void start() {
        if (started) {
            if (!restartAllowed) {
                throw new IllegalStateException("Task already started, " + this);
            }
            if (running) {
                return;
            }
            // Clears the outcome of the last run; children keep their own state, and one already
            // started is not started again.
            finished = false;
            cancelled = false;
            error = null;
            childrenStarted = false;
        }
        started = true;
        running = true;
        startMs = Clock.now();
        threadController = Clock.currentThreadController();
        onStartSignal.dispatch(new TaskEvent(this));
        // A listener on onStartSignal, and after it doInit, may have cancelled or finished the
        // task, so the start stops there.
        if (!running) {
            return;
        }
        doInit();
        if (!running) {
            return;
        }
        doStart();
    }

    public void done() {
        finish();
    }

    public void errorFinish(RsError error) {
        // Only the first error sticks, because a finished task ignores later calls.
        if (finished) {
            return;
        }
        this.error = error;
        finish();
    }

    /**
     * Fails the task on the thread it was started on.
     */
    public void errorFinishThreadSafe(RsError error) {
        ThreadController controller = threadController;
        // Runs at once when the task has not started or the caller is already on its thread;
        // otherwise posts to that thread.
        if (controller == null || controller.isCurrentThread()) {
            errorFinish(error);
            return;
        }
        controller.post(() -> {
            errorFinish(error);
            return Unit.INSTANCE;
        });
    }

    /**
     * Cancels the unfinished children too.
     */
    public void cancel() {
        if (finished) {
            return;
        }
        // running goes false before the children are cancelled, so their finish events reach
        // onChildFinish and are ignored instead of running runChildren again.
        cancelled = true;
        running = false;
        doCancel();
        // Iterates a copy, since a child's finish listeners may add or remove children.
        for (Child c : new ArrayList<>(children)) {
            c.task.cancel();
        }
        finish();
    }

    public void dispose() {
        if (disposed) {
            return;
        }
        // Neither cancels nor finishes the task; it only runs doDispose, once.
        disposed = true;
        doDispose();
    }

    private void finish() {
        if (finished) {
            return;
        }
        // The flags are set before any listener runs, so a listener sees the task finished and a
        // nested finish() returns early.
        finished = true;
        running = false;
        TaskEvent event = new TaskEvent(this);
        doFinish(event);
        if (onFinishCallback != null) {
            onFinishCallback.onFinish(event);
        }
        if (onFinishCallbackFun != null) {
            onFinishCallbackFun.invoke();
        }
        onFinishSignal.dispatch(event);
    }

    private void onChildFinish() {
        // Child events are ignored before doStart and after this task has ended.
        if (running && childrenStarted) {
            runChildren();
        }
    }

    private void runChildren() {
        // pending turns true at the first unfinished child, started or not, and a successive child
        // waits while it is set. With A, then B successive, then C: starting runs A, holds B and
        // starts C; when A finishes, B starts.
        boolean pending = false;
        for (Child c : new ArrayList<>(children)) {
            Task t = c.task;
            if (t.isFinished()) {
                // A failed or cancelled child ends this task the same way, unless it was added
                // with ignoreError; then it counts as done.
                if (!t.isSuccess() && !c.ignoreError) {
                    if (t.isCancelled()) {
                        cancel();
                    } else {
                        errorFinish(t.getError());
                    }
                    return;
                }
                continue;
            }
            if (!t.isStarted() && !(c.successive && pending)) {
                t.start();
                // A child that finishes inside start() reaches runChildren again through its
                // listener, which may already have ended this task.
                if (!running) {
                    return;
                }
            }
            if (!t.isFinished()) {
                pending = true;
            }
        }
        // With no children, only a CompositeTask ends here; progress is reported only while
        // children exist.
        if (!pending && (!children.isEmpty() || finishesWithoutChildren())) {
            done();
        } else if (!children.isEmpty()) {
            onProgressSignal.dispatch(new TaskEvent(this));
        }
    }

    boolean finishesWithoutChildren() {
        return false;
    }

    protected void doInit() {
    }

    /**
     * Starts the children; a task without children runs until done(), errorFinish() or cancel().
     */
    protected void doStart() {
        // A subclass that overrides doStart without calling super never starts its children.
        childrenStarted = true;
        runChildren();
    }

    protected void doCancel() {
    }

    protected void doRetry(boolean manual) {
    }

    protected void doFinish(TaskEvent event) {
    }

    protected void doDispose() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(name=" + name + ")";
    }
}
