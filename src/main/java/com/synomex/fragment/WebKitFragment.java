/*
 * Shows a web page in a WebView with JavaScript enabled. The URL comes from the arguments that
 * pushFragment sets, or from the app_web_url string when that key is absent. A progress dialog is
 * shown when loading starts and hidden when a page finishes or an SSL error arrives. onDestroyView
 * dismisses it so it does not outlive the view.
 */
package com.synomex.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.synomex.R;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

public class WebKitFragment extends BaseFragment {

    public static final String TAG = WebKitFragment.class.getSimpleName();

    /**
     * Argument key for the page URL; pushFragment writes it and onCreate reads it.
     */
    private static final String EXTRA_WEB_URL = "extra_web_url";

    private String webUrl = null;


    private ProgressDialog progressDialog;

    @Override
    public void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );
        // Retaining keeps webUrl across configuration changes, but the WebView is rebuilt in each
        // onCreateView and loads webUrl again, not the page last shown.
        setRetainInstance( true );
        webUrl = getString( R.string.app_web_url );

        // getArguments() must not be null here. A key stored with a null url still counts as
        // present and replaces the default.
        webUrl = getArguments().containsKey( EXTRA_WEB_URL ) ?
                getArguments().getString( EXTRA_WEB_URL ) : webUrl;

        if ( getActivity().getActionBar() != null ) {
            hideActionBar();
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        final View view = inflater.inflate( R.layout.fragment_webkit_layout, container, false );
        setWebView( view );
        return view;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

    }

    @Override
    public void onDestroyView() {
        // Dismissed and cleared so the dialog window goes with the view, and so a later
        // showOrHideProgressDialog(true) builds a new dialog.
        if ( progressDialog != null ) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroyView();
    }

    @SuppressLint( "SetJavaScriptEnabled" )
    private void setWebView( View view ) {
        final WebView mWebView = ( WebView ) view.findViewById( R.id.webview );
        mWebView.getSettings().setJavaScriptEnabled( true );
        mWebView.setWebViewClient( new AppWebViewClient() );
        // Shown before loadUrl so the dialog covers the whole first load until AppWebViewClient
        // hides it.
        showOrHideProgressDialog( true );
        mWebView.loadUrl( webUrl );
    }

    /**
     * public static method that will start this Fragment
     */
    public static void pushFragment( final Context context, final String url, final boolean addToBackStack ) {
        final WebKitFragment fragment = new WebKitFragment();
        final Bundle bundle = new Bundle();
        bundle.putString( EXTRA_WEB_URL, url );
        fragment.setArguments( bundle );
        // android.R.id.content is the activity's root content area, so the page fills the
        // activity's whole content.
        SynomexHelper.fragmentTransaction( TAG, android.R.id.content, fragment, context, addToBackStack );
    }


    class AppWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String url ) {
            // Loading the link in this same view and returning true keeps navigation inside the
            // fragment. These later loads do not show the progress dialog again.
            view.loadUrl( url );
            return true;
        }

        @Override
        public void onPageFinished( WebView view, String url ) {
            // Runs for each finished page; showOrHideProgressDialog skips the hide when no dialog
            // was ever created.
            showOrHideProgressDialog( false );
            super.onPageFinished( view, url );
        }

        @Override
        public void onReceivedSslError( WebView view, SslErrorHandler handler, SslError error ) {
            // The dialog is hidden first so it does not sit behind the alert. The handler is
            // passed on so the alert cancels the load.
            showOrHideProgressDialog( false );
            Utility.showAlertDialogOnReceiveError( getActivity(), handler );
        }
    }


    /**
     * Shows or hides the loading dialog, creating it on first use.
     *
     * @param shown true to show the dialog, false to hide it
     */
    private void showOrHideProgressDialog( boolean shown ) {
        // The dialog is created lazily and then reused. It is hidden, not dismissed, so later
        // calls can show it again; onDestroyView dismisses it.
        if ( progressDialog == null && shown ) {
            progressDialog = new ProgressDialog( getActivity(), R.style.AppCompatAlertDialogStyle );

            // Before Lollipop the dialog window gets a fully transparent background.
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
                progressDialog.getWindow().setBackgroundDrawable( new ColorDrawable( 0 ) );
            }
            progressDialog.setMessage( getResources().getString( R.string.label_loading ) );
        }

        if ( shown ) {
            // When shown is true the dialog is never null here, because the branch above creates
            // it on first use.
            progressDialog.show();
        } else if ( progressDialog != null ) { progressDialog.hide(); }
    }

}
