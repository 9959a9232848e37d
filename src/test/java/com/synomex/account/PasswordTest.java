/*
 * Covers the forced password change at the first sign-in, the change from the settings, and the
 * reset of a forgotten password, all against the replacement server. Each test first adds its own
 * member with `Harness.server().addMember`, then drives the sign-in wizard through the
 * `SignInTest` helpers. The static helpers `started`, `enter` and `settings` are also used by
 * `SessionTest`. Screens are built from the intents the previous screen recorded, and results are
 * passed back by hand where the system would normally deliver them.
 */
package com.synomex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.synomex.ChangePasswordActivity;
import com.synomex.Harness;
import com.synomex.MainActivity;
import com.synomex.R;
import com.synomex.SettingCompatActivity;
import com.synomex.SignupAppCompActivity;
import com.synomex.fragment.LoginFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** Change password (forced at the first sign-in, and from the settings) and reset a forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    @Before
    public void setUp() {
        Harness.resetSingletons();
    }

    /** The last activity started, which must be of that type. */
    static Intent started(android.content.ContextWrapper from, Class<?> type) {
        // `getNextStartedActivity` removes the intent it returns, so each call sees a later start;
        // if nothing was started, the intent is null and the next line throws.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Types the new password twice and taps the update button. */
    static void enter(ChangePasswordActivity screen, String password, String confirm) {
        ((TextView) screen.findViewById(R.id.etPassword)).setText(password);
        ((TextView) screen.findViewById(R.id.etConfirmPassword)).setText(confirm);
        screen.findViewById(R.id.button_update_password).performClick();
    }

    /** The settings screen, opened from the main screen's drawer. */
    static SettingCompatActivity settings(Intent main) {
        // `main` is the intent that sign-in started for the main screen.
        MainActivity mainScreen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ListView drawer = (ListView) mainScreen.findViewById(R.id.left_drawer);
        // The settings entry is the drawer's last item.
        Shadows.shadowOf(drawer).performItemClick(drawer.getCount() - 1);
        return Harness.next(mainScreen, SettingCompatActivity.class);
    }

    @Test
    public void theFirstSignInAsksForANewPasswordBeforeTheMainScreen() throws Exception {
        // The member added with true is the one this test expects to be sent to a password change
        // at the first sign-in.
        Harness.server().addMember("first.login@mail.example", "given-pass", "firstteam", true);
        SignupAppCompActivity wizard = SignInTest.signInScreen();
        SignInTest.type(wizard, R.id.etEmail, "first.login@mail.example");
        SignInTest.next(wizard);
        SignInTest.type(wizard, R.id.etPassword, "given-pass");
        SignInTest.next(wizard);
        // The sign-in starts the change-password screen instead of the main screen.
        Intent change = started(wizard, ChangePasswordActivity.class);
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class, change).setup().get();
        // The cancel button is hidden and back is ignored, so the forced change cannot be skipped.
        assertEquals(View.GONE, screen.findViewById(R.id.button_cancel).getVisibility());
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        enter(screen, "Better-Pass-99", "Better-Pass-99");
        // The screen finishes only after the server accepts the new password.
        Harness.waitFor("the server's answer", screen::isFinishing);
        assertEquals(screen.getString(R.string.success_password_changed_successfully), ShadowToast.getTextOfLatestToast());
        // The result is fed back to the wizard as the system would; only then does the wizard go
        // on to the main screen.
        Shadows.shadowOf(wizard).receiveResult(change, Activity.RESULT_OK, Shadows.shadowOf(screen).getResultIntent());
        started(wizard, MainActivity.class);
    }

    @Test
    public void theSettingsChangeThePasswordOnceItIsLongAndConfirmed() throws Exception {
        Harness.server().addMember("settings.user@mail.example", "old-pass-12", "settingsteam", false);
        SettingCompatActivity settings = settings(Harness.signIn("settings.user@mail.example", "old-pass-12"));
        // The first settings item opens the password change.
        Shadows.shadowOf((ListView) settings.findViewById(R.id.settings_list)).performItemClick(0);
        ChangePasswordActivity screen = Harness.next(settings, ChangePasswordActivity.class);
        // A short password is refused on the screen itself, so the error can be read at once
        // without waiting for the server.
        enter(screen, "short", "short");
        assertEquals(screen.getString(R.string.error_password_length_minimum_character),
                ((TextInputLayout) screen.findViewById(R.id.passwordLayout)).getError());
        // A mismatch puts its error on the confirm field instead.
        enter(screen, "Longer-Pass-1", "Longer-Pass-2");
        assertEquals(screen.getString(R.string.error_confirm_password_is_incorrect),
                ((TextInputLayout) screen.findViewById(R.id.confirmPasswordLayout)).getError());
        enter(screen, "Longer-Pass-1", "Longer-Pass-1");
        Harness.waitFor("the server's answer", screen::isFinishing);
        assertEquals(screen.getString(R.string.success_password_changed_successfully), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A reset goes through only for an email that belongs to a team.
     */
    @Test
    public void aForgottenPasswordIsResetForATeamMemberOnly() throws Exception {
        Harness.server().addMember("forgot@mail.example", "old-pass", "forgotteam", false);
        SignupAppCompActivity wizard = SignInTest.signInScreen();
        SignInTest.type(wizard, R.id.etEmail, "forgot@mail.example");
        SignInTest.next(wizard);
        SignInTest.view(wizard, R.id.tvForgotPwd).performClick();
        // Polls until the current step is resumed and switched into reset mode.
        Harness.waitFor("the reset step", () -> wizard.getSignupWizard().getCurrentFragment().isResumed()
                && ((LoginFragment) wizard.getSignupWizard().getCurrentFragment()).getLoginMode() == LoginFragment.LOGIN_MODE.RESET_PASSWORD);
        // The email typed in the earlier step carries over into the reset step.
        assertEquals("forgot@mail.example", ((TextView) SignInTest.view(wizard, R.id.etEmail)).getText().toString());
        assertEquals(wizard.getString(R.string.label_reset_password), wizard.nextButton.getText().toString());
        SignInTest.type(wizard, R.id.etEmail, "stranger@mail.example");
        SignInTest.next(wizard);
        assertEquals(wizard.getString(R.string.error_msg_user_is_not_associated_with_any_team), SignInTest.error(wizard));
        SignInTest.type(wizard, R.id.etEmail, "forgot@mail.example");
        SignInTest.next(wizard);
        assertEquals(wizard.getString(R.string.success_msg_for_reset_password), ShadowToast.getTextOfLatestToast());
        assertTrue(wizard.isFinishing());
        // The wizard restarts itself with mode 102, the same mode the terms screen uses to open
        // the sign-in.
        assertEquals(102, started(wizard, SignupAppCompActivity.class).getIntExtra("mode", 0));
    }
}
