/*
 * Lets a view model be its own LifecycleOwner, with a registry that mirrors the fragment or
 * activity currently attached. attach installs an observer on that owner's lifecycle. The observer
 * copies create, start, resume, pause and stop into the private registry, forwards hidden changes
 * to listeners, and unbinds itself when the owner is destroyed. onCleared ends the mirrored
 * lifecycle. At most one owner is bound at a time, and attach must run on a thread with a Looper
 * because it posts through a Handler.
 */
package com.bellenor.liban.viewmodel;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModel;

import com.bellenor.liban.base.BaseLifecycleObserver;
import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.base.GlobalContextLib;

import java.util.ArrayList;

public class LifecycleViewModel extends ViewModel implements CommonClasses.ILifecycleOwnerExt {
    /**
     * Moved only by the observer callbacks below and by onCleared, never directly by the owner.
     */
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    private CommonClasses.ILifecycleOwnerExt currentOwner;
    private final ArrayList<CommonClasses.OnLifecycleOwnerHiddenChangedListener> hiddenChangedListeners = new ArrayList<>();
    private BaseLifecycleObserver ownerObserver;


    @SuppressWarnings("WeakerAccess")
    public LifecycleViewModel() {
    }

    public LifecycleViewModel attach(@NonNull final CommonClasses.ILifecycleOwnerExt owner) {
        // Outside production mode this throws; in production it is only logged and the attach
        // still proceeds.
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            IllegalStateException e = new IllegalStateException("LifecycleViewModel: ownerState should not be in DESTROYD state now for owner: " + owner.getClass().getName());
            if (!GlobalContextLib.get().getAppIsInProductionMode())
                throw e;
            GlobalContextLib.get().logExceptionToCrashlytics(e);
        }

        // Usually the previous owner's ON_DESTROY has already cleared currentOwner, so a recreated
        // owner passes straight through. A second live owner throws outside production; in
        // production the old observer is removed and the new owner replaces it.
        if (currentOwner != null && currentOwner != owner) {
            IllegalStateException e = new IllegalStateException("LifecycleViewModel: currentOwner (" + currentOwner.getClass().getName() + ") is not null and is different from owner (" + owner.getClass().getName()
                    + "), ownerObserver: " + (ownerObserver != null ? ownerObserver.getClass().getName() : "null"));

            if (!GlobalContextLib.get().getAppIsInProductionMode()) {
                throw e;
            }
            GlobalContextLib.get().logExceptionToCrashlytics(e);

            if(ownerObserver != null)
                currentOwner.getLifecycle().removeObserver(ownerObserver);
            currentOwner = null;
            ownerObserver = null;
        }

        // Re-attaching the same owner skips this block, so no duplicate observer is added and the
        // call just returns this.
        if(currentOwner != owner) {
            currentOwner = owner;
            ownerObserver = new BaseLifecycleObserver(owner) {
                @SuppressWarnings("unused")
                @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
                private void onOwnerCreate() {
                    lifecycleRegistry.markState(Lifecycle.State.CREATED);
                }
                @SuppressWarnings("unused")
                @OnLifecycleEvent(Lifecycle.Event.ON_START)
                private void onOwnerStart() {
                    lifecycleRegistry.markState(Lifecycle.State.STARTED);
                }
                @SuppressWarnings("unused")
                @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                private void onOwnerResume() {
                    lifecycleRegistry.markState(Lifecycle.State.RESUMED);
                }
                @SuppressWarnings("unused")
                @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                private void onOwnerPause() {
                    // ON_PAUSE takes the mirror from RESUMED back to STARTED, and ON_STOP takes it
                    // from STARTED to CREATED. Each step matches the state the owner is left in
                    // after that event.
                    lifecycleRegistry.markState(Lifecycle.State.STARTED);
                }
                @SuppressWarnings("unused")
                @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
                private void onOwnerStop() {
                    lifecycleRegistry.markState(Lifecycle.State.CREATED);
                }
                @SuppressWarnings("unused")
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                private void onOwnerDestroy() {
                    // Only detaches, and only while this is the current owner's observer; the
                    // registry keeps its CREATED state until onCleared marks it DESTROYED, so a
                    // recreated owner can reattach.
                    if(ownerObserver == this) {
                        currentOwner.getLifecycle().removeObserver(this);
                        currentOwner = null;
                        ownerObserver = null;
                    }
                }

                @Override
                public void onHiddenChanged(boolean hidden) {
                    super.onHiddenChanged(hidden);
                    // Passes the owner's hidden or shown change to each registered listener in the
                    // order they were added.
                    if(hiddenChangedListeners.size() > 0) {
                        for(CommonClasses.OnLifecycleOwnerHiddenChangedListener listener : hiddenChangedListeners) {
                            listener.onHiddenChanged(hidden);
                        }
                    }
                }
            };
            // Observer is registered on the next loop iteration
            final BaseLifecycleObserver observer = ownerObserver;
            (new Handler()).post(() -> owner.getLifecycle().addObserver(observer));
        }

        return this;
    }

    @Override
    protected void onCleared() {
        // DESTROYED is reached only here, so observers of this view model see the end of its
        // lifecycle only when the view model itself is cleared.
        lifecycleRegistry.markState(Lifecycle.State.DESTROYED);
        hiddenChangedListeners.clear();
        super.onCleared();
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Nullable
    @Override
    public CommonClasses.FragmentHideableHelper getHideableHelperIfIsFragment() {
        // Returns null while no owner is attached.
        return ownerObserver != null ? ownerObserver.getHideableHelperIfIsFragment() : null;
    }

    protected LifecycleOwner getCurrentOwner() {
        return currentOwner;
    }

}
