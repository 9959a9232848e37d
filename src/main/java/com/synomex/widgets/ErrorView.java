package com.synomex.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synomex.R;

/**
 * An empty or error panel: an image, a title, a subtitle and a retry button, set through a Config.
 */
public class ErrorView extends LinearLayout {

    public interface RetryListener {
        void onRetry();
    }

    private ImageView imageView;
    private TextView titleView;
    private TextView subtitleView;
    private Button retryButton;
    private RetryListener retryListener;
    private boolean showImage = true;

    public ErrorView(Context context) {
        super(context);
        init(context);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        subtitleView = new TextView(context);
        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(subtitleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        retryButton = new Button(context);
        retryButton.setText(R.string.error_view_retry);
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retryListener != null) {
                    retryListener.onRetry();
                }
            }
        });
        addView(retryButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setConfig(Config config) {
        if (config.image != 0) {
            imageView.setImageResource(config.image);
        } else {
            imageView.setImageDrawable(null);
        }
        imageView.setVisibility(showImage && config.image != 0 ? VISIBLE : GONE);
        titleView.setText(config.title);
        titleView.setVisibility(TextUtils.isEmpty(config.title) ? GONE : VISIBLE);
        subtitleView.setText(config.subtitle);
        subtitleView.setVisibility(TextUtils.isEmpty(config.subtitle) ? GONE : VISIBLE);
        retryButton.setVisibility(config.retryVisible ? VISIBLE : GONE);
    }

    public void showImage(boolean show) {
        showImage = show;
        imageView.setVisibility(show && imageView.getDrawable() != null ? VISIBLE : GONE);
    }

    public void setOnRetryListener(RetryListener listener) {
        this.retryListener = listener;
    }

    /**
     * What the panel shows; built with Config.create()...build().
     */
    public static class Config {
        private int image;
        private String title;
        private String subtitle;
        private boolean retryVisible = true;

        public static Builder create() {
            return new Builder();
        }

        public static class Builder {
            private final Config config = new Config();

            public Builder image(int resId) {
                config.image = resId;
                return this;
            }

            public Builder title(String title) {
                config.title = title;
                return this;
            }

            public Builder subtitle(String subtitle) {
                config.subtitle = subtitle;
                return this;
            }

            public Builder retryVisible(boolean visible) {
                config.retryVisible = visible;
                return this;
            }

            public Config build() {
                return config;
            }
        }
    }
}
