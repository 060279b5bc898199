/*
 * Small shared types: the extended lifecycle owner that also tells whether it is a fragment that
 * can be hidden, the helper that tracks such a fragment's hidden state for listeners, and a
 * generic pair of values.
 */
package com.bellenor.liban.base;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;

public class CommonClasses {

    /**
     * Lifecycle owner that returns a FragmentHideableHelper when it is a fragment and null
     * otherwise (activities, view models, workers).
     */
    public interface ILifecycleOwnerExt extends LifecycleOwner {
        FragmentHideableHelper getHideableHelperIfIsFragment();
    }

    public interface OnLifecycleOwnerHiddenChangedListener {
        void onHiddenChanged(boolean hidden);
    }

    /**
     * Reports the hidden state of its fragment; the fragment forwards its onHiddenChanged here so
     * that the registered listeners hear of every change.
     */
    public static class FragmentHideableHelper {
        private final Fragment fragment;
        private final ArrayList<OnLifecycleOwnerHiddenChangedListener> listeners = new ArrayList<>();

        public FragmentHideableHelper(Fragment fragment) {
            this.fragment = fragment;
        }

        public boolean isHidden() {
            return fragment.isHidden();
        }

        public void addHiddenChangedListener(OnLifecycleOwnerHiddenChangedListener listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void removeHiddenChangedListener(OnLifecycleOwnerHiddenChangedListener listener) {
            listeners.remove(listener);
        }

        /**
         * Iterates over a copy, so a listener may remove itself while being notified.
         */
        public void onHiddenChanged(boolean hidden) {
            for (OnLifecycleOwnerHiddenChangedListener l : new ArrayList<>(listeners)) {
                l.onHiddenChanged(hidden);
            }
        }
    }

    public static class Couple<TFirst, TSecond> {
        private final TFirst first;
        private final TSecond second;

        public Couple(TFirst first, TSecond second) {
            this.first = first;
            this.second = second;
        }

        public TFirst getFirst() {
            return first;
        }

        public TSecond getSecond() {
            return second;
        }
    }
}
