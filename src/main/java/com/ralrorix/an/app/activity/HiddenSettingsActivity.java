/*
 * Developer settings screen for overriding the API host and turning off certificate checks, plus a
 * tap counter that other screens attach to open it. On first creation the fields are filled from
 * GlobalContext, and every pause writes them back to the common database. Restore defaults writes
 * the defaults to the database at once and resets the fields to match.
 */
package com.ralrorix.an.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.View;
import android.widget.Toast;

import com.ralrorix.an.app.R;
import com.ralrorix.an.app.activity.base.BaseActivity;
import com.ralrorix.an.app.common.GlobalContext;
import com.ralrorix.an.app.databinding.HiddenSettingsActivityBinding;
import com.ralrorix.an.app.view.CustomActionBar;

public class HiddenSettingsActivity extends BaseActivity {
    public static Intent createIntent(Context context) {
        return new Intent(context, HiddenSettingsActivity.class);
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomActionBar.setContentView(this, R.layout.hidden_settings_activity, true);     
        views = HiddenSettingsActivityBinding.bind(findViewById(R.id.root_views));
        
        gct = GlobalContext.get();
        views.editApiHost.setHint("https://app.miningpool.example/");
        views.btnRestoreDefaults.setOnClickListener(v -> {                        
            // An empty host, which is also the value shown as the hint's placeholder, is stored as
            // the default.
            gct.getCommonDb().setOverriddenApiHost("");
            gct.getCommonDb().setDontCheckCertificate(false);
            views.editApiHost.setText("");
            views.switchCheckCertificate.setChecked(true);
        });
        
        // Filled only on first creation; after recreation the views keep the user's unsaved edits
        // from their restored state.
        if(savedInstanceState == null) {
            views.editApiHost.setText(gct.getOverriddenApiHost());        
            // The switch shows certificate checking as on, the inverse of the stored "don't check"
            // flag.
            views.switchCheckCertificate.setChecked(!gct.getDontCheckCertificates());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause means edits take effect as soon as the screen is left, with no
        // save button.
        gct.getCommonDb().setOverriddenApiHost(views.editApiHost.getText().toString());
        gct.getCommonDb().setDontCheckCertificate(!views.switchCheckCertificate.isChecked());
    }

    
    
    private GlobalContext gct;
    private HiddenSettingsActivityBinding views;
    
    public static View.OnClickListener createOnClickToEnterHiddenSettingsListener() {
        return new OnClickToEnterHiddenScreenListener();
    }
    
    public static Preference.OnPreferenceClickListener createOnPreferenceClickToEnterHiddenSettingsListener() {
        return new OnClickToEnterHiddenScreenListener();
    }

    // Opens the hidden settings after 10 quick taps, counting down with a toast from the 5th tap
    private static class OnClickToEnterHiddenScreenListener implements View.OnClickListener, Preference.OnPreferenceClickListener{        
        private int counter = 0;
        private long timestamp = 0;
        private Toast toast;

        @Override
        public void onClick(View v) {                       
            onClick(v.getContext());
        }
        
        @Override
        public boolean onPreferenceClick(Preference preference) {
            onClick(preference.getContext());
            // Returning true marks the preference click as handled.
            return true;
        }
        
        public void onClick(Context context) {
            if(toast != null) {
                // Any countdown toast still showing is cancelled so toasts don't queue up over
                // fast taps.
                try { toast.cancel(); } catch(Exception e) {}
                toast = null;
            }
                
            long time = SystemClock.elapsedRealtime();
            // A gap over 1500 ms, or a clock value behind the last tap, restarts the count at 1
            // instead of 0, since this tap counts.
            if(Math.abs(time - timestamp) > 1500) {
                counter = 1;
            } else if(++counter >= 10) {
                counter = 0;
                context.startActivity(createIntent(context));
            } else if (counter >= 5) {                
                (toast = Toast.makeText(context, context.getString(R.string.hidden_settings_taps_to_show).replace("^d^", "" + (10 - counter)), Toast.LENGTH_SHORT)).show();
            }
            
            timestamp = time;
        }
    }

}
