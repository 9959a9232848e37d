/*
 * Shows one web page in a WebView under a toolbar titled from the launch intent. onCreate builds
 * the views, wires clients that drive the progress bar, then loads whatever getUrlToLoad returns.
 * Subclasses change the source by overriding getUrlToLoad and react to each load through
 * onPageFinished. Back walks the WebView history before closing, and the WebView is destroyed with
 * the activity.
 */
package com.synomex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.synomex.constant.AppConstant;

/**
 * An in-app browser: a titled toolbar over a WebView, whose history Back walks first.
 */
public class WebActivity extends BaseCompatActivity {

    protected Toolbar toolbar;
    /**
     * Shared with subclasses; assigned in onCreate, which is why onBackPressed and onDestroy check
     * it for null.
     */
    protected WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_app);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra(AppConstant.EXTRA_SCREEN_TITLE));
        // Colouring the toolbar needs a signed-in user, so it is skipped without one.
        if (authUser != null) {
            setColorizeToolbar(toolbar);
        }
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
        webView = (WebView) findViewById(R.id.webview);
        // JavaScript and DOM storage are on for every page loaded here and in subclasses.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the bar, then hands the URL on to the overridable onPageFinished hook.
                progressBar.setVisibility(View.GONE);
                WebActivity.this.onPageFinished(url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // newProgress runs 0 to 100, matching the bar's default maximum.
                progressBar.setProgress(newProgress);
            }
        });
        // A null URL leaves the WebView blank instead of loading anything.
        String url = getUrlToLoad();
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    protected String getUrlToLoad() {
        return getIntent().getStringExtra(AppConstant.EXTRA_WEB_URL);
    }

    /**
     * Empty hook, called after every page finish; subclasses override it.
     */
    protected void onPageFinished(String url) {
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Frees the WebView's resources before the activity is torn down.
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Starts this class itself, not a subclass, so the page comes from the plain URL extra.
     */
    public static void loadWebPageForURL(String url, String title, Activity activity) {
        Intent intent = new Intent(activity, WebActivity.class);
        intent.putExtra(AppConstant.EXTRA_WEB_URL, url);
        intent.putExtra(AppConstant.EXTRA_SCREEN_TITLE, title);
        activity.startActivity(intent);
    }
}
