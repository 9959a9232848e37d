/*
 * Runs a one-way, full-screen walkthrough in which every tap advances through a sequence of
 * onboarding steps, or shows a single chat hint when launched for the chat screen. The current
 * step lives only in the integer tags on the button and the root layout, and one shared click
 * listener reads that tag, renders the step, writes the next step's tag and sends that step's
 * broadcast. onCreate must run the intent parsing first, because both the window flags and the
 * chat override depend on it. The final tap stores a completion flag in preferences, notifies the
 * tab receiver and closes the screen.
 */
package com.synomex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synomex.pref.SynomexPref;
import com.synomex.service.AppConfigManager;
import com.synomex.synchronizer.onborading.OnboardManager;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.Utility;

/**
 * Step ids are read from view tags, so changing a value only requires keeping the transitions in
 * onClickListener consistent.
 */
public class OnboardingScreenActivity extends Activity {

    private final static int STATE_RECENT = 1;
    private final static int STATE_CONTACT = 2;
    private final static int STATE_FILES = 3;
    private final static int STATE_CHAT = 4;
    private final static int STATE_DONE = 5;
    private final static int STATE_GOT_IT = 6;
    private final static int STATE_APPS = 7;
    private final static int STATE_REAL_TIME_UPDATES = 8;

    private RelativeLayout parent, topLayoutContact,topLayoutFiles, chatLayout,topLayoutAppsRealTime;
    private TextView tvTitle, tvInfo, tvEveryone, tvhint,tvhintFiles,tvAllFiles;
    private ImageView imgLogo,topInnerImg;

    private Button btnNext;
    /**
     * Set from the launching intent; when true the screen keeps the window's normal mode and shows
     * only the chat hint step.
     */
    boolean isChatScreenOnboarding = false;
    DisplayMetrics displaymetrics;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to come before setContentView, otherwise Android throws; the chat
        // flag is read here too so the fullscreen decision is known before content is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        loadBundleData();

