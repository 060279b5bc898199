package com.bellenor.liban.dialog;

import androidx.fragment.app.FragmentManager;

/**
 * Simple dialogs shown on behalf of an owner, which gives the fragment manager to show them in
 * and finishes itself when an error dialog asks for it.
 */
public class SimpleDialogs {

    public interface ISimpleDialogsOwner {
        FragmentManager getFragmentManagerForDialogs();
        void finishFromErrorDialog();
    }

    private final ISimpleDialogsOwner owner;

    public SimpleDialogs(ISimpleDialogsOwner owner) {
        this.owner = owner;
    }
}
