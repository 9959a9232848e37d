package com.synomex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.synomex.fragment.FileTabFragment;
import com.synomex.utils.SynomexHelper;

/**
 * The files shared in one conversation (FileTabFragment); its file-type filter label is the
 * toolbar's text1.
 */
public class FilesActivity extends BaseCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        if (authUser != null) {
            setColorizeToolbar(toolbar);
        }
        if (savedInstanceState == null) {
            SynomexHelper.fragmentTransaction(FileTabFragment.TAG, R.id.container,
                    FileTabFragment.newInstance(getIntent().getExtras()), this, false);
        }
    }

    /**
     * The bundle holds "extra_user_details" (the conversation's UserInfo) and "isFromSharedFile".
     */
    public static void startActivity(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, FilesActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }
}
