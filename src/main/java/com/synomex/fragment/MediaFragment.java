/*
 * A retained fragment for the all-media screen that inflates a grid layout, shows the back button
 * and sets the title. Pressing home pops it off the back stack. newInstance both creates the
 * fragment and commits it into R.id.container, so the returned object is already placed.
 */
package com.synomex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.synomex.R;
import com.synomex.utils.SynomexHelper;

public class MediaFragment extends BaseFragment {
    public static final String TAG = MediaFragment.class.getSimpleName();

    public MediaFragment() {

    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Without this, onOptionsItemSelected would never receive the home press.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.all_media_layout, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        GridView gridView = (GridView) view.findViewById(R.id.media_grid_view);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        enableBackButton(getActivity());
        setActionBarTitle(R.string.all_media);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Pops this screen and hides the up arrow; items other than home go to the
                // superclass.
                getActivity().getFragmentManager().popBackStack();
                getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public static MediaFragment newInstance(Context context) {
        MediaFragment fragment = new MediaFragment();
        // Commits the transaction under TAG immediately, so each call adds a new fragment.
        SynomexHelper.fragmentTransaction(MediaFragment.TAG, R.id.container, fragment, context, true);
        return fragment;
    }
}
