/*
 * Checks the main screen and the screens reached from it: the tabs and drawer, the Recent list's
 * rows and long-press dialogs, the New chat screen and the choice of a chat background. Each test
 * seeds the server through Chat, signs in, and follows the started activities with Harness.next.
 * Server reads made as ann (members, lastId) confirm what a UI action did there. position finds a
 * contact's index in a ListView after running pending main-thread work. tearDown drops the socket
 * connection so the next test starts without it.
 */
package com.synomex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.synomex.ChatBackgroundSelectionActivity;
import com.synomex.CommonActivity;
import com.synomex.Harness;
import com.synomex.MainActivity;
import com.synomex.R;
import com.synomex.SettingCompatActivity;
import com.synomex.UserCommunicationActivity;
import com.synomex.UserProfileActivity;
import com.synomex.ViewContactActivity;
import com.synomex.model.Message;
import com.synomex.model.NavigationDrawerItem;
import com.synomex.model.UserInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Tabs and drawer, the Recent list and its long-press actions, the "New" screen, the chat background. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Chat chat;

    @Before
    public void setUp() throws Exception {
        chat = new Chat();
    }

    @After
    public void tearDown() {
        com.synomex.socketio.SocketIOFactory.getInstance().destroySocketConnection();
    }

    @Test
    public void tabsShowTheTeamAndTheDrawerLeadsOn() {
        MainActivity main = chat.signIn();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals("Recent", tabs.getTabAt(0).getText());
        assertEquals("People", tabs.getTabAt(1).getText());
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The People tab is page 1 of the pager, where the team members are listed.
        Harness.waitFor("the team on the People tab", () -> Harness.texts(main.findViewById(R.id.viewpager)).contains("[bob]"));

        ListView drawer = main.findViewById(R.id.left_drawer);
        int label = ((android.widget.TextView) drawer.getAdapter().getView(0, null, drawer)).getCurrentTextColor();
        // The first drawer row's text colour must have a red component under 0x80; the hex colour
        // is the failure message.
        assertTrue(Integer.toHexString(label), android.graphics.Color.red(label) < 0x80);
        StringBuilder titles = new StringBuilder();
        int settings = -1;
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            NavigationDrawerItem item = (NavigationDrawerItem) drawer.getAdapter().getItem(i);
            titles.append(item.title).append(';');
            // Keeps the index of the last item of type Setting, or -1 if there is none.
            settings = item.type == com.synomex.BaseActivity.DrawerItem.Setting ? i : settings;
        }
        // Titles are joined with a trailing ';', so the checks fix the first item and the last
        // two.
        assertTrue(titles.toString(), titles.toString().startsWith("New chat;") && titles.toString().endsWith("Feedback;Settings;"));
        drawer.performItemClick(null, settings, 0);
        Harness.next(main, SettingCompatActivity.class);
        main.findViewById(R.id.user_account_view).performClick();
        Harness.next(main, UserProfileActivity.class);
    }

    @Test
    public void recentRowOpensTheChatAndLongPressTheInfo() throws Exception {
        chat.say(chat.ann, chat.me, false, "Hi me, ann here");
        MainActivity main = chat.signIn();
        UserCommunicationActivity conversation = Chat.open(main, "Hi me, ann here");
        Harness.waitFor("the message", () -> Harness.texts(conversation.findViewById(R.id.chat_msg_list)).contains("Hi me, ann here"));

        RecyclerView list = main.findViewById(R.id.recentChatList);
        Harness.row(list, "ann").performLongClick();
        // The first entry of the long-press dialog opens the contact's details.
        Chat.dialog(0, 0);
        Intent info = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ViewContactActivity.class.getName(), info.getComponent().getClassName());
        // The UserInfo is a parcelable inside a bundle extra, both under the same key.
        UserInfo shown = info.getBundleExtra("extra_user_details").getParcelable("extra_user_details");
        assertEquals(chat.ann, shown.userId);
    }

    @Test
    public void longPressDeletesAChatMailsAGroupAndLeavesIt() throws Exception {
        chat.say(chat.ann, chat.me, false, "Hi me, ann here");
        String trips = chat.group("Trips");
        chat.say(chat.bob, trips, true, "Trip on Friday");
        MainActivity main = chat.signIn();
        RecyclerView list = main.findViewById(R.id.recentChatList);
        Harness.waitFor("both chats", () -> Harness.row(list, "Hi me") != null && Harness.row(list, "Trips") != null);

        Harness.row(list, "Hi me").performLongClick();
        Chat.dialog(0, 1);
        // For a one-to-one chat the second entry plus the positive button deletes it; the message
        // listed first by the server must then be gone from this phone.
        Chat.dialog(android.R.id.button1, -1);
        Harness.waitFor("the emptied chat", () -> Harness.row(list, "Hi me") == null);
        assertNull(Message.getMessageForMessageID(lastId(chat.ann, chat.me, false)));

        Harness.row(list, "Trips").performLongClick();
        Chat.dialog(0, 2);
        // The third entry plus the neutral button mails the group's chat through a chooser whose
        // wrapped intent names the group in its subject.
        Chat.dialog(android.R.id.button3, -1);
        Intent mail = Shadows.shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Trips"));

        Harness.row(list, "Trips").performLongClick();
        Chat.dialog(0, 1);
        // For a group the second entry leaves it; the server's member list must lose me before the
        // row goes.
        Chat.dialog(android.R.id.button1, -1);
        Harness.waitFor("the group left on the server", () -> !members(trips).contains(chat.me));
        Harness.waitFor("the group's row gone", () -> Harness.row(list, "Trips") == null);
    }

    @Test
    public void newScreenStartsAChatWithAContact() {
        MainActivity main = chat.signIn();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 0, 0);
        CommonActivity newScreen = Harness.next(main, CommonActivity.class);
        ListView people = newScreen.findViewById(R.id.peopleList);
        Harness.waitFor("bob in the list", () -> position(people, "bob") >= 0);
        assertTrue(Harness.texts(people).contains("New group"));
        // Picking bob opens his conversation and finishes the New screen.
        people.performItemClick(null, position(people, "bob"), 0);
        UserCommunicationActivity conversation = Harness.next(newScreen, UserCommunicationActivity.class);
        assertTrue(Harness.texts(conversation.findViewById(R.id.toolbar)).contains("bob"));
        assertTrue(newScreen.isFinishing());
    }

    @Test
    public void settingsChooseAChatBackground() throws Exception {
        chat.say(chat.ann, chat.me, false, "Hi me");
        MainActivity main = chat.signIn();
        UserCommunicationActivity conversation = Chat.open(main, "Hi me");
        // Before any choice the window shows the bundled chat background resource.
        assertEquals(R.drawable.chat_background, Shadows.shadowOf(conversation.getWindow().getDecorView().getBackground()).getCreatedFromResId());
        ListView drawer = main.findViewById(R.id.left_drawer);
        // The last drawer item is Settings.
        drawer.performItemClick(null, drawer.getAdapter().getCount() - 1, 0);
        SettingCompatActivity settings = Harness.next(main, SettingCompatActivity.class);
        ListView entries = settings.findViewById(R.id.settings_list);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if ("Chat background".equals(entries.getAdapter().getItem(i))) {
                // Clicks the settings entry titled "Chat background".
                entries.performItemClick(null, i, i);
            }
        }
        ChatBackgroundSelectionActivity backgrounds = Harness.next(settings, ChatBackgroundSelectionActivity.class);
        RecyclerView pictures = backgrounds.findViewById(R.id.recyclerViewChatBg);
        Harness.waitFor("the pictures", () -> pictures.getChildCount() > 1);
        java.util.List<?> names = (java.util.List<?>) Chat.field(backgrounds, "chatBgFileNameArrList");
        // Picks whichever of the first two pictures is not named 1.png: with names [1.png, 2.png]
        // it picks index 1, and otherwise index 0.
        int other = names.get(0).equals("1.png") ? 1 : 0;
        pictures.getChildAt(other).performClick();
        String picked = names.get(other).toString();
        // The send menu item saves the choice and finishes the screen.
        Shadows.shadowOf(backgrounds).clickMenuItem(R.id.menu_send);
        assertTrue(backgrounds.isFinishing());
        String chosen = com.synomex.model.AuthenticatedUser.currentUser().getChatBgFilePath();
        // The chosen path ends in ChatBG/ plus the picked name, and that file must exist.
        assertTrue(chosen, chosen.endsWith("ChatBG/" + picked) && new java.io.File(chosen).exists());
        conversation = Chat.open(main, "Hi me");
        // A reopened conversation now draws a bitmap instead of the bundled resource.
        assertTrue(conversation.getWindow().getDecorView().getBackground() instanceof android.graphics.drawable.BitmapDrawable);
    }

    private static int position(ListView list, String name) {
        // Runs pending main-thread work first so the adapter is current. Only UserInfo items with
        // the exact name match, which skips other rows such as "New group"; -1 when none matches.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof UserInfo && name.equals(((UserInfo) o).name)) {
                return i;
            }
        }
        return -1;
    }

    private String members(String group) {
        try {
            // Read as ann; the members come back as JSON text, so a substring check shows whether
            // my id is listed.
            return chat.as(chat.ann, "getGroupDetailsV2", new JSONObject().put("groupID", group)).getJSONObject("group")
                    .getJSONArray("groupMembers").toString();
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private String lastId(String from, String to, boolean group) throws Exception {
        // Group listings sit under "F" and one-to-one listings under "G"; the id is field "a" of
        // the first message in the first entry.
        return chat.as(from, "getChatMessagesV3", new JSONObject().put("targetID", to).put("targetType", group ? 2 : 1))
                .getJSONArray(group ? "F" : "G").getJSONObject(0).getJSONArray("m").getJSONObject(0).getString("a");
    }
}
