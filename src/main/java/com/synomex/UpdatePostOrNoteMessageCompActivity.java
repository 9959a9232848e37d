package com.synomex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.synomex.fragment.NewPostOrNoteMessageFragment;
import com.synomex.fragment.PostOrNoteFragment;
import com.synomex.utils.SynomexHelper;

/**
 * Writes or edits a post or note (NewPostOrNoteMessageFragment, chosen by "extra_type"), or shows
 * a post or note with its comments and likes (PostOrNoteFragment).
 */
public class UpdatePostOrNoteMessageCompActivity extends BaseCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.container_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (authUser != null) {
            setColorizeToolbar(toolbar);
        }
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
        } else if (savedInstanceState == null) {
            if (extras.containsKey("extra_type")) {
                SynomexHelper.fragmentTransaction(NewPostOrNoteMessageFragment.TAG, R.id.container,
                        NewPostOrNoteMessageFragment.newInstance(extras), this, false);
            } else {
                SynomexHelper.fragmentTransaction(PostOrNoteFragment.TAG, R.id.container,
                        PostOrNoteFragment.newInstance(extras), this, false);
            }
        }
    }

    public static void startActivity(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, UpdatePostOrNoteMessageCompActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }
}
