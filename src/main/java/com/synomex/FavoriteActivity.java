/*
 * Shows FavoriteFragment under a toolbar titled with the apps label. The up arrow is hidden, yet a
 * home item selection still closes the screen with a finishing transition. startActivity opens it
 * without a launch animation.
 */
package com.synomex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.synomex.fragment.FavoriteFragment;
import com.synomex.utils.ThemeUtils;

public class FavoriteActivity extends BaseCompatActivity {

    public Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.container_layout);
        setupToolbar();
        // Runs on every onCreate, including recreation after a configuration change.
        FavoriteFragment.pushFragment(this, false);
    }

    public void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.label_apps);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // Content insets are in pixels, so the title starts 48 px from the start edge and none is
        // kept at the end.
        toolbar.setContentInsetsRelative(48, 0);
        ThemeUtils.setColorizeToolbar(toolbar, authUser, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                // Closes the activity, reversing any shared element transition instead of a plain
                // finish.
                supportFinishAfterTransition();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
    /*start favorite activity*/
    public static void startActivity(Context context){
        Intent intent  = new Intent(context,FavoriteActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

}
