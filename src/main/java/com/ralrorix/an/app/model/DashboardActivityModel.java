/*
 * Holds dashboard UI state as LiveData: whether the pager is scrolling, whether the app bar is
 * scrolled, and the selected coin code. Each setter writes and logs only when the new value
 * differs from the current one, so observers hear once per real change. The boolean readers report
 * an unset value as false.
 */
package com.ralrorix.an.app.model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.liban.viewmodel.BaseViewModel;

public class DashboardActivityModel extends BaseViewModel {

    private final MutableLiveData<Boolean> pagerScrollInProgress = new MutableLiveData<>();
    private final MutableLiveData<Boolean> appBarScrolled = new MutableLiveData<>();
    private final MutableLiveData<String> currCoinSelected = new MutableLiveData<>();

    /**
     * An unset LiveData value reads as null and is reported as false, the same as an explicit
     * false.
     */
    public boolean isPagerScrollInProgress() {
        Boolean v = pagerScrollInProgress.getValue();
        return v != null && v;
    }

    public boolean isAppBarScrolled() {
        Boolean v = appBarScrolled.getValue();
        return v != null && v;
    }

    public LiveData<Boolean> getPagerScrollInProgress() {
        return pagerScrollInProgress;
    }

    public LiveData<Boolean> getAppBarScrolled() {
        return appBarScrolled;
    }

    public LiveData<String> getCurrCoinSelected() {
        return currCoinSelected;
    }

    /**
     * The first call always writes because the unset value is null; repeating the current value is
     * dropped without notifying observers. setValue must run on the main thread.
     */
    public void setPagerScrollInProgress(boolean scrollInProgress) {
        Boolean last = this.pagerScrollInProgress.getValue();
        if (last == null || last != scrollInProgress) {
            LogUtils.d("SpRefreshGui_model", "scrollInProgress: " + scrollInProgress);
            this.pagerScrollInProgress.setValue(scrollInProgress);
        }
    }

    public void setAppBarScrolled(boolean scrolled) {
        Boolean last = this.appBarScrolled.getValue();
        if (last == null || last != scrolled) {
            LogUtils.d("SpRefreshGui_model", "appBarScrolled: " + scrolled);
            this.appBarScrolled.setValue(scrolled);
        }
    }

    /**
     * The null-aware comparison drops null followed by null, but a change from null to a coin
     * code, or back to null, is written.
     */
    public void setCurrCoinSelected(String currCoinSelected) {
        if (!EqualsUtils.equalsCheckNull(this.currCoinSelected.getValue(), currCoinSelected)) {
            LogUtils.d("SpRefreshGui_model", "currCoinSelected: " + currCoinSelected);
            this.currCoinSelected.setValue(currCoinSelected);
        }
    }
}
