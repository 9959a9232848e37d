/*
 * Footer view for a paged list that switches between a "load more" button and a progress spinner.
 * A click on the button is forwarded to the registered LoadMoreEventListener. The caller then
 * brackets the request with startLoading and loadCompleted, and spinner visibility serves as the
 * "loading" flag.
 */
package com.synomex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.synomex.R;

public class LoadMoreView extends LinearLayout implements View.OnClickListener {

    private ProgressBar loadingProgress;
    private Button loadMoreButton;
    private LinearLayout parentLayout;
    Context context;

    public LoadMoreView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public LoadMoreView(Context context, AttributeSet attrs) {
        // The two-argument constructor uses the layout's default style.
        super(context, attrs);
        this.context = context;
        initView();
    }

    private LoadMoreEventListener loadMoreEventListener;

    public interface LoadMoreEventListener {
        void loadMore();
    }

    public void setLoadMoreEventListener(LoadMoreEventListener loadMoreEventListener) {
        this.loadMoreEventListener = loadMoreEventListener;
    }

    private void initView() {
        // Inflating with this view as the root attaches the layout and returns this view, so
        // parentLayout refers to this LinearLayout.
        View main = LayoutInflater.from(context).inflate(R.layout.load_more_haeder_view, this);
        parentLayout = (LinearLayout) main;
        loadingProgress = main.findViewById(R.id.loadingProgress);

        loadMoreButton = main.findViewById(R.id.loadMoreButton);
        loadMoreButton.setOnClickListener(this);
    }


    /**
     * Clicks are dropped while no listener is registered.
     */
    @Override
    public void onClick(View v) {
        if (loadMoreEventListener != null) {
            switch (v.getId()) {
                case R.id.loadMoreButton:
                    loadMoreEventListener.loadMore();
                    break;
            }
        }
    }

    public void loadCompleted() {
        loadingProgress.setVisibility(View.GONE);
        loadMoreButton.setVisibility(View.VISIBLE);
    }

    /**
     * The button is hidden while the spinner shows, so no second request can be started until
     * loadCompleted.
     */
    public void startLoading() {
        loadingProgress.setVisibility(View.VISIBLE);
        loadMoreButton.setVisibility(View.GONE);
    }

    public void setMoreButtonVisibility(boolean visibility) {
        loadMoreButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * Derived from the spinner's visibility, so it stays accurate only if startLoading and
     * loadCompleted are the ones that toggle it.
     */
    public boolean isLoadingFromServer() {
        return loadingProgress.getVisibility() == View.VISIBLE;
    }
}
