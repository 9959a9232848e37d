/*
 * Runs the signup and sign-in wizard. A SignupWizard built from the intent's "mode" extra decides
 * which fragments appear, and the activity swaps them into the container and keeps the Next
 * button, header, toolbar and progress indicator in step with the current fragment. Fragments
 * drive the flow by calling public methods such as updateTransitionButtonsState, enableNextButton
 * and makeNextTransistion, and several of these post to the UI thread so they can be called from
 * any thread. When the wizard has no further step, or invitations are sent or skipped,
 * handleLoginResponse clears the task, opens MainActivity and starts onboarding status, a socket
 * reconnect and a heavy sync. The static and Activity-taking variants do the same post-login work
 * for other callers and add tag, integration and toolbar-menu fetches.
 */
package com.synomex;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.fragment.BaseSignupFragment;
import com.synomex.fragment.DomainListFragment;
import com.synomex.fragment.InvitePeopleListFragment;
import com.synomex.fragment.LoginFragment;
import com.synomex.fragment.ProfileSummaryFragment;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.NotificationManager;
import com.synomex.model.Signup.SignupWizard;
import com.synomex.model.Signup.SignupWizard.SIGNUP_MODE;
import com.synomex.restrequest.SignUp.SignupParams;
import com.synomex.service.AppConfigManager;
import com.synomex.socketio.SocketIOFactory;
import com.synomex.synchronizer.GetAllTagsClientEvent;
import com.synomex.synchronizer.GetUserSynoMexIntegrationsV2Rest;
import com.synomex.synchronizer.MainSynchronizer;
import com.synomex.synchronizer.SynchronizerBase;
import com.synomex.synchronizer.UserIntegrationClientEvent;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.synchronizer.onborading.OnboardManager;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.Utility;

@SuppressWarnings("ALL")
public class SignupAppCompActivity extends BaseCompatActivity implements InvitePeopleListFragment.IinviteCallback {

