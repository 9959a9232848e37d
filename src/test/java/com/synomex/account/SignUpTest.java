/*
 * Drives the sign-up screens under Robolectric against the test server reached through Harness. It
 * covers creating a team in the wizard, the web sign-up page and its deep link, the email check on
 * the authentication form, and inviting contacts from the address book that AddressBook serves.
 * Each test builds its activities in turn and clicks through them. It then checks the next started
 * activity, the errors or toasts shown, and the user that AuthenticatedUser.currentUser returns.
 * The helpers in SignInTest, PasswordTest and Harness type into fields, press next and pull the
 * started activities; only the invitation test registers AddressBook as the contacts provider.
 */
package com.synomex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.synomex.AuthenticationActivity;
import com.synomex.DashboardActivity;
import com.synomex.Harness;
import com.synomex.MainActivity;
import com.synomex.R;
import com.synomex.SettingCompatActivity;
import com.synomex.SignupAppCompActivity;
import com.synomex.WebAppActivity;
import com.synomex.WebSignupAcitvity;
import com.synomex.constant.AppConstant;
import com.synomex.fragment.CreateProfileFragment;
import com.synomex.fragment.ProfileSummaryFragment;
import com.synomex.model.AuthenticatedUser;
import com.synomex.pref.SynomexPref;
import com.synomex.service.AppConfigManager;
import com.synomex.socketio.SocketIOFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign up and create a team, the web sign-up page and its deep link, the authentication-method check, invite from the address book. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * Runs before every test, because the tests read static state such as
     * AuthenticatedUser.currentUser and SocketIOFactory.getInstance, which outlives any single
     * activity.
     */
    @Before
    public void setUp() {
        Harness.resetSingletons();
    }

    /**
     * Walks the wizard through email, team name, profile and summary. The first team name is
     * refused as already used, so the step stays and shows that error; a free name moves on to the
     * profile form.
     */
    @Test
    public void aNewTeamNeedsAFreeNameAndSignsItsCreatorIn() {
        SignupAppCompActivity signIn = SignInTest.signInScreen();
        signIn.findViewById(R.id.tv_createNewTeam).performClick();
        SignupAppCompActivity wizard = Harness.next(signIn, SignupAppCompActivity.class);
        SignInTest.type(wizard, R.id.etEmail, "founder@rocket.example");
        SignInTest.next(wizard);
        SignInTest.type(wizard, R.id.textCreateTeam, "Demo Domain");
        SignInTest.next(wizard);
        assertEquals(wizard.getString(R.string.error_msg_team_name_already_being_used), SignInTest.error(wizard));
        SignInTest.type(wizard, R.id.textCreateTeam, "Rocket Crew");
        SignInTest.next(wizard);
        assertTrue(wizard.getSignupWizard().getCurrentFragment() instanceof CreateProfileFragment);
        SignInTest.type(wizard, R.id.etName, "Rita Founder");
        SignInTest.type(wizard, R.id.etPassword, "rocket7");
        // The password here has seven characters, one short of the eight the error asks for, so
        // the profile step stays and shows that message.
        wizard.nextButton.performClick();
        assertEquals("The password needs at least 8 characters.", ((TextView) SignInTest.view(wizard, R.id.tvErrorPassword)).getText().toString());
        // Thirteen characters, typed the same in both fields, pass the length rule and the
        // confirmation.
        SignInTest.type(wizard, R.id.etPassword, "rocket-pass-1");
        SignInTest.type(wizard, R.id.etCnfPassword, "rocket-pass-1");
        SignInTest.next(wizard);
        assertTrue(wizard.getSignupWizard().getCurrentFragment() instanceof ProfileSummaryFragment);
        // The summary's team URL follows from the team name: the expected host is the two-word
        // name lowercased with its space dropped.
        assertEquals("https://rocketcrew.teamapp.example", ((TextView) SignInTest.view(wizard, R.id.etTeamUrl)).getText().toString());
        assertEquals(wizard.getString(R.string.done), wizard.nextButton.getText().toString());
        // Done ends the wizard: MainActivity starts, SynomexPref holds a non-empty token, and the
        // current user has the email typed on the first step.
        SignInTest.next(wizard);
        PasswordTest.started(wizard, MainActivity.class);
        assertTrue(!new SynomexPref(wizard).getToken().isEmpty());
        assertEquals("founder@rocket.example", AuthenticatedUser.currentUser().getEmail());
        // the main screen's first-sync splash ends when the new team is loaded
        Harness.waitFor("the first sync", () -> !AuthenticatedUser.currentUser().shouldShowSplashScreen());
    }

    /**
     * The sign-up button replaces the sign-in screen with a local web page, and finishing that
     * page must start the sign-up screen again with a mode extra of 102.
     */
    @Test
    public void theWebSignUpPageAndItsDeepLinkLeadBackToTheStart() {
        SignupAppCompActivity signIn = SignInTest.signInScreen();
        signIn.findViewById(R.id.btn_sign_up).performClick();
        Intent page = PasswordTest.started(signIn, WebAppActivity.class);
        assertEquals("signup_58d2af8460b3a7cc4d45a2a9.html", page.getStringExtra(AppConstant.EXTRA_LOCAL_URL));
        assertTrue(signIn.isFinishing());
        // The page is built from the captured intent and finished, which must start the next
        // screen.
        Robolectric.buildActivity(WebAppActivity.class, page).setup().get().finish();
        assertEquals(102, PasswordTest.started(signIn, SignupAppCompActivity.class).getIntExtra("mode", 0));

        // The deep link carries the form's address in its url parameter; Uri.encode keeps that
        // address's colon and slashes inside the one parameter value.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("synomex://signup?url=" + Uri.encode(Harness.URL + "/signup/form")));
        WebSignupAcitvity web = Robolectric.buildActivity(WebSignupAcitvity.class, link).setup().get();
        WebView view = (WebView) web.findViewById(R.id.webkitWebView1);
        assertTrue(Shadows.shadowOf(view).getLastLoadedUrl().endsWith("/signup/form"));
        // A navigation to the app's user scheme, with domain and email in the query, ends sign-up:
        // a toast, that email as the current user, the web screen finishing and the dashboard
        // starting.
        Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "synomex://user?domain=demodomain&email=web.person@mail.example");
        assertEquals(web.getString(R.string.msg_signup_completed), ShadowToast.getTextOfLatestToast());
        assertEquals("web.person@mail.example", AuthenticatedUser.currentUser().getEmail());
        assertTrue(web.isFinishing());
        PasswordTest.started(web, DashboardActivity.class);
    }

    /**
     * An email with only a pending invitation shows the resend controls, and the email of an
     * existing member shows the password and domain fields.
     */
    @Test
    public void theAuthenticationMethodDecidesBetweenPasswordAndResendingTheInvitation() {
        // The dashboard is built, and the app config must report success, before the
        // authentication screen is built.
        Robolectric.buildActivity(DashboardActivity.class).setup();
        Harness.waitFor("the app config (syncOS)", AppConfigManager::isAppConfigsApiSuccess);
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        android.app.Fragment form = AuthenticationActivity.AuthenticationFragment.pushFragment(activity, true, false);
        // No click happens until the pushed form has a view and the shared socket is connected.
        Harness.waitFor("the form and the socket", () -> form.getView() != null && SocketIOFactory.getInstance().isSocketIOConnected());
        View view = form.getView();
        ((TextView) view.findViewById(R.id.emailEditText)).setText("invitee@mail.example");
        view.findViewById(R.id.buttonSignUp).performClick();
        Harness.waitFor("the invitation's answer", view.findViewById(R.id.resendLayout)::isShown);
        view.findViewById(R.id.resendMailButton).performClick();
        Harness.waitFor("the resent invitation", () -> activity.getString(R.string.msg_invitation_resend_successfully)
                .equals(ShadowToast.getTextOfLatestToast()));
        // The different-email button returns to the email field, so a second address is checked on
        // the same form.
        view.findViewById(R.id.diffEmailButton).performClick();
        ((TextView) view.findViewById(R.id.emailEditText)).setText("user@mail.example");
        view.findViewById(R.id.buttonSignUp).performClick();
        Harness.waitFor("the password form", view.findViewById(R.id.buttonLogin)::isShown);
        assertTrue(view.findViewById(R.id.passwordEditText).isShown() && view.findViewById(R.id.domainEditText).isShown());
    }

    /**
     * Ticks every contact, including one already in the team, so inviting only raises an alert
     * naming that member. Unticking that member and inviting again sends the rest, shows the sent
     * toast and starts the main screen.
     */
    @Test
    public void invitingFromTheAddressBookSkipsTeamMembersAndSendsTheRest() {
        // Registers AddressBook under the contacts authority, so the invite screen's contact
        // queries get its two rows.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        SettingCompatActivity settings = PasswordTest.settings(Harness.signIn("demo.user@mail.example", "YOUR_PASSWORD_HERE"));
        ListView entries = (ListView) settings.findViewById(R.id.settings_list);
        // The invite entry is found by its label's position in the adapter, so the test does not
        // depend on the order of the settings list.
        Shadows.shadowOf(entries).performItemClick(((ArrayAdapter<String>) entries.getAdapter()).getPosition(settings.getString(R.string.invite_friend)));
        SignupAppCompActivity wizard = Harness.next(settings, SignupAppCompActivity.class);
        ListView list = (ListView) wizard.findViewById(R.id.contact_lst);
        // Creates the list's child rows, so getChildCount and getChildAt have rows to work on.
        Shadows.shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View checkBox = list.getChildAt(i).findViewById(R.id.checkbox);
            // Rows without a checkbox are passed over.
            if (checkBox != null) {
                checkBox.performClick();
            }
        }
        wizard.findViewById(R.id.btn_invite).performClick();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("user@mail.example is already a member of your team.", Shadows.shadowOf(alert).getMessage().toString());
        alert.dismiss();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView email = (TextView) list.getChildAt(i).findViewById(R.id.profile_status_text_view);
            if (email != null && email.getText().toString().equals("user@mail.example")) {
                // A second click on the same box unticks it, leaving only the other contact
                // selected.
                list.getChildAt(i).findViewById(R.id.checkbox).performClick();
            }
        }
        wizard.findViewById(R.id.btn_invite).performClick();
        // The invitation goes over the network, so the test waits until the wizard has started its
        // next activity before reading the toast.
        Harness.waitFor("the invitation", () -> Shadows.shadowOf(wizard).peekNextStartedActivity() != null);
        assertEquals(wizard.getString(R.string.msg_invite_sent), ShadowToast.getTextOfLatestToast());
        PasswordTest.started(wizard, MainActivity.class);
    }

    /** The address book: a stranger and a team member. */
    public static class AddressBook extends ContentProvider {
        /**
         * Returning true tells the framework the provider loaded.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Every query gets the same two rows whatever the selection. The URI's last path segment
         * picks the second column: an email for "emails", a phone number for "phones", a display
         * name otherwise. Each row has four values, and MatrixCursor.addRow rejects a row whose
         * length differs from the projection's column count, so callers must ask for exactly four
         * columns.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String kind = uri.getLastPathSegment();
            cursor.addRow(new Object[] {"1", kind.equals("emails") ? "zed@elsewhere.example" : kind.equals("phones") ? "+15550109999" : "Zed Newman", null});
            cursor.addRow(new Object[] {"2", kind.equals("emails") ? "user@mail.example" : kind.equals("phones") ? "+15550100002" : "Sample User", null});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes store nothing: insert returns no URI, and delete and update report zero rows
         * changed.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
