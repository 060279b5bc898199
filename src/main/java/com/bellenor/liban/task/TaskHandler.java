/*
 * Connects a lifecycle owner to the app-wide task executor and holds back task traffic the owner
 * cannot take yet. New tasks wait in a queue while paused and are resubmitted in order once the
 * pause lifts. Progress waits while the owner is not ready to commit fragments, and results also
 * wait while completed delivery is paused; both are replayed from onReadyToCommitFragmentsChanged
 * or setPauseCompletedTasks. Lookups and cancels search the paused queue, then the executor, then
 * the completed queue. A static list of weak references lets containsAnyTaskInReadyTaskHandlers
 * scan live handlers, and onDestroy cancels everything and removes this handler's entry.
 */
package com.bellenor.liban.task;

import android.os.Bundle;
import android.os.SystemClock;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import com.bellenor.liban.base.BaseLifecycleObserver;
import com.bellenor.liban.base.CommonClasses.ILifecycleOwnerExt;
import com.bellenor.liban.base.GlobalContextLib;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskExecutor;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.liban.task.TaskInterfaces.ITaskProgressListener;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.liban.utils.EqualsUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class TaskHandler extends BaseLifecycleObserver implements ITaskResultListener, ITaskProgressListener {

    /**
     * Registry of constructed handlers, held weakly so registration alone does not keep a handler
     * alive; every access synchronizes on the list itself.
     */
    private static final ArrayList<WeakReference<TaskHandler>> taskHandlers = new ArrayList<>();

    /**
     * Tasks submitted while pauseNewTasks is set; they hold no result and have not reached the
     * executor.
     */
    private final ArrayList<PendingTask> pendingPausedNewTasks = new ArrayList<>();
    /**
     * Finished results waiting until the owner is ready and completed delivery is not paused.
     */
    private final ArrayList<PendingTask> pendingCompletedTasks = new ArrayList<>();
    /**
     * Progress reports received while the owner was not ready to commit fragments, kept oldest
     * first.
     */
    private final ArrayList<ProgressTask> pendingProgressTasks = new ArrayList<>();
    private boolean pauseNewTasks = false;
    private boolean pauseCompletedTasks = false;
    /**
     * Fetched once in the constructor, so every call on this handler uses the same executor.
     */
    private final ITaskExecutor executor;

    /**
     * Entries whose handler has been collected are skipped; the scan returns on the first ready
     * handler that has paused, running or undelivered tasks.
     */
    public static boolean containsAnyTaskInReadyTaskHandlers() {
        synchronized (taskHandlers) {
            for (int i = 0; i < taskHandlers.size(); i++) {
                TaskHandler h = taskHandlers.get(i).get();
                if (h != null && h.isReadyToCommitFragments() && h.containsAnyTask()) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * The type bound guarantees the owner can take completion callbacks, which the cast in
     * finishPendingCompletedTaskIfCan depends on.
     */
    public <TOwner extends ILifecycleOwnerExt & ITaskResultListener> TaskHandler(TOwner owner) {
        super(owner);
        this.executor = GlobalContextLib.get().getTaskExecutor();

        synchronized (taskHandlers) {
            taskHandlers.add(new WeakReference<>(this));
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onDestroy() {
        // Cancels before unregistering, so containsAnyTaskInReadyTaskHandlers cannot count this
        // handler's tasks afterwards.
        cancelAllTasks();

        synchronized (taskHandlers) {
            // Matches by reference identity and stops at the first hit, since the constructor adds
            // exactly one entry per handler.
            for (int i = taskHandlers.size() - 1; i >= 0; i--) {
                if (taskHandlers.get(i).get() == this) {
                    taskHandlers.remove(i);
                    break;
                }
            }
        }
    }


    public boolean isPauseNewTasks() {
        return pauseNewTasks;
    }

    /**
     * Setting the same value does nothing; switching from paused to unpaused resubmits every
     * queued task in submission order.
     */
    public void setPauseNewTasks(boolean pauseNewTasks) {
        if (this.pauseNewTasks != pauseNewTasks) {
            this.pauseNewTasks = pauseNewTasks;
            if (!pauseNewTasks && pendingPausedNewTasks.size() > 0) {
                // The queue is copied and cleared before resubmitting, so no task is seen both in
                // the queue and in the executor by getTask or containsAnyTask.
                PendingTask[] t = pendingPausedNewTasks.toArray(new PendingTask[0]);
                pendingPausedNewTasks.clear();
                for (PendingTask pt : t) {
                    executeTask(pt.getId(), pt.getParam(), pt.getBundle(), pt.canCacheReferenceToParamResult());
                }
            }
        }
    }

    /**
     * Switching from paused to unpaused tries to deliver the queued results at once; if the owner
     * is not ready they stay queued for onReadyToCommitFragmentsChanged.
     */
    public void setPauseCompletedTasks(boolean pauseCompletedTasks) {
        if (this.pauseCompletedTasks != pauseCompletedTasks) {
            this.pauseCompletedTasks = pauseCompletedTasks;
            if (!pauseCompletedTasks && pendingCompletedTasks.size() > 0) {
                // keep delivering until no remaining completed task can be finished
                boolean delivered = false;
                // With three queued results and a ready owner, each pass delivers the head entry
                // and restarts, so three passes empty the list; if the first attempt fails,
                // delivered stays false and the loop ends.
                do {
                    for (int i = 0; i < pendingCompletedTasks.size(); i++) {
                        PendingTask pt = pendingCompletedTasks.get(i);
                        if (finishPendingCompletedTaskIfCan(pt)) {
                            delivered = true;
                            break;
                        }
                        delivered = false;
                    }
                } while (delivered && !pendingCompletedTasks.isEmpty());
            }
        }
    }

    /**
     * The handler is given to the executor as both listener arguments, so progress and results
     * come back through this class.
     */
    public void executeTask(String id, ITaskParam param, Bundle bundle, boolean canCacheReferenceToParamResult) {
        if (pauseNewTasks) {
            pendingPausedNewTasks.add(new PendingTask(this, id, param, bundle, canCacheReferenceToParamResult, null));
        } else {
            executor.executeTask(id, param, bundle, canCacheReferenceToParamResult, this, this);
        }
    }

    public boolean containsTask(String id) {
        return getTask(id) != null;
    }

    /**
     * Progress entries are not counted, only paused, running and undelivered tasks.
     */
    public boolean containsAnyTask() {
        return pendingPausedNewTasks.size() > 0 || executor.containsAnyTaskByResultHandler(this) || pendingCompletedTasks.size() > 0;
    }

    public ITask getTask(String id) {
        int ind;
        ITask task;

        // A paused task is returned as its PendingTask, which reports zero progress and is never
        // canceled.
        if ((ind = getPendingTaskInd(pendingPausedNewTasks, id)) >= 0) {
            return pendingPausedNewTasks.get(ind);
        } else {
            if ((task = executor.getTask(id, this)) != null) {
                return task;
            } else if ((ind = getPendingTaskInd(pendingCompletedTasks, id)) >= 0) {
                return pendingCompletedTasks.get(ind);
            } else {
                return null;
            }
        }
    }

    /**
     * Returns true when the id was found in any of the three places; a paused task is removed
     * without touching queued progress, since it never ran.
     */
    public boolean cancelTask(String id) {
        int ind;

        if ((ind = getPendingTaskInd(pendingPausedNewTasks, id)) >= 0) {
            pendingPausedNewTasks.remove(ind);
            return true;
        } else {
            // Every queued progress entry for the id is dropped, and i is stepped back so the
            // element shifted into slot i is checked too.
            for (int i = 0; i < pendingProgressTasks.size(); i++) {
                if (EqualsUtils.equalsCheckNull(pendingProgressTasks.get(i).getId(), id)) {
                    pendingProgressTasks.remove(i--);
                }
            }

            if (executor.cancelTask(id, this)) {
                return true;
            } else if ((ind = getPendingTaskInd(pendingCompletedTasks, id)) >= 0) {
                pendingCompletedTasks.remove(ind);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The count adds executor cancellations to both queue sizes, e.g. 2 canceled, 1 paused and 3
     * completed give 6; dropped progress entries are not counted.
     */
    public int cancelAllTasks() {
        int c = executor.cancelTasksByResultHandler(this) + pendingPausedNewTasks.size();
        pendingPausedNewTasks.clear();
        pendingProgressTasks.clear();
        c += pendingCompletedTasks.size();
        pendingCompletedTasks.clear();
        return c;
    }


    /**
     * Passed straight to the executor, so it affects only tasks the executor holds, not paused
     * ones.
     */
    public boolean addSkipCount(String id, int skipCount) {
        return executor.addSkipCount(id, this, skipCount);
    }

    @Override
    public void onTaskProgress(String id, ITaskParam param, Bundle bundle, int progress, String progressState) {
        // Not ready: the report is queued and replayed when readiness returns.
        if (!isReadyToCommitFragments()) {
            pendingProgressTasks.add(new ProgressTask(id, param, bundle, progress, progressState));
        } else {
            // When the owner does not implement ITaskProgressListener the report is discarded.
            if (getOwner() instanceof ITaskProgressListener) {
                ((ITaskProgressListener)getOwner()).onTaskProgress(id, param, bundle, progress, progressState);
            }
        }
    }

    @Override
    public void onTaskCompleted(String id, ITaskResult result, Bundle bundle) {
        // The param is taken from the result, and caching is set to false for the wrapped entry.
        PendingTask pt = new PendingTask(this, id, result.getParam(), bundle, false, result);
        pendingCompletedTasks.add(pt);
        // The result is queued first, then delivered at once only if the owner is ready and
        // delivery is not paused.
        finishPendingCompletedTaskIfCan(pt);
    }

    @Override
    protected void onReadyToCommitFragmentsChanged(boolean readyToCommitFragments) {
        super.onReadyToCommitFragmentsChanged(readyToCommitFragments);

        if (readyToCommitFragments) {
            // Queued progress is replayed oldest first; each entry is taken off the queue before
            // it is re-sent, and the replay stops once readiness drops during a callback, so the
            // rest stays queued in order rather than lost or sent twice.
            while (isReadyToCommitFragments() && !pendingProgressTasks.isEmpty()) {
                ProgressTask pt = pendingProgressTasks.remove(0);
                onTaskProgress(pt.getId(), pt.getParam(), pt.getBundle(), pt.getProgress(), pt.getProgressState());
            }

            // As in setPauseCompletedTasks, the head is delivered repeatedly until the list is
            // empty or a callback makes delivery impossible.
            while (!pendingCompletedTasks.isEmpty()) {
                boolean delivered = false;
                for (int i = 0; i < pendingCompletedTasks.size(); i++) {
                    PendingTask pt = pendingCompletedTasks.get(i);
                    if (finishPendingCompletedTaskIfCan(pt)) {
                        delivered = true;
                        break;
                    }
                }
                if (!delivered) {
                    break;
                }
            }
        }
    }

    /**
     * Returns the index of the first entry whose id matches under EqualsUtils.equalsCheckNull, or
     * -1 when none does.
     */
    private static int getPendingTaskInd(ArrayList<PendingTask> list, String id) {
        for (int i = 0; i < list.size(); i++) {
            PendingTask pt = list.get(i);
            if (EqualsUtils.equalsCheckNull(pt.getId(), id)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns false when the owner is not ready, completed delivery is paused, or the entry has
     * already left the queue, for example after a cancel.
     */
    private boolean finishPendingCompletedTaskIfCan(PendingTask pt) {
        if (isReadyToCommitFragments() && !pauseCompletedTasks) {
            // PendingTask does not override equals, so this finds this exact object rather than
            // another entry with the same id.
            int ind = pendingCompletedTasks.indexOf(pt);
            if (ind < 0) {
                return false;
            } else {
                ITaskResultListener l = (ITaskResultListener) getOwner();
                // Removed before the callback, so a callback that cancels or queries tasks sees
                // the result as already delivered; a null owner still removes the entry.
                pendingCompletedTasks.remove(ind);
                if (l != null) {
                    l.onTaskCompleted(pt.getId(), pt.getResult(), pt.getBundle());
                }
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Immutable record of one progress call, kept so it can be replayed with the same arguments.
     */
    private static class ProgressTask {
        private final String id;
        private final ITaskParam param;
        private final Bundle bundle;
        private final int progress;
        private final String progressState;

        public ProgressTask(String id, ITaskParam param, Bundle bundle, int progress, String progressState) {
            this.id = id;
            this.param = param;
            this.bundle = bundle;
            this.progress = progress;
            this.progressState = progressState;
        }

        public String getId() {
            return id;
        }

        public ITaskParam getParam() {
            return param;
        }

        public Bundle getBundle() {
            return bundle;
        }

        public int getProgress() {
            return progress;
        }

        public String getProgressState() {
            return progressState;
        }
    }

    /**
     * Stands in as the ITask for a paused or finished entry, so getTask can return queued work;
     * its listener methods forward to the owning handler.
     */
    protected static class PendingTask implements ITask, ITaskResultListener, ITaskProgressListener {
        private final TaskHandler taskHandler;
        private final String id;
        private final ITaskParam param;
        private final Bundle bundle;
        private final boolean canCacheReferenceToParamResult;
        private final ITaskResult result;
        private final long timeStamp;
        /**
         * Created lazily on the first putProcessObj; until then getProcessObj returns null for any
         * key.
         */
        private HashMap<String, Object> processObjects;

        public PendingTask(TaskHandler taskHandler, String id, ITaskParam param, Bundle bundle, boolean canCacheReferenceToParamResult, ITaskResult result) {
            this.taskHandler = taskHandler;
            this.id = id;
            this.param = param;
            this.bundle = bundle;
            this.canCacheReferenceToParamResult = canCacheReferenceToParamResult;
            this.result = result;
            // Records elapsedRealtime, which keeps counting during device sleep and is unaffected
            // by wall-clock changes.
            this.timeStamp = SystemClock.elapsedRealtime();
        }

        @Override
        public Object putProcessObj(String key, Object objToSet) {
            if (processObjects == null) {
                processObjects = new HashMap<>();
            }
            return processObjects.put(key, objToSet);
        }

        @Override
        public <T> T getProcessObj(String key) {
            if (processObjects == null) {
                return null;
            } else {
                return (T) processObjects.get(key);
            }
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public ITaskParam getParam() {
            return param;
        }

        @Override
        public Bundle getBundle() {
            return bundle;
        }

        public ITaskResult getResult() {
            return result;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        @Override
        public boolean canCacheReferenceToParamResult() {
            return canCacheReferenceToParamResult;
        }

        /**
         * The queued entry tracks no progress, cancel state or skip count, so these four getters
         * return fixed defaults.
         */
        @Override
        public int getProgress() {
            return 0;
        }

        @Override
        public String getProgressState() {
            return null;
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

        @Override
        public int getSkipCount() {
            return 0;
        }

        /**
         * Fills in the entry's own id, param and bundle, then forwards through the handler as any
         * executor report would.
         */
        @Override
        public void onTaskProgress(int progress, String progressState) {
            onTaskProgress(id, param, bundle, progress, progressState);
        }

        @Override
        public void onTaskCompleted(String id, ITaskResult result, Bundle bundle) {
            taskHandler.onTaskCompleted(id, result, bundle);
        }

        @Override
        public void onTaskProgress(String id, ITaskParam param, Bundle bundle, int progress, String progressState) {
            taskHandler.onTaskProgress(id, param, bundle, progress, progressState);
        }

        /**
         * Returns itself, so results sent to this listener reach taskHandler.onTaskCompleted.
         */
        @Override
        public ITaskResultListener getListener() {
            return this;
        }
    }
}
