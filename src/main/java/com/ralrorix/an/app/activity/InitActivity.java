/*
 * Landing screen shown when no auth token is stored. Log in opens PairActivity, sign up opens the
 * sign-up web page through a view intent, and ten quick taps on the logo open the hidden settings.
 */
package com.ralrorix.an.app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.ralrorix.an.app.R;
import com.ralrorix.an.app.activity.base.BaseActivity;
import com.ralrorix.an.app.databinding.InitActivityBinding;

public class InitActivity extends BaseActivity {
    public static Intent createIntent(Context context) {
        return new Intent(context, InitActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       

        // View binding inflates the layout and gives typed access to its buttons and logo.
        InitActivityBinding views = InitActivityBinding.inflate(getLayoutInflater());
        setContentView(views.getRoot());

        views.btnLogIn.setOnClickListener(v -> startActivity(PairActivity.createIntent(v.getContext())));
        views.btnSignUp.setOnClickListener(v -> {
            // startActivity throws when no installed app can handle the view intent; that failure
            // becomes a generic error toast instead of a crash.
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://miningpool.example/signup?utm_source=sp-mobile-app&utm_medium=Initial-Android"));
                startActivity(i);
            } catch (Exception e) {
                Toast.makeText(v.getContext(), R.string.err_unknown_error, Toast.LENGTH_SHORT).show();
            }
        });
        
        // The same tap counter used on the dashboard's action bar, so the hidden settings are
        // reachable before pairing.
        views.imgLogo.setOnClickListener(HiddenSettingsActivity.createOnClickToEnterHiddenSettingsListener());
    }


}