    public LinearLayout headerLayout;
    public Button nextButton;
    private ProgressBar progressBar;
    private SignupWizard signupWizard;
    /**
     * Orientation last applied to the header layout; read by handleKeypad, handleUIOnConfigChanged
     * and getOrientation, and updated only in onCreate and onConfigurationChanged.
     */
    private int currentOrientation;
    private LinearLayout toolBarContainer;
    private Toolbar mToolbar;
    private TextView screenTitle;
    private View bottomBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView so the layout inflates with it; the mode is
        // read straight from the intent because signupWizard is not created until initialize().
        if (getSignUpMode() == SignupWizard.SIGNUP_MODE.SIGNIN) {
            if (Utility.isHokuApps())
                setTheme(ThemeUtils.getTheme(1, true));
            else
                setTheme(ThemeUtils.getTheme(2, true));
        }
        setContentView(R.layout.signup_layout);
        // Order matters: initialize creates signupWizard and the header views, and setupToolbar
        // assigns screenTitle; the header and title calls that follow dereference both.
        initialize();
        setupToolbar();
        setToolbarColorAndIndicator();
        statusBarColor();
        hideHeaderView();
        handleHeaderLayout();
        currentOrientation = getResources().getConfiguration().orientation;
        handleUIOnConfigChanged();
        handleHeaderBarView();
        showOrHideAppNameDescription();
        // Add the first fragment only on a fresh start, because after recreation the fragment
        // manager restores its own fragment and adding again would put a second copy in the
        // container.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.container, signupWizard.getCurrentFragment(), BaseSignupFragment.TAG).commit();
        }
        AppTrackerActivity.updateSocketConnectionState(true);
    }

    private void showOrHideAppNameDescription() {
        findViewById(R.id.app_name_desc_layout).setVisibility(Utility.isGWCC() ? View.VISIBLE : View.GONE);
    }


    public void hideHeaderView() {
        // On the first wizard step in portrait, the header and powered-by layout replace the title
        // unless the step is the invite list; landscape on step 0 changes nothing, and any later
        // step hides the header and shows the title.
        if (signupWizard.getIndexOfFragment(signupWizard.getCurrentFragment()) == 0) {

            if (getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

                if (!(signupWizard.getCurrentFragment() instanceof InvitePeopleListFragment)) {
                    headerLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.poweredbyHokuLayout).setVisibility(View.VISIBLE);
                    screenTitle.setVisibility(View.GONE);
                }
            }
        } else {
            headerLayout.setVisibility(View.GONE);
            screenTitle.setVisibility(View.VISIBLE);
        }
    }


    private TextView tvCreateNewTeam;
    private TextView tvSignup;

    /**
     * Maps the "mode" extra to a wizard mode, e.g. 102 gives SIGNIN and 103 gives INVITE_PEOPLE.
     * With no extras, getInt on null throws, the catch leaves mode at 100, and the result is
     * SIGNUP_MOBILE; a bundle without the key yields 0, which also falls to the SIGNUP_MOBILE
     * default.
     */
    private SIGNUP_MODE getSignUpMode() {
        Bundle extra = getIntent().getExtras();
        int mode = 100;
        try {
            mode = extra.getInt("mode");
        } catch (Exception e) {
        }
        SIGNUP_MODE signUpmode;
        switch (mode) {
            case 100:
                signUpmode = SIGNUP_MODE.SIGNUP_MOBILE;
                break;
            case 101:
                signUpmode = SIGNUP_MODE.SIGNUP_FROM_INVITAION;
                break;
            case 102:
                signUpmode = SIGNUP_MODE.SIGNIN;
                break;
            case 103:
                signUpmode = SIGNUP_MODE.INVITE_PEOPLE;
                break;
            default:
                signUpmode = SIGNUP_MODE.SIGNUP_MOBILE;
                break;
        }
        return signUpmode;
    }


    private void initialize() {
        nextButton = (Button) findViewById(R.id.btnNext);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Tints the spinner white at start; showActivityIndicator re-tints it with
        // progress_bar_color each time it is shown.
        progressBar.getIndeterminateDrawable().setColorFilter(
                0xFFFFFFFF, android.graphics.PorterDuff.Mode.SRC_IN);
        bottomBar = findViewById(R.id.bottomBar);
        // Every later method dereferences signupWizard, so it must be created before any of them
        // runs.
        signupWizard = new SignupWizard(getSignUpMode());
        toolBarContainer = (LinearLayout) findViewById(R.id.toolBarContainer);
        headerLayout = (LinearLayout) findViewById(R.id.headerLayout);
        tvCreateNewTeam = (TextView) findViewById(R.id.tv_createNewTeam);
        tvCreateNewTeam.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                showSignUpWizard();
            }
        });
        showOrHideSigupLayout(true);
        tvSignup = (TextView) findViewById(R.id.btn_sign_up);
        tvSignup.setOnClickListener(singupClickListener);
    }

    public void showOrHideSigupLayout(boolean flag) {
        // The sign-up layout shows only when isGWCC is true, the flag is true and the Next button
        // label is neither of the literal texts "Log In" and "Reset Password"; every other case
        // hides it.
        if (Utility.isGWCC() && flag && !(nextButton.getText()).equals("Log In") && !(nextButton.getText()).equals("Reset Password"))
            findViewById(R.id.sign_up_layout).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.sign_up_layout).setVisibility(View.GONE);
    }

    public void downloadLogoFromAppconfig() {
    }

    private void handleHeaderBarView() {
        // In INVITE_PEOPLE mode the bottom bar goes away, the header collapses to a standard
        // action-bar-height toolbar, and this activity becomes the invite fragment's callback.
        if (canHideHeaderBarIfModeInvitePeople()) {
            bottomBar.setVisibility(View.GONE);
            hideHeader();
            setInvitePeopleCallback();
        }
    }

    /**
     * Registers this activity as the invite callback of the invite people fragment.
     */
    private void setInvitePeopleCallback() {
        if (signupWizard.getCurrentFragment() != null && signupWizard.getCurrentFragment() instanceof InvitePeopleListFragment) {
            ((InvitePeopleListFragment) signupWizard.getCurrentFragment()).setIinviteCallback(this);
        }
    }

    public void updateTransitionButtonsState() {
        // Runs on the UI thread, and does so immediately when the caller is already on it. In
        // SIGNIN mode the label follows the LoginFragment mode (EMAIL gives continue,
        // RESET_PASSWORD gives reset password, anything else gives log in) and enabling follows
        // isValidate. Other modes enable via canGoNext and show continue or done depending on
        // hasNext.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (signupWizard.signupMode == SIGNUP_MODE.SIGNIN) {
                    if (signupWizard.getCurrentFragment() instanceof LoginFragment) {
                        LoginFragment loginFragment = (LoginFragment) signupWizard.getCurrentFragment();
                        nextButton.setText((
                                loginFragment.getLoginMode() == LoginFragment.LOGIN_MODE.EMAIL) ?
                                getResources().getString(R.string.btn_text_continue) :
                                (loginFragment.getLoginMode() == LoginFragment.LOGIN_MODE.RESET_PASSWORD) ? getString(R.string.label_reset_password)
                                        : getString(R.string.label_login));

                        if (loginFragment.isValidate())
                            enableNextButton(true);
                        else {
                            enableNextButton(false);
                        }
                    }
                } else {
                    if (signupWizard.canGoNext()) {
                        enableNextButton(true);
                    } else {
                        enableNextButton(false);
                    }

                    if (signupWizard.hasNext()) {
                        nextButton.setText(getResources().getString(R.string.btn_text_continue));
                    } else {
                        nextButton.setText(getResources().getString(R.string.done));
                        // On the last step the button is enabled even when canGoNext returned
                        // false just above.
                        enableNextButton(true);
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Once the wizard is completed, back presses are swallowed entirely. stepDown keeps the
        // wizard index in line with the fragment that super.onBackPressed pops.
        if (!signupWizard.isCompleted) {
            enableNextButton(true);
            signupWizard.stepDown();
            //If a default org is set or only one org is allowed, step down again to skip the domain list fragment.
            if ((signupWizard.getCurrentFragment() instanceof DomainListFragment)
                    && (!TextUtils.isEmpty(AppConfigManager.getAppConfig().getDefaultOrg()) || AppConfigManager.getAppConfig().isOneOrgOnly())) {
                // After the flag is cleared, a later return to the domain list is skipped only
                // while a default org is still set.
                AppConfigManager.getAppConfig().setOneOrgOnly(false);
                signupWizard.stepDown();
            }
            // Pops the back-stack entry added by makeNextTransistion, or finishes the activity
            // when the stack is empty.
            super.onBackPressed();
        }
    }

    public SignupWizard getSignupWizard() {
        return signupWizard;
    }

    private void setupToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            screenTitle = (TextView) findViewById(R.id.screenTitle);
            screenTitle.setTypeface(TypefaceUtils.getRobotoRegularTypeface(this));
            if (signupWizard.isInvitePeopleMode()) {
                // Theme id 2 gets black title text; any other theme gets white.
                boolean isThemeGray = AuthenticatedUser.currentUser().getThemeId() == 2;
                screenTitle.setTextColor(isThemeGray ? Color.BLACK : Color.WHITE);
            }
            setSupportActionBar(mToolbar); // Setting toolbar as the ActionBar with setSupportActionBar() call
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            // The navigation icon closes the whole activity rather than stepping back one wizard
            // page.
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            setColorizeToolbar(mToolbar);
            ThemeUtils.changedToolbarBgColorByTheme(this, mToolbar, authUser);
        }
    }

    public void setToolbarColorAndIndicator() {
        // Outside the invite list the toolbar takes the login background colour and hides the up
        // arrow. If that colour equals transparent, the parent gets the login_bg drawable and the
        // toolbar colour is set to 0, which is fully transparent.
        if (!(signupWizard.getCurrentFragment() instanceof InvitePeopleListFragment)) {
            mToolbar.setBackgroundColor(getResources().getColor(R.color.bg_color_login_screen));
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            if (getResources()
                    .getColor(android.R.color.transparent) ==
                    getResources().getColor(R.color.bg_color_login_screen)) {
                findViewById(R.id.parent)
                        .setBackgroundResource(R.drawable.login_bg);
                mToolbar.setBackgroundColor(0);
            }
        }
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public void goNext(View v) {
        // The current fragment handles its own input in process(), which may end in
        // makeNextTransistion.
        BaseSignupFragment bsf = (BaseSignupFragment) signupWizard.getCurrentFragment();
        ((BaseSignupFragment) signupWizard.getCurrentFragment()).process();
        hideKeyboard();
        // On the profile summary the button is disabled instead of refreshed; every other fragment
        // gets its label and enabled state recomputed.
        if (null != bsf && (bsf instanceof ProfileSummaryFragment)) {
            enableNextButton(false);
        } else {
            updateTransitionButtonsState();
        }
        // Because runOnUiThread runs at once on the UI thread, the label checked here is the one
        // just set. Anything but done leaves the button disabled until a fragment enables it
        // again.
        if (!(nextButton.getText().toString().equals(getResources().getString(R.string.done)))) {
            enableNextButton(false);
        }
    }


    public void goBack(View v) {
        hideKeyboard();
        // onBackPressed has already stepped the wizard down, so the button state is recomputed for
        // the step now showing.
        onBackPressed();
        updateTransitionButtonsState();
    }

    private void hideKeyboard() {
        try {
            if (this != null && this.getWindow() != null && this.getWindow().getCurrentFocus() != null) {
                Utility.hideSoftKeyboard(this, this.getWindow().getCurrentFocus().getWindowToken());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public SignupParams getProfile() {
        return signupWizard.getProfile();
    }

    public void makeNextTransistion() {
        // With no step left, login completes. Otherwise the wizard advances only in SIGNIN mode or
        // once mandatory data is present, and the new fragment replaces the old one on the back
        // stack so onBackPressed can return to it. In a signup mode without mandatory data,
        // nothing happens.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!signupWizard.hasNext()) {
                    handleLoginResponse();
                } else if (signupWizard.signupMode == SIGNUP_MODE.SIGNIN ||
                        signupWizard.hasMandatoryData()) {
                    BaseSignupFragment bsf = signupWizard.stepUp();
                    if (bsf != null) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.container, bsf, BaseSignupFragment.TAG);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                }
            }
        });
    }

    private void hideHeader() {
        hideHeaderImage();
        setDefaultToolbarHeight();
    }

    public void hideHeaderImage() {
        if (headerLayout != null) {
            headerLayout.setVisibility(View.GONE);
            screenTitle.setVisibility(View.VISIBLE);
            findViewById(R.id.poweredbyHokuLayout).setVisibility(View.GONE);
        }
    }


    private void setDefaultToolbarHeight() {
        if (mToolbar != null) {
            // Collapses the toolbar to the platform action-bar height, dropping any taller header
            // height from the layout.
            int topActionBarHeight = Utility.getActionBarSize(this);
            ViewGroup.LayoutParams params = mToolbar.getLayoutParams();
            params.height = topActionBarHeight;
            mToolbar.setLayoutParams(params);
            mToolbar.setLayoutParams(mToolbar.getLayoutParams());
        }
    }

    /**
     * Opens MainActivity as the root of a cleared task and finishes this screen, then starts
     * background work. Unlike the static variants, it neither resets the one-org flag nor fetches
     * tags, integrations or the toolbar menu.
     */
    public void handleLoginResponse() {
        // Now user is successfully login
        NotificationManager.getInstance(getApplicationContext())
                .loadNotificationSettings();

        Intent intentMain = new Intent(this, MainActivity.class);
        intentMain.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(intentMain);
        finish();
        OnboardManager
                .getInstance().getOnboardinStatus();
        SocketIOFactory.getInstance().retryConnect();
        // the first sync, which the main screen's splash waits for
        MainSynchronizer.sharedInstance().sync(SynchronizerBase.ExecutionMode.HEAVY);
    }

    public void showActivityIndicator() {
        // Not posted to the UI thread, so callers must already be on it; the container stops
        // taking focus while the spinner shows, and hideActivityIndicator restores focusability.
        if (progressBar == null) {
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
        }
        findViewById(R.id.container).setFocusable(false);
        findViewById(R.id.container).setFocusableInTouchMode(false);
        progressBar.getIndeterminateDrawable().setColorFilter(
                progressBar.getContext().getResources().
                        getColor(R.color.progress_bar_color), android.graphics.PorterDuff.Mode.SRC_IN);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideActivityIndicator() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the bar was never found, focusability is left as it is.
                if (progressBar != null) {
                    findViewById(R.id.container).setFocusable(true);
                    findViewById(R.id.container).setFocusableInTouchMode(true);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    public void enableNextButton(final boolean flag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (nextButton != null) {
                    nextButton.setEnabled(flag);
                    // Enabled shows white text and disabled shows button_color; flag is final so
                    // the posted Runnable can read it.
                    nextButton.setTextColor(flag ? Color.WHITE : getResources().getColor(R.color.button_color));
                }
            }
        });
    }

    public void showOrHideNextButton(boolean flag) {
        if (nextButton != null) {
            nextButton.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
        // Hiding the button also hides the sign-up layout, while showing it still depends on the
        // checks in showOrHideSigupLayout.
        showOrHideSigupLayout(flag);
    }

    @Override
    public void invitationSentSuccess() {
        // A successful send goes straight to the main screen, the same as skipping; a failure only
        // shows a message and stays here so the user can retry.
        Utility.showMessage(getApplicationContext(), getString(R.string.msg_invite_sent));
        handleLoginResponse();
    }

    @Override
    public void invitationSendFailed() {
        Utility.showMessage(getApplicationContext(),
                R.string.error_sending_invitation_retry);
    }

    @Override
    public void invitationSkipped() {
        handleLoginResponse();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!signupWizard.isCompleted) {
            if (currentOrientation != newConfig.orientation) {
                currentOrientation = newConfig.orientation;
            }
            handleKeypad();
            handleUIOnConfigChanged();
        }
    }

    private void handleKeypad() {
        // On the first step in portrait the keyboard is dismissed, leaving room for the header
        // that handleUIOnConfigChanged shows.
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            if (signupWizard.getIndexOfFragment(signupWizard.getCurrentFragment()) == 0) {
                hideKeyboard();
            }
        }
    }

    public int getOrientation() {
        return currentOrientation;
    }

    private void handleUIOnConfigChanged() {
        // Skipped in invite mode, where handleHeaderBarView already collapsed the header.
        // Otherwise the header shows only in portrait on step 0 and the title is its inverse; for
        // example, landscape on step 0 gives a hidden header and a visible title.
        if (headerLayout != null && !canHideHeaderBarIfModeInvitePeople()) {
            boolean visible = (currentOrientation == Configuration.ORIENTATION_PORTRAIT) && (signupWizard.getIndexOfFragment(signupWizard.getCurrentFragment()) == 0);
            headerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            screenTitle.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    public void handleHeaderLayout() {
        // Reads orientation from the application's configuration rather than from
        // currentOrientation; it only ever hides the header, never shows it.
        if (getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || signupWizard.getCurrentFragment() instanceof InvitePeopleListFragment) {
            headerLayout.setVisibility(View.GONE);
            screenTitle.setVisibility(View.VISIBLE);
        }
    }


    public void setScreenTitle(String title) {
        if (screenTitle != null) {
            // A null title shows as empty text, and the header visibility is then rechecked for
            // the current step.
            screenTitle.setText(title == null ? "" : title);
        } else {
            setTitle(title);
        }
        hideHeaderView();
    }

    public boolean canHideHeaderBarIfModeInvitePeople() {
        return (SIGNUP_MODE.INVITE_PEOPLE == signupWizard.signupMode);
    }

    public View.OnClickListener singupClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens the local sign-up web page and closes this screen with no transition
            // animation.
            WebAppActivity
                    .loadWebPageForURLLocal(SignupAppCompActivity.this,
                            "signup_58d2af8460b3a7cc4d45a2a9.html", true, true, SignupAppCompActivity.class);

            overridePendingTransition(0,0);
            finish();
        }
    };

    public void showSignUpWizard() {
        // Starts a fresh instance of this activity in mode 100, which getSignUpMode maps to
        // SIGNUP_MOBILE, without finishing the current one.
        Intent loginIntent = new Intent(getApplicationContext(), SignupAppCompActivity.class);
        loginIntent.putExtra("mode", 100);
        startActivity(loginIntent);
    }

    public void statusBarColor() {
        // setStatusBarColor exists from API 21, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required
        // for the colour to be drawn; the invite list keeps the theme's default status bar.
        if (Build.VERSION.SDK_INT >= 21 &&
                !(signupWizard.getCurrentFragment()
                        instanceof InvitePeopleListFragment)) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
        }
    }

    public void showHeaderView() {
        // Brings the header back only for a LoginFragment in EMAIL mode; any other fragment or
        // login mode leaves visibility unchanged.
        if (signupWizard.getCurrentFragment() instanceof LoginFragment) {
            LoginFragment loginFragment = (LoginFragment) signupWizard.getCurrentFragment();
            if (loginFragment.getLoginMode() == LoginFragment.LOGIN_MODE.EMAIL) {
                headerLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.poweredbyHokuLayout).setVisibility(View.VISIBLE);
                screenTitle.setVisibility(View.GONE);
            }
        }
    }

    // Now user is successfully login
    public static void handleLoginResponseGWCC(Activity activity) {
        // Resets the one-org flag before leaving, so the onBackPressed skip rule starts fresh next
        // time.
        AppConfigManager.getAppConfig().setOneOrgOnly(false);
        Intent intentMain = new Intent(activity, MainActivity.class);
        intentMain.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intentMain);
        activity.finish();
        OnboardManager
                .getInstance().getOnboardinStatus();
        SocketIOFactory.getInstance().retryConnect();
        // The three fetches are fire-and-forget: their listeners ignore the result, and the main
        // screen is already starting.
        getOrgFieldTagFromServer();
        getAuthUserIntegrationFromServer();
        getToolbarMenuFromServer();
        MainSynchronizer.sharedInstance().sync(SynchronizerBase.ExecutionMode.HEAVY);

    }

    /**
     * Does the same post-login background work without starting MainActivity or finishing
     * anything, so the caller owns navigation.
     */
    public static void handleLoginResponsePartiStaff() {
        OnboardManager
                .getInstance().getOnboardinStatus();
        SocketIOFactory.getInstance().retryConnect();
        getOrgFieldTagFromServer();
        getAuthUserIntegrationFromServer();
        getToolbarMenuFromServer();
        MainSynchronizer.sharedInstance().sync(SynchronizerBase.ExecutionMode.HEAVY);

    }

    // Now user is successfully login
    public void handleLoginResponse(Activity activity) {
        // Instance form of the GWCC flow: it starts MainActivity from this activity but finishes
        // the activity passed in.
        AppConfigManager.getAppConfig().setOneOrgOnly(false);
        Intent intentMain = new Intent(activity, MainActivity.class);
        intentMain.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(intentMain);
        activity.finish();
        OnboardManager
                .getInstance().getOnboardinStatus();
        SocketIOFactory.getInstance().retryConnect();
        getOrgFieldTagFromServer();
        getAuthUserIntegrationFromServer();
        getToolbarMenuFromServer();
        MainSynchronizer.sharedInstance().sync(SynchronizerBase.ExecutionMode.HEAVY);

    }

    private static void getToolbarMenuFromServer() {
        // Loads the user's app integrations through the application context, so it can run after
        // the activity has finished.
        GetUserSynoMexIntegrationsV2Rest.getUserAppIntegrationsFromServer(App.getInstance().getApplicationContext(), true);
    }

    private static void getOrgFieldTagFromServer() {
        try {
            GetAllTagsClientEvent getTopContactEvent = new GetAllTagsClientEvent(App.getInstance().getApplicationContext());
            // The result is ignored here; a failure while building or firing the event is printed
            // and also sent through KinsisLog.
            getTopContactEvent.setListener(new IWebSocketClientEvent() {
                @Override
                public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent e) {
                }
            });
            getTopContactEvent.fire();
        } catch (Exception ex) {
            ex.printStackTrace();
            KinsisLog.sendExceptionLog(ex.getMessage());
        }
    }

    private static void getAuthUserIntegrationFromServer() {
        try {
            // Same pattern as the tag fetch, but a failure is only printed and not sent to the log
            // service.
            UserIntegrationClientEvent getTopContactEvent = new UserIntegrationClientEvent(App.getInstance().getApplicationContext());
            getTopContactEvent.setListener(new IWebSocketClientEvent() {
                @Override
                public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent e) {
                }
            });
            getTopContactEvent.fire();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
