package com.synomex.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.synomex.*;
import com.synomex.model.AuthenticatedUser;
import com.synomex.pref.SynomexPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExploreAcctTest {
    @Before
    public void setUp() {
        Harness.resetSingletons();
    }
    static long t0 = System.currentTimeMillis();
    static void p(String s) { System.out.println("XX " + (System.currentTimeMillis() - t0) + " " + s); }
    static View v(SignupAppCompActivity s, int id) { return s.getSignupWizard().getCurrentFragment().getView().findViewById(id); }
    static void idle(int n) throws Exception { for (int i = 0; i < n; i++) { org.robolectric.shadows.ShadowLooper.idleMainLooper(); Thread.sleep(50);} }

    @Test
    public void explore() throws Exception {
        t0 = System.currentTimeMillis();
        Intent in = new Intent(RuntimeEnvironment.getApplication(), SignupAppCompActivity.class).putExtra("mode", 100);
        final SignupAppCompActivity s = Robolectric.buildActivity(SignupAppCompActivity.class, in).setup().get();
        p("signup " + s.getSignupWizard().getCurrentFragment());
        ((TextView) v(s, R.id.etEmail)).setText("new.person@mail.example");
        idle(2);
        p("btn " + s.nextButton.isEnabled() + " " + s.nextButton.getText());
        s.nextButton.performClick(); idle(10);
        p("step " + s.getSignupWizard().getCurrentFragment());
        ((TextView) v(s, R.id.textCreateTeam)).setText("Demo Domain");
        idle(2);
        s.nextButton.performClick(); idle(40);
        p("step " + s.getSignupWizard().getCurrentFragment() + " err " + ((TextView) v(s, R.id.tvErrorText)).getText() + " toast " + ShadowToast.getTextOfLatestToast());
        ((TextView) v(s, R.id.textCreateTeam)).setText("Rocket Crew");
        idle(2);
        s.nextButton.performClick(); idle(40);
        p("step " + s.getSignupWizard().getCurrentFragment() + " toast " + ShadowToast.getTextOfLatestToast());
        ((TextView) v(s, R.id.etName)).setText("New Person");
        ((TextView) v(s, R.id.etPassword)).setText("secret-pass-1");
        ((TextView) v(s, R.id.etCnfPassword)).setText("secret-pass-1");
        idle(2);
        p("btn " + s.nextButton.isEnabled() + " " + s.nextButton.getText());
        s.nextButton.performClick(); idle(20);
        p("step " + s.getSignupWizard().getCurrentFragment() + " btn " + s.nextButton.isEnabled() + " " + s.nextButton.getText());
        s.nextButton.performClick(); idle(100);
        p("toast " + ShadowToast.getTextOfLatestToast());
        p("next " + Shadows.shadowOf(s).peekNextStartedActivity());
        SynomexPref pr = new SynomexPref(s);
        p("user " + pr.getUserId() + " tok " + pr.getToken());
    }
}
