/*
 * Shows a sync splash screen that finishes with RESULT_OK once a sync finishes or an exit
 * broadcast arrives. Usually it runs a three-page pager that slides forward every three seconds.
 * When either of the two Utility brand checks passes, it shows a single image and a loading bar
 * instead. Several countdown timers share static fields: one for the text index, a three-minute
 * timeout, the auto-slide timer, and a two-second wait after sync. onDestroy cancels all of them
 * and removes the receiver and the sync listener. Because those fields are static, a later
 * instance overwrites the references held by an earlier one.
 */
package com.synomex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.AuthenticatedUser;
import com.synomex.pref.SynomexPref;
import com.synomex.synchronizer.GetUserSynoMexIntegrationsV2Rest;
import com.synomex.synchronizer.ISynchronizerStateListner;
import com.synomex.synchronizer.MainSynchronizer;
import com.synomex.synchronizer.SynchronizerBase;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.Utility;
import com.synomex.widgets.ViewPagerCustomDuration;

import java.util.ArrayList;
import java.util.List;

public class SyncSplashScreen extends AppTrackerActivity implements ISynchronizerStateListner {

    public static final int REQUEST_CODE_SYNC_FINISH = 103;
    /**
     * The pager always has three pages. SCREEN_3 is the last one, and reaching it is what allows
     * the screen to finish after sync.
     */
    static final int NUM_PAGES = 3;
    static final int SCREEN_1 = 0;
    static final int SCREEN_2 = 1;
    static final int SCREEN_3 = 2;
    /**
     * These timers are static, so they are shared by every instance of the activity. Each cancel
     * helper sets its field back to null, and the code tests that null to tell whether a timer is
     * running.
     */
    private static CountDownTimer countDownTimer, splashLifeTimer;
    private static CountDownTimer waitThirdScreenTimer = null, autoSlideScreenTimer = null;
    /**
     * Status bar colours indexed by page position. They are the same colours the adapter paints
     * behind each page.
     */
    int[] statusBarColors = new int[]{Color.parseColor("#30afd8"), Color.parseColor("#448aff"), Color.parseColor("#da682a")};
    int messageCount = 3;
    int currentIndex = -1;
    /**
     * TICK_TIME is 8000 ms. WAIT_TIME uses messageCount, which is declared earlier and is
     * therefore already 3, giving 3 * 8000 * 1000 = 24,000,000 ms.
     */
    private final long TICK_TIME = 8 * 1000;
    private final long WAIT_TIME = messageCount * TICK_TIME * 1000;
    /**
     * Length of the timeout in minutes: 3 * 60 * 1000 = 180,000 ms.
     */
    private int minute = 3;
    private ViewPagerCustomDuration viewPager;
    private PagerAdapter adapter;
    private List<ImageView> dots;
    private LinearLayout dotsLayout;
    private RelativeLayout bottomLoadingBar;
    private ImageView splashScreenIv;
    /**
     * Stays -1 until the pager first reaches the last page. After that it keeps the last selected
     * position.
     */
    private int savePosition = -1;
    /**
     * Set by the sync callbacks and read when the last page is selected, so a sync that finished
     * earlier still leads to the two-second wait.
     */
    boolean isSyncComplete = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_splash_screen);

        // if fresh install and first time login then we need this listener which will listen sync completed callback
        // and based on sync callback we will decide to navigate on the next screen
        if (!new SynomexPref(getApplicationContext()).isUpgradeValue())
            MainSynchronizer.sharedInstance().addStateListner(this);

        initView();

        initTextSwitcher();

        initLifeTimer();

        // for roofing and gwcc we have an images to showed on this screen
        if (Utility.isRoofingSouthwest() || Utility.isGWCC()) {
            registerBroadcastReceiver();
            findViewById(R.id.splash_screen_4_layout).setVisibility(View.VISIBLE);
            splashScreenIv.setVisibility(View.VISIBLE);
            bottomLoadingBar.setVisibility(View.VISIBLE);
            changeStatusBarBgColor(Color.parseColor("#aaaaaa"));
            // In gwcc we want this layout so make it visible
            if (Utility.isGWCC()) {
                findViewById(R.id.mainContainerLayout).setBackgroundResource(R.drawable.login_bg);
                findViewById(R.id.app_name_desc_layout_parent).setVisibility(View.VISIBLE);
                findViewById(R.id.app_name_desc_layout).setVisibility(View.VISIBLE);
            }
        } else {
            // setupViewPager has to run before the status bar colour is chosen, because that
            // colour is read from viewPager's current item.
            setupViewPager();
            registerBroadcastReceiver();
            autoSlideAfterThreeSeconds();
            changeStatusBarBgColor(statusBarColors[viewPager.getCurrentItem()]);
        }

        // Runs on both paths and can finish the screen by itself when the stored flags call for
        // it.
        sameUserLoginAgainCallIntCommandAPI();
    }

    // this method calling when user login in to same account. We are checking if user already logged in once we call
    // GetUserSynoMexIntegrationsV2Rest to fetch and update all my beeps data from server.
    private void sameUserLoginAgainCallIntCommandAPI() {
        // Fires only once per set flag, because the flag is cleared before the request is sent. A
        // failed request sets the flag again and calls this method again, so it retries until the
        // server returns a result.
        try {
            SynomexPref myPreference = new SynomexPref(App.getInstance().getApplicationContext());
            if (myPreference.isBooleanValue("isPreviousLoggedIn")) {
                myPreference.setBooleanValue("isPreviousLoggedIn", false);
                // only for a known user whose contacts were synced and whose group updates were not fetched yet
                if (!TextUtils.isEmpty(myPreference.getUserId())) {
                    AuthenticatedUser currentUser = AuthenticatedUser.currentUser();
                    // The group updates date "-1" is compared ignoring case, and a user with no
                    // contact sync time (zero or less) is skipped.
                    if (currentUser != null && currentUser.getContactSyncTime() > 0
                            && myPreference.getGroupUpdatesSinceDate().equalsIgnoreCase("-1")) {
                        GetUserSynoMexIntegrationsV2Rest.getUserAppIntegrationsFromServer(App.getInstance().getApplicationContext(),
                                true, new IWebSocketClientEvent() {
                                    @Override
                                    public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent socketClientEvent) {
                                        if (process != null) {
                                            setResult(RESULT_OK);
                                            finish();
                                        } else {
                                            new SynomexPref(App.getInstance().getApplicationContext()).setBooleanValue("isPreviousLoggedIn", true);
                                            sameUserLoginAgainCallIntCommandAPI();
                                        }
                                    }
                                });
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // method which will change the status bar background color for lollipop and above devices
    private void changeStatusBarBgColor(int bgColor) {
        // In sdk version 21 or 21+ we can set the status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar colour can only be set on Lollipop and later, so older devices keep
            // their default colour.
            getWindow().setStatusBarColor(bgColor);
        }
    }

    private void initView() {
        bottomLoadingBar = (RelativeLayout) findViewById(R.id.bottomLoadingBar);
        // This is roofing floor type images
        splashScreenIv = (ImageView) findViewById(R.id.splash_screen_4);
    }

    /**
     * Binds three pages to the pager and adds one dot for each page. The page listener moves the
     * dot and the status bar colour, and decides between sliding on again and showing the loading
     * bar.
     */
    public void setupViewPager() {
        viewPager = (ViewPagerCustomDuration) findViewById(R.id.pager);
        viewPager.setVisibility(View.VISIBLE);
        // Viewpager Footer Bubble
        dotsLayout = (LinearLayout) findViewById(R.id.pager_footer_bubble);
        adapter = new ViewPagerAdapter(this);

        // Bind the adapter to the ViewPager
        viewPager.setAdapter(adapter);
        addBubbles();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                selectBubble(pos);
                // change status bar background color based on selected image
                changeStatusBarBgColor(statusBarColors[pos]);
                // Every page change, manual or automatic, stops the pending auto slide, and a new
                // slide is started only below.
                cancelAutoSlideTimer();
                if (pos == SCREEN_3) {
                    if (isSyncComplete) {
                        syncCompletedWaitTwoSecond();
                    }
                }
                boolean shouldShow = false;
                // Once the last page has been seen, savePosition is no longer -1, so every later
                // page keeps the bar visible and stops auto sliding. For example, 0→1 restarts the
                // three-second slide, 1→2 stores 2 and shows the bar, and swiping back to 0 still
                // shows it.
                if (pos == SCREEN_3 || savePosition != -1) {
                    shouldShow = true;
                }
                // Later scrolls use factor 2.0. The auto slide sets 5.0 just before it moves, so
                // an automatic change scrolls more slowly than a swipe.
                viewPager.setScrollDurationFactor(2.0);
                if (shouldShow) {
                    savePosition = pos;
                } else {
                    autoSlideAfterThreeSeconds();
                }
                bottomLoadingBar.setVisibility(shouldShow ? View.VISIBLE : View.GONE);

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops every timer and sets it to null so that no callback finishes or reopens a screen
        // after destruction.
        super.onDestroy();
        cancelSplashLifeTimer();
        cancelAutoSlideTimer();
        if (waitThirdScreenTimer != null) {
            waitThirdScreenTimer.cancel();
            waitThirdScreenTimer = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // The receiver is registered on both onCreate paths, so this unregister always has a
        // matching registration.
        unregisterReceiver(splashExitReceiver);
        MainSynchronizer.sharedInstance().removeStateListner(this);
    }

    @Override
    public void onBackPressed() {
        // back press is ignored on the splash screen
    }

    /**
     * Moves currentIndex through 0, 1, 2 every 8 s. onFinish starts the same timer again, so the
     * cycle continues until onDestroy cancels it. With WAIT_TIME at 24,000,000 ms, the restart
     * happens after 400 minutes.
     */
    private void initTextSwitcher() {
        countDownTimer = new CountDownTimer(WAIT_TIME, TICK_TIME) {
            @Override
            public void onTick(long l) {
                currentIndex++;
                if (currentIndex >= messageCount)
                    currentIndex = 0;
            }

            @Override
            public void onFinish() {
                countDownTimer.start();
            }
        };
        currentIndex = 0;
        countDownTimer.start();
    }

    @Override
    public void synchronizerStart(SynchronizerBase synchronizer) {
        isSyncComplete = false;
    }

    @Override
    public void synchronizerFinish(SynchronizerBase synchronizer) {
        // after sync is completely done, finish the splash screen
        isSyncComplete = true;
        if (waitThirdScreenTimer == null && savePosition != -1) {
            if (!AuthenticatedUser.currentUser().shouldShowSplashScreen()) {
                setResult(RESULT_OK);
                finish();
            } else {
                syncCompletedWaitTwoSecond();
            }
        } else {
            if (splashScreenIv.getVisibility() == View.VISIBLE) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void synchronizerStateChange(SynchronizerBase synchronizer) {

    }

    /**
     * Checks every two seconds whether the current user still needs the splash screen. The field
     * is null again before each new timer, which the null test in synchronizerFinish depends on.
     */
    private void syncCompletedWaitTwoSecond() {
        try {
            waitThirdScreenTimer = new CountDownTimer(2000, 1000) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    // finish once the splash screen no longer needs to be shown, otherwise wait another two seconds
                    if (!AuthenticatedUser.currentUser().shouldShowSplashScreen()) {
                        waitThirdScreenTimer = null;
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        // Restarts the wait by creating a new timer, so the polling continues
                        // until the splash screen is no longer needed.
                        cancel();
                        waitThirdScreenTimer = null;
                        syncCompletedWaitTwoSecond();
                    }
                }
            };
            waitThirdScreenTimer.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void cancelAutoSlideTimer() {
        if (autoSlideScreenTimer != null) {
            autoSlideScreenTimer.cancel();
            autoSlideScreenTimer = null;
        }
    }

    // this method we will take care to auto slide one screen to another
    private void autoSlideAfterThreeSeconds() {
        autoSlideScreenTimer = new CountDownTimer(3000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                viewPager.setScrollDurationFactor(5.0);
                int currentItem = viewPager.getCurrentItem();
                currentItem++;
                if (currentItem < NUM_PAGES) {
                    viewPager.setCurrentItem(currentItem);
                }
            }
        };
        autoSlideScreenTimer.start();
    }

    // In case of any issues in sync we can triggered this timer which will handle timeout in case of sync call
    private void initLifeTimer() {
        new SynomexPref(this);
        splashLifeTimer = new CountDownTimer(minute * 60 * 1000, 60 * 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // finish if the splash screen no longer needs to be shown, otherwise show an alert message
                // and trigger the heavy sync when the user confirms the dialog
                if (!AuthenticatedUser.currentUser().shouldShowSplashScreen()) {
                    setResult(RESULT_OK);
                    finish();
                } else if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utility.showAlertMessageDialogAppCompact(
                                    SyncSplashScreen.this,
                                    // If the splash screen life timer will be finished then we will display pop up asking him to continue
                                    R.string.timeout_error_message,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The old timer is cancelled before initLifeTimer,
                                            // because the static field would otherwise be replaced
                                            // while the old timer kept running.
                                            MainSynchronizer.sharedInstance().sync(SynchronizerBase.ExecutionMode.HEAVY);
                                            cancelSplashLifeTimer();
                                            initLifeTimer();
                                        }
                                    });
                        }
                    });
                }
            }
        };
        splashLifeTimer.start();
    }

    // cancels the splash life timer if it is running
    private void cancelSplashLifeTimer() {
        if (splashLifeTimer != null) {
            splashLifeTimer.cancel();
            splashLifeTimer = null;
        }
    }

    /**
     * Adds one grey dot for each page into the footer and keeps them in dots in page order, which
     * selectBubble indexes by position.
     */
    public void addBubbles() {
        dots = new ArrayList<ImageView>();

        for (int i = 0; i < NUM_PAGES; i++) {
            ImageView iv = new ImageView(this);
            iv.setPadding(5, 0, 5, 0);
            Resources res = getResources();
            Drawable draw = res.getDrawable(R.drawable.non_selected_item_dot_lighter_gray);
            iv.setImageDrawable(draw);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            dotsLayout.addView(iv, lp);
            dots.add(iv);
        }
        selectBubble(0);
    }

    /**
     * Paints every dot grey except the one at whichBubble, which becomes white. A position outside
     * 0–2 leaves all dots grey.
     */
    public void selectBubble(int whichBubble) {
        Resources res = getResources();

        for (int i = 0; i < NUM_PAGES; i++) {
            Drawable draw = null;
            draw = res.getDrawable(R.drawable.non_selected_item_dot_lighter_gray);

            if (i == whichBubble) {
                draw = res.getDrawable(R.drawable.selected_item_dot_white);
            }
            if (draw != null)
                dots.get(i).setImageDrawable(draw);
        }
    }

    /**
     * Listens for two actions: one finishes the splash screen with RESULT_OK, and the other
     * reports that the sync failed.
     */
    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("${applicationId}.EVENT_EXIT_SPLASH");
        filter.addAction("${applicationId}.SYNC_FAILED");
        registerReceiver(splashExitReceiver, filter);
    }

    public BroadcastReceiver splashExitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("${applicationId}.EVENT_EXIT_SPLASH")) {
                SyncSplashScreen.this.setResult(RESULT_OK);
                finish();
            } else if (intent.getAction().equalsIgnoreCase("${applicationId}.SYNC_FAILED")) {
                // The default message is replaced when the broadcast carries an errMessageId
                // extra.
                int syncFailedResId = R.string.err_occurred_msg;
                try {
                    if (intent.getExtras() != null) {
                        if (intent.getExtras().containsKey("errMessageId")) {
                            syncFailedResId = intent.getExtras().getInt("errMessageId");
                        }
                    }

                    Utility.showAlertMessage(SyncSplashScreen.this,
                            syncFailedResId, false, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming the sync failure dialog opens the main activity
                                    // and closes this screen without setting a result.
                                    MainActivity.launchMainActivity(SyncSplashScreen.this);
                                    finish();
                                }
                            });
                    // Stops the timeout so that its dialog cannot appear on top of the failure
                    // dialog.
                    cancelSplashLifeTimer();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Scales and fades a page while its position is between -1 and 0. Other positions are reset to
     * full size, full opacity and no shift. For example, at -0.5 the scale is 0.5 * 0.15 + 0.85 =
     * 0.925, alpha is max(0.35, 0.5) = 0.5, and translationX is half the page width.
     */
    public class CustomPageTransformer implements ViewPager.PageTransformer {
        private static final float SCALE_FACTOR_SLIDE = 0.85f;
        private static final float MIN_ALPHA_SLIDE = 0.35f;

        @Override
        public void transformPage(View view, float position) {

            float translationX;
            float alpha;
            float scale = 1;


            if (position < 0 && position > -1) {    // (-1,0)
                scale = Math.abs(Math.abs(position) - 1) * (1.0f - SCALE_FACTOR_SLIDE)
                        + SCALE_FACTOR_SLIDE;
                alpha = Math.max(MIN_ALPHA_SLIDE, 1 - Math.abs(position));
                //Counteract the default slide transition
                int pageWidth = view.getWidth();
                float translateValue = pageWidth * -position;

                if (translateValue > -pageWidth) {
                    translationX = translateValue;
                } else {
                    translationX = 0;
                }

            } else {
                alpha = 1.0f;
                translationX = 0.0f;
            }

            view.setAlpha(alpha);
            view.setTranslationX(translationX);
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }

    /**
     * Provides the three pages. Each page gets a background colour, a text and an image chosen by
     * its position. The images are listed in the order 1, 3, 2 by resource name.
     */
    public class ViewPagerAdapter extends PagerAdapter {
        // Declare Variables
        Context context;
        LayoutInflater inflater;
        int[] imagesToShow = new int[]{R.drawable.splash_screen_1, R.drawable.splash_screen_3, R.drawable.splash_screen_2};

        public ViewPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return imagesToShow.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The cast assumes the root of the inflated page layout is a RelativeLayout, and
            // destroyItem makes the same assumption.
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Declare Variables
            ImageView iconImgViewSwitcher;
            TextView tvInformation;

            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.view_pager_sliding_view, container,
                    false);

            iconImgViewSwitcher = (ImageView) itemView.findViewById(R.id.iconImgView);
            tvInformation = (TextView) itemView.findViewById(R.id.tvInformation);

            // Only positions 0–2 have a case, which matches the three entries in imagesToShow.
            switch (position) {
                case 0:
                    itemView.setBackgroundColor(Color.parseColor("#30afd8"));
                    tvInformation.setText(R.string.label_its_time_your_team_united);
                    break;
                case 1:
                    itemView.setBackgroundColor(Color.parseColor("#448aff"));
                    tvInformation.setText(R.string.label_store_anywhere_search_anywhere);
                    break;
                case 2:
                    itemView.setBackgroundColor(Color.parseColor("#da682a"));
                    tvInformation.setText(R.string.label_available_on_all_devices_you_like);
                    break;
            }

            iconImgViewSwitcher.setImageResource(imagesToShow[position]);

            // Add the item view to the ViewPager
            ((ViewPager) container).addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Remove the item view from the ViewPager
            ((ViewPager) container).removeView((RelativeLayout) object);

        }
    }
}
