/*
 * Shows a mining-pool dashboard for one coin key: it fetches a scalar snapshot through a
 * background task and renders hashrate, worker counts, rewards, per-account rows, pool round data
 * and a "refreshed at" footer. refreshData starts TASK_GET_SCALAR only while this fragment's coin
 * is the activity's current coin, onTaskCompleted stores the result or error, and refreshGui picks
 * between a progress view, a no-data/error view and the full content. The pending flags defer a
 * fetch or a redraw while the pager is scrolling, and the LiveData observers replay them
 * afterwards. Expansion flags, data and error survive recreation through SavedState, and a
 * main-looper runnable ticks the current round duration once a second.
 */
package com.ralrorix.an.app.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.base.BaseBroadcastReceivers;
import com.bellenor.liban.base.Exceptions;
import com.bellenor.liban.fragment.BaseFragment;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.ralrorix.an.app.R;
import com.ralrorix.an.app.activity.DashboardActivity;
import com.ralrorix.an.app.activity.ErrorDetailActivity;
import com.ralrorix.an.app.common.GlobalContext;
import com.ralrorix.an.app.model.DashboardActivityModel;
import com.ralrorix.an.app.sapi.SapiCommon;
import com.ralrorix.an.app.sapi.SapiScalar;
import com.ralrorix.an.app.style.CustomHtml;
import com.ralrorix.an.app.utils.StringUtils;
import com.ralrorix.an.app.view.StackedProgressBar;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * The host activity must implement IDashboardFragmentActivity, which is checked in
 * onActivityCreated; task results come back through onTaskCompleted.
 */
public class DashboardFragment extends BaseFragment implements TaskInterfaces.ITaskResultListener {
    /**
     * The same name is used to start the fetch and to test whether one is already running, so at
     * most one fetch is queued on the model's task handler.
     */
    private static final String TASK_GET_SCALAR = "TASK_GET_SCALAR";
    /**
     * Also serves as the bundle key under which SavedState is stored and read back.
     */
    private static final String TAG = DashboardFragment.class.getSimpleName();

    /**
     * Parcelable snapshot of the expansion flags plus the last data and error, so a recreated
     * fragment can redraw without waiting for a new fetch.
     */
    private static class SavedState extends ApiBase.ApiParcelable {
        public final boolean userScoringExpVisible;
        public final boolean rewardExpVisible;
        public final boolean poolScoringExpVisible;
        public final SapiScalar.SapiScalarData data;
        public final TaskErrors.ITaskError error;

        public SavedState(boolean userScoringExpVisible, boolean rewardExpVisible, boolean poolScoringExpVisible, SapiScalar.SapiScalarData data, TaskErrors.ITaskError error) {
            this.userScoringExpVisible = userScoringExpVisible;
            this.rewardExpVisible = rewardExpVisible;
            this.poolScoringExpVisible = poolScoringExpVisible;
            this.data = data;
            this.error = error;
        }

        /**
         * Reads fields in exactly the order save writes them: three booleans, optional data, then
         * the optional named error; changing one side without the other corrupts the restore.
         */
        public SavedState(ApiDataIO.ApiDataInput in) {
            this.userScoringExpVisible = in.readBoolean();
            this.rewardExpVisible = in.readBoolean();
            this.poolScoringExpVisible = in.readBoolean();
            this.data = in.readOptObject(SapiScalar.SapiScalarData.CREATOR);
            // The error is written with writeOptWithName, so it must be read with the matching
            // named reader and cast back to ITaskError.
            this.error = (TaskErrors.ITaskError) in.readOptParcelableWithName();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int parcelableFlags) {
            out.write(this.userScoringExpVisible);
            out.write(this.rewardExpVisible);
            out.write(this.poolScoringExpVisible);
            out.writeOpt(this.data, parcelableFlags);
            out.writeOptWithName(this.error, parcelableFlags);
        }

