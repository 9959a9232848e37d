/*
 * Shows the app's version and links to the privacy policy and the terms of service. initView fills
 * the version line and gives each link a click listener that logs the click and opens a
 * WebKitFragment on the matching URL. It then tints the version, the two links and textView1 with
 * the current user's secondary theme color. After the activity is created, the toolbar title is
 * set through the host, which must be a GenericPreferenceDetailsActivity.
 */
package com.synomex.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.GenericPreferenceDetailsActivity;
import com.synomex.R;
import com.synomex.backgroundtask.AsyncImageLoaderUrl;
import com.synomex.constant.AppConstant;
import com.synomex.model.AuthenticatedUser;
import com.synomex.service.AppConfigManager;
import com.synomex.utils.LogUtility;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.Utility;

/**
 * Shows the app version and opens the privacy policy and terms of service pages on click.
 */
public class AboutFragment extends BaseFragment {

    public static final String TAG = AboutFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // With the instance retained, onCreate does not run again when the activity is recreated,
        // but onCreateView does, so the listeners and colors are applied again to each new view.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_about_layout, container, false);
        initView(v);
        return v;
    }

    private void initView(View view) {
        final TextView tvVersion = (TextView) view.findViewById(R.id.text2);
        final TextView privacyText = (TextView) view.findViewById(R.id.text4);
        TextView textDescription = (TextView) view.findViewById(R.id.text3);
        final TextView textTerm = (TextView) view.findViewById(R.id.text5);
        String version = Utility.getVersionName(getAppContext());
        // A null version leaves the line blank. Otherwise the version label gets " %s" appended
        // and the name is filled in, so a name of "2.1" reads as the label, a space, then "2.1".
        tvVersion.setText(version == null ? "" : String.format(getString(R.string.version) + " %s", version));

        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link's text is read when it is clicked, not captured earlier, so the logged
                // entry matches what the user saw.
                LogUtility.saveEventClickInfo(TAG + ", onClick(), " + privacyText.getText().toString());
                WebKitFragment.pushFragment(getActivity(), AppConstant.TermOrPrivacy_URLS.PRIVACY_POLICY_URL, true);
            }
        });
        textTerm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtility.saveEventClickInfo(TAG + ", onClick(), " + textTerm.getText().toString());
                WebKitFragment.pushFragment(getActivity(), AppConstant.TermOrPrivacy_URLS.TERMS_OF_SERVICES_URL, true);
            }
        });
        // Must run after inflation, because changedStyle looks the same views up again by id.
        changedStyle(view);
    }

    private void downloadLogoFromAppconfig(View view) {
        if (!TextUtils.isEmpty(AppConfigManager.getAppConfig().getAppLogo())) {
            new AsyncImageLoaderUrl(getActivity()).displayImage(AppConfigManager.getAppConfig().getAppLogo(), getString(R.string.app_name),
                    (ImageView) view.findViewById(R.id.logo), R.drawable.splash_screen_logo);
        }
    }

    private void changedStyle(View view) {

        // ThemeUtils returns a color resource, and ContextCompat turns it into the actual color
        // value that every tinted view below shares.
        int txtColorId = ContextCompat.getColor(getActivity(), ThemeUtils.getSecondaryColor(AuthenticatedUser.currentUser()));
        TextView text2 = (TextView) view.findViewById(R.id.text2);
        text2.setTextColor(txtColorId);

        TextView text4 = (TextView) view.findViewById(R.id.text4);
        text4.setTextColor(txtColorId);

        TextView text5 = (TextView) view.findViewById(R.id.text5);
        text5.setTextColor(txtColorId);

        TextView textView1 = (TextView) view.findViewById(R.id.textView1);
        textView1.setTextColor(txtColorId);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setToolbarTitle();
    }

    /**
     * The cast throws a ClassCastException if this fragment is hosted by any other activity.
     */
    public void setToolbarTitle() {
        ((GenericPreferenceDetailsActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.about));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
