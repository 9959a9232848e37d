/*
 * Opens a contact's or group's info screen from one Bundle passed as an extra. startActivity wraps
 * the caller's Bundle under "extra_user_details", and onCreate unwraps it, reads the UserInfo
 * inside and picks the fragment from isGroup. Without a UserInfo the activity closes at once.
 */
package com.synomex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.synomex.fragment.ContactInfoFragment;
import com.synomex.fragment.GroupInfoFragment;
import com.synomex.model.Group;
import com.synomex.model.UserInfo;
import com.synomex.utils.ThemeUtils;

/**
 * Info of a contact (ContactInfoFragment) or of a group or broadcast (GroupInfoFragment). The
 * launch extra "extra_user_details" is a Bundle holding the UserInfo under the same key and,
 * optionally, "extra_can_show_msg_button".
 */
public class ViewContactActivity extends AppTrackerActivity {

    public Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate.setContentView(R.layout.container_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        delegate.setSupportActionBar(toolbar);
        delegate.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ThemeUtils.setColorizeToolbar(toolbar, authenticatedUser, this);

        // Two lookups with one key: the extra is a Bundle, and the UserInfo sits inside it under
        // the same key; a missing Bundle and a missing UserInfo both give null.
        Bundle bundle = getIntent().getBundleExtra("extra_user_details");
        UserInfo userInfo = bundle == null ? null : (UserInfo) bundle.getParcelable("extra_user_details");
        if (userInfo == null) {
            // finish() does not return from onCreate; the method simply ends here with no fragment
            // pushed.
            finish();
        } else if (savedInstanceState == null) {
            // On recreation the fragment manager restores the pushed fragments itself.
            if (userInfo.isGroup()) {
                // The group is looked up again by its id rather than shown from the UserInfo; the
                // button flag is false when the Bundle lacks it.
                GroupInfoFragment.pushFragment(this, Group.getGroupInfo(userInfo.getGroupId()), bundle.getBoolean("extra_can_show_msg_button"), false);
            } else {
                // Contacts get the whole Bundle, so any other extras the caller put in it reach
                // ContactInfoFragment too.
                ContactInfoFragment.pushFragment(this, bundle, false);
            }
        }
    }

    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    public void setToolbarSubTitle(String subTitle) {
        toolbar.setSubtitle(subTitle);
    }

    /**
     * bundle must hold the UserInfo under "extra_user_details", or the new activity finishes
     * immediately.
     */
    public static void startActivity(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, ViewContactActivity.class);
        intent.putExtra("extra_user_details", bundle);
        activity.startActivity(intent);
    }
}
