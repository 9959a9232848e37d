/*
 * Covers ending a session (from the settings, or because the server ended it), the onboarding tour
 * of a new member, the splash shown during the first sync, and the built-in account reached from
 * the splash home screen. The tests sign in through `Harness` and rely on the replacement server's
 * state, polling with `Harness.waitFor` where work runs off the main thread. `pref` reads the
 * stored token and user id to tell whether a session is still open.
 */
package com.synomex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synomex.DashboardActivity;
import com.synomex.Harness;
import com.synomex.MainActivity;
import com.synomex.OnboardingScreenActivity;
import com.synomex.R;
import com.synomex.SettingCompatActivity;
import com.synomex.SignupAppCompActivity;
import com.synomex.SplashHomeScreenActivity;
import com.synomex.SyncSplashScreen;
import com.synomex.WebAppActivity;
import com.synomex.constant.AppConstant;
import com.synomex.model.AuthenticatedUser;
import com.synomex.pref.SynomexPref;
import com.synomex.synchronizer.MainSynchronizer;
import com.synomex.synchronizer.SynchronizerBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Log out and the forced log-out, the onboarding tour, the first-sync splash, and the built-in account's splash. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Reads the same application preferences the app writes, so a cleared token shows here.
     */
    private final SynomexPref pref = new SynomexPref(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        Harness.resetSingletons();
    }

    @Test
    public void logOutFromTheSettingsEndsTheSessionAndReturnsToSignIn() {
        SettingCompatActivity settings = PasswordTest.settings(Harness.signIn("user@mail.example", "PASSWORD_PLACEHOLDER"));
        ListView list = (ListView) settings.findViewById(R.id.settings_list);
        // Log out is the settings list's last item; the click opens a confirmation dialog.
        Shadows.shadowOf(list).performItemClick(list.getCount() - 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The log-out finishes in the background, so the test polls until the token is cleared and
        // a start is recorded on the application.
        Harness.waitFor("the log-out", () -> pref.getToken().isEmpty()
                && Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals("", pref.getUserId());
        assertEquals(settings.getString(R.string.user_logout_successfully), ShadowToast.getTextOfLatestToast());
        // The new launcher start comes from the application, not the settings screen, and that
        // launcher then routes to the sign-in.
        Intent start = PasswordTest.started(RuntimeEnvironment.getApplication(), DashboardActivity.class);
        Harness.next(Robolectric.buildActivity(DashboardActivity.class, start).setup().get(), SignupAppCompActivity.class);
    }

    @Test
    public void aStartAfterTheSessionEndedElsewhereSignsTheUserOut() {
        Harness.signIn("user@mail.example", "PASSWORD_PLACEHOLDER");
        // The server ends every session, while the app still holds its token.
        Harness.server().endSessions();
        // The start still opens the main screen; the log-out follows once the server refuses the
        // old session.
        PasswordTest.started(Robolectric.buildActivity(DashboardActivity.class).setup().get(), MainActivity.class);
        // the forced log-out runs off the main thread: its toast reaches the main looper after the next screen is started
        Harness.waitFor("the forced log-out and its toast", () -> pref.getToken().isEmpty()
                && Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                && RuntimeEnvironment.getApplication().getString(R.string.user_logout_successfully).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", pref.getUserId());
        PasswordTest.started(RuntimeEnvironment.getApplication(), DashboardActivity.class);
    }

    @Test
    public void aNewMembersFirstMainScreenShowsTheTourOnce() throws Exception {
        Harness.server().addMember("tour@mail.example", "tour-pass-1", "tourteam", false);
        Intent mainIntent = Harness.signIn("tour@mail.example", "tour-pass-1");
        // The onboarding flag arrives from the server after sign-in, so the test polls for it
        // before building the main screen.
        Harness.waitFor("the onboarding status", pref::isOnboarding);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        OnboardingScreenActivity tour = Harness.next(main, OnboardingScreenActivity.class);
        TextView title = (TextView) tour.findViewById(R.id.tvTitle);
        assertEquals(tour.getString(R.string.label_custom_apps), title.getText().toString());
        // Each of the first three Next clicks moves the tour to the title listed here.
        for (int next : new int[] {R.string.label_real_time_updates, R.string.label_recent_messages, R.string.contacts}) {
            tour.findViewById(R.id.btnNext).performClick();
            assertEquals(tour.getString(next), title.getText().toString());
        }
        ShadowLooper.idleMainLooper();
        // After the contacts step, the main screen's pager is expected on its second page (index
        // 1).
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        // The fourth click ends the tour.
        tour.findViewById(R.id.btnNext).performClick();
        assertTrue(tour.isFinishing());
        assertTrue(pref.isBooleanValue("isOnBoardingMain"));
        // `optBoolean` defaults to true, so the poll keeps waiting until the server actually
        // reports false.
        Harness.waitFor("the server's tour flag", () -> !Harness.server().as(pref.getUserId(), "getOnboardingStatus", new JSONObject()).optBoolean("onboarding", true));
        Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        // A second main screen for the same user records no further start, so the tour is not
        // shown again.
        assertEquals(null, Shadows.shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void theFirstSyncShowsTheSplashUntilTheTeamIsLoaded() {
        SignupAppCompActivity wizard = SignInTest.signInScreen();
        SignInTest.type(wizard, R.id.etEmail, "demo.user@mail.example");
        SignInTest.next(wizard);
        SignInTest.type(wizard, R.id.etPassword, "YOUR_PASSWORD_HERE");
        SignInTest.next(wizard);
        // created at once, as the system does, before the looper runs the sync's next step
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, PasswordTest.started(wizard, MainActivity.class)).create();
        Intent splashIntent = PasswordTest.started(main.get(), SyncSplashScreen.class);
        ActivityController<SyncSplashScreen> splashScreen = Robolectric.buildActivity(SyncSplashScreen.class, splashIntent).setup();
        SyncSplashScreen splash = splashScreen.get();
        assertTrue(splash.findViewById(R.id.splash_screen_4).isShown());
        assertNotNull(((ImageView) splash.findViewById(R.id.splash_screen_4)).getDrawable());
        // The splash finishes once the sync ends, with RESULT_OK.
        Harness.waitFor("the end of the sync", splash::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(splash).getResultCode());
        assertFalse(AuthenticatedUser.currentUser().shouldShowSplashScreen());
        // The first sync has loaded the team's groups.
        assertTrue(SignInTest.column("SELECT groupName FROM Groups").contains("General"));
        main.start().resume().visible();
        Shadows.shadowOf(main.get()).receiveResult(splashIntent, Activity.RESULT_OK, null);
        assertFalse(main.get().isFinishing());

        // once closed, the splash hears of no later sync
        splashScreen.pause().stop().destroy();
        // RESULT_CANCELED is set after the splash is destroyed; if a later sync still reached it,
        // the result would read OK again.
        splash.setResult(Activity.RESULT_CANCELED);
        MainSynchronizer.sharedInstance().sync(SynchronizerBase.ExecutionMode.HEAVY);
        Harness.waitFor("the next sync", () -> !MainSynchronizer.sharedInstance().isSyncInProgress());
        // Runs whatever the sync posted to the main thread before the result is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(splash).getResultCode());
    }

    @Test
    public void theSplashHomeSignsInTheBuiltInAccountAndOpensNewsBytes() {
        SplashHomeScreenActivity splash = Robolectric.buildActivity(SplashHomeScreenActivity.class).setup().get();
        Harness.waitFor("the built-in sign-in", splash::isFinishing);
        // The splash home signs in without any typed credentials, as the built-in user whose id
        // `SignInTest` also checks after a demo sign-in.
        assertEquals("5a2000000000000000000001", pref.getUserId());
        Intent web = PasswordTest.started(splash, WebAppActivity.class);
        assertEquals("News Bytes", web.getStringExtra(AppConstant.EXTRA_SCREEN_TITLE));
        assertEquals("queryMode=mylist", SplashHomeScreenActivity.getQueryMode(splash));
    }
}
