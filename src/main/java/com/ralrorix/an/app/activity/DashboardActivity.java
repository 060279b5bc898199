/*
 * Main signed-in screen: it shows one tab page per enabled coin, loaded by a settings request.
 * When no coins are known, it shows a progress bar or an error panel instead. onCreate sends the
 * user to InitActivity when no auth token is stored. Otherwise it restores coins, error and page
 * index from saved state, then wires the pager, tabs and buttons and checks Google Play services.
 * Every onResume calls refreshData, which restarts the TASK_GET_SETTINGS task. onTaskCompleted
 * updates enabledCoins, error and the shared DashboardActivityModel, and refreshGui then picks
 * which of the three views is visible. enabledCoins backs the pager adapter, the selected-coin key
 * sent to the model and the saved state.
 */
package com.ralrorix.an.app.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.bellenor.liban.adapter.FragmentStatePagerAdapterWtTags;
import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.base.Exceptions.NotImplementedException;
import com.bellenor.liban.dialog.PromptDialog;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskErrors.TaskError;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.LogUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.common.collect.ImmutableList;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ralrorix.an.app.R;
import com.ralrorix.an.app.activity.base.BaseActivity;
import com.ralrorix.an.app.common.GlobalContext;
import com.ralrorix.an.app.fragment.DashboardFragment;
import com.ralrorix.an.app.fragment.DashboardFragment.IDashboardFragmentActivity;
import com.ralrorix.an.app.model.DashboardActivityModel;
import com.ralrorix.an.app.sapi.SapiCommon.SapiError;
import com.ralrorix.an.app.sapi.SapiSettings.SapiEnabledCoin;
import com.ralrorix.an.app.sapi.SapiSettings.SapiGetSettingsParam;
import com.ralrorix.an.app.sapi.SapiSettings.SapiGetSettingsResult;
import com.ralrorix.an.app.utils.CommonUtils;
import com.ralrorix.an.app.view.CustomActionBar;

/**
 * Listens for the settings task result, serves the callbacks its DashboardFragment pages call, and
 * receives the notifications tutorial's prompt result.
 */
public class DashboardActivity extends BaseActivity implements ITaskResultListener, IDashboardFragmentActivity, PromptDialog.OnPromptDialogDone {
    /**
     * Passed to PromptDialog.show both as the fragment tag and as the dialog tag that comes back
     * in onPromptDialogDone.
     */
    private static final String DIALOG_TUTORIAL_NOTIFICATIONS = "DIALOG_TUTORIAL_NOTIFICATIONS";
    private static final String TASK_GET_SETTINGS = "TASK_GET_SETTINGS";
    /**
     * Also the Bundle key under which SavedState is stored and read back.
     */
    private static final String TAG = DashboardActivity.class.getSimpleName();

    private CustomActionBar actionBar;
    private AppBarLayout appBarLayout;
    private CoordinatorLayout coordinatorLayout;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private View progressBar;
    private View rootNoData;
    private TextView txtError;
    private View btnErrDetails;
    private View btnTryAgain;

