/*
 * Robolectric tests of the people directory, a contact's info screen, favourites, the photo quick
 * view, and what the sign-in sync brings down. Each test gets a fresh People fixture and seeds
 * server state through it, acting as other members. It signs in, then drives MainActivity's tabs
 * and the screens they open. Rows are checked with regular expressions over bracketed texts, where
 * the order of the brackets in a pattern is part of the check and a leading negative lookahead
 * asserts that a text is absent. The socket connection is torn down after every test, and the
 * static helpers contactInfo, pull and tab are package-visible.
 */
package com.synomex.people;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synomex.CommonActivity;
import com.synomex.Harness;
import com.synomex.MainActivity;
import com.synomex.R;
import com.synomex.UpdatePostOrNoteMessageCompActivity;
import com.synomex.UserCommunicationActivity;
import com.synomex.UserProfileActivity;
import com.synomex.ViewContactActivity;
import com.synomex.adapter.SelectPeopleAdapterRecyclerView;
import com.synomex.model.Message;
import com.synomex.model.UserInfo;
import com.synomex.socketio.SocketIOFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** The people and groups directory, a contact's profile, favourites, the quick view of a photo; what the sign-in's sync brings of them. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {
    /**
     * Recreated in setUp, so every test works on its own fixture and team.
     */
    private People people;

    @Before
    public void setUp() throws Exception {
        people = new People();
    }

    @After
    public void tearDown() {
        // Destroys the connection held by the shared SocketIOFactory instance so it does not carry
        // into the next test.
        SocketIOFactory.getInstance().destroySocketConnection();
    }

    @Test
    public void peopleTabSyncsOnPullSearchesGroupsByATagAndShowsGroups() throws Exception {
        // Defines a "Dept" tag whose id is prefixed with the fixture's team, so ids differ between
        // fixtures; setTag then gives two members different values for it.
        Harness.server().addTag(people.team, People.json("_id", "tagdept" + people.team, "name", "Dept", "type", 1, "fieldType", 1,
                "isPublic", 1, "createdOn", "2024-04-01T09:00:00.000Z"));
        setTag(people.ann, "Sales");
        setTag(people.bob, "Support");
        people.group(people.ann, "Alpha", false, people.me);
        MainActivity main = people.signIn();
        // Tab 1 is the people list, read from its lst_view.
        Fragment tab = tab(main, 1);
        final RecyclerView list = tab.getView().findViewById(R.id.lst_view);
        People.waitRows(list, ".*\\[bob].*");

        // This member is added after sign-in, so it shows up only once the pull below refreshes
        // the list.
        people.member("carl");
        // Pulling reports the update with the contact-list-updated toast.
        pull((SwipeRefreshLayout) tab.getView().findViewById(R.id.swipe_container), (SwipeRefreshLayout.OnRefreshListener) tab);
        People.waitRows(list, ".*\\[carl].*");
        assertEquals(main.getString(R.string.msg_your_contact_list_has_been_updated), ShadowToast.getTextOfLatestToast());

        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // The query "bo" must leave bob's row and drop ann's; the (?!.*\[ann]) at the start
        // rejects any text containing [ann].
        search.setQuery("bo", false);
        People.waitRows(list, "(?!.*\\[ann]).*\\[bob].*");
        // Clears the query so the grouping below sees the full list.
        search.setQuery("", false);

        tab.getView().findViewById(R.id.action_group_inner_layout).performClick();
        People.dialog(0, "Dept");
        // Grouped by the Dept tag, each member follows its tag value as a heading: Sales then ann,
        // then Support then bob.
        People.waitRows(list, ".*\\[Sales]\\[ann].*\\[Support]\\[bob].*");

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_menu_group).getActionView().performClick();
        // The group menu opens a popup window; its ListView is found and "Groups" is clicked,
        // after which only groups such as Alpha are listed.
        People.click(Harness.find(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                ListView.class), "Groups");
        People.waitRows(list, "(?!.*\\[ann]).*\\[Alpha].*");
    }

    @Test
    public void contactInfoBlocksMarksAFavouriteCallsAndInvites() throws Exception {
        people.signIn();
        // The number and status change on the server after sign-in; the wait on the local UserInfo
        // proves they reached the device before the screen is opened.
        Harness.server().setMember(people.ann, "+15550100042", 2);
        people.as(people.ann, "updateProfileV2", People.json("status", "On call"));
        Harness.waitFor("ann's number here", () -> "+15550100042".equals(UserInfo.getUserInfoByTarget(people.ann).phoneNumber));
        ViewContactActivity info = contactInfo(people.ann);
        People.waitTexts(info.findViewById(R.id.container), ".*\\[ann].*\\[On call].*\\[\\+15550100042].*");

        Button block = info.findViewById(R.id.buttonBlock);
        block.performClick();
        // The first block asks for confirmation through the positive button, and the button then
        // reads unblock; the second click unblocks with no dialog.
        People.dialog(android.R.id.button1, null);
        Harness.waitFor("ann blocked on the server", () -> people.serverUser(people.me, people.ann).optBoolean("isBlocked"));
        assertEquals(info.getString(R.string.unblock), block.getText().toString());
        block.performClick();
        Harness.waitFor("ann unblocked on the server", () -> !people.serverUser(people.me, people.ann).optBoolean("isBlocked"));

        People.menu(info, R.id.action_favorite);
        Harness.waitFor("ann a favourite on the server", () -> people.serverUser(people.me, people.ann).optInt("IsFavorite") == 1);
        // Calling starts an ACTION_DIAL intent with a tel: URI built from the synced number.
        info.findViewById(R.id.make_call_layout).performClick();
        Intent call = Shadows.shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:+15550100042", call.getAction() + " " + call.getData());
        People.menu(info, R.id.action_invite);
        // The started intent wraps the actual invite in EXTRA_INTENT, and that inner intent is an
        // ACTION_SEND.
        Intent invite = Shadows.shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
    }

    @Test
    public void favouritesAreMarkedListedOpenedAndUnmarked() throws Exception {
        people.group(people.ann, "Alpha", false, people.me);
        MainActivity main = people.signIn();
        // Tab 2 holds the favourites list; the fragment is taken before any favourite exists.
        Fragment apps = tab(main, 2);
        People.menu(main, R.id.action_add);
        CommonActivity add = Harness.next(main, CommonActivity.class);
        RecyclerView choices = add.findViewById(R.id.recyclerView);
        // Each tap in the add screen marks a favourite on the server immediately, before Done is
        // pressed.
        People.shown(choices, "[ann]").performClick();
        People.shown(choices, "[Alpha]").performClick();
        Harness.waitFor("both favourites on the server", () -> people.serverUser(people.me, people.ann).optInt("IsFavorite") == 1
                && people.serverGroup(people.me, alphaId()).optInt("IsFavorite") == 1);
        People.menu(add, R.id.menu_done);
        assertTrue(add.isFinishing());

        RecyclerView favourites = apps.getView().findViewById(R.id.recyclerView);
        // Alpha is listed before ann in the favourites.
        People.waitRows(favourites, ".*\\[Alpha].*\\[ann].*");
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("an", false);
        People.waitRows(favourites, "(?!.*\\[Alpha]).*\\[ann].*");
        // While a search is active, the first row's setting button is hidden.
        assertEquals(View.GONE, favourites.getChildAt(0).findViewById(R.id.buttonSetting).getVisibility());
        search.setQuery("", false);
        People.shown(favourites, "[ann]").performClick();
        ViewContactActivity info = Harness.next(main, ViewContactActivity.class);
        // The info screen receives the contact as a UserInfo inside a Bundle, stored under the
        // same key as the extra that carries the bundle.
        assertEquals(people.ann, ((UserInfo) info.getIntent().getBundleExtra("extra_user_details").getParcelable("extra_user_details")).userId);

        People.menu(main, R.id.action_add);
        RecyclerView again = Harness.next(main, CommonActivity.class).findViewById(R.id.recyclerView);
        // Tapping an existing favourite again in the add screen removes it on the server.
        People.shown(again, "[ann]").performClick();
        Harness.waitFor("ann no favourite on the server", () -> people.serverUser(people.me, people.ann).optInt("IsFavorite") == 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void quickViewShowsTheProfilePhotoAndLeadsToTheInfo() throws Exception {
        MainActivity main = people.signIn();
        RecyclerView list = tab(main, 1).getView().findViewById(R.id.lst_view);
        byte[] picture = GroupJobsTest.picture();
        // The uploaded key is set as ann's photoID, and the same bytes, Base64-encoded, become the
        // thumbnail.
        String key = upload("ann", picture);
        people.as(people.ann, "updateProfileV2", People.json("photoID", key, "profileThumb", Base64.getEncoder().encodeToString(picture)));
        final SelectPeopleAdapterRecyclerView rows = (SelectPeopleAdapterRecyclerView) list.getAdapter();
        // Reads the adapter's first item, so it relies on ann being the first row.
        Harness.waitFor("ann's photo key in the list", () -> key.equals(((UserInfo) rows.getItem(0)).getProfileKey()));
        People.shown(list, "[ann]").findViewById(R.id.profile_pic_img_view).performClick();
        ShadowLooper.idleMainLooper();

        Dialog quick = ShadowDialog.getLatestDialog();
        assertEquals("ann", ((TextView) quick.findViewById(R.id.name)).getText().toString());
        ImageView photo = quick.findViewById(R.id.profileImage);
        // The photo's tag holds the path of the file it was loaded from, and those bytes must
        // equal the uploaded picture.
        Harness.waitFor("the photo", () -> photo.getDrawable() instanceof BitmapDrawable && photo.getTag() != null);
        assertArrayEquals(picture, Files.readAllBytes(new File((String) photo.getTag()).toPath()));
        quick.findViewById(R.id.buttonInfo).performClick();
        ViewContactActivity info = Harness.next(main, ViewContactActivity.class);
        People.waitTexts(info.findViewById(R.id.container), ".*\\[ann].*");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void whatTheServerHeldBeforeTheSignInShowsAfterIt() throws Exception {
        // Everything is seeded before sign-in: a group, a phone number, a photo, two favourites
        // set as me, and a post from ann with a reaction and a comment. The rest of the test
        // checks that the first sync brings each of them down.
        String alpha = people.group(people.ann, "Alpha", false, people.me);
        Harness.server().setMember(people.ann, "+15550100042", 2);
        byte[] picture = GroupJobsTest.picture();
        String key = upload("ann", picture);
        people.as(people.ann, "updateProfileV2", People.json("photoID", key, "profileThumb", Base64.getEncoder().encodeToString(picture)));
        for (String target : new String[]{people.ann, alpha}) {
            people.as(people.me, "updateContactUserV3", People.json("emitData", People.json("userTargetID", target, "IsFavoriteAdded", 1)));
        }
        // The post's server messageID is read from the send reply; both updates below target it.
        String post = people.as(people.ann, "sendNewChatMessageV2", People.json("mID", "post-" + people.team, "tID", people.me, "tT", 1,
                "cT", 8, "m", "<p>Lunch?</p>")).getJSONObject("message").getString("messageID");
        // The first update carries actionTypeID 1 with a shortcode, and the second carries
        // actionTypeID 2 with the comment fields.
        people.as(people.ann, "messageUpdateV2", People.json("messageID", post, "emitData", People.json("messageID", post,
                "actionTypeID", 1, "serverId", 0, "shortcode", "\u2764\uFE0F")));
        people.as(people.ann, "messageUpdateV2", People.json("messageID", post, "emitData", People.json("messageID", post,
                "actionTypeID", 2, "commentID", "c1", "commentText", "Count me in", "createdOn", "2024-05-01T10:00:00.000Z")));
        MainActivity main = people.signIn();

        People.waitRows((RecyclerView) tab(main, 2).getView().findViewById(R.id.recyclerView), ".*\\[Alpha].*\\[ann].*");
        ViewContactActivity info = contactInfo(people.ann);
        People.waitTexts(info.findViewById(R.id.container), ".*\\[ann].*\\[\\+15550100042].*");
        info.findViewById(R.id.make_call_layout).performClick();
        assertEquals("tel:+15550100042", Shadows.shadowOf(info).getNextStartedActivity().getData().toString());

        ImageView thumb = People.shown((RecyclerView) tab(main, 1).getView().findViewById(R.id.lst_view), "[ann]").findViewById(R.id.profile_pic_img_view);
        Harness.waitFor("ann's thumbnail", () -> thumb.getDrawable() instanceof BitmapDrawable);
        thumb.performClick();
        ShadowLooper.idleMainLooper();
        ImageView photo = ShadowDialog.getLatestDialog().findViewById(R.id.profileImage);
        Harness.waitFor("the photo", () -> photo.getTag() != null);
        // Tapping the enlarged photo in the quick view starts UserProfileActivity.
        photo.performClick();
        assertEquals(UserProfileActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Opens the post window directly with the locally synced message, not through the chat
        // screen.
        UserCommunicationActivity.openPostOrNoteWindow(main, Message.getMessageForMessageID(post));
        ListView comments = Harness.next(main, UpdatePostOrNoteMessageCompActivity.class).findViewById(R.id.listViewPostComments);
        // Fresh views are built from the adapter: row 0 shows the reaction with its count, and row
        // 1 shows the comment.
        assertTrue(Harness.texts(comments.getAdapter().getView(0, null, comments)).contains("\u2764\uFE0F  1"));
        assertTrue(Harness.texts(comments.getAdapter().getView(1, null, comments)).contains("Count me in"));
    }

    private String alphaId() {
        // Takes the first group in my group list, so it relies on Alpha being the only or first
        // group.
        return people.as(people.me, "getUserGroupsV2", new JSONObject()).optJSONArray("groups").optJSONObject(0).optString("groupID");
    }

    /** Uploads the picture as that member would; returns its key. */
    private String upload(String name, byte[] picture) throws Exception {
        // Signs in as that member to get a token, then posts the PNG bytes to /upload with the
        // token and a key such as "ann-photo-<team>", which the caller then sets as the photoID.
        String token = people.as(null, "loginV2", People.json("email", name + "@" + people.team + ".example",
                "password", People.PASSWORD, "domain", people.team)).getString("token");
        String key = name + "-photo-" + people.team;
        new OkHttpClient().newCall(new Request.Builder().url(Harness.URL + "/upload").header("token", token).header("key", key)
                .post(RequestBody.create(MediaType.parse("image/png"), picture)).build()).execute().close();
        return key;
    }

    /** The contact's info screen, as the app opens it for a person. */
    static ViewContactActivity contactInfo(String userId) {
        // Builds the same Bundle the app passes, from the locally stored UserInfo, so the contact
        // must already be synced.
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_user_details", UserInfo.getUserInfoByTarget(userId));
        return People.open(ViewContactActivity.class, new Intent(RuntimeEnvironment.getApplication(), ViewContactActivity.class)
                .putExtra("extra_user_details", bundle));
    }

    private void setTag(String userId, String value) {
        people.as(userId, "updateProfileV2", People.json("fieldTags", new JSONArray().put(
                People.json("tagID", "tagdept" + people.team, "name", "Dept", "value", value))));
    }

    /** What a pull on the list does: the spinner shows and the listener hears it. */
    static void pull(SwipeRefreshLayout swipe, SwipeRefreshLayout.OnRefreshListener listener) {
        // No gesture is simulated: the spinner is set and onRefresh is called directly, as
        // SwipeRefreshLayout would on a pull.
        swipe.setRefreshing(true);
        listener.onRefresh();
    }

    /** The main screen's tab at that position, selected. */
    static Fragment tab(MainActivity main, int position) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Idling the main looper for 500 ms lets the page switch settle; the fragment returned is
        // the one the pager adapter's getItem gives for that position.
        pager.setCurrentItem(position);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return ((MainActivity.PagerAdapter) pager.getAdapter()).getItem(position);
    }
}
