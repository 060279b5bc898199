package com.bellenor.liban.adapter;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Works like androidx FragmentStatePagerAdapter, but each page's fragment is added under the tag
 * that getFragmentTagAt gives, and fragments and their saved states are kept by that tag rather
 * than by position. When the items change, notifyDataSetChanged moves a page whose tag is still
 * present to its new position, drops the pages whose tag is gone, and a page never gets the saved
 * state of another tag.
 */
@SuppressWarnings("deprecation")
public abstract class FragmentStatePagerAdapterWtTags extends PagerAdapter {
    private static final String KEY_STATE_PREFIX = "s:";
    private static final String KEY_TAGS = "tags";

    private final FragmentManager fragmentManager;
    private final HashMap<String, Fragment> fragments = new HashMap<>();
    private final HashMap<String, Fragment.SavedState> savedStates = new HashMap<>();
    private FragmentTransaction curTransaction = null;
    private Fragment currentPrimaryItem = null;

    public FragmentStatePagerAdapterWtTags(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment createFragmentAt(int position);

    public abstract String getFragmentTagAt(int position);

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        String tag = getFragmentTagAt(position);
        Fragment fragment = fragments.get(tag);
        if (fragment != null) {
            return fragment;
        }

        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        fragment = createFragmentAt(position);
        Fragment.SavedState savedState = savedStates.get(tag);
        if (savedState != null) {
            fragment.setInitialSavedState(savedState);
        }
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        fragments.put(tag, fragment);
        curTransaction.add(container.getId(), fragment, tag);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Fragment fragment = (Fragment) object;
        String tag = fragment.getTag();
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        if (fragment.isAdded()) {
            savedStates.put(tag, fragmentManager.saveFragmentInstanceState(fragment));
        }
        fragments.remove(tag);
        if (fragment == currentPrimaryItem) {
            currentPrimaryItem = null;
        }
        curTransaction.remove(fragment);
    }

    /**
     * The page's new position is the position of its tag, or POSITION_NONE when the tag is gone.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        String tag = ((Fragment) object).getTag();
        for (int i = 0; i < getCount(); i++) {
            if (getFragmentTagAt(i).equals(tag)) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != currentPrimaryItem) {
            if (currentPrimaryItem != null) {
                currentPrimaryItem.setMenuVisibility(false);
                currentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        if (curTransaction != null) {
            curTransaction.commitNowAllowingStateLoss();
            curTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * Saves the states of removed pages and the tags of the live pages; the live pages themselves
     * are saved by the fragment manager and found again under their tags in restoreState.
     */
    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        for (String tag : savedStates.keySet()) {
            state.putParcelable(KEY_STATE_PREFIX + tag, savedStates.get(tag));
        }
        state.putStringArrayList(KEY_TAGS, new ArrayList<>(fragments.keySet()));
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            savedStates.clear();
            fragments.clear();
            for (String key : bundle.keySet()) {
                if (key.startsWith(KEY_STATE_PREFIX)) {
                    savedStates.put(key.substring(KEY_STATE_PREFIX.length()), bundle.getParcelable(key));
                }
            }
            ArrayList<String> tags = bundle.getStringArrayList(KEY_TAGS);
            if (tags != null) {
                for (String tag : tags) {
                    Fragment fragment = fragmentManager.findFragmentByTag(tag);
                    if (fragment != null) {
                        fragment.setMenuVisibility(false);
                        fragments.put(tag, fragment);
                    }
                }
            }
        }
    }
}
