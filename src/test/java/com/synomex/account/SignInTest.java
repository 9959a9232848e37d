/*
 * Tests the start chain, the terms, the sign-in wizard and the first sync against the replacement
 * server. The static helpers here drive the wizard and are reused by `PasswordTest` and
 * `SessionTest`. `signInScreen` reaches the wizard, and `type` and `view` act on its current step.
 * `next` clicks Next and waits for the outcome. `column` reads the app database directly, so tests
 * can check what the sync stored.
 */
package com.synomex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.synomex.DashboardActivity;
import com.synomex.Harness;
import com.synomex.MainActivity;
import com.synomex.R;
import com.synomex.SignupAppCompActivity;
import com.synomex.TermsAndConditionActivity;
import com.synomex.database.SynomexDatabaseHelper;
import com.synomex.fragment.DomainListFragment;
import com.synomex.fragment.LoginFragment;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.dto.Organization;
import com.synomex.pref.SynomexPref;
import com.synomex.service.SynomexService;
import com.synomex.utils.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The app's start chain and routing, terms, sign-in (team list, error messages) and the sync after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() {
        Harness.resetSingletons();
    }

    /** The sign-in screen, reached from the launcher through the terms. */
    static SignupAppCompActivity signInScreen() {
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Activity terms = Harness.next(dashboard, TermsAndConditionActivity.class);
        terms.findViewById(R.id.accept_button).performClick();
        return Harness.next(terms, SignupAppCompActivity.class);
    }

    /** The view of the wizard's current step. */
    static View view(SignupAppCompActivity wizard, int id) {
        // Looks only inside the current step's fragment, so ids repeated across steps resolve to
        // the step on screen.
        return wizard.getSignupWizard().getCurrentFragment().getView().findViewById(id);
    }

    static void type(SignupAppCompActivity wizard, int id, String text) {
        ((TextView) view(wizard, id)).setText(text);
    }

    /** Clicks Next and waits until the wizard's step changes or the server's answer shows. */
    static void next(SignupAppCompActivity wizard) {
        final Object step = wizard.getSignupWizard().getCurrentFragment();
        // Taken before the click, so it is the old step's error view; it may be null if that step
        // has none, which the wait checks.
        final TextView error = (TextView) view(wizard, R.id.tvErrorText);
        // Consumes earlier recorded starts, so the wait below reacts only to one this click makes.
        while (Shadows.shadowOf(wizard).getNextStartedActivity() != null) {
            // only what this click starts counts
        }
        wizard.nextButton.performClick();
        // `&&` binds tighter than `||`, so three outcomes end the wait: a new step that is
        // resumed, an error text, or a started activity.
        Harness.waitFor("the next step or a message", () -> step != wizard.getSignupWizard().getCurrentFragment()
                && wizard.getSignupWizard().getCurrentFragment().isResumed() || error != null && error.length() > 0
                || Shadows.shadowOf(wizard).peekNextStartedActivity() != null);
    }

    /** The contrast of the Next button's text on its background, in the button's state. */
    static double contrast(SignupAppCompActivity wizard) {
        // Runs pending work so the button's enabled state and colours are applied before they are
        // read.
        ShadowLooper.idleMainLooper();
        // `getCurrent` gives the state drawable in use; the cast expects a plain colour
        // background. The ratio runs from 1 to 21.
        return ColorUtils.calculateContrast(wizard.nextButton.getCurrentTextColor(), ((ColorDrawable) wizard.nextButton.getBackground().getCurrent()).getColor());
    }

    static String error(SignupAppCompActivity wizard) {
        return ((TextView) view(wizard, R.id.tvErrorText)).getText().toString();
    }

    /** The values of the query's first column, joined by commas. */
    static String column(String sql) {
        // A separate helper on the app's database file; the cursor closes first, then the helper
        // in `finally`.
        SynomexDatabaseHelper helper = new SynomexDatabaseHelper(RuntimeEnvironment.getApplication());
        try (Cursor c = helper.getReadableDatabase().rawQuery(sql, null)) {
            StringBuilder values = new StringBuilder();
            while (c.moveToNext()) {
                // A comma goes only between values, e.g. two rows give "Announcements,General"; no
                // rows give "".
                values.append(values.length() == 0 ? "" : ",").append(c.getString(0));
            }
            return values.toString();
        } finally {
            helper.close();
        }
    }

    @Test
    public void theAppStartLoadsCommandsEmojisAndPagesAndStartsItsService() {
        // Asset loading runs in the background after the app starts, so the test polls until both
        // tables are filled.
        Harness.waitFor("commands.json and emoji.json in the database", () -> column("SELECT fullCommand FROM IntegrationCommand").contains("/tracker stories")
                && !column("SELECT shortcode FROM Emoji LIMIT 1").isEmpty());
        assertTrue(new java.io.File(Utility.getHtmlDirFromSandbox(), "signup_58d2af8460b3a7cc4d45a2a9.html").exists());
        assertTrue(Utility.getChatBackgroundDirFromSandbox().list().length > 0);
        // The app start is expected to have started `SynomexService`.
        assertEquals(SynomexService.class.getName(), Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // Expects a receiver registered for this action string exactly as written.
        assertFalse(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("${applicationId}.FORCE_APP_UPGRADE_RECEIVER")).isEmpty());
    }

    @Test
    public void acceptedTermsLeadToTheSignInAndStayAccepted() {
        SignupAppCompActivity signIn = signInScreen();
        // The terms screen opens the sign-in with mode 102.
        assertEquals(102, signIn.getIntent().getIntExtra("mode", 0));
        assertTrue(AuthenticatedUser.currentUser().isTermsAndConditionAccepted());
        // With the terms already accepted, a new start goes straight to the sign-in.
        Activity again = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Harness.next(again, SignupAppCompActivity.class);
    }

    @Test
    public void signInStoresTheUserAndTheSyncFillsTheDatabase() {
        Harness.signIn("demo.user@mail.example", "YOUR_PASSWORD_HERE");
        SynomexPref pref = new SynomexPref(RuntimeEnvironment.getApplication());
        assertEquals("5a2000000000000000000001", pref.getUserId());
        assertEquals("demo.user@mail.example", AuthenticatedUser.currentUser().getEmail());
        assertEquals("demodomain", Organization.currentOrganization(RuntimeEnvironment.getApplication()).getSubDomain());
        // Tags and integrations arrive later in the sync than the user and the team, so the test
        // polls for them.
        Harness.waitFor("tags and integrations", () -> !column("SELECT name FROM OrgFieldTag").isEmpty()
                && !column("SELECT integrationName FROM Integration WHERE integrationName = 'Notes'").isEmpty());
        assertEquals("Demo Team", column("SELECT name FROM Organization"));
        assertTrue(column("SELECT name FROM User").contains("Carol Jones"));
        // `ORDER BY` keeps the joined strings stable.
        assertEquals("Announcements,General", column("SELECT groupName FROM Groups ORDER BY groupName"));
        assertTrue(column("SELECT message_content FROM ChatMessageText").contains("Are we still on for the demo at 11?"));
        assertEquals("Office,Sales,Support", column("SELECT name FROM OrgFieldTag ORDER BY name"));
        // a signed-in user's next start goes straight to the main screen
        Harness.next(Robolectric.buildActivity(DashboardActivity.class).setup().get(), MainActivity.class);
    }

    @Test
    public void anEmailOfSeveralTeamsPicksItsTeamFromTheList() throws Exception {
        Harness.server().addMember("two.teams@mail.example", "alpha-pass", "alphateam", false);
        // The same email joins a second team with a different password.
        Harness.server().addMember("two.teams@mail.example", "beta-pass", "betateam", false);
        SignupAppCompActivity wizard = signInScreen();
        type(wizard, R.id.etEmail, "two.teams@mail.example");
        next(wizard);
        assertTrue(wizard.getSignupWizard().getCurrentFragment() instanceof DomainListFragment);
        ListView teams = (ListView) view(wizard, R.id.domainList);
        // Creates the list rows so that `getChildAt` returns them.
        Shadows.shadowOf(teams).populateItems();
        // Each row shows the team's subdomain on the org host; index 1 is the second team.
        assertEquals("betateam.orghost.example", ((TextView) teams.getChildAt(1).findViewById(R.id.orgUrl)).getText().toString());
        Shadows.shadowOf(teams).performItemClick(1);
        Harness.waitFor("the password step", () -> wizard.getSignupWizard().getCurrentFragment() instanceof LoginFragment
                && wizard.getSignupWizard().getCurrentFragment().isResumed());
        // The first team's password fails for the chosen second team, so the password is checked
        // per team.
        type(wizard, R.id.etPassword, "alpha-pass");
        next(wizard);
        assertEquals(wizard.getString(R.string.invalid_login), error(wizard));
        type(wizard, R.id.etPassword, "beta-pass");
        next(wizard);
        Harness.next(wizard, MainActivity.class);
        assertEquals("betateam", Organization.currentOrganization(wizard).getSubDomain());
    }

    @Test
    public void eachWrongEntryGetsItsOwnMessage() {
        SignupAppCompActivity wizard = signInScreen();
        assertFalse(wizard.nextButton.isEnabled());
        // The disabled button must still meet a contrast of at least 4.5, the usual minimum for
        // normal text.
        assertTrue(contrast(wizard) >= 4.5);
        // `performClick` calls the listener even on a disabled view, so the empty-email message
        // shows.
        wizard.nextButton.performClick();
        assertEquals(wizard.getString(R.string.error_msg_email_is_required), error(wizard));
        type(wizard, R.id.etEmail, "nobody");
        assertTrue(wizard.nextButton.isEnabled() && contrast(wizard) >= 4.5);
        // A malformed email is refused locally, with no server call, so no wait is needed.
        wizard.nextButton.performClick();
        assertEquals(wizard.getString(R.string.error_msg_please_enter_correct_email), error(wizard));
        type(wizard, R.id.etEmail, "nobody@mail.example");
        // A well-formed unknown email is refused by the server.
        next(wizard);
        assertEquals(wizard.getString(R.string.error_msg_user_is_not_associated_with_any_team), error(wizard));
        type(wizard, R.id.etEmail, "user@mail.example");
        next(wizard);
        // An empty password is refused locally.
        wizard.nextButton.performClick();
        assertEquals(wizard.getString(R.string.err_please_enter_password), error(wizard));
        type(wizard, R.id.etPassword, "not-the-password");
        next(wizard);
        assertEquals(wizard.getString(R.string.invalid_login), error(wizard));
        // A failed sign-in stores no token.
        assertEquals("", new SynomexPref(wizard).getToken());
    }
}
