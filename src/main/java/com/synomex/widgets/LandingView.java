/*
 * Runs a looping landing carousel. A headline TextSwitcher and a description TextSwitcher cycle
 * through two string arrays together, and an image switcher is configured alongside them. The
 * layout is inflated at construction, but switcher factories, fade animations and the timer are
 * set up only in startSwitcher. The CountDownTimer is static, so one instance at a time drives it:
 * starting another LandingView or detaching one cancels it.
 */
package com.synomex.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.synomex.R;
import com.synomex.utils.TypefaceUtils;

public class LandingView extends LinearLayout {

    TextSwitcher headinTextSwitcher;
    TextSwitcher lblDescription;
    ImageSwitcher imgSwitcher;
    /**
     * Field initialisers run after the LinearLayout constructor, so resources are available here.
     * The description array must have at least as many entries as this one, because both are read
     * with the same index.
     */
    String[] textToShow = getResources().getStringArray(R.array.text_to_show);
    String[] descriptionToShow = getResources().getStringArray(R.array.landing_view_description_to_show);
    int messageCount = textToShow.length;
    int currentIndex = -1;
    private final long TICK_TIME = 2 * 1000;
    /**
     * Scaled by 1000 on top of the tick length, so three messages give 1000 × 3 × 2000 = 6,000,000
     * ms before onFinish restarts the timer.
     */
    private final long WAIT_TIME = 1000L * messageCount * TICK_TIME;

    /**
     * Read when the factories build their TextViews, so setTextColor must be called before
     * startSwitcher to take effect.
     */
    int textColor = 0xffffffff;

    public LandingView(Context context) {
        super(context);
        init();
    }

    public LandingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LandingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View mainView = LayoutInflater.from(getContext()).inflate(R.layout.landing_view, this);
        headinTextSwitcher = mainView.findViewById(R.id.txtSwitcher);
        lblDescription = mainView.findViewById(R.id.lblDescription);
        imgSwitcher = mainView.findViewById(R.id.iconImgViewSwitcher);

    }

    private static CountDownTimer countDownTimer;

    public void startSwitcher() {

        headinTextSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                // create new textView and set the properties like colour, size etc
                TextView marqueeText = new TextView(getContext());
                marqueeText.setGravity(Gravity.CENTER);
                marqueeText.setTextSize(24);
                marqueeText.setTypeface(TypefaceUtils.getRobotoMediumTypeface(getContext()));
                marqueeText.setAlpha(1.0f);
                marqueeText.setTextColor(textColor);

                return marqueeText;
            }
        });
        lblDescription.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {

                TextView marqueeText = new TextView(getContext());
                marqueeText.setGravity(Gravity.CENTER);

                marqueeText.setTextSize(16);
                marqueeText.setTypeface(Typeface.DEFAULT);
                marqueeText.setTypeface(TypefaceUtils.getRobotoRegularTypeface(getContext()));
                marqueeText.setAlpha(0.54f);
                marqueeText.setTextColor(textColor);
                return marqueeText;
            }
        });
        imgSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                return new ImageView(getContext());
            }
        });

        Animation in = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);

        Animation slideIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left);
        Animation slideOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_out_right);
        // set the animation type of the switchers
        headinTextSwitcher.setInAnimation(in);
        headinTextSwitcher.setOutAnimation(out);

        lblDescription.setInAnimation(in);
        lblDescription.setOutAnimation(out);

        imgSwitcher.setInAnimation(slideIn);
        imgSwitcher.setOutAnimation(slideOut);

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // onTick advances the shared index and wraps to 0 after the last message, so the texts
        // loop for as long as the timer keeps running.
        countDownTimer = new CountDownTimer(WAIT_TIME, TICK_TIME) {
            @Override
            public void onTick(long millisUntilFinished) {

                ++currentIndex;
                if (currentIndex >= messageCount) {
                    currentIndex = 0;
                }
                headinTextSwitcher.setText(textToShow[currentIndex]);
                lblDescription.setText(descriptionToShow[currentIndex]);
            }

            @Override
            public void onFinish() {
                // Restarting on finish keeps the carousel running with no end.
                countDownTimer.start();
            }
        };
        // Starting from -1 makes the first tick show index 0. The headline is also set directly so
        // the first text is visible before any tick.
        currentIndex = -1;
        headinTextSwitcher.setText(textToShow[0]);

        countDownTimer.start();
    }


    public void setTextColor(int txtColor) {
        this.textColor = txtColor;
    }

    /**
     * Cancelling and clearing the static timer stops ticks from updating switchers whose view is
     * detached.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
