/*
 * Tracks whether a lifecycle owner is started or resumed and, for fragments, not hidden, and uses
 * that combined flag to decide when queued work may run. Lifecycle callbacks and hidden-change
 * notifications all feed setReadyToCommitFragments, which acts only on a real change and then
 * drains pendingTasks through onReadyToCommitFragmentsChanged. Callers pass work to
 * runWhenReadyToCommitFragments, which runs it at once or queues it until the next false-to-true
 * transition; the queue is dropped on destroy.
 */
package com.bellenor.liban.base;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.ArrayList;
import java.util.List;

public class BaseLifecycleObserver implements LifecycleObserver, CommonClasses.OnLifecycleOwnerHiddenChangedListener {

    private final CommonClasses.ILifecycleOwnerExt owner;

    private boolean readyToCommitFragments = false;
    private boolean isStartedNotPaused = false;
    private final List<Runnable> pendingTasks = new ArrayList<>();

    public BaseLifecycleObserver(CommonClasses.ILifecycleOwnerExt owner) {
        this.owner = owner;

        /* registered on the next message loop of main thread */
        new Handler(Looper.getMainLooper()).post(() -> owner.getLifecycle().addObserver(this));

        if (owner.getHideableHelperIfIsFragment() != null) {
            owner.getHideableHelperIfIsFragment().addHiddenChangedListener(this);
        }
        else if (owner instanceof Fragment) {
            throw new IllegalArgumentException("When owner is a Fragment, it must return a non-null FragmentHideableHelper from getHideableHelperIfIsFragment()!");
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onStart() {
        this.isStartedNotPaused = true;
        // A started but hidden fragment stays not ready; it becomes ready later, when
        // onHiddenChanged(false) arrives while isStartedNotPaused is true.
        setReadyToCommitFragments(!isHidden());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onResume() {
        this.isStartedNotPaused = true;
        setReadyToCommitFragments(!isHidden());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void onPause() {
        this.isStartedNotPaused = false;
        setReadyToCommitFragments(false);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onStop() {
        this.isStartedNotPaused = false;
        setReadyToCommitFragments(false);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onDestroy() {
        isStartedNotPaused = false;

        // Clearing before the final state change means queued tasks are discarded, never run, once
        // the owner is destroyed.
        pendingTasks.clear();

        if (owner.getHideableHelperIfIsFragment() != null) {
            owner.getHideableHelperIfIsFragment().removeHiddenChangedListener(this);
        }
        setReadyToCommitFragments(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        setReadyToCommitFragments(!hidden && isStartedNotPaused);
    }

    public LifecycleOwner getOwner() { return owner; }

    public CommonClasses.FragmentHideableHelper getHideableHelperIfIsFragment() {
        return owner.getHideableHelperIfIsFragment();
    }

    public boolean isHidden() {
        return owner.getHideableHelperIfIsFragment() != null && owner.getHideableHelperIfIsFragment().isHidden();
    }

    public boolean isReadyToCommitFragments() {
        return readyToCommitFragments;
    }

    public void runWhenReadyToCommitFragments(Runnable r) {
        if (readyToCommitFragments) {
            r.run();
        }
        else {
            pendingTasks.add(r);
        }
    }

    /**
     * Loops rather than iterating once so that tasks queued by a running task are also run. It
     * reads the field, not the parameter, so draining stops as soon as a task makes the owner not
     * ready; the rest of the batch then waits, ahead of tasks queued meanwhile.
     */
    protected void onReadyToCommitFragmentsChanged(boolean readyToCommitFragments) {
        while (this.readyToCommitFragments && pendingTasks.size() > 0) {
            List<Runnable> tasks = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
            for (int i = 0; i < tasks.size(); i++) {
                if (!this.readyToCommitFragments) {
                    pendingTasks.addAll(0, tasks.subList(i, tasks.size()));
                    break;
                }
                tasks.get(i).run();
            }
        }
    }

    private void setReadyToCommitFragments(boolean readyToCommitFragments) {
        if (this.readyToCommitFragments != readyToCommitFragments) {
            this.readyToCommitFragments = readyToCommitFragments;
            onReadyToCommitFragmentsChanged(readyToCommitFragments);
        }
    }
}
