/*
 * Shows the signed-in user's profile or a photo screen, chosen by whether the launch intent has
 * any extras at all. onCreate sets up the toolbar through the inherited delegate, then pushes one
 * fragment into the container. launchUserProfileActivity is the matching entry point: it copies a
 * non-null Bundle into those extras.
 */
package com.synomex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.synomex.fragment.UserProfileFragment;
import com.synomex.fragment.UserProfilePhotoFragment;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.ThemeUtils;

/**
 * My profile (UserProfileFragment), or a full-screen photo (UserProfilePhotoFragment) when the
 * launch carries the photo arguments.
 */
public class UserProfileActivity extends AppTrackerActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate.setContentView(R.layout.container_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        delegate.setSupportActionBar(toolbar);
        delegate.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ThemeUtils.setColorizeToolbar(toolbar, authenticatedUser, this);

        // Pushes only on first creation; after recreation the fragment manager restores the
        // fragment in the container, so pushing again would stack a second one.
        if (savedInstanceState == null) {
            Bundle args = getIntent().getExtras();
            // Any extra at all selects the photo fragment, so callers wanting the profile must
            // start this with no extras, as launchUserProfileActivity does for null args.
            if (args == null) {
                UserProfileFragment.pushFragment(this, false);
            } else {
                UserProfilePhotoFragment fragment = new UserProfilePhotoFragment();
                fragment.setArguments(args);
                SynomexHelper.fragmentTransaction(UserProfilePhotoFragment.TAG, R.id.container, fragment, this, false);
            }
        }
    }

    /**
     * For hosted fragments; toolbar is assigned in onCreate, so this must only be called after it.
     */
    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    /**
     * args null opens my profile; otherwise args are UserProfilePhotoFragment's
     * (createProfilePhotoBundleData).
     */
    public static void launchUserProfileActivity(Activity activity, Bundle args) {
        Intent intent = new Intent(activity, UserProfileActivity.class);
        if (args != null) {
            intent.putExtras(args);
        }
        activity.startActivity(intent);
    }
}
