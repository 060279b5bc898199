/*
 * Keeps a readiness flag that is true only while the fragment is resumed, not hidden, and has not
 * saved its state. Work given to runWhenReadyToCommitFragments runs at once when the flag is set
 * and otherwise waits in a list. That list runs in order as soon as onResume or onHiddenChanged
 * set the flag again, and it is dropped in onDestroy.
 */
package com.bellenor.liban.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bellenor.liban.base.CommonClasses;

import java.util.ArrayList;
import java.util.List;

/**
 * Base fragment that, like the app's BaseActivity, tracks when fragment transactions are allowed
 * (resumed, not hidden and state not saved) and queues work until then; it also reports its
 * hidden changes through a FragmentHideableHelper.
 */
public class BaseFragment extends Fragment implements BaseFragmentCommon.IBaseFragment {
    private final CommonClasses.FragmentHideableHelper hideableHelper = new CommonClasses.FragmentHideableHelper(this);
    private final List<Runnable> pendingTasks = new ArrayList<>();
    private boolean readyToCommitFragments = false;

    @Override
    public void onResume() {
        super.onResume();
        // A fragment resumed while hidden stays not ready, and its queued tasks wait for
        // onHiddenChanged.
        setReadyToCommitFragments(!isHidden());
    }

    @Override
    public void onPause() {
        readyToCommitFragments = false;
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // After onSaveInstanceState, committing a fragment transaction throws
        // IllegalStateException, so the flag stays false until the next onResume.
        readyToCommitFragments = false;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        pendingTasks.clear();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Both conditions are needed: a fragment shown while paused keeps its tasks queued until
        // onResume.
        setReadyToCommitFragments(!hidden && isResumed());
        hideableHelper.onHiddenChanged(hidden);
    }

    /**
     * Throws IllegalStateException when the hosting activity does not implement the given
     * interface or class, which the fragment then casts to.
     */
    protected void checkActivityClass(Class<?> activityClass) {
        if (!activityClass.isInstance(getActivity())) {
            throw new IllegalStateException("Activity " + (getActivity() != null ? getActivity().getClass().getName() : "null")
                    + " must implement " + activityClass.getName());
        }
    }

    @Override
    public CommonClasses.FragmentHideableHelper getHideableHelperIfIsFragment() {
        return hideableHelper;
    }

    @Override
    public boolean isReadyToCommitFragments() {
        return readyToCommitFragments;
    }

    @Override
    public void setNotReadyToCommitFragments() {
        readyToCommitFragments = false;
    }

    @Override
    public void addPendingTask(Runnable task) {
        pendingTasks.add(task);
    }

    @Override
    public void runWhenReadyToCommitFragments(Runnable command) {
        if (readyToCommitFragments)
            command.run();
        else
            addPendingTask(command);
    }

    @Override
    public FragmentManager getFragmentManagerForDialogs() {
        // Dialogs go into the child fragment manager, so they belong to this fragment.
        return getChildFragmentManager();
    }

    @Override
    public void finishFromErrorDialog() {
        requireActivity().finish();
    }

    private void setReadyToCommitFragments(boolean readyToCommitFragments) {
        this.readyToCommitFragments = readyToCommitFragments;
        if (readyToCommitFragments) {
            // The list is copied and cleared before running, so tasks queued during the run go to
            // the emptied list instead of changing the one being iterated.
            List<Runnable> tasks = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
            for (Runnable it : tasks)
                it.run();
        }
    }
}
