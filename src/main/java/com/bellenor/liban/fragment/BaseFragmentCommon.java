/*
 * Declares the interfaces through which a host activity accepts back-press listeners and a
 * fragment reports whether fragments may be committed and accepts tasks; it holds no state or
 * logic.
 */
package com.bellenor.liban.fragment;

import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.dialog.SimpleDialogs;

public class BaseFragmentCommon {

    public interface IBaseFragmentActivity extends CommonClasses.ILifecycleOwnerExt {
        void addOnBackPressedListener(OnBackPressedListener listener);
        void removeOnBackPressedListener(OnBackPressedListener listener);
    }

    public interface OnBackPressedListener {
        boolean onBackPressed();
    }

    /**
     * Joins the lifecycle-owner and simple-dialog-owner contracts, so one implementing fragment
     * satisfies both.
     */
    public interface IBaseFragment extends CommonClasses.ILifecycleOwnerExt, SimpleDialogs.ISimpleDialogsOwner {
        boolean isReadyToCommitFragments();
        void setNotReadyToCommitFragments();
        void addPendingTask(Runnable task);
        void runWhenReadyToCommitFragments(Runnable command);
    }
}