        /**
         * Used when the bundle entry under TAG is unparcelled in onActivityCreated.
         */
        public static final ApiBase.ApiCreator<SavedState> CREATOR = new ApiBase.ApiCreator<SavedState>() {
            @Override
            public SavedState create(ApiDataIO.ApiDataInput in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Index 1 is the empty prefix; formatHashrateHtml starts there and steps down to milli or up
     * to exa in factors of 1000.
     */
    private static final String[] UNIT_PREFIXES = {"m", "", "k", "M", "G", "T", "P", "E"};

    private IDashboardFragmentActivity activity;
    private GlobalContext gct;
    private BaseViewModel model;
    private DashboardActivityModel activityModel;
    private String coinKey;
    private int textPrimary;
    private int textSecondary;
    private int textBody1;
    private String tag;
    /**
     * Bound to the main looper so the round-duration runnable always posts back onto the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set when a fetch was asked for while this fragment's coin was not the current one; cleared
     * as soon as a fetch is actually considered in refreshData.
     */
    private boolean pendingRefreshData = false;
    /**
     * Set when refreshGui was skipped because the pager was scrolling; the scroll observer replays
     * it.
     */
    private boolean pendingRefreshGui = false;
    private boolean userScoringExpVisible = false;
    private boolean rewardExpVisible = false;
    private boolean poolScoringExpVisible = false;

    private View progressBar;
    private View rootNoData;
    private TextView txtError;
    private View btnErrDetails;
    private View btnTryAgain;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ViewGroup scrollView;
    private TextView txtHrUserScoring;
    private ImageView imgMoniOkWorkers;
    private TextView txtMoniOkWorkers;
    private ImageView imgMoniLowWorkers;
    private TextView txtMoniLowWorkers;
    private ImageView imgMoniOffWorkers;
    private TextView txtMoniOffWorkers;
    private ImageButton btnExpandUserScoring;
    private View dividerUserScoringExp;
    private View rootUserScoringExp;
    private TextView txtLastShareAgo;
    private TextView txtHrUser_5m;
    private TextView txtHrUser_60m;
    private TextView txtHrUser_24h;
    private TextView txtYesterday;
    private TextView txtAllTime;
    private TextView txtUnconfirmed;
    private TextView txtTotalBalance;
    private ImageButton btnExpandReward;
    private ViewGroup rootAccounts;
    private View rootCurrentBlockNumber;
    private TextView txtCurrentBlock;
    private View rootCurrentBlockDifficulty;
    private TextView txtCurrentDifficulty;
    private View rootLuckLastXBlocks;
    private View spaceLast_b10;
    private TextView txtLast_b10;
    private View spaceLast_b50;
    private TextView txtLast_b50;
    private View spaceLast_b250;
    private TextView txtLast_b250;
    private TextView txtHrPoolScoring;
    private TextView txtCurrentRoundDuration;
    private TextView txtPoolActiveWorkers;
    private StackedProgressBar stackedProgressBarRoundProbability;
    private ImageButton btnExpandPoolScoring;
    private View rootPoolScoringExp;
    private TextView txtFooter;

    /**
     * Last successful snapshot; kept when a later fetch fails so the screen keeps showing it.
     */
    private SapiScalar.SapiScalarData data;
    /**
     * Only set when a fetch failed and no data exists; a successful fetch clears it.
     */
    private TaskErrors.ITaskError error;
    /**
     * Round start expressed on the device clock, in seconds; Long.MIN_VALUE when the server gave
     * no usable time.
     */
    private long currentRoundStartClient;

    /**
     * The coin key travels in the arguments so it is still available after recreation;
     * onActivityCreated reads it back.
     */
    public static DashboardFragment newInstance(String coinKey) {
        DashboardFragment result = new DashboardFragment();

        Bundle args = new Bundle();
        args.putString("coinKey", coinKey);
        result.setArguments(args);

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates and binds views here; listeners, restored state and observers are set in
        // onActivityCreated once the host activity and its model are available.
        View view = inflater.inflate(R.layout.dashboard_fragment, container, false);
        progressBar = view.findViewById(R.id.progress_bar);
        rootNoData = view.findViewById(R.id.root_no_data);
        txtError = view.findViewById(R.id.txt_error);
        btnErrDetails = view.findViewById(R.id.btn_err_details);
        btnTryAgain = view.findViewById(R.id.btn_try_again);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        scrollView = view.findViewById(R.id.scroll_view);
        txtHrUserScoring = view.findViewById(R.id.txt_hr_user_scoring);
        imgMoniOkWorkers = view.findViewById(R.id.img_moni_ok_workers);
        txtMoniOkWorkers = view.findViewById(R.id.txt_moni_ok_workers);
        imgMoniLowWorkers = view.findViewById(R.id.img_moni_low_workers);
        txtMoniLowWorkers = view.findViewById(R.id.txt_moni_low_workers);
        imgMoniOffWorkers = view.findViewById(R.id.img_moni_off_workers);
        txtMoniOffWorkers = view.findViewById(R.id.txt_moni_off_workers);
        btnExpandUserScoring = view.findViewById(R.id.btn_expand_user_scoring);
        dividerUserScoringExp = view.findViewById(R.id.divider_user_scoring_exp);
        rootUserScoringExp = view.findViewById(R.id.root_user_scoring_exp);
        txtLastShareAgo = view.findViewById(R.id.txt_last_share_ago);
        txtHrUser_5m = view.findViewById(R.id.txt_hr_user_5m);
        txtHrUser_60m = view.findViewById(R.id.txt_hr_user_60m);
        txtHrUser_24h = view.findViewById(R.id.txt_hr_user_24h);
        txtYesterday = view.findViewById(R.id.txt_yesterday);
        txtAllTime = view.findViewById(R.id.txt_all_time);
        txtUnconfirmed = view.findViewById(R.id.txt_unconfirmed);
        txtTotalBalance = view.findViewById(R.id.txt_total_balance);
        btnExpandReward = view.findViewById(R.id.btn_expand_reward);
        rootAccounts = view.findViewById(R.id.root_accounts);
        rootCurrentBlockNumber = view.findViewById(R.id.root_current_block_number);
        txtCurrentBlock = view.findViewById(R.id.txt_current_block_number);
        rootCurrentBlockDifficulty = view.findViewById(R.id.root_current_block_difficulty);
        txtCurrentDifficulty = view.findViewById(R.id.txt_current_difficulty);
        rootLuckLastXBlocks = view.findViewById(R.id.root_luck_last_x_blocks);
        spaceLast_b10 = view.findViewById(R.id.space_last_b10);
        txtLast_b10 = view.findViewById(R.id.txt_last_b10);
        spaceLast_b50 = view.findViewById(R.id.space_last_b50);
        txtLast_b50 = view.findViewById(R.id.txt_last_b50);
        spaceLast_b250 = view.findViewById(R.id.space_last_b250);
        txtLast_b250 = view.findViewById(R.id.txt_last_b250);
        txtHrPoolScoring = view.findViewById(R.id.txt_hr_pool_scoring);
        txtCurrentRoundDuration = view.findViewById(R.id.txt_current_round_duration);
        txtPoolActiveWorkers = view.findViewById(R.id.txt_pool_active_workers);
        stackedProgressBarRoundProbability = view.findViewById(R.id.stacked_progress_bar_round_probability);
        btnExpandPoolScoring = view.findViewById(R.id.btn_expand_pool_scoring);
        rootPoolScoringExp = view.findViewById(R.id.root_pool_scoring_exp);
        txtFooter = view.findViewById(R.id.txt_footer);

        // A single color because only one progress segment is ever passed to setStackedProgress.
        stackedProgressBarRoundProbability.setStackedColors(new int[]{getResources().getColor(R.color.teal_highlight)});
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs before the cast of getActivity to IDashboardFragmentActivity a few lines below.
        checkActivityClass(IDashboardFragmentActivity.class);
        gct = GlobalContext.get();
        model = BaseViewModel.loadFor(this);
        activity = (IDashboardFragmentActivity) getActivity();
        activityModel = activity.getModel();
        coinKey = getArguments().getString("coinKey");

        textPrimary = getResources().getColor(R.color.text_primary);
        textSecondary = getResources().getColor(R.color.text_secondary);
        textBody1 = getResources().getDimensionPixelSize(R.dimen.dashboard_text_body);

        // Per-coin log tag, so log lines from several dashboard pages can be told apart.
        tag = "SpRefreshGui_" + coinKey;
        pendingRefreshData = false;
        pendingRefreshGui = false;

        btnErrDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The details button does nothing unless an error is stored.
                if (error != null) {
                    Intent intent = ErrorDetailActivity.createIntent(view.getContext(), error, DashboardActivity.class.getSimpleName());
                    startActivity(intent);
                }
            }
        });
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshData(true);
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData(true);
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.primary_normal, R.color.accent_normal);

