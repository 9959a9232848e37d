/*
 * Tests the rules under the account flows directly, without the sign-in screens: how
 * `Utility.parseResponse` routes a reply, how `Utility.parseTokenDataObject` stores the token,
 * what `LoginClientEvent.onSuccess` accepts, and the password meter of the change-password screen.
 * The helpers `split` and `login` catch callback results in one-element arrays and return them
 * right after the call. The shared `pref` reads the same application preferences that the code
 * under test writes.
 */
package com.synomex.account;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import com.synomex.ChangePasswordActivity;
import com.synomex.DashboardActivity;
import com.synomex.Harness;
import com.synomex.R;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Error;
import com.synomex.pref.SynomexPref;
import com.synomex.service.ChatManager;
import com.synomex.synchronizer.LoginClientEvent;
import com.synomex.utils.Utility;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the account jobs rest on: the reply split, the token processing, the login reply's checks, the password meter. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SynomexPref pref = new SynomexPref(app);

    @Before
    public void setUp() {
        Harness.resetSingletons();
    }

    /** Where parseResponse hands the reply: "success", or "error" and the code read from it. */
    private static String split(Object reply) {
        // An inner class cannot assign a local, hence the one-element array; the method returns
        // null if neither callback ran before `parseResponse` returned.
        final String[] to = new String[1];
        Utility.parseResponse(reply, new ChatManager.DataListener<JSONObject>() {
            public void onSuccess(JSONObject data) {
                to[0] = "success";
            }

            public void onError(JSONObject error) {
                // The test expects 401 to give "error 401", and a missing `statusCode` or a reply
                // that is not JSON to give code -1.
                to[0] = "error " + Error.createError(error).getCode();
            }
        });
        return to[0];
    }

    @Test
    public void onlyStatusCodeZeroIsASuccessWhetherObjectOrText() throws Exception {
        // Both a `JSONObject` and its text form are accepted; only `statusCode` 0 counts as
        // success, and a reply without it is an error.
        assertEquals("success", split(new JSONObject("{\"statusCode\":0,\"user\":{}}")));
        assertEquals("success", split("{\"statusCode\":0}"));
        assertEquals("error 401", split("{\"statusCode\":401,\"msg\":\"invalid e-mail or password\"}"));
        assertEquals("error -1", split(new JSONObject("{\"user\":{}}")));
        assertEquals("error -1", split("<html>gateway</html>"));
    }

    @Test
    public void theTokenComesFromTokenDataOrTheReplyAndMissingPartsKeepTheStoredOnes() throws Exception {
        // When `tokenData` is present its token wins, so the top-level "ignored" is never stored.
        Utility.parseTokenDataObject(new JSONObject("{\"tokenData\":{\"token\":\"t1\",\"secretKey\":\"k1\"},\"token\":\"ignored\"}"));
        assertEquals("t1", pref.getToken());
        assertEquals("k1", pref.getSecretKey());
        // A reply with a token but no secret key replaces only the token; k1 stays.
        Utility.parseTokenDataObject(new JSONObject("{\"token\":\"t2\"}"));
        assertEquals("t2", pref.getToken());
        assertEquals("k1", pref.getSecretKey());
    }

    /** Hands a loginV2 reply to LoginClientEvent and returns the error it reports, or null. */
    private Error login(int role, String token) throws Exception {
        final Error[] error = new Error[1];
        LoginClientEvent event = new LoginClientEvent(app, "rules@mail.example", "pass");
        // The listener is expected to be called before `onSuccess` returns, which is why
        // `error[0]` can be read right after.
        event.setListener((e, process, source) -> error[0] = e);
        // A minimal loginV2 reply; only the role and the token vary between calls.
        event.onSuccess(new JSONObject().put("serverDate", "2024-05-01T10:00:00.000Z").put("token", token)
                .put("user", new JSONObject().put("userId", "5a20000000000000000000aa").put("email", "rules@mail.example")
                        .put("roleType", role).put("organization", new JSONObject().put("_id", "5a10000000000000000000aa")
                                .put("name", "Rules").put("subdomain", "rules"))));
        return error[0];
    }

    @Test
    public void aLoginReplyCountsOnlyWithARoleAndAToken() throws Exception {
        // no AuthenticatedUser row yet: the token processing makes it
        assertEquals(app.getString(R.string.unable_to_login), login(2, "").getMsg());
        // Role 0 is rejected with code -1 even with a token, while an empty token with role 2
        // gives the unable-to-login message.
        assertEquals(-1, login(0, "tok-1").getCode());
        assertEquals(null, login(2, "tok-2"));
        // A valid reply stores the user id as both the current and the last logged-in user.
        assertEquals("5a20000000000000000000aa", pref.getUserId());
        assertEquals("5a20000000000000000000aa", pref.getLastLoggedInUserId());
        // The organization id comes from the `_id` of the reply's organization.
        assertEquals("5a10000000000000000000aa", AuthenticatedUser.currentUser().getOrgID());
        assertEquals(2, AuthenticatedUser.currentUser().getRoleId());
        assertEquals("tok-2", pref.getToken());
    }

    @Test
    public void thePasswordMeterNeedsEightCharactersAndAMixForStrong() {
        Robolectric.buildActivity(DashboardActivity.class).setup();
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        TextView password = (TextView) screen.findViewById(R.id.etPassword);
        TextView meter = (TextView) screen.findViewById(R.id.tv_password_strength);
        // Per these cases, fewer than 8 characters is too short, 8 lowercase or 8 with upper case
        // and a digit rate good, and strong also needs a symbol.
        Object[][] cases = {{"Ab1!", R.string.label_too_short}, {"abcdefgh", R.string.label_good}, {"Abcdefg1", R.string.label_good},
                {"Abcdef1!", R.string.label_strong}};
        for (Object[] c : cases) {
            password.setText((String) c[0]);
            // The typed password is the assertion message, so a failure names its case.
            assertEquals((String) c[0], screen.getString((Integer) c[1]), meter.getText().toString());
        }
        // Text containing a space leaves the field empty: the whole entry is refused, not just the
        // space.
        password.setText("with space");
        assertEquals("", password.getText().toString());
    }
}