        if(!isChatScreenOnboarding){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.onboarding_screen_activity);
        initView();
    }

    private void loadBundleData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("isChatScreenOnBoarding")) {
                isChatScreenOnboarding = bundle.getBoolean("isChatScreenOnBoarding");
            }
        }
    }

    private void initView() {
        displaymetrics = new DisplayMetrics();

        btnNext = (Button) findViewById(R.id.btnNext);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvInfo = (TextView) findViewById(R.id.tvInfo);
        tvEveryone = (TextView) findViewById(R.id.tvEveryone);
        tvhintFiles = (TextView) findViewById(R.id.tvhintFiles);
        tvAllFiles = (TextView) findViewById(R.id.tvAllFiles);
        tvhint = (TextView) findViewById(R.id.tvhint);
        imgLogo = (ImageView) findViewById(R.id.logo);
        topLayoutContact = (RelativeLayout) findViewById(R.id.topLayoutContact);
        topLayoutFiles = (RelativeLayout) findViewById(R.id.topLayoutFiles);
        chatLayout = (RelativeLayout) findViewById(R.id.chat_screen_layout);
        topLayoutAppsRealTime = (RelativeLayout) findViewById(R.id.topLayoutAppsRealTime);
        parent = (RelativeLayout) findViewById(R.id.parent);
        topInnerImg = (ImageView) findViewById(R.id.topInnerImg);


        tvTitle.setTypeface(TypefaceUtils.getRobotoMediumTypeface(OnboardingScreenActivity.this));
        tvInfo.setTypeface(TypefaceUtils.getRobotoMediumTypeface(OnboardingScreenActivity.this));
        btnNext.setTypeface(TypefaceUtils.getRobotoMediumTypeface(OnboardingScreenActivity.this));
        tvEveryone.setTypeface(TypefaceUtils.getRobotoMediumTypeface(this));
        tvhintFiles.setTypeface(TypefaceUtils.getRobotoMediumTypeface(this));
        tvAllFiles.setTypeface(TypefaceUtils.getRobotoMediumTypeface(this));
        tvhint.setTypeface(TypefaceUtils.getRobotoMediumTypeface(this));

        // The non-OPM flow starts at the apps step and runs apps, real-time updates, recent,
        // contacts, done; the OPM flow starts at recent. Both views get the same tag so tapping
        // either advances identically.
        btnNext.setTag(Utility.isOPMConnect() ? STATE_RECENT : STATE_APPS);
        parent.setTag(Utility.isOPMConnect() ? STATE_RECENT : STATE_APPS);
        btnNext.setOnClickListener(onClickListener);
        parent.setOnClickListener(onClickListener);
        // Calling the listener directly renders the first step straight away and moves the tags on
        // by one. For OPM this shows "recent" and leaves both tags at STATE_CONTACT.
        onClickListener.onClick(btnNext);

        // Runs after the first step has been rendered, so in chat mode it overwrites that step's
        // text, image and tags with the single "got it" step.
        setupChatScreenOnboarding();
    }

    private void setupChatScreenOnboarding() {
        if (isChatScreenOnboarding) {
            btnNext.setText(R.string.label_got_it);
            tvTitle.setText(R.string.label_chat_post_note);
            tvInfo.setText(R.string.text_onboarding_chat);
            imgLogo.setImageResource(R.drawable.chat_swipe_logo);
            chatLayout.setVisibility(View.VISIBLE);
            btnNext.setTag(STATE_GOT_IT);
            parent.setTag(STATE_GOT_IT);
            // From here a tap reaches STATE_GOT_IT, which finishes after recording the chat flag;
            // the main-flow steps are never shown.
            btnNext.setBackgroundResource(R.drawable.btn_got_it_onboarding_selector);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Gives the label a third of the screen width minus 24dp. For a 1080 px wide screen that
        // is 360 px minus the converted margin. It is recomputed on resume and on configuration
        // changes because rotation changes widthPixels.
        tvEveryone.setWidth(displayMetrics.widthPixels/3 - (int) Utility.convertDpToPixel(24, OnboardingScreenActivity.this));
    }

    /**
     * Both tagged views share this listener, and each branch must update both tags so the button
     * and a background tap stay in step.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The view's tag holds the onboarding step to show next
            try {
                // Unboxing a missing tag throws NullPointerException; the catch below logs it and
                // the screen stays as it was.
                int tag = (int) v.getTag();
                // Panel visibility is decided from the step being shown, not the next one. The
                // contacts and real-time panels therefore appear only during their own steps and
                // are hidden on every other step.
                topLayoutContact.setVisibility(tag == STATE_CONTACT ? View.VISIBLE : View.GONE);
                topLayoutFiles.setVisibility(tag == STATE_FILES ? View.VISIBLE : View.GONE);
                topLayoutAppsRealTime.setVisibility(tag == STATE_REAL_TIME_UPDATES ? View.VISIBLE : View.GONE);
                switch ((int) v.getTag()) {
                    case STATE_RECENT:

                        imgLogo.setImageResource(R.drawable.recent_message);
                        tvTitle.setText(R.string.label_recent_messages);
                        tvInfo.setText(getString(R.string.text_onboarding_recent));

                        btnNext.setTag(STATE_CONTACT);
                        parent.setTag(STATE_CONTACT);

                        // Sent as each step appears, so the receiver can react while the overlay
                        // is still on screen.
                        getApplicationContext().sendBroadcast(new Intent("${applicationId}.RECENT_ONBOARD_RECEIVER"));

                        break;
                    case STATE_CONTACT:

                        imgLogo.setImageResource(R.drawable.onboarding_contact);
                        tvTitle.setText(R.string.contacts);
                        tvInfo.setText(getString(R.string.text_onboarding_contact));

                        // After contacts the next tap completes onboarding directly.
                        btnNext.setTag(STATE_DONE);
                        parent.setTag(STATE_DONE);

                        getApplicationContext().sendBroadcast(new Intent("${applicationId}.CONTACT_ONBOARD_RECEIVER"));

                        break;

                    case STATE_FILES:

                        imgLogo.setImageResource(R.drawable.onboarding_files);

                        tvTitle.setText(R.string.navdrawer_item_file);
                        tvInfo.setText(getString(R.string.text_onboarding_files));

                        btnNext.setText(R.string.done);
                        btnNext.setTag(STATE_DONE);
                        parent.setTag(STATE_DONE);

                        getApplicationContext().sendBroadcast(new Intent("${applicationId}.FILES_ONBOARD_RECEIVER"));

                        break;
                    case STATE_DONE:
                        // Records the main onboarding as complete and updates first-login data. It
                        // then tells the default tab's receiver to show, and closes; this and
                        // STATE_GOT_IT are the only paths that call finish.
                        new SynomexPref(OnboardingScreenActivity.this).setBooleanValue("isOnBoardingMain", true);
                        OnboardManager.getInstance().updateUserFirstLoginData();
                        getApplicationContext().sendBroadcast(new Intent(getDefaultSelectedTabReceiver()));
                        finish();
                        break;

                    case STATE_GOT_IT:
                        // The chat hint stores its own preference flag, separate from the main
                        // flow's flag, and does not notify any tab.
                        new SynomexPref(OnboardingScreenActivity.this).setBooleanValue("isOnBoardingChat", true);
                        finish();

                        break;

                    case STATE_APPS:
                        imgLogo.setImageResource(R.drawable.onboarding_apps);
                        tvTitle.setText(R.string.label_custom_apps);
                        tvInfo.setText(getString(R.string.text_onboarding_apps));
                        btnNext.setTag(STATE_REAL_TIME_UPDATES);
                        parent.setTag(STATE_REAL_TIME_UPDATES);
                        break;

                    case STATE_REAL_TIME_UPDATES:
                        imgLogo.setImageResource(R.drawable.recent_message);
                        tvTitle.setText(R.string.label_real_time_updates);
                        tvInfo.setText(getString(R.string.text_onboarding_apps_real_time_updates));
                        // Continues into the recent step, so a non-OPM user ends up seeing both
                        // the apps steps and the messaging steps.
                        btnNext.setTag(STATE_RECENT);
                        parent.setTag(STATE_RECENT);
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        tvEveryone.setWidth(displayMetrics.widthPixels/3 - (int) Utility.convertDpToPixel(24, OnboardingScreenActivity.this));
    }

    /**
     * Maps the configured default tab (1 apps, 2 recent, 3 contacts, 4 files) to the broadcast
     * action that opens it. Any other value falls back to recent for OPM or Synomex builds, and to
     * apps otherwise.
     */
    private String getDefaultSelectedTabReceiver() {
        String receiver = "";
        switch (AppConfigManager.getAppConfig().getDefaultTab()) {
            case 1:
                receiver = "${applicationId}.APPS_ONBOARD_RECEIVER";
                break;
            case 2:
                receiver = "${applicationId}.RECENT_ONBOARD_RECEIVER";
                break;
            case 3:
                receiver = "${applicationId}.CONTACT_ONBOARD_RECEIVER";
                break;
            case 4:
                receiver = "${applicationId}.FILES_ONBOARD_RECEIVER";
                break;
            default:
                receiver = Utility.isOPMConnect() || Utility.isSynomexApp() ? "${applicationId}.RECENT_ONBOARD_RECEIVER" : "${applicationId}.APPS_ONBOARD_RECEIVER";
                break;
        }
        return receiver;
    }

    /**
     * A null bundle adds no extras, so isChatScreenOnboarding stays false and the main flow runs.
     */
    public static void startActivity(Context activity, Bundle networkExtraBundle) {
        Intent intent = new Intent(activity, OnboardingScreenActivity.class);
        if (networkExtraBundle != null) {
            intent.putExtras(networkExtraBundle);
        }
        activity.startActivity(intent);

    }

    public static void startActivity(Context activity) {
        startActivity(activity, null);
    }

    /**
     * Left empty so the back key cannot dismiss the walkthrough; the user must finish it by
     * tapping through.
     */
    @Override
    public void onBackPressed() {

    }
}