    private GlobalContext gct;
    /**
     * Null until settings arrive or are restored; while null the adapter reports zero pages and
     * getCurrCoinKeyIfAny returns null.
     */
    private ImmutableList<SapiEnabledCoin> enabledCoins;
    private PagerAdapter pagerAdapter;
    /**
     * Makes clearTokenAndShowPairActivity act once, even if several callers report an invalid
     * token before the activity is gone.
     */
    private boolean goingToPairActivity = false;
    /**
     * Error of the last failed settings load, kept only while no coins are known; a valid result
     * resets it to null.
     */
    private ITaskError error;


    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing dashboard instead of stacking a
     * new copy. The extra asks onCreate for the notifications tutorial, which it honours only on a
     * fresh start.
     */
    public static Intent createIntent(Context context, boolean showNotificationsTutorial) {
        Intent i = new Intent(context, DashboardActivity.class);
        i.putExtra("showNotificationsTutorial", showNotificationsTutorial);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gct = GlobalContext.get();
        // An empty or missing token hands over to InitActivity and finishes without building any
        // views; the zero transition suppresses the switch animation.
        if(TextUtils.isEmpty(gct.getAuthToken())) {	
            startActivity(InitActivity.createIntent(this));
            finish();
            overridePendingTransition(0, 0); 
        } else {        
            setContentView(R.layout.dashboard_activity);

            coordinatorLayout = findViewById(R.id.coordinator_layout);
            appBarLayout = findViewById(R.id.app_bar_layout);
            actionBar = findViewById(R.id.action_bar);
            tabLayout = findViewById(R.id.tab_layout);
            progressBar = findViewById(R.id.progress_bar);
            rootNoData = findViewById(R.id.root_no_data);
            txtError = findViewById(R.id.txt_error);
            btnErrDetails = findViewById(R.id.btn_err_details);
            btnTryAgain = findViewById(R.id.btn_try_again);
            viewPager = findViewById(R.id.view_pager);

            setSupportActionBar(actionBar);                                                            


            // Page 0 unless saved state supplies the page that was showing.
            int currInd = 0;
            if(savedInstanceState != null) {
                // Restoring the coin list and error lets the pager and error panel be rebuilt
                // immediately, before the new settings request completes.
                SavedState savedState = savedInstanceState.getParcelable(TAG);
                enabledCoins = savedState.enabledCoins;
                error = savedState.error;
                currInd = savedState.pagerCurrInd;
            } else {
                // Checked only without saved state, so recreating the activity does not show the
                // tutorial again.
                if(getIntent().getBooleanExtra("showNotificationsTutorial", false)) {
                    PromptDialog.show(getSupportFragmentManager(), null, DIALOG_TUTORIAL_NOTIFICATIONS, DIALOG_TUTORIAL_NOTIFICATIONS, "", getString(R.string.dashboard_tutorial_notifications), true, 
                            true, true, null, getString(R.string.skip), getString(R.string.dashboard_show_settings));
                }
            }

            pagerAdapter = new PagerAdapter();
            // Keeps up to three pages on each side of the current one alive, so moving between
            // nearby coins does not recreate their fragments.
            viewPager.setOffscreenPageLimit(3);
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);        


            // Jumps to the restored page without animation; page 0 is skipped because the pager
            // already shows it.
            if (currInd != 0)
                viewPager.setCurrentItem(currInd, false); 
            // The page listener is registered only below, so the restored coin is pushed to the
            // model by hand here. For example, currInd 2 with three coins selects the key of
            // enabledCoins.get(2).
            if(enabledCoins != null && currInd >= 0 && currInd < enabledCoins.size())
                getModel().setCurrCoinSelected(enabledCoins.get(currInd).key);


            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int pos) {
                    setCurrCoinSelected(pos);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Dragging and settling both count as a scroll in progress; only
                    // SCROLL_STATE_IDLE ends it.
                    getModel().setPagerScrollInProgress(state != ViewPager.SCROLL_STATE_IDLE);
                }

