package com.ralrorix.an.app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrorix.an.app.R;
import com.ralrorix.an.app.activity.base.BaseActivity;
import com.ralrorix.an.app.view.CustomActionBar;

/**
 * Shows the page at the intent's data URI in a WebView; pop-up windows go to an external app.
 */
public class NotificationActivity extends BaseActivity
{
	public static Intent createIntent(Context context, Uri uri)
	{
		return new Intent(context, NotificationActivity.class).setData(uri);
	}

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        CustomActionBar.setContentView(this, R.layout.notification_activity, true);

        // The intent must carry a data URI, because uri.toString() is called with no null check.
        final Uri uri = getIntent().getData();

        WebView webview = findViewById(R.id.web_view);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setAllowFileAccess(false);
        webview.getSettings().setAllowContentAccess(false);
        webview.loadUrl(uri.toString());
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setSupportMultipleWindows(true);
        webview.setWebChromeClient(new WebChromeClient()
        {
            // New windows are opened in an external browser instead
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                // The target of the new window is taken from the last hit-test result, so it is
                // used only when the user's touch opened the window on a link. Returning false
                // tells the WebView that no window was created here.
                final String url = view.getHitTestResult().getExtra();
                if (userGesture && url != null)
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return false;
            }
        });
	}
}
