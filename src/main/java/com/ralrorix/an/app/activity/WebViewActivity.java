/*
 * Loads the address and title passed in the intent into a WebView with JavaScript, DOM storage and
 * caching on, and a progress bar that follows page loading. On the first load error it switches to
 * cache-first mode and reloads; later errors show their description as a toast. A request for a
 * new window opens the touched link through an ACTION_VIEW intent. Back steps through page history
 * before closing, and the page history survives recreation.
 */
package com.ralrorix.an.app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bellenor.liban.utils.LogUtils;
import com.ralrorix.an.app.R;
import com.ralrorix.an.app.activity.base.BaseActivity;
import com.ralrorix.an.app.view.CustomActionBar;

public class WebViewActivity
		extends BaseActivity
{
	private WebView webView;
	private ProgressBar progressBar;

	/**
	 * The "url" and "title" extras are read back in onCreate.
	 */
	public static Intent createIntent(Context context, String url, String title)
	{
		return new Intent(context, WebViewActivity.class).putExtra("url", url).putExtra("title", title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		CustomActionBar.setContentView(this, R.layout.web_view_activity, true);

		final String url = getIntent().getStringExtra("url");
		setTitle(getIntent().getStringExtra("title"));

		webView = findViewById(R.id.web_view);
		progressBar = findViewById(R.id.progress_bar);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setAppCachePath(getCacheDir().getAbsolutePath());
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// 8 * 1024 * 1024 = 8,388,608 bytes, an 8 MiB cache limit.
		webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
		// Needed for onCreateWindow below to be called for new windows.
		webView.getSettings().setSupportMultipleWindows(true);

		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				// Errors are ignored while finishing or when not resumed, as reported by
				// BaseActivity.
				if (!isFinishing() && isReadyToCommitFragments())
				{
					// The mode is never switched back, so only the first error retries; the retry
					// reloads the starting address, not failingUrl.
					if (webView.getSettings().getCacheMode() != WebSettings.LOAD_CACHE_ELSE_NETWORK)
					{
						webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
						webView.loadUrl(url);
					}
					else
					{
						Toast.makeText(WebViewActivity.this, description, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				// Values 0 to 99 show the bar at that value, for example 42; 100 hides it.
				if (progress >= 0 && progress < 100)
				{
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(progress);
				}
				else
				{
					progressBar.setVisibility(View.GONE);
				}
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
			{
				try
				{
					// The link under the touch is handed to another app; any failure, such as no
					// link or no app to handle it, is only logged, and returning false creates no
					// window here.
					String url = view.getHitTestResult().getExtra();
					view.getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e)
				{
					LogUtils.e(WebViewActivity.class.getSimpleName(), "onCreateWindow", e);
				}
				return false;
			}
		});

		// After recreation the saved pages are restored; the address is loaded when none were saved.
		if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null)
			webView.loadUrl(url);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("tmp", true);
		webView.saveState(outState);
	}

	@Override
	public void onBackPressed()
	{
		// Page history is used up first; only on the first page does back reach the base class.
		if (webView.canGoBack()) webView.goBack();
		else super.onBackPressed();
	}
}