                private void setCurrCoinSelected(int pos) {
                    // Bounds check guards against page events arriving while the coin list is null
                    // or shorter than the pager's index.
                    if(enabledCoins != null && pos >= 0 && pos < enabledCoins.size())
                        getModel().setCurrCoinSelected(enabledCoins.get(pos).key);
                }
            });

            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // verticalOffset is 0 only when the app bar is fully expanded, so any collapse
                    // marks it as scrolled.
                    getModel().setAppBarScrolled(verticalOffset != 0);
                }
            });

            btnErrDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The details button is visible only when error is set, but the check still
                    // guards a click landing after a successful reload cleared it.
                    if(error != null)
                        startActivity(ErrorDetailActivity.createIntent(v.getContext(), error, DashboardActivity.class.getSimpleName()));
                }
            });
            btnTryAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshData();
                }
            });

            // A user-recoverable status gets Play services' own resolution dialog with request
            // code 0. Any other failure, or a null dialog, falls back to a plain dismissable
            // message.
            int googlePlayStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if(googlePlayStatus != ConnectionResult.SUCCESS) {
                Dialog d = null;
                if(GooglePlayServicesUtil.isUserRecoverableError(googlePlayStatus)) {
                    d = GooglePlayServicesUtil.getErrorDialog(googlePlayStatus, this, 0);
                }
                if(d == null) {
                    d = new AlertDialog.Builder(this).setMessage(R.string.dashboard_gcm_not_present)
                            .setCancelable(true).setPositiveButton(android.R.string.ok, null).create();

                }
                d.show();
            }
            
            
            // Ten quick taps on the action bar open HiddenSettingsActivity, by the listener's
            // counting.
            appBarLayout.findViewById(R.id.action_bar).setOnClickListener(HiddenSettingsActivity.createOnClickToEnterHiddenSettingsListener());
        }
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
        // Logs only whether a Firebase token exists, never the token itself.
        LogUtils.i(TAG, "Firebase token available: " + (FirebaseInstanceId.getInstance().getToken() != null));
        // The coin list is fetched again each time the screen returns to the foreground.
        refreshData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The current page index is stored with the coins and error, so onCreate can rebuild the
        // same view without waiting for the network.
        outState.putParcelable(TAG, new SavedState(enabledCoins, error, viewPager.getCurrentItem()));
    }

    /**
     * Read order in the ApiDataInput constructor must match the write order in save: coin list,
     * error, page index. Otherwise the fields are decoded from the wrong bytes.
     */
    private static class SavedState extends ApiParcelable {
        public final int pagerCurrInd;        
        public final ImmutableList<SapiEnabledCoin> enabledCoins;
        public final ITaskError error;

        public SavedState(ImmutableList<SapiEnabledCoin> enabledCoins, ITaskError error, int pagerCurrInd) {
            this.enabledCoins = enabledCoins;
            this.error = error;
            this.pagerCurrInd = pagerCurrInd;
        }  

        public SavedState(ApiDataInput in) {
            // The optional reads pair with writeOpt and writeOptWithName in save, so a null coin
            // list or null error, the state before any load, survives the round trip.
            enabledCoins = in.readOptImmutableList(SapiEnabledCoin.CREATOR);
            error = (ITaskError) in.readOptParcelableWithName();
            pagerCurrInd = in.readInt();
        }  

        /**
         * Used by the Parcelable machinery to rebuild SavedState from the bundle in onCreate.
         */
        public static final ApiCreator <SavedState> CREATOR = new ApiCreator <SavedState>() {  
            public SavedState create(ApiDataInput source) {  
                return new SavedState(source);  
            }  

            public SavedState[] newArray(int size) {  
                return new SavedState[size];  
            }  
        };  

        @Override  
        public void save(ApiDataOutput out, int flags) {            
            out.writeOpt(enabledCoins, flags);
            out.writeOptWithName(error, flags);
            out.write(pagerCurrInd);
        }    
    }



    // Create options menu
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu visible.
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dashboard_menu, menu);
        return true;
    }


    // Handle menu item select
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; any other item goes to the superclass.
        if (item.getItemId() == R.id.settings) {

            startActivity(SettingsActivity.createIntent(this));
            return true;
        } else if (item.getItemId() == R.id.about) {
            startActivity(WebViewActivity.createIntent(this,
                    "https://miningpool.example/devices/contacts/",
                    getString(R.string.about_activity_title)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showSnackBarError(ITaskError error) {
        // The snackbar is shown only while isReadyToCommitFragments() reports true; otherwise the
        // error is dropped without display.
        if(isReadyToCommitFragments())
            CommonUtils.showSnackBarWtError(coordinatorLayout, error, DashboardActivity.class.getSimpleName());
    }

    @Override
    public void clearTokenAndShowPairActivity(ITaskError error) {
        // First call clears the stored token, closes the dashboard and opens InitActivity; later
        // calls do nothing.
        if(!goingToPairActivity) {
            goingToPairActivity = true;
            gct.clearAuthToken();
            finish();
            startActivity(InitActivity.createIntent(this));
            // The toast uses the global context, so it is not tied to this finishing activity.
            TaskError.showToast(gct, error);
        }
    }

    @Override
    public void onTaskCompleted(String taskName, ITaskResult result, Bundle excessData) {
        // Only the settings task is started by this activity, so any other name throws
        // NotImplementedException.
        if(taskName.equals(TASK_GET_SETTINGS)) {        
            if(result.isValidResult()) {                       
                SapiGetSettingsResult res = (SapiGetSettingsResult)result; 

                // Any valid result clears the earlier error, even when the coin list did not
                // change.
                error = null;
                // Null-safe comparison means an unchanged list neither rewrites the stored
                // settings nor rebuilds the pages.
                if(!EqualsUtils.equalsCheckNull(enabledCoins, res.getData().getEnabledCoins())) {
                    gct.getSharedPrefDb().setSettings(res.getData());
                    enabledCoins = res.getData().getEnabledCoins();
                    // Makes the pager and tabs re-read getCount and titles from the new list.
                    pagerAdapter.notifyDataSetChanged();
                    // The pager fires no page-selected event for the page it keeps, so its coin is
                    // pushed to the model here.
                    getModel().setCurrCoinSelected(getCurrCoinKeyIfAny());
                }
            } else {
                // An invalid token takes priority over other handling and sends the user back to
                // pairing.
                if (SapiError.isTokenDoesNotExist(result.getError())) {
                    clearTokenAndShowPairActivity(result.getError());
                } else if (enabledCoins == null || enabledCoins.size() == 0) {
                    error = result.getError();
                } else {
                    // With coins already shown, the pages stay and the error appears only as a
                    // snackbar.
                    showSnackBarError(result.getError());
                }
            }        
        } else {
            throw new NotImplementedException();
        }
        // Runs after every result, so the progress, error or pager view always reflects the new
        // state.
        refreshGui();
    }

    @Override
    public void onPromptDialogDone(String dialogTag, boolean negativeBtn, Bundle args) {
        if(dialogTag.equals(DIALOG_TUTORIAL_NOTIFICATIONS)) {
            // Only the negative button opens SettingsActivity; the other choice just closes the
            // tutorial.
            if (negativeBtn) {
                startActivity(SettingsActivity.createIntent(this));
            }
        } else {
            throw new NotImplementedException();
        }
    }

    
    /**
     * Pages are built on demand from enabledCoins. getCount returns 0 while the list is null, so
     * the other methods, which dereference it, are called only for existing positions.
     */
    private class PagerAdapter extends FragmentStatePagerAdapterWtTags {
        public PagerAdapter() {
            super(DashboardActivity.this.getSupportFragmentManager());
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return enabledCoins.get(position).name;
        }
        
        @Override
        public int getCount() {
            return enabledCoins == null ? 0 : enabledCoins.size();
        }

        @Override
        public Fragment createFragmentAt(int position) {
            // Each page fragment is created for one coin key, so its data follows the coin rather
            // than the position.
            return DashboardFragment.newInstance(enabledCoins.get(position).key);
        }

        @Override
        public String getFragmentTagAt(int position) {
            // For a coin key K the tag is "DashboardFragment-CoinType:K", so every coin's fragment
            // gets a distinct tag.
            return "DashboardFragment-CoinType:" + enabledCoins.get(position).key;
        }
    }
    

    @Override
    public String getCurrCoinKeyIfAny() {
        // Null when no coins are loaded, the pager is not built yet, or the pager's index lies
        // outside the list.
        if(enabledCoins != null && viewPager != null && viewPager.getCurrentItem() >= 0 && viewPager.getCurrentItem() < enabledCoins.size())
            return enabledCoins.get(viewPager.getCurrentItem()).key;
        else
            return null;
    }

    @Override
    public DashboardActivityModel getModel() {
        // Narrows the base model to this screen's type; safe as long as loadModel supplies it.
        return (DashboardActivityModel)super.getModel();
    }
    
    @Override
    public DashboardActivityModel loadModel() {
        // ViewModelProviders.of(this) returns the same DashboardActivityModel across recreation,
        // and attach(this) is called for each new activity instance.
        return (DashboardActivityModel) ViewModelProviders.of(this).get(DashboardActivityModel.class).attach(this);
    }
    
    
    private void refreshData() {
        // Any running settings request is cancelled first, so only the latest one delivers a
        // result.
        getTaskHandler().cancelTask(TASK_GET_SETTINGS);
        getTaskHandler().executeTask(TASK_GET_SETTINGS, new SapiGetSettingsParam(), null, false);
        // Called at once so the progress bar appears while the new request runs and no coins are
        // known.
        refreshGui();
    }

    private void refreshGui()
    {        
        // Known coins always win: the pager stays visible even while a reload runs or after a
        // failed one.
        if(enabledCoins != null && enabledCoins.size() != 0) {
            progressBar.setVisibility(View.GONE);                
            rootNoData.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
        } else {
            // While the settings task is pending the progress bar shows. Once it has finished with
            // no coins, the no-data panel shows, with the error text and details button only when
            // error is set.
            if(getTaskHandler().containsTask(TASK_GET_SETTINGS)) {
                progressBar.setVisibility(View.VISIBLE);                
                rootNoData.setVisibility(View.GONE);
                viewPager.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.GONE);
                rootNoData.setVisibility(View.VISIBLE);                

                if(error == null) {                    
                    txtError.setVisibility(View.GONE);
                    btnErrDetails.setVisibility(View.GONE);
                } else {
                    txtError.setVisibility(View.VISIBLE);
                    btnErrDetails.setVisibility(View.VISIBLE);
                    txtError.setText(error.getDecoratedMsg(gct));
                }

                viewPager.setVisibility(View.GONE);
            }
        }
    }
}
