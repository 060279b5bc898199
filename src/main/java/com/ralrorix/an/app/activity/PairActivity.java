/*
 * Sends a pairing request built from the current device parameters and a token that comes either
 * from the QR scanner's result or from a code typed into a dialog. Both paths run the same named
 * task. While any task is pending, refreshGui swaps the content for a progress bar. A valid result
 * saves the device label and pair result through GlobalContext and replaces this screen with the
 * dashboard. An error opens a prompt whose detail button shows the error screen.
 */
package com.ralrorix.an.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellenor.liban.base.Exceptions;
import com.bellenor.liban.dialog.PromptDialog;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.utils.ActivityUtils;
import com.ralrorix.an.app.R;
import com.ralrorix.an.app.activity.base.BaseActivity;
import com.ralrorix.an.app.common.GlobalContext;
import com.ralrorix.an.app.dialog.EnterTextDialog;
import com.ralrorix.an.app.sapi.SapiPair;
import com.ralrorix.an.app.view.CustomActionBar;

public class PairActivity extends BaseActivity implements TaskInterfaces.ITaskResultListener, PromptDialog.OnPromptDialogDone, EnterTextDialog.OnEnterTextDialogDone
{
    /**
     * Each tag names a fragment and is also the tag the dialog hands back to its callback; the
     * callbacks throw NotImplementedException for any tag they don't know.
     */
    private static final String DIALOG_ERROR_PAIR = "DIALOG_ERROR_PAIR";
    private static final String DIALOG_ENTER_CODE = "DIALOG_ENTER_CODE";
    /**
     * Both pairing paths use this task name, and onTaskCompleted accepts only this name.
     */
    private static final String TASK_PAIR = "TASK_PAIR";

    private CustomActionBar actionBar;
    private View progressBar;
	private View rootContent;
    private ImageView imgLogo;
    private TextView txtDesc;
	private View btnScanQrCode;
	private View btnEnterCode;

    private PromptDialog dialogErrorPair;
    private EnterTextDialog enterTextDialog;

	private GlobalContext gct;
	/**
	 * Last code submitted in the enter-code dialog; it is prefilled when the dialog opens again,
	 * so a rejected code can be edited rather than retyped.
	 */
	private String code;

    public static Intent createIntent(Context context)
	{
		return new Intent(context, PairActivity.class);
	}

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pair_activity);

		gct = GlobalContext.get();

		actionBar = findViewById(R.id.action_bar);
        progressBar = findViewById(R.id.progress_bar);
		rootContent = findViewById(R.id.root_content);
        imgLogo = findViewById(R.id.img_logo);
        txtDesc = findViewById(R.id.txt_desc);
		btnScanQrCode = findViewById(R.id.btn_scan_qr_code);
		btnEnterCode = findViewById(R.id.btn_enter_code);

		setSupportActionBar(actionBar);
        CustomActionBar.setNavigationButtonUp(this);
        setTitle("");

        Linkify.addLinks(txtDesc, Linkify.WEB_URLS);

		btnScanQrCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request code must match the check in onActivityResult.
				startActivityForResult(QRCodeScanActivity.createIntent(v.getContext()), GlobalContext.RQC_QR_CODE_SCAN);
			}
		});

		btnEnterCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    enterTextDialog = EnterTextDialog.show(getSupportFragmentManager(), enterTextDialog, DIALOG_ENTER_CODE, DIALOG_ENTER_CODE, getString(R.string.pair_activity_enter_code), "", "", TextUtils.isEmpty(code) ? "" : code);
			}
		});

        // After a recreation the fragment manager still holds any dialog that was shown, so the
        // fields are looked up by tag instead of starting as null.
        dialogErrorPair = (PromptDialog) getSupportFragmentManager().findFragmentByTag(DIALOG_ERROR_PAIR);
		enterTextDialog = (EnterTextDialog) getSupportFragmentManager().findFragmentByTag(DIALOG_ENTER_CODE);

		imgLogo.setOnClickListener(HiddenSettingsActivity.createOnClickToEnterHiddenSettingsListener());
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled scan starts nothing; QRCodeScanActivity sets RESULT_CANCELED until a code is
        // found.
        if(requestCode == GlobalContext.RQC_QR_CODE_SCAN && resultCode == Activity.RESULT_OK)
		{
			QRCodeScanActivity.QRCodeScanActivityResult result = (QRCodeScanActivity.QRCodeScanActivityResult) ActivityUtils.getResultParcelable(data);
			// The scanned text is sent as the pair token together with the current device
			// parameters, the same request a typed code builds.
			getTaskHandler().executeTask(TASK_PAIR, new SapiPair.SapiPairParam(result.pairToken, SapiPair.SapiDeviceParams.createCurrent(gct)), null, false);
			// Called right after starting the task so the progress bar replaces the content while
			// the request runs.
			refreshGui();
		}
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Visibility follows the task handler, so returning to the screen shows the progress bar
        // only if a task is still pending.
        refreshGui();
    }

    @Override
	public void onTaskCompleted(String taskName, TaskInterfaces.ITaskResult result, Bundle taskParams)
	{
		if(taskName.equals(TASK_PAIR))
		{
			if(result.isValidResult())
			{
				SapiPair.SapiPairResult res = (SapiPair.SapiPairResult)result;
				// The label and the full result are saved before the dashboard is started.
				gct.getSharedPrefDb().setDeviceLabel(res.getDeviceLabel());
				gct.getCommonDb().setPairResult(res);

				startActivity(DashboardActivity.createIntent(this, true));
				// Finishing drops this screen from the back stack, so Back from the dashboard does
				// not return to pairing.
				finish();
			}
			else
			{
				Bundle b = new Bundle();
				// The error travels in the dialog's bundle and comes back in onPromptDialogDone,
				// where it opens the detail screen.
				b.putParcelable("error", result.getError());
				dialogErrorPair = PromptDialog.show(getSupportFragmentManager(), dialogErrorPair, DIALOG_ERROR_PAIR, DIALOG_ERROR_PAIR, "", result.getError().getDecoratedMsg(gct), true, true, true, b, getString(R.string.ok), getString(R.string.error_detail_short));
				refreshGui();
			}
		}
		else
			throw new Exceptions.NotImplementedException();
	}

    @Override
    public void onPromptDialogDone(String dialogTag, boolean negativeBtn, Bundle b)
    {
		if(dialogTag.equals(DIALOG_ERROR_PAIR))
		{
            // The negative button is the error-detail button; the positive one only closes the
            // dialog.
            if(negativeBtn)
                startActivity(ErrorDetailActivity.createIntent(this, b.getParcelable("error"), PairActivity.class.getSimpleName()));
		}
		else
			throw new Exceptions.NotImplementedException();
    }

	@Override
	public void onEnterTextDialogDone(String dialogTag, boolean cancelled, String enteredText)
	{
		// Cleared on every outcome, cancelled or not.
		enterTextDialog = null;
		// Empty input is ignored like a cancel, and the code field keeps its previous value.
		if(!cancelled && !TextUtils.isEmpty(enteredText))
		{
			code = enteredText;
			getTaskHandler().executeTask(TASK_PAIR, new SapiPair.SapiPairParam(enteredText, SapiPair.SapiDeviceParams.createCurrent(gct)), null, false);
			refreshGui();
		}
	}

    private void refreshGui()
	{
        // Any running task counts, not just pairing.
        boolean isLoading = getTaskHandler().containsAnyTask();
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		rootContent.setVisibility(isLoading ? View.GONE : View.VISIBLE);
	}
}
