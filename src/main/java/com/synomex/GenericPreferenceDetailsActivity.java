/*
 * Hosts one preference screen chosen by an integer extra. onCreate reads PREFERENCE_ID and sets up
 * the toolbar; on first creation only, launchUI adds the matching fragment to the container.
 * startActivity is the launcher that puts the id into the intent. Of the PreferenceType ids, only
 * ABOUT and FEEDBACK add a fragment; the others leave the container empty.
 */
package com.synomex;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.synomex.fragment.AboutFragment;
import com.synomex.fragment.FeedbackFragment;
import com.synomex.utils.ThemeUtils;

/**
 * Preferences activity launch by Identifying different types and launching respective fragments based on that.
 */
public class GenericPreferenceDetailsActivity extends AppTrackerActivity {

    public static final String PREFERENCE_ID = "preferenceID";

    /**
     * A value of -1 means no id was supplied, and launchUI then finishes the activity.
     */
    private int preferenceTypeID = -1;

    public Toolbar mToolBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = getIntent().getExtras();
        // finish() only schedules closing, so the setup below still runs; the later null check
        // keeps that code from reading the missing extras.
        if (extras == null) {
            finish();
        }

        delegate.setContentView(R.layout.container_layout);

        setupToolBar();

        if (extras != null) {
            if (extras.containsKey(PREFERENCE_ID)) {
                preferenceTypeID = extras.getInt(PREFERENCE_ID);
            }
        }
        // When the activity is recreated, the fragment manager restores the fragment it already
        // added, so adding it again here would stack a second copy.
        if (savedInstanceState == null) {
            launchUI();
        }
    }

    public void setupToolBar() {
        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        delegate.setSupportActionBar(mToolBar);
        delegate.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ThemeUtils.setColorizeToolbar(mToolBar, authenticatedUser, this);
    }

    public void setToolbarTitle(String Title) {
        mToolBar.setTitle(Title);
    }

    private void launchUI() {
        if (preferenceTypeID == -1) {
            finish();
        }
        switch (preferenceTypeID) {
            case PreferenceType.ORGANIZATION:
                break;
            case PreferenceType.ABOUT:
                addFragment(new AboutFragment(), AboutFragment.TAG);
                break;
            case PreferenceType.FEEDBACK:
                addFragment(new FeedbackFragment(), FeedbackFragment.TAG);
                break;
            default:
                break;
        }
    }

    private void addFragment(final Fragment fragment, final String fragmentTag) {
        // Uses the framework FragmentManager because these screens are android.app.Fragment
        // instances, not support fragments.
        getFragmentManager().beginTransaction().add(R.id.container, fragment, fragmentTag).commit();
    }

    public static void startActivity(final Activity context, final int preferenceTypeID) {
        final Intent intent = new Intent(context, GenericPreferenceDetailsActivity.class);
        intent.putExtra(PREFERENCE_ID, preferenceTypeID);
        context.startActivity(intent);
    }

    /**
     * Ids passed as PREFERENCE_ID. launchUI handles ORGANIZATION without adding anything and has
     * no case for ADMIN, so ADMIN falls through to the default branch.
     */
    public interface PreferenceType {

        int ORGANIZATION = 1;

        int ABOUT = 2;

        int FEEDBACK = 3;

        int ADMIN = 4;
    }
}