        btnExpandUserScoring.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Animates the visibility change of the section on API 19 and later; older
                // versions just switch instantly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    TransitionManager.beginDelayedTransition(scrollView);
                }
                userScoringExpVisible = !userScoringExpVisible;
                dividerUserScoringExp.setVisibility(userScoringExpVisible ? View.VISIBLE : View.GONE);
                rootUserScoringExp.setVisibility(userScoringExpVisible ? View.VISIBLE : View.GONE);
                btnExpandUserScoring.setImageResource(userScoringExpVisible ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
            }
        });
        btnExpandReward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    TransitionManager.beginDelayedTransition(scrollView);
                }
                rewardExpVisible = !rewardExpVisible;
                rootAccounts.setVisibility(rewardExpVisible ? View.VISIBLE : View.GONE);
                btnExpandReward.setImageResource(rewardExpVisible ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
            }
        });
        btnExpandPoolScoring.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    TransitionManager.beginDelayedTransition(scrollView);
                }
                poolScoringExpVisible = !poolScoringExpVisible;
                rootPoolScoringExp.setVisibility(poolScoringExpVisible ? View.VISIBLE : View.GONE);
                btnExpandPoolScoring.setImageResource(poolScoringExpVisible ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
            }
        });

        // On recreation the stored flags drive the section visibility and arrow icons, and the
        // restored data and error let refreshGui draw immediately.
        if (savedInstanceState != null) {
            SavedState savedState = savedInstanceState.getParcelable(TAG);
            userScoringExpVisible = savedState.userScoringExpVisible;
            rewardExpVisible = savedState.rewardExpVisible;
            poolScoringExpVisible = savedState.poolScoringExpVisible;
            data = savedState.data;
            error = savedState.error;

            rootUserScoringExp.setVisibility(userScoringExpVisible ? View.VISIBLE : View.GONE);
            btnExpandUserScoring.setImageResource(userScoringExpVisible ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
            rootAccounts.setVisibility(rewardExpVisible ? View.VISIBLE : View.GONE);
            btnExpandReward.setImageResource(rewardExpVisible ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
            rootPoolScoringExp.setVisibility(poolScoringExpVisible ? View.VISIBLE : View.GONE);
            btnExpandPoolScoring.setImageResource(poolScoringExpVisible ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
        }

        // observers
        activityModel.getPagerScrollInProgress().observe(getViewLifecycleOwner(), pageScrollInProgress -> {
            // A null LiveData value is treated as "not scrolling".
            boolean scrollInProgress = pageScrollInProgress != null && pageScrollInProgress;
            LogUtils.d(tag, "scrollInProgress: observed: " + scrollInProgress + ", pendingRefreshData: " + pendingRefreshData + ", pendingRefreshGui: " + pendingRefreshGui);
            // Pull-to-refresh is allowed only when the app bar is not scrolled and the pager is
            // not moving, so the swipe gesture does not fight those scrolls.
            swipeRefreshLayout.setEnabled(!activityModel.isAppBarScrolled() && !activityModel.isPagerScrollInProgress());
            // When scrolling stops, a pending fetch wins over a pending redraw because refreshData
            // also redraws.
            if (!scrollInProgress && pendingRefreshData) {
                refreshData(true);
            } else if (!scrollInProgress && pendingRefreshGui) {
                refreshGui(true);
            }
        });
        activityModel.getCurrCoinSelected().observe(getViewLifecycleOwner(), currentCoinKey -> {
            // Data counts as outdated when its client timestamp differs from now by more than 40 s
            // in either direction, or when neither data nor error exists; e.g. data received
            // 45,000 ms ago is refetched, while an error with no data is left on screen until the
            // user retries.
            boolean currScalarDataOutdated = (data != null && Math.abs(System.currentTimeMillis() - data.clientTimeMillis) > 40 * 1000L) || (data == null && error == null);
            boolean scrollInProgress = activityModel.isPagerScrollInProgress();
            LogUtils.d(tag, "currCoinSelected: observed: " + currentCoinKey + ", pendingRefreshData: " + pendingRefreshData + ", pendingRefreshGui: " + pendingRefreshGui);
            if (currScalarDataOutdated) {
                // While the pager is still moving, the fetch is only marked pending and the scroll
                // observer starts it when the scroll ends.
                if (scrollInProgress) {
                    pendingRefreshData = true;
                } else {
                    refreshData(true);
                }
            }
        });
        activityModel.getAppBarScrolled().observe(getViewLifecycleOwner(), appBarScrolled -> {
            swipeRefreshLayout.setEnabled(!activityModel.isAppBarScrolled() && !activityModel.isPagerScrollInProgress());
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The minute/connectivity receiver is only registered when auto-refresh is enabled; it
        // calls refreshData(false).
        if (gct.getSharedPrefDb().getDashboardAutorefresh()) {
            onMinuteChangeOrConnectedReceiver.register(getContext(), false);
        }
        // Starts the once-per-second round-duration ticking, which onPause stops by removing the
        // callbacks.
        refreshCurrentRoundDurationRunnable.run();
        refreshData(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops both periodic sources, the receiver and the ticking runnable, while the fragment
        // is paused.
        onMinuteChangeOrConnectedReceiver.unregister(getContext());
        handler.removeCallbacks(refreshCurrentRoundDurationRunnable);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Data and error are saved along with the flags so a rotation does not force an immediate
        // fetch.
        outState.putParcelable(TAG, new SavedState(userScoringExpVisible, rewardExpVisible, poolScoringExpVisible, data, error));
    }

    @Override
    public void onTaskCompleted(String taskName, TaskInterfaces.ITaskResult result, Bundle savedUserData) {
        if (taskName.equals(TASK_GET_SCALAR)) {
            // The swipe spinner is stopped for every outcome of the fetch.
            swipeRefreshLayout.setRefreshing(false);
            if (result.isValidResult()) {
                data = ((SapiScalar.SapiGetScalarResult) result).getData();
                error = null;
                if (data.getTime() > 0 && data.coin.getCurrentRoundStart() > 0) {
                    // The round's age on the server (time minus round start, in seconds) is
                    // subtracted from the client receive time, then rounded to whole seconds with
                    // +500; e.g. clientTimeMillis 1,000,000,000, time 1000, start 400 gives
                    // (1,000,000,000 − 600,000 + 500) / 1000 = 999,400. This measures the round on
                    // the device clock, independent of server clock offset.
                    currentRoundStartClient = (data.getClientTimeMillis() - (data.getTime() - data.coin.getCurrentRoundStart()) * 1000L + 500L) / 1000L;
                } else {
                    // Long.MIN_VALUE fails the runnable's "> 0" check, so the duration line is
                    // hidden.
                    currentRoundStartClient = Long.MIN_VALUE;
                }
                refreshGui(false);
            } else {
                // A missing token is handled by the host activity, which clears it and shows
                // pairing instead of an error on this page.
                if (SapiCommon.SapiError.isTokenDoesNotExist(result.getError())) {
                    activity.clearTokenAndShowPairActivity(result.getError());
                } else {
                    // With no data the error is kept and shown in the no-data view; with older
                    // data present the error only goes to a snackbar, the field stays null and the
                    // old data remains on screen.
                    if (data == null) {
                        error = result.getError();
                        refreshGui(false);
                    } else {
                        ((IDashboardFragmentActivity) getActivity()).showSnackBarError(result.getError());
                        refreshGui(false);
                    }
                }
            }
        } else {
            // Any other task name is not expected here and throws.
            throw new Exceptions.NotImplementedException();
        }
    }

    private BaseBroadcastReceivers.OnMinuteChangeOrConnectedReceiver onMinuteChangeOrConnectedReceiver = new BaseBroadcastReceivers.OnMinuteChangeOrConnectedReceiver() {
        @Override
        public void onMinuteChangeOrConnected(boolean isMinuteChangedFilter) {
            // Passes false so the redraw is deferred if the pager is scrolling at that moment.
            refreshData(false);
        }
    };

    /**
     * Fetches only when the host's current coin equals this fragment's coin; otherwise the request
     * is remembered in pendingRefreshData. directly = true also redraws in the non-current case so
     * the progress state matches the pending flag.
     */
    private void refreshData(boolean directly) {
        if (getActivity() != null && coinKey.equals(((IDashboardFragmentActivity) getActivity()).getCurrCoinKeyIfAny())) {
            pendingRefreshData = false;
            LogUtils.d(tag, "refreshData: setting: pendingRefreshData = false");
            // An already running fetch is not started again; its result still arrives in
            // onTaskCompleted.
            if (!model.getTaskHandler().containsTask(TASK_GET_SCALAR)) {
                LogUtils.d(tag, "refreshData: executing GetScalar");
                model.getTaskHandler().executeTask(TASK_GET_SCALAR, new SapiScalar.SapiGetScalarParam(coinKey), null, false);
            }
            // Redraw right after starting the task so the progress view or the footer ellipsis
            // reflects the running fetch.
            refreshGui(directly);
        } else {
            pendingRefreshData = true;
            LogUtils.d(tag, "refreshData: setting: pendingRefreshData = true");
            if (directly) {
                refreshGui(directly);
            }
        }
    }

    /**
     * directly forces the redraw; otherwise it is skipped while the pager scrolls and
     * pendingRefreshGui is set for the scroll observer to replay.
     */
    private void refreshGui(boolean directly) {
        LogUtils.d(tag, "refreshGui begin: currCoin: " + ((IDashboardFragmentActivity) getActivity()).getCurrCoinKeyIfAny() + ", force: " + directly);
        if (directly || getActivity() != null && !activityModel.isPagerScrollInProgress()) {
            LogUtils.d(tag, "refreshGui: processing");
            pendingRefreshGui = false;
            if (data == null) {
                // Progress is shown when a fetch is running, or when this page is not the current
                // coin and a fetch is pending for it; otherwise the no-data view appears, with
                // error text and details only if an error is stored.
                if (model.getTaskHandler().containsTask(TASK_GET_SCALAR)
                        || getActivity() != null && !coinKey.equals(((IDashboardFragmentActivity) getActivity()).getCurrCoinKeyIfAny()) && pendingRefreshData) {
                    progressBar.setVisibility(View.VISIBLE);
                    rootNoData.setVisibility(View.GONE);
                    swipeRefreshLayout.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.GONE);
                    rootNoData.setVisibility(View.VISIBLE);
                    if (error == null) {
                        txtError.setVisibility(View.GONE);
                        btnErrDetails.setVisibility(View.GONE);
                    } else {
                        txtError.setVisibility(View.VISIBLE);
                        btnErrDetails.setVisibility(View.VISIBLE);
                        txtError.setText(error.getDecoratedMsg(gct));
                    }
                    swipeRefreshLayout.setVisibility(View.GONE);
                }
            } else {
                progressBar.setVisibility(View.GONE);
                rootNoData.setVisibility(View.GONE);
                swipeRefreshLayout.setVisibility(View.VISIBLE);

                // From here on every section is filled from the same snapshot, each hiding or
                // dashing values the server marked as missing.
                SapiScalar.SapiCoin coin = data.coin;

                // hashrate + workers
                txtHrUserScoring.setText(fromHtml(formatHashrateHtml(coin.getHrUserScoring())));
                txtMoniOkWorkers.setText(formatLongOpt(coin.getMoniOkWorkers()));
                // A nonzero worker count is drawn in the primary text color with the "nonzero"
                // icon; zero uses the secondary color and the "zero" icon.
                txtMoniOkWorkers.setTextColor(coin.getMoniOkWorkers() > 0 ? textPrimary : textSecondary);
                imgMoniOkWorkers.setImageResource(coin.getMoniOkWorkers() > 0 ? R.drawable.ic_moni_ok_workers_nonzero : R.drawable.ic_moni_ok_workers_zero);
                txtMoniLowWorkers.setText(formatLongOpt(coin.getMoniLowWorkers()));
                txtMoniLowWorkers.setTextColor(coin.getMoniLowWorkers() > 0 ? textPrimary : textSecondary);
                imgMoniLowWorkers.setImageResource(coin.getMoniLowWorkers() > 0 ? R.drawable.ic_moni_low_workers_nonzero : R.drawable.ic_moni_low_workers_zero);
                txtMoniOffWorkers.setText(formatLongOpt(coin.getMoniOffWorkers()));
                txtMoniOffWorkers.setTextColor(coin.getMoniOffWorkers() > 0 ? textPrimary : textSecondary);
                imgMoniOffWorkers.setImageResource(coin.getMoniOffWorkers() > 0 ? R.drawable.ic_moni_off_workers_nonzero : R.drawable.ic_moni_off_workers_zero);

                // user scoring
                txtLastShareAgo.setText(formatDuration(coin.getLastShareAgo()));
                txtHrUser_5m.setText(fromHtml(formatHashrateHtml(coin.getHrUser5m())
                        + getSmallLineBreak() + getTextSecondaryBody1(getString(R.string.dashboard_5m))));
                txtHrUser_60m.setText(fromHtml(formatHashrateHtml(coin.getHrUser60m())
                        + getSmallLineBreak() + getTextSecondaryBody1(getString(R.string.dashboard_hour))));
                txtHrUser_24h.setText(fromHtml(formatHashrateHtml(coin.getHrUser24h())
                        + getSmallLineBreak() + getTextSecondaryBody1(getString(R.string.dashboard_day))));

                // reward
                txtYesterday.setText(fromHtml(formatCoinHtml(coin.getRewards().getYesterday())
                        + getSmallLineBreak() + getTextSecondaryHtml(getTextSizeBody1(getString(R.string.dashboard_yesterday_reward)))));
                txtUnconfirmed.setText(fromHtml(formatCoinHtml(coin.getRewards().getUnconfirmed())
                        + getSmallLineBreak() + getTextSizeBody1(CustomHtml.getFontColorTag(getString(R.string.dashboard_unconfirmed), getResources().getColor(R.color.teal_highlight)) + " "
                        + getTextSecondaryHtml(getString(R.string.dashboard_reward)))));
                txtAllTime.setText(fromHtml(formatCoinHtml(coin.getRewards().getAllTimeEarned())
                        + getSmallLineBreak() + getTextSecondaryBody1(getString(R.string.dashboard_all_times_reward))));
                txtTotalBalance.setText(fromHtml(formatCoinHtml(coin.getRewards().getTotalBalance())
                        + getSmallLineBreak() + getTextSecondaryBody1(getString(R.string.dashboard_total_balance))));

                // accounts
                while (rootAccounts.getChildCount() - 1 > coin.getAccounts().size()) {
                    rootAccounts.removeViewAt(rootAccounts.getChildCount() - 1);
                }
                while (rootAccounts.getChildCount() - 1 < coin.getAccounts().size()) {
                    // Inflating with rootAccounts as parent attaches the new row as the last
                    // child, which is what raises getChildCount for the loop condition.
                    getLayoutInflater().inflate(R.layout.dashboard_account, rootAccounts);
                }
                for (int i = 0; i < coin.getAccounts().size(); i++) {
                    SapiScalar.SapiAccount sapiAccount = coin.getAccounts().get(i);
                    View rootAccount = rootAccounts.getChildAt(i + 1);

                    TextView txtAccountTitle = rootAccount.findViewById(R.id.txt_account_title);
                    txtAccountTitle.setText(sapiAccount.getName());

                    TextView txtCurrentBalance = rootAccount.findViewById(R.id.txt_current_balance);
                    txtCurrentBalance.setText(formatCoin(sapiAccount.getBalance()));

                    TextView txtPayoutRule = rootAccount.findViewById(R.id.txt_payout_rule);
                    // The payout rule is formatted with the upper-cased coin key; an absent rule
                    // shows "---".
                    txtPayoutRule.setText(sapiAccount.getOptPayoutRule() != null ? sapiAccount.getOptPayoutRule().getTextValue(getContext(), coinKey.toUpperCase()) : "---");

                    // This local shadows the field of the same name; within the account row it
                    // shows the last payout date.
                    TextView txtTotalBalance = rootAccount.findViewById(R.id.txt_total_balance);
                    txtTotalBalance.setText(sapiAccount.getOptLastPayout() != null ? DateTimeFormat.mediumDate().print(sapiAccount.getOptLastPayout()) : "---");
                }

                // pool scoring
                txtHrPoolScoring.setText(fromHtml(formatHashrateHtml(coin.getHrPoolScoring())));
                // Re-run so the duration line reflects the new currentRoundStartClient at once.
                refreshCurrentRoundDurationRunnable.run();
                txtPoolActiveWorkers.setText(fromHtml(
                        formatLongOpt(coin.getPoolActiveWorkers()) + getSmallLineBreak() + getTextSecondaryBody1(getString(R.string.dashboard_active_workers))));
                // progress
                if (coin.getRoundProbability() == Double.NEGATIVE_INFINITY) {
                    stackedProgressBarRoundProbability.setStackedProgress(new int[]{0}, "", 1);
                } else {
                    // The probability is a fraction turned into a whole percent, e.g. 0.374 × 100
                    // = 37.4, rounded to 37.
                    int progress = (int) Math.round(coin.getRoundProbability() * 100);
                    String text = getString(R.string.dashboard_cdf) + " " + progress + "%";
                    stackedProgressBarRoundProbability.setStackedProgress(new int[]{progress}, text, 1);
                }
                // pool scoring exp
                boolean hasLuck = coin.getLuckB10() != Double.NEGATIVE_INFINITY || coin.getLuckB50() != Double.NEGATIVE_INFINITY || coin.getLuckB250() != Double.NEGATIVE_INFINITY;
                // The expandable section and its button are hidden only when block number,
                // difficulty and every luck value are all missing.
                if (coin.getCurrentBlock() == Long.MIN_VALUE && coin.getCurrentDifficulty() == Long.MIN_VALUE && !hasLuck) {
                    btnExpandPoolScoring.setVisibility(View.GONE);
                    rootPoolScoringExp.setVisibility(View.GONE);
                } else {
                    btnExpandPoolScoring.setVisibility(View.VISIBLE);
                    // The section's visibility follows the user's expansion choice whenever there
                    // is something to show.
                    rootPoolScoringExp.setVisibility(poolScoringExpVisible ? View.VISIBLE : View.GONE);

                    if (coin.getCurrentBlock() != Long.MIN_VALUE) {
                        rootCurrentBlockNumber.setVisibility(View.VISIBLE);
                        txtCurrentBlock.setText(formatLongOpt(coin.getCurrentBlock()));
                    } else {
                        rootCurrentBlockNumber.setVisibility(View.GONE);
                    }
                    if (coin.getCurrentDifficulty() != Long.MIN_VALUE) {
                        rootCurrentBlockDifficulty.setVisibility(View.VISIBLE);
                        txtCurrentDifficulty.setText(formatLongOpt(coin.getCurrentDifficulty()));
                    } else {
                        rootCurrentBlockDifficulty.setVisibility(View.GONE);
                    }

                    if (hasLuck) {
                        rootLuckLastXBlocks.setVisibility(View.VISIBLE);
                        refreshLuckLastXBlocks(spaceLast_b10, txtLast_b10, coin.getLuckB10(), R.string.dashboard_last_10_blocks);
                        refreshLuckLastXBlocks(spaceLast_b50, txtLast_b50, coin.getLuckB50(), R.string.dashboard_last_50_blocks);
                        refreshLuckLastXBlocks(spaceLast_b250, txtLast_b250, coin.getLuckB250(), R.string.dashboard_last_250_blocks);
                    } else {
                        rootLuckLastXBlocks.setVisibility(View.GONE);
                    }
                }
                // The footer is rebuilt on every full redraw so its time and ellipsis match the
                // current data and task state.
                refreshFooter();
            }
        } else {
            pendingRefreshGui = true;
        }
    }

    /**
     * A missing value (NEGATIVE_INFINITY) hides both the spacer and the text, so the remaining
     * luck columns close up.
     */
    private void refreshLuckLastXBlocks(View spaceLast_bX, TextView txtLast_bX, double luckBX, int strResId) {
        if (luckBX == Double.NEGATIVE_INFINITY) {
            spaceLast_bX.setVisibility(View.GONE);
            txtLast_bX.setVisibility(View.GONE);
        } else {
            spaceLast_bX.setVisibility(View.VISIBLE);
            txtLast_bX.setVisibility(View.VISIBLE);
            // The luck fraction is multiplied by 100 in formatDoublePercents and followed by a
            // percent sign and the window label.
            txtLast_bX.setText(fromHtml(formatDoublePercents(luckBX, 1, 2, 5) + " %"
                    + getSmallLineBreak() + getTextSecondaryBody1(getString(strResId))));
        }
    }

    private void refreshFooter() {
        if (data != null) {
            DateTime now = new DateTime();
            // data.getTime is in seconds; a negative value falls back to the epoch, which the year
            // check below turns into "---".
            DateTime when = (data.getTime() < 0) ? new DateTime(0L) : new DateTime(data.getTime() * 1000L);
            String strTime;
            // Any time before year 2000, including the epoch fallback and zero, is shown as
            // unknown.
            if (when.getYear() < 2000) {
                strTime = "---";
            } else {
                // Follows the device's 12/24-hour setting.
                if (DateFormat.is24HourFormat(txtFooter.getContext())) {
                    strTime = when.toString("HH:mm");
                } else {
                    strTime = when.toString("hh:mm aa");
                }
                // The date is appended only when the data is not from today's date, compared at
                // midnight in the default zone.
                if (!now.toDateMidnight().isEqual(when.toDateMidnight())) {
                    // Locale falls back from the view configuration to the JVM default and then to
                    // English, so the date formatter always gets a locale.
                    Locale locale = txtFooter.getResources().getConfiguration().locale;
                    if (locale == null) {
                        locale = Locale.getDefault();
                        if (locale == null) {
                            locale = Locale.ENGLISH;
                        }
                    }
                    java.text.DateFormat localeDateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, locale);
                    strTime += ", " + localeDateFormat.format(when.toLocalDate().toDate());
                }
            }
            // The string resource holds a "^d^" placeholder that is replaced with the formatted
            // time.
            String text = getString(R.string.dashboard_data_refreshed_at).replace("^d^", strTime);
            // An ellipsis marks that a newer fetch is in progress.
            if (model.getTaskHandler().containsTask(TASK_GET_SCALAR)) {
                text += "\u2026";
            }
            // A second line is added when the server reports its cold data as old.
            if (data.coin.getAreColdDataOld()) {
                text += "\n" + getString(R.string.dashboard_synchronizing);
            }
            txtFooter.setText(text);
        }
    }

    private CharSequence fromHtml(String html) {
        return CustomHtml.fromHtmlWithCustomSpans(html);
    }

    private String getTextSecondaryBody1(String html) {
        return getTextSecondaryHtml(getTextSizeBody1(html));
    }

    private String getTextSecondaryHtml(String html) {
        return CustomHtml.getFontColorTag(html, textSecondary);
    }

    private String getTextSizeBody1(String html) {
        return CustomHtml.getTextSizeTag(html, textBody1);
    }

    /**
     * A newline-space-newline run rendered at 4 dp, giving a small gap between a value and its
     * label instead of a full text line.
     */
    private String getSmallLineBreak() {
        return CustomHtml.getTextSizeTag("\n \n", ViewUtils.getPixelsFromDp(gct.getAndroidContext(), 4));
    }

    /**
     * Long.MIN_VALUE is the "no value" marker and is shown as "---".
     */
    private String formatLongOpt(long value) {
        return value == Long.MIN_VALUE ? "---" : String.valueOf(value);
    }

    /**
     * Shows the largest nonzero unit plus the next smaller one; e.g. 90,061 s gives days 1, hours
     * 1 (1501 % 24... via 25 % 24), mins 1, so daysR = 1 and the result is "1 day 1 hour".
     * Negative input means unknown.
     */
    private String formatDuration(long seconds) {
        if (seconds < 0) {
            return "---";
        } else {
            int days = (int) (seconds / 86400L);
            int mins = (int) ((seconds / 60L) % 60L);
            int hours = (int) ((seconds / 3600L) % 24);
            int daysR = days % 7;
            // Weeks left within the month, wrapped at 5 so a month of days never shows as more
            // than four extra weeks.
            int weeksR = (days / 7) % 5;
            // Months use an average of 30.416666 days (365 / 12) and wrap at 12, since whole years
            // are counted separately.
            int months = (int) ((days / 30.416666f) % 12);
            int years = days / 365;

            if (years > 0) {
                return formatDuration(years, R.plurals.year,
                        months, R.plurals.month);
            } else if (months > 0) {
                return formatDuration(months, R.plurals.month,
                        weeksR, R.plurals.week);
            } else if (weeksR > 0) {
                return formatDuration(weeksR, R.plurals.week,
                        daysR, R.plurals.day);
            } else if (daysR > 0) {
                return formatDuration(daysR, R.plurals.day,
                        hours, R.plurals.hour);
            } else if (hours > 0) {
                return formatDuration(hours, R.plurals.hour,
                        mins, R.plurals.minute);
            } else {
                // Under one hour only minutes are shown; the 0 resource id is never used because
                // val2 is 0.
                return formatDuration(mins, R.plurals.minute,
                        0, 0);
            }
        }
    }

    /**
     * The second unit is omitted when its count is zero, e.g. exactly 2 hours gives "2 hours"
     * alone.
     */
    private String formatDuration(int val1, int str1Id, int val2, int str2Id) {
        String result = getResources().getQuantityString(str1Id, val1, val1);
        if (val2 > 0) {
            result += " " + getResources().getQuantityString(str2Id, val2, val2);
        }
        return result;
    }

    /**
     * NEGATIVE_INFINITY means the server gave no amount.
     */
    private String formatCoin(double amount) {
        if (amount == Double.NEGATIVE_INFINITY) {
            return "---";
        } else {
            return StringUtils.formatDouble(amount, 2, 8, 12) + " " + coinKey.toUpperCase();
        }
    }

    /**
     * Like formatCoin, but the unit is wrapped in the secondary color and body size for HTML
     * rendering.
     */
    private String formatCoinHtml(double amount) {
        if (amount == Double.NEGATIVE_INFINITY) {
            return "---";
        } else {
            return StringUtils.formatDouble(amount, 2, 8, 12) + " " + getTextSecondaryBody1(coinKey.toUpperCase());
        }
    }

    /**
     * Rates below 0.05 H/s show "---". Starting with no prefix, values below 1 are multiplied by
     * 1000 once (down to milli only); values above 1000 are divided until at most 1000 or the last
     * prefix, e.g. 2,500,000 → 2,500 k → 2.5 M, and 0.5 → 500 m.
     */
    private String formatHashrateHtml(double hashRate) {
        if (hashRate < 0.05) {
            return "---";
        } else {
            int prefixPosition = 1;
            while (hashRate < 1 && prefixPosition > 0) {
                hashRate *= 1000;
                prefixPosition--;
            }
            while (hashRate > 1000 && prefixPosition + 1 < UNIT_PREFIXES.length) {
                hashRate /= 1000;
                prefixPosition++;
            }
            return StringUtils.formatDouble(hashRate, 1, 3, 4) + " " + getTextSecondaryBody1(UNIT_PREFIXES[prefixPosition] + getString(R.string.dashboard_hash_rate_hs_unit));
        }
    }

    /**
     * The input is a fraction; it is scaled by 100 before formatting, and NEGATIVE_INFINITY gives
     * "---".
     */
    private String formatDoublePercents(double value, int minIntPlaces, int minFracPlaces, int maxIntPlaces) {
        return value == Double.NEGATIVE_INFINITY ? "---" : StringUtils.formatDouble(value * 100, minIntPlaces, minFracPlaces, maxIntPlaces);
    }

    private final Runnable refreshCurrentRoundDurationRunnable = new Runnable() {
        // Cleared at the start of each run and reused across ticks.
        final StringBuilder builder = new StringBuilder();

        @Override
        public void run() {
            // Needs both data and a known round start; otherwise the line is hidden and nothing is
            // rescheduled, so ticking stops until onResume or refreshGui runs it again.
            if (data != null && currentRoundStartClient > 0) {
                long timeMillis = System.currentTimeMillis();
                // Elapsed seconds since round start, rounded to the nearest second with +500.
                long timeSecs = (timeMillis - currentRoundStartClient * 1000 + 500) / 1000;
                // Hours do not wrap at 24, so a 30-hour round shows "30:…"; e.g. 3725 s gives
                // hours 1, minutes 2, seconds 5, rendered "01:02" with ":05" in the secondary
                // color.
                int hrs = (int) timeSecs / 3600;
                int mins = (int) ((timeSecs / 60) % 60);
                int secs = (int) (timeSecs % 60);

                builder.setLength(0);
                if (hrs < 10) {
                    builder.append('0');
                }
                builder.append(hrs).append(':');
                if (mins < 10) {
                    builder.append('0');
                }
                builder.append(mins);
                builder.append(getTextSecondaryHtml(":" + (secs < 10 ? "0" : "") + secs));
                builder.append(getSmallLineBreak());
                builder.append(getTextSecondaryBody1(getString(R.string.dashboard_current_round_duration)));

                txtCurrentRoundDuration.setVisibility(View.VISIBLE);
                txtCurrentRoundDuration.setText(fromHtml(builder.toString()));

                // Schedules the next tick at the next whole second after round start; e.g. start
                // 1000 s and timeSecs 100 targets 1,101,000 ms minus now. Math.max avoids a
                // negative delay.
                long millisNextCall = (currentRoundStartClient + timeSecs + 1) * 1000 - timeMillis;
                handler.postDelayed(this, Math.max(0, millisNextCall));
            } else {
                txtCurrentRoundDuration.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Contract the host activity must fulfil; it supplies the shared model and the current coin
     * key and handles error display and token loss.
     */
    public interface IDashboardFragmentActivity {
        DashboardActivityModel getModel();

        String getCurrCoinKeyIfAny();

        void showSnackBarError(TaskErrors.ITaskError taskError);

        void clearTokenAndShowPairActivity(TaskErrors.ITaskError taskError);
    }
}
