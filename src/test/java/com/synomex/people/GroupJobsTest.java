/*
 * Robolectric tests that drive the app's group screens (creating a group or a broadcast list,
 * cloning, the group lists and a group's info screen) and then check the result on the server,
 * through People's calls, and in the app's local Group store. Each test gets a fresh People team
 * in setUp, seeds groups straight on the server where it needs them, signs "me" in, taps views and
 * menu items, then polls with Harness.waitFor until the server or the screen shows the change. The
 * private helpers at the end render member lists as id strings, open the info screen as the
 * favourites list does, drain started activities and answer the picture picker with a generated
 * PNG.
 */
package com.synomex.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synomex.BaseActivity;
import com.synomex.CloneGroupActivity;
import com.synomex.CommonActivity;
import com.synomex.Harness;
import com.synomex.MainActivity;
import com.synomex.R;
import com.synomex.UserCommunicationActivity;
import com.synomex.ViewContactActivity;
import com.synomex.model.Group;
import com.synomex.model.NavigationDrawerItem;
import com.synomex.model.UserInfo;
import com.synomex.socketio.SocketIOFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** Create a group or broadcast list, clone, the lists, a group's info; the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
    /**
     * A new team for every test, made in setUp, so group names and member ids never clash between
     * tests.
     */
    private People people;

    @Before
    public void setUp() throws Exception {
        people = new People();
    }

    @After
    public void tearDown() {
        // signIn connects a socket through this factory's single instance; ending it here keeps
        // one test's connection from carrying into the next.
        SocketIOFactory.getInstance().destroySocketConnection();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void createsAGroupWithAMemberAndAnIcon() throws Exception {
        MainActivity main = people.signIn();
        CommonActivity newChat = drawer(main, BaseActivity.DrawerItem.New);
        newChat.findViewById(R.id.new_group_layout).performClick();
        CommonActivity create = Harness.next(newChat, CommonActivity.class);
        ((EditText) create.findViewById(R.id.editText)).setText("Launch");
        pickPicture(create, R.id.thumbnail_icon);
        create.findViewById(R.id.addMember).performClick();
        // Lets the member-picking screen opened by addMember finish building before its list is
        // searched.
        ShadowLooper.idleMainLooper();
        People.view((ListView) create.findViewById(R.id.multi_choice_list), "ann").performClick();
        People.menu(create, R.id.menu_done);
        // menu_done returns through a fragment's onBackPressed, which Robolectric would turn into
        // finishing the activity; back() pops the fragment so the create form is still live for
        // menu_create.
        People.back(create);
        People.menu(create, R.id.menu_create);

        Harness.waitFor("the main screen", () -> started(create, MainActivity.class));
        Harness.waitFor("the group on Recent", () -> Harness.row((RecyclerView) main.findViewById(R.id.recentChatList), "Launch") != null);
        JSONObject group = serverGroup("Launch");
        // The icon is uploaded after the group exists, so the group read just above may still lack
        // groupProfileImage; this polls a fresh read until it appears.
        Harness.waitFor("the icon on the server", () -> serverGroup("Launch").has("groupProfileImage"));
        // memberIds keeps the server's order, so this expects the creator first, then the member
        // picked.
        assertEquals("[" + people.me + "," + people.ann + "]", memberIds(group));
        assertEquals("Launch", Group.getGroupInfo(group.getString("groupID")).name);
    }

    @Test
    public void clonesAGroupWithItsMembers() throws Exception {
        String crew = people.group(people.me, "Crew", false, people.ann, people.bob);
        people.signIn();
        ViewContactActivity info = groupInfo(crew);
        People.menu(info, R.id.action_clone_group);
        CloneGroupActivity clone = Harness.next(info, CloneGroupActivity.class);
        // The clone screen prefills its name as "CopyOf " followed by the source group's name.
        assertEquals("CopyOf Crew", ((EditText) clone.findViewById(R.id.editText)).getText().toString());
        People.menu(clone, R.id.menu_create);

        Harness.waitFor("the main screen", () -> started(clone, MainActivity.class));
        // Both sides go through memberIds, so the clone must list the same ids in the same order
        // as Crew.
        assertEquals(memberIds(people.serverGroup(people.me, crew).getJSONArray("groupMembers")),
                memberIds(serverGroup("CopyOf Crew").getJSONArray("groupMembers")));
    }

    @Test
    public void listsGroupsAndBroadcastListsCreatesOneAndOpensAChat() throws Exception {
        // Alpha includes me; Gamma holds only ann and bob; Delta is public with no one but ann, so
        // each row later shows a different case.
        people.group(people.ann, "Alpha", false, people.me);
        people.group(people.ann, "Gamma", false, people.bob);
        String delta = people.group(people.ann, "Delta", true);
        MainActivity main = people.signIn();
        // FRAGMENT_ID 5 opens the broadcast-list screen; a list created from it is public on the
        // server, as the check on Beta shows.
        CommonActivity broadcasts = People.open(CommonActivity.class, new Intent(main, CommonActivity.class).putExtra(CommonActivity.FRAGMENT_ID, 5));
        People.menu(broadcasts, R.id.menu_create);
        CommonActivity create = Harness.next(broadcasts, CommonActivity.class);
        // Broadcast lists are made without picking members, so the member section stays hidden.
        assertFalse(create.findViewById(R.id.addMemberLayout).isShown());
        ((EditText) create.findViewById(R.id.editText)).setText("Beta");
        People.menu(create, R.id.menu_create);
        Harness.waitFor("the main screen", () -> started(create, MainActivity.class));
        assertTrue(serverGroup("Beta").optBoolean("isPublic"));
        // A new screen is opened so the list is loaded again and includes Beta.
        CommonActivity again = People.open(CommonActivity.class, new Intent(main, CommonActivity.class).putExtra(CommonActivity.FRAGMENT_ID, 5));
        People.waitTexts(again.findViewById(R.id.listView), ".*\\[Beta].*");
        // another member's broadcast list: Join adds me to it
        People.view((ListView) again.findViewById(R.id.listView), "Delta").findViewById(R.id.joinButton).performClick();
        // Joining goes through the server, so the test polls Delta as me sees it until my id is
        // among the members.
        Harness.waitFor("me in Delta", () -> memberIds(people.serverGroup(people.me, delta)).contains(people.me));

        // FRAGMENT_ID 4 opens the groups list.
        CommonActivity groups = People.open(CommonActivity.class, new Intent(main, CommonActivity.class).putExtra(CommonActivity.FRAGMENT_ID, 4));
        ListView list = groups.findViewById(R.id.listView);
        // The lookahead at the start fails the match while Beta or Gamma shows anywhere: Beta is a
        // broadcast list and Gamma lacks me, so only Alpha belongs here.
        People.waitTexts(list, "(?!.*(Beta|Gamma)).*\\[Alpha].*");
        People.click(list, "Alpha");
        // A tap on a group row starts the chat screen with a UserInfo carrying the group's name.
        assertEquals("Alpha", ((UserInfo) Harness.next(groups, UserCommunicationActivity.class).getIntent()
                .getParcelableExtra("extra_user_details")).name);
    }

    @Test
    public void groupInfoAddsRemovesAMemberAndHandsTheGroupOver() throws Exception {
        String crew = people.group(people.me, "Crew", false, people.ann);
        people.signIn();
        ViewContactActivity info = groupInfo(crew);
        info.findViewById(R.id.add_participant_view).performClick();
        ShadowLooper.idleMainLooper();
        People.click((ListView) info.findViewById(R.id.lst_view), "bob");
        // button1 is the positive button of the dialog that confirms adding bob.
        People.dialog(android.R.id.button1, null);
        Harness.waitFor("bob in the group", () -> memberIds(people.serverGroup(people.me, crew)).contains(people.bob));

        ListView members = info.findViewById(R.id.participant_group_list);
        memberAction(members, "ann", "Remove");
        Harness.waitFor("ann out of the group", () -> !memberIds(people.serverGroup(people.me, crew)).contains(people.ann));
        memberAction(members, "bob", "Transfer");
        Harness.waitFor("bob the admin", () -> people.bob.equals(people.serverGroup(people.me, crew).optString("adminUserID")));
        // The admin change must reach the local Group store too, not only the server.
        Harness.waitFor("bob the admin here too", () -> people.bob.equals(Group.getGroupInfo(crew).adminUserId));
        assertEquals("[" + people.me + "," + people.bob + "]", memberIds(people.serverGroup(people.me, crew)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void groupInfoRenamesTheGroupAndChangesItsIcon() throws Exception {
        String crew = people.group(people.me, "Crew", false, people.ann);
        people.signIn();
        ViewContactActivity info = groupInfo(crew);
        info.findViewById(R.id.edit_button).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) info.findViewById(R.id.editText)).setText("Crew two");
        info.findViewById(R.id.button_ok).performClick();
        // Closes the rename fragment the same way the device's back key would, so the info screen
        // stays alive.
        People.back(info);
        // Read as ann, so the check proves the new name reaches other members, not just the
        // renamer.
        Harness.waitFor("the new name", () -> "Crew two".equals(people.serverGroup(people.ann, crew).optString("groupName")));
        assertEquals("Crew two", ((TextView) info.findViewById(R.id.group_name_tv)).getText().toString());
        assertEquals("Crew two", Group.getGroupInfo(crew).name);

        pickPicture(info, R.id.group_iv_icon);
        Harness.waitFor("the icon on the server", () -> people.serverGroup(people.ann, crew).has("groupProfileImage"));
        // The key stored locally must equal the one the server reports once the upload lands.
        Harness.waitFor("the icon stored", () -> people.serverGroup(people.ann, crew).optString("groupProfileImage")
                .equals(Group.getGroupInfo(crew).groupProfileKey));
    }

    @Test
    public void groupInfoLeavesOneGroupAndDeletesAnother() throws Exception {
        String alpha = people.group(people.ann, "Alpha", false, people.me, people.bob);
        String crew = people.group(people.me, "Crew", false, people.ann);
        people.signIn();
        ViewContactActivity info = groupInfo(alpha);
        // ann owns Alpha, so for me the button reads as leaving rather than deleting.
        assertEquals(info.getString(R.string.leave_group), ((TextView) info.findViewById(R.id.delete_group_button)).getText().toString());
        info.findViewById(R.id.delete_group_button).performClick();
        People.dialog(android.R.id.button1, null);
        Harness.waitFor("the main screen", () -> started(info, MainActivity.class));
        // After me leaves, ann's view of Alpha holds only ann and bob, in that order.
        assertEquals("[" + people.ann + "," + people.bob + "]", memberIds(people.serverGroup(people.ann, alpha)));

        ViewContactActivity mine = groupInfo(crew);
        // me owns Crew, so the same button reads as delete and exit.
        assertEquals(info.getString(R.string.delete_and_exit_group), ((TextView) mine.findViewById(R.id.delete_group_button)).getText().toString());
        mine.findViewById(R.id.delete_group_button).performClick();
        People.dialog(android.R.id.button1, null);
        Harness.waitFor("the main screen", () -> started(mine, MainActivity.class));
        // Deleting removes the group for everyone; ann's read of it returns null.
        assertNull(people.serverGroup(people.ann, crew));
        Harness.waitFor("both gone here", () -> Group.getGroupInfo(alpha) == null && Group.getGroupInfo(crew) == null);
    }

    @Test
    public void groupInfoMarksAFavouriteAndOpensTheChat() throws Exception {
        String crew = people.group(people.ann, "Crew", false, people.me);
        people.signIn();
        ViewContactActivity info = groupInfo(crew);
        People.menu(info, R.id.action_favorite);
        // The server keeps the favourite as the integer 1 in IsFavorite.
        Harness.waitFor("the favourite on the server", () -> people.serverGroup(people.me, crew).optInt("IsFavorite") == 1);
        // groupInfo passes extra_can_show_msg_button, so the message button is shown.
        assertTrue(info.findViewById(R.id.buttonMessage).isShown());
        info.findViewById(R.id.buttonMessage).performClick();
        assertEquals(crew, ((UserInfo) Harness.next(info, UserCommunicationActivity.class).getIntent()
                .getParcelableExtra("extra_user_details")).groupId);
    }

    @Test
    public void aRestrictedRoleMayNotCreateGroupsNorRemoveMembers() throws Exception {
        String crew = people.group(people.me, "Crew", false, people.ann);
        // Sets me's role before sign-in so the app starts with it.
        Harness.server().setMember(people.me, "", 50);
        MainActivity main = people.signIn();
        CommonActivity newChat = drawer(main, BaseActivity.DrawerItem.New);
        assertFalse(newChat.findViewById(R.id.new_group_layout).isShown());
        assertFalse(newChat.findViewById(R.id.new_broadcast_layout).isShown());
        CommonActivity groups = People.open(CommonActivity.class, new Intent(main, CommonActivity.class).putExtra(CommonActivity.FRAGMENT_ID, 4));
        // Gives the toolbar time to build its menu before the create item is checked.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(((Toolbar) groups.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_create).isVisible());

        ViewContactActivity info = groupInfo(crew);
        People.click((ListView) info.findViewById(R.id.participant_group_list), "ann");
        String actions = Harness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The member dialog still names ann but offers neither Remove nor Transfer; the dialog's
        // texts are the failure message.
        assertTrue(actions, actions.contains("ann") && !actions.contains("Remove") && !actions.contains("Transfer"));
    }

    @Test
    public void aMemberRemovedBySomeoneElseLeavesTheGroupScreen() throws Exception {
        String alpha = people.group(people.ann, "Alpha", false, people.me, people.bob);
        people.signIn();
        ViewContactActivity info = groupInfo(alpha);
        // ann removes me through the server while my info screen is open; the server pushes the
        // change to my session.
        people.as(people.ann, "removeMembersFromGroupV2", People.json("groupID", alpha, "groupMembers", new JSONArray().put(people.me)));
        Harness.waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // By the time the alert shows, the local store has already dropped the group.
        assertNull(Group.getGroupInfo(alpha));
        assertEquals(info.getString(R.string.no_longer_member_this_group),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // started() drains the queue, so this also clears earlier starts; the check below sees
        // only a start made after OK.
        assertFalse("the main screen waits for OK", started(info, MainActivity.class));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(started(info, MainActivity.class));
    }

    @Test
    public void aGroupNeedsAName() throws Exception {
        MainActivity main = people.signIn();
        // FRAGMENT_ID 2 opens the create-group form directly, left with an empty name.
        CommonActivity create = People.open(CommonActivity.class, new Intent(main, CommonActivity.class).putExtra(CommonActivity.FRAGMENT_ID, 2));
        People.menu(create, R.id.menu_create);
        assertEquals(create.getString(R.string.provide_group_subject_text), ShadowToast.getTextOfLatestToast());
        // Besides the toast, nothing was created: me still has no groups on the server.
        assertEquals(0, people.as(people.me, "getUserGroupsV2", new JSONObject()).getJSONArray("groups").length());
    }

    /**
     * Scans me's groups for the first whose name matches; with two groups of the same name the
     * earlier one wins, and with none it fails listing every group found.
     */
    private JSONObject serverGroup(String name) {
        JSONArray groups = people.as(people.me, "getUserGroupsV2", new JSONObject()).optJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            if (groups.optJSONObject(i).optString("groupName").equals(name)) {
                return groups.optJSONObject(i);
            }
        }
        throw new AssertionError("no group " + name + " on the server: " + groups);
    }

    private static String memberIds(JSONObject group) {
        return memberIds(group.optJSONArray("groupMembers"));
    }

    /**
     * Joins the userIds in array order, e.g. members "u1" then "u2" give "[u1,u2]" and an empty
     * array gives "[]", so comparisons are order-sensitive.
     */
    private static String memberIds(JSONArray members) {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < members.length(); i++) {
            b.append(i > 0 ? "," : "").append(members.optJSONObject(i).optString("userId"));
        }
        return b.append(']').toString();
    }

    /** The group's info screen, as the favourites list opens it (with the message button). */
    private static ViewContactActivity groupInfo(String groupId) {
        // Only the id is set; the info screen is expected to load the rest of the group itself.
        UserInfo group = new UserInfo();
        group.groupId = groupId;
        Bundle bundle = new Bundle();
        // The screen reads its details from a Bundle nested under extra_user_details, not from
        // top-level extras.
        bundle.putParcelable("extra_user_details", group);
        bundle.putBoolean("extra_can_show_msg_button", true);
        return People.open(ViewContactActivity.class, new Intent(RuntimeEnvironment.getApplication(), ViewContactActivity.class)
                .putExtra("extra_user_details", bundle));
    }

    /** Taps the member's row and picks the action that starts with the text, then confirms it. */
    private static void memberAction(ListView members, String member, String action) {
        People.click(members, member);
        // With a row text given, dialog() ignores the button id, so 0 is only a placeholder here.
        People.dialog(0, action);
        // Confirms the chosen action in the dialog that follows it.
        People.dialog(android.R.id.button1, null);
    }

    /** Whether the activity started one of that type (its start is taken off the queue). */
    static boolean started(Activity from, Class<?> type) {
        // Takes starts off the queue until one matches; starts before the match are discarded, and
        // when none matches the queue ends empty.
        for (Intent next; (next = Shadows.shadowOf(from).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Opens the drawer item of that type; returns the screen it starts. */
    private static CommonActivity drawer(MainActivity main, BaseActivity.DrawerItem type) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((NavigationDrawerItem) drawer.getAdapter().getItem(i)).type == type) {
                // The drawer is clicked by position only, with no row view, as the adapter's item
                // list gives it.
                drawer.performItemClick(null, i, 0);
                return Harness.next(main, CommonActivity.class);
            }
        }
        throw new AssertionError("no drawer item " + type);
    }

    /** A small picture (40 x 30) as PNG bytes. */
    static byte[] picture() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 40 x 30 bitmap; PNG is lossless, so the quality of 100 has no effect on the
        // bytes.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Taps the view that asks for a picture, chooses the gallery and answers with a small picture. */
    static void pickPicture(Activity activity, int view) throws Exception {
        activity.findViewById(view).performClick();
        // Item 1 of the picture-source dialog is the gallery choice.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The file sits in the app's cache directory so it can be served through a file Uri as the
        // picker's answer.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            out.write(picture());
        }
        Intent request = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        // The same start is queued among plain starts too; taking it off keeps a later started()
        // call from seeing it.
        Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        // Answers the request with RESULT_OK and the file's Uri, as a gallery picker would.
        Shadows.shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Lets the app read the picture and begin its upload before the caller polls the server.
        ShadowLooper.idleMainLooper();
    }
}
