/*
 * Robolectric tests that drive the profile screen against the Harness server. Each test signs in
 * through the People fixture, opens UserProfileActivity and changes fields with the shared edit
 * helper. Saves reach the server asynchronously, so each test then polls me(), the server's record
 * of the signed-in user, until the change shows. setUp adds a public "Desk" profile tag to the
 * team before each test, and tearDown drops the socket connection after it. The first test covers
 * name, status, e-mail, photo and tag. The second checks that a malformed address is refused
 * locally and that a refused address leaves the server's e-mail unchanged.
 */
package com.synomex.people;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synomex.Harness;
import com.synomex.MainActivity;
import com.synomex.R;
import com.synomex.UserProfileActivity;
import com.synomex.dao.UserFieldTagDAO;
import com.synomex.model.AuthenticatedUser;
import com.synomex.socketio.SocketIOFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Edit my profile: name, status, e-mail, photo and profile tags; the rules of the e-mail. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    private People people;

    @Before
    public void setUp() throws Exception {
        people = new People();
        // The id carries the team name, so each fixture team gets its own tag. The first test
        // later finds this tag's row by its shown text "[Desk]".
        Harness.server().addTag(people.team, People.json("_id", "tagdesk" + people.team, "name", "Desk", "type", 1, "fieldType", 1,
                "isPublic", 1, "createdOn", "2024-04-01T09:00:00.000Z"));
    }

    @After
    public void tearDown() {
        // Closes the socket that the shared factory instance holds, so no connection carries over
        // into the next test.
        SocketIOFactory.getInstance().destroySocketConnection();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editsMyNameStatusEmailPhotoAndTag() throws Exception {
        MainActivity main = people.signIn();
        UserProfileActivity profile = People.open(UserProfileActivity.class, new Intent(main, UserProfileActivity.class));
        edit(profile, profile.findViewById(R.id.nameLayout), "Me Myself");
        edit(profile, profile.findViewById(R.id.statusLayout), "Busy");
        // The e-mail row opens its editor through the ImageButton inside edit_user_email_view, not
        // through the row view itself.
        edit(profile, Harness.find(profile.findViewById(R.id.edit_user_email_view), ImageButton.class), "me2@" + people.team + ".example");
        // All three values must be on the server at once. A partial save keeps the wait polling.
        Harness.waitFor("name, status and e-mail on the server", () -> me().optString("name").equals("Me Myself")
                && me().optString("status").equals("Busy") && me().optString("email").equals("me2@" + people.team + ".example"));
        assertEquals("Me Myself", ((TextView) profile.findViewById(R.id.name)).getText().toString());
        // Read from the locally held current user, which shows that the save also updated the
        // app's own model.
        assertEquals("Busy", AuthenticatedUser.currentUser().getStatus());

        GroupJobsTest.pickPicture(profile, R.id.user_profile_imageview);
        Harness.waitFor("the photo on the server", () -> me().has("photoID"));

        LinearLayout tags = profile.findViewById(R.id.userInfoLayout);
        // Tapping the tag row opens a dialog. Its etInput field takes the value, and button1 is
        // the dialog's positive button.
        People.shown(tags, "[Desk]").performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etInput)).setText("Room 4");
        People.dialog(android.R.id.button1, null);
        Harness.waitFor("the tag on the server", () -> me().optJSONArray("fieldTags").toString().contains("Room 4"));
        // Checks the locally stored copy as well: the first tag stored for me must hold the new
        // value.
        Harness.waitFor("the tag stored", () -> "Room 4".equals(UserFieldTagDAO.getAllUserFieldTagForUser(profile, people.me, 1).get(0).getValue()));
    }

    @Test
    public void anEmailOfAnotherMemberIsRefused() throws Exception {
        MainActivity main = people.signIn();
        UserProfileActivity profile = People.open(UserProfileActivity.class, new Intent(main, UserProfileActivity.class));
        View emailEdit = Harness.find(profile.findViewById(R.id.edit_user_email_view), ImageButton.class);
        edit(profile, emailEdit, "not an e-mail");
        assertEquals(profile.getString(R.string.invalid_email_id), ShadowToast.getTextOfLatestToast());
        // The refused entry leaves the edit screen open, so the test backs out before the next
        // edit.
        People.back(profile);

        edit(profile, emailEdit, "ann@" + people.team + ".example");
        Harness.waitFor("the refusal", () -> profile.getString(R.string.failed_update_profile).equals(ShadowToast.getTextOfLatestToast()));
        // The server still holds the sign-in address, so the refusal changed nothing.
        assertEquals("me@" + people.team + ".example", me().optString("email"));
    }

    private JSONObject me() {
        return people.serverUser(people.me, people.me);
    }

    /** Taps the view that opens the edit screen, enters the text and saves it. */
    private static void edit(Activity activity, View opener, String text) {
        // Idling the main looper lets the edit screen appear before its editText and button_ok are
        // looked up on the same activity.
        opener.performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.editText)).setText(text);
        activity.findViewById(R.id.button_ok).performClick();
        // When saving makes the activity finish, People.back is called on it to return to the
        // profile.
        if (activity.isFinishing()) {
            People.back(activity);
        }
    }
}
