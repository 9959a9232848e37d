package com.synomex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.synomex.constant.AppConstant;
import com.synomex.model.AuthenticatedUser;
import com.synomex.pref.SynomexPref;
import com.synomex.utils.Utility;

/**
 * The terms of service, shown until accepted. Accepting records it and goes on as
 * DashboardActivity does: to sign-in without a stored user, else to the main screen. Back leaves
 * the app unaccepted.
 */
public class TermsAndConditionActivity extends BaseCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_condition);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.setting_terms_of_service);
        WebView webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(AppConstant.TermOrPrivacy_URLS.TERMS_OF_SERVICES_URL);
        findViewById(R.id.accept_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        SynomexPref pref = new SynomexPref(this);
        pref.setEULA(true);
        AuthenticatedUser user = AuthenticatedUser.currentUser();
        if (user == null) {
            AuthenticatedUser.createNewAndDeactivateAll();
            user = AuthenticatedUser.currentUser();
        }
        if (user != null) {
            user.saveTermAndConditionAcceptedFlag(true);
        }
        Intent intent = new Intent();
        if (Utility.isEmpty(pref.getUserId())) {
            intent.setClass(this, SignupAppCompActivity.class);
            intent.putExtra("mode", 102);
        } else {
            App.startSync();
            intent.setClass(this, MainActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
