/*
 * Drives the conversation screen end to end. Each test seeds messages on the server through Chat,
 * signs in, opens a chat, and checks what the screen, this phone's database and the server each
 * show. shown polls the message list's adapter until a message containing the text appears, then
 * scrolls it into view and returns its row. find reads a stored message back from the content
 * provider by its exact text, and serverChat and onServer read the server's copy as a given user.
 * openAnn also opens ann's own socket so that tests can await what she is pushed.
 */
package com.synomex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.synomex.CommonActivity;
import com.synomex.ForwardActionActivity;
import com.synomex.Harness;
import com.synomex.MainActivity;
import com.synomex.R;
import com.synomex.UserCommunicationActivity;
import com.synomex.ViewContactActivity;
import com.synomex.WebAppActivity;
import com.synomex.model.Message;
import com.synomex.model.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Read, send, receive (a contact's status and connection too), message actions, reactions, the chat's menu, its header, action links. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    private Chat chat;
    /**
     * Stays null unless a test opens ann's socket; tearDown closes it only then.
     */
    private Chat.Other ann;

    @Before
    public void setUp() throws Exception {
        chat = new Chat();
    }

    @After
    public void tearDown() {
        if (ann != null) {
            ann.socket.close();
        }
        com.synomex.socketio.SocketIOFactory.getInstance().destroySocketConnection();
    }

    private UserCommunicationActivity openAnn(String firstWords) throws Exception {
        // Seeded before sign-in so the chat already exists when Chat.open looks for it by these
        // words; ann's socket is opened after the message.
        chat.say(chat.ann, chat.me, false, firstWords);
        ann = chat.new Other("ann", chat.ann);
        UserCommunicationActivity conversation = Chat.open(chat.signIn(), firstWords);
        shown(conversation, firstWords);
        return conversation;
    }

    /** The row of the message with the text, scrolled into view once the message is in the list. */
    private static View shown(UserCommunicationActivity conversation, String text) {
        final RecyclerView list = conversation.findViewById(R.id.chat_msg_list);
        final com.synomex.adapter.MessageAdapterRv adapter = (com.synomex.adapter.MessageAdapterRv) list.getAdapter();
        // Matches by containment, so the first message in adapter order whose text contains the
        // words wins. A message with no text data is skipped.
        Harness.waitFor(text + " on screen", () -> {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                Message m = (Message) adapter.getItem(i);
                if (m.getMessageText() != null && String.valueOf(m.getMessageText().getMsgData()).contains(text)) {
                    // Scrolling binds a row for the message, and returning whether that row exists
                    // keeps the poll going until the scroll has been laid out.
                    list.scrollToPosition(i);
                    return Harness.row(list, text) != null;
                }
            }
            return false;
        });
        return Harness.row(list, text);
    }

    private static int tick(View row) {
        // Compound drawables come in the order left, top, right, bottom, so index 2 is the tick
        // drawn after the time. The resource it was created from is compared with the delivered
        // and read icons.
        return Shadows.shadowOf(((TextView) row.findViewById(R.id.dateTimeChatScreen)).getCompoundDrawables()[2]).getCreatedFromResId();
    }

    private String onServer(String viewer, String messageId) throws Exception {
        // Returns the message object as JSON text, so tests check its fields by substring.
        return chat.as(viewer, "getMessageDetailsByID", new JSONObject().put("messageID", messageId)).getJSONObject("message").toString();
    }

    @Test
    public void readsAChatAndLoadsEarlierMessagesFromTheServer() throws Exception {
        for (int i = 1; i <= 40; i++) {
            chat.say(chat.ann, chat.me, false, "note " + i + ".");
            // each in its own millisecond: an older page takes only what is strictly older than the top row
            Thread.sleep(2);
        }
        MainActivity main = chat.signIn();
        // the sign-in's sync brings only the newest page
        assertNull(find("note 1."));
        UserCommunicationActivity conversation = Chat.open(main, "ann");
        shown(conversation, "note 40.");
        RecyclerView list = conversation.findViewById(R.id.chat_msg_list);
        Harness.waitFor("the earliest message from the server", () -> {
            // Each poll scrolls far upward, reaching the top of the list, which asks for the next
            // older page; it stops once the first note is stored on the phone.
            list.scrollBy(0, -5000);
            return find("note 1.") != null;
        });
        shown(conversation, "note 1.");
    }

    @Test
    public void readsAGroupAndSendsAMention() throws Exception {
        String trips = chat.group("Trips");
        chat.say(chat.bob, trips, true, "Trip on Friday");
        UserCommunicationActivity conversation = Chat.open(chat.signIn(), "Trips");
        // A group row shows the sender's name next to the text.
        assertTrue(Harness.texts(shown(conversation, "Trip on Friday")).contains("[bob]"));

        android.widget.EditText edit = conversation.findViewById(R.id.msg_edit_text);
        edit.setText("@");
        // An "@" with the cursor just after it opens the mentions panel.
        edit.setSelection(1);
        RecyclerView members = Harness.find(conversation.findViewById(R.id.mentionsPanelView), RecyclerView.class);
        Harness.waitFor("the members to mention", () -> {
            // Each poll runs 200 ms of main-thread work so the panel's delayed member list can
            // arrive.
            ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
            return Harness.row(members, "bob") != null;
        });
        Chat.tap(members, Harness.row(members, "bob"));
        // Choosing bob replaces the typed "@" with his name and a colon.
        assertEquals("@bob: ", edit.getText().toString());
        edit.append("see you");
        conversation.findViewById(R.id.buttonSendMessageNow).performClick();
        Harness.waitFor("the mention on the server", () -> serverChat(trips).contains("@bob: see you"));
        // The server keeps the mention as bob's name together with his user id.
        assertTrue(serverChat(trips).contains("\"mentions\":[{\"name\":\"bob\",\"userId\":\"" + chat.bob + "\"}]"));
    }

    @Test
    public void sendsATextWithTypingAndItsTicksFollow() throws Exception {
        UserCommunicationActivity conversation = openAnn("Pass the salt please");
        // a received bubble is as wide as its text
        TextView received = shown(conversation, "Pass the salt please").findViewById(R.id.chatContent);
        assertTrue(received.getWidth() >= received.getPaint().measureText("Pass the salt please"));
        TextView edit = conversation.findViewById(R.id.msg_edit_text);
        edit.setText("Lunch at 12?");
        // The typing status reaches ann, attributed to me, before anything is sent.
        ann.await("typingStatusUpdate", "\"typingStatus\":true", chat.me);
        conversation.findViewById(R.id.buttonSendMessageNow).performClick();
        // The field is cleared as soon as the button is clicked, without waiting for the server.
        assertEquals("", edit.getText().toString());
        String pushed = ann.await("newChatMessages", "Lunch at 12?");
        // The pushed event text carries a prefix before its JSON payload, so parsing starts at the
        // first brace.
        String id = new JSONObject(pushed.substring(pushed.indexOf('{'))).getString("messageID");
        Harness.waitFor("the sent tick", () -> tick(shown(conversation, "Lunch at 12?")) == R.drawable.ic_message_delivered);
        // my own message stands at the right
        View sent = shown(conversation, "Lunch at 12?");
        // The row's left edge plus that of the bubble's container gives the bubble's position in
        // the list, and it must lie past the list's middle.
        assertTrue(sent.getLeft() + ((View) sent.findViewById(R.id.chatLayout).getParent()).getLeft() > conversation.findViewById(R.id.chat_msg_list).getWidth() / 2);

        // ann reports the message delivered and read, which must turn the delivered tick into the
        // read tick.
        chat.as(chat.ann, "messageStatusUpdateV4", new JSONObject().put("emitData", new JSONArray().put(new JSONObject()
                .put("messageID", id).put("deliveredDate", "2030-01-01T00:00:00.000Z").put("readDate", "2030-01-01T00:00:01.000Z"))));
        Harness.waitFor("the read tick", () -> tick(shown(conversation, "Lunch at 12?")) == R.drawable.ic_message_read);
    }

    @Test
    public void anotherUsersMessageArrivesIsStoredAndMarkedRead() throws Exception {
        UserCommunicationActivity conversation = openAnn("Hi me");
        chat.as(chat.ann, "setTypingStatusV2", new JSONObject().put("targetID", chat.me).put("targetType", 1).put("typingStatus", true));
        // ann's typing status is shown in the toolbar.
        Harness.waitFor("ann typing", () -> Harness.texts(conversation.findViewById(R.id.toolbar)).contains("ann is typing"));

        String id = chat.say(chat.ann, chat.me, false, "Pushed hello").getJSONObject("message").getString("messageID");
        shown(conversation, "Pushed hello");
        assertEquals("Pushed hello", Message.getMessageForMessageID(id).getMessageText().getMsgData());
        // Showing the pushed message reports it read, so ann receives a status update that carries
        // a read date, and the server stores it too.
        assertTrue(ann.await("messageStatusUpdate", id).contains("readDate"));
        assertTrue(onServer(chat.ann, id).contains("\"readDate\""));

        // A contact card (content type 4), which this app has no row for, leaves the chat working.
        chat.as(chat.ann, "sendNewChatMessageV2", new JSONObject().put("mID", java.util.UUID.randomUUID().toString())
                .put("tID", chat.me).put("tT", 1).put("cT", 4).put("m", "Card"));
        chat.say(chat.ann, chat.me, false, "After the card");
        shown(conversation, "After the card");
    }

    @Test
    public void aContactsNewStatusAndConnectionReachThisPhone() throws Exception {
        UserCommunicationActivity conversation = openAnn("Hi me");
        // The fragment on the pager's first page holds the contact the open chat shows, in its
        // "contact" field.
        Object open = conversation.getFragmentManager().findFragmentByTag("section:" + R.id.pager + ":0");
        chat.as(chat.ann, "updateProfileV2", new JSONObject().put("status", "On call"));
        Harness.waitFor("ann's status in the open chat", () -> "On call".equals(((UserInfo) Chat.field(open, "contact")).getStatus()));

        ann.socket.close();
        // Closing ann's socket and opening a new one makes her connection reach this phone, where
        // her stored UserInfo must turn online.
        ann = chat.new Other("ann", chat.ann);
        Harness.waitFor("ann on line in this phone's database", () -> UserInfo.getUserInfoByTarget(chat.ann).isOnline);
    }

    @Test
    public void messageActionsCopyShareForwardMailAndDelete() throws Exception {
        chat.say(chat.bob, chat.me, false, "Bob here");
        chat.say(chat.ann, chat.me, false, "Keep this");
        ann = chat.new Other("ann", chat.ann);
        MainActivity main = chat.signIn();
        // ann's new status brings her details, which tell that she takes e-mail, to the Recent list
        chat.as(chat.ann, "updateProfileV2", new JSONObject().put("status", "Out of office"));
        final com.synomex.adapter.CursorRecyclerAdapter<?> recentRows = (com.synomex.adapter.CursorRecyclerAdapter<?>)
                ((RecyclerView) main.findViewById(R.id.recentChatList)).getAdapter();
        // Polls the Recent adapter's cursor until ann's row carries "1" in
        // allowedTransmissionMediums.
        Harness.waitFor("ann's details in the Recent list", () -> {
            for (int i = 0; i < recentRows.getItemCount(); i++) {
                android.database.Cursor row = recentRows.getItem(i);
                if (chat.ann.equals(row.getString(row.getColumnIndex("userId")))
                        && "1".equals(row.getString(row.getColumnIndex("allowedTransmissionMediums")))) {
                    return true;
                }
            }
            return false;
        });
        UserCommunicationActivity conversation = Chat.open(main, "Keep this");
        assertTrue(Chat.act(conversation, "Keep this", R.id.action_copy));
        ClipboardManager clipboard = (ClipboardManager) conversation.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Keep this", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertTrue(Chat.act(conversation, "Keep this", R.id.menu_item_share));
        // Sharing starts a chooser, and the share intent itself travels in its EXTRA_INTENT.
        Intent share = Shadows.shadowOf(conversation).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Keep this", share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(Chat.act(conversation, "Keep this", R.id.action_forward));
        ForwardActionActivity forward = Harness.next(conversation, ForwardActionActivity.class);
        RecyclerView recent = forward.findViewById(R.id.recentChatList);
        Harness.waitFor("bob's row", () -> Harness.row(recent, "bob") != null);
        Harness.row(recent, "bob").performClick();
        // The positive button confirms the forward to bob.
        Chat.dialog(android.R.id.button1, -1);
        Harness.waitFor("the forwarded copy at bob's", () -> serverChat(chat.bob, chat.me).contains("Keep this"));

        conversation.findViewById(R.id.msg_edit_text);
        ((TextView) conversation.findViewById(R.id.msg_edit_text)).setText("Mail me");
        conversation.findViewById(R.id.buttonSendMessageNow).performClick();
        String pushed = ann.await("newChatMessages", "Mail me");
        // Same prefix skipping as for the pushed text above.
        String id = new JSONObject(pushed.substring(pushed.indexOf('{'))).getString("messageID");
        assertTrue(Chat.act(conversation, "Mail me", R.id.menu_item_send_via_email));
        // Sending by e-mail marks the message on the server with sourceTransmissionMediumType 1;
        // onServerQuietly lets the lambda call a method that throws.
        Harness.waitFor("the e-mail mark on the server", () -> onServerQuietly(id).contains("\"sourceTransmissionMediumType\":1"));

        assertTrue(Chat.act(conversation, "Keep this", R.id.action_delete));
        RecyclerView list = conversation.findViewById(R.id.chat_msg_list);
        Harness.waitFor("the deleted row gone", () -> Harness.row(list, "Keep this") == null);
        // Deletion removes the message from this phone's database as well as from the list.
        assertNull(find("Keep this"));
    }

    @Test
    public void reactsAndSeesWhoReacted() throws Exception {
        UserCommunicationActivity conversation = openAnn("Nice work");
        // The id is taken from the stored message so the reaction pushed to ann can be matched to
        // it.
        String id = find("Nice work").getMessageId();
        assertTrue(Chat.act(conversation, "Nice work", R.id.action_reaction));
        // the picker offers the app's emoji set (emoji.json): its sixth is the dog
        Chat.dialog(0, 5);
        ann.await("messagePostLikesAdded", id, "\uD83D\uDC36");
        chat.as(chat.ann, "messageUpdateV2", new JSONObject().put("messageID", id).put("emitData", new JSONObject()
                .put("serverEvent", "messagePostLikesAdded").put("messageID", id).put("userId", chat.ann)
                .put("actionTypeID", 1).put("serverId", 0).put("shortcode", "\uD83D\uDC36")));
        // After ann adds the same reaction, the chip shows the emoji with a count of 2.
        Harness.waitFor("two dogs", () -> Harness.texts(shown(conversation, "Nice work")).contains("\uD83D\uDC36  2"));

        View chip = Harness.row(shown(conversation, "Nice work").findViewById(R.id.reactionView), "\uD83D\uDC36");
        chip.performLongClick();
        ShadowLooper.idleMainLooper();
        // Long-pressing the chip shows a dialog fragment tagged "dialog" that lists who reacted.
        android.app.DialogFragment who = (android.app.DialogFragment) conversation.getFragmentManager().findFragmentByTag("dialog");
        String names = Harness.texts(who.getDialog().getWindow().getDecorView());
        assertTrue(names, names.contains("ann"));
    }

    @Test
    public void menuMutesMailsClearsAndSearchesAGroup() throws Exception {
        String trips = chat.group("Trips");
        chat.say(chat.bob, trips, true, "Trip on Friday");
        chat.say(chat.ann, trips, true, "Bring boots");
        UserCommunicationActivity conversation = Chat.open(chat.signIn(), "Trips");
        shown(conversation, "Bring boots");
        // The chat's actions sit in the submenu of the toolbar's first menu item.
        Menu menu = ((android.widget.Toolbar) conversation.findViewById(R.id.toolbar)).getMenu().getItem(0).getSubMenu();
        assertTrue(menu.findItem(R.id.menu_mute).isVisible());
        menu.performIdentifierAction(R.id.menu_mute, 0);
        // The two dialog steps choose a mute option and confirm it with the positive button.
        Chat.dialog(0, 3);
        Chat.dialog(android.R.id.button1, -1);
        conversation.invalidateOptionsMenu();
        // The submenu is read again after invalidating the menu, so item visibility reflects the
        // mute change.
        menu = ((android.widget.Toolbar) conversation.findViewById(R.id.toolbar)).getMenu().getItem(0).getSubMenu();
        assertTrue(menu.findItem(R.id.menu_cancel_mute).isVisible());
        menu.performIdentifierAction(R.id.menu_cancel_mute, 0);
        conversation.invalidateOptionsMenu();
        menu = ((android.widget.Toolbar) conversation.findViewById(R.id.toolbar)).getMenu().getItem(0).getSubMenu();
        assertTrue(menu.findItem(R.id.menu_mute).isVisible());

        menu.performIdentifierAction(R.id.action_search, 0);
        Harness.find(conversation.getWindow().getDecorView(), android.widget.SearchView.class).setQuery("boots", false);
        // marked joins the highlighted ranges, so only "boots" may be marked in its row and
        // nothing in the other message.
        Harness.waitFor("the found word marked", () -> marked(shown(conversation, "Bring boots")).equals("boots"));
        assertEquals("", marked(shown(conversation, "Trip on Friday")));
        // The search's action mode is closed through the platform's close button, whose id is
        // looked up in the android package at run time.
        conversation.findViewById(android.content.res.Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android")).performClick();
        Harness.waitFor("the marks gone", () -> marked(shown(conversation, "Bring boots")).isEmpty());
        RecyclerView list = conversation.findViewById(R.id.chat_msg_list);

        menu.performIdentifierAction(R.id.menu_email_chat, 0);
        // The neutral button sends the chat by mail, again through a chooser that wraps the send
        // intent.
        Chat.dialog(android.R.id.button3, -1);
        Intent mail = Shadows.shadowOf(conversation).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());

        menu.performIdentifierAction(R.id.menu_clear_chat, 0);
        Chat.dialog(android.R.id.button1, -1);
        // Clearing empties the list and removes the messages from this phone's database.
        Harness.waitFor("the cleared chat", () -> list.getAdapter().getItemCount() == 0);
        assertNull(find("Bring boots"));
    }

    @Test
    public void headerOpensTheContactsOrTheGroupsInfo() throws Exception {
        chat.say(chat.ann, chat.me, false, "Hi me");
        chat.say(chat.bob, chat.group("Trips"), true, "Trip on Friday");
        MainActivity main = chat.signIn();
        UserCommunicationActivity conversation = Chat.open(main, "Hi me");
        conversation.findViewById(R.id.customActionBarLayoutId).performClick();
        Intent profile = Shadows.shadowOf(conversation).getNextStartedActivity();
        // A one-to-one header opens WebAppActivity, while a group header opens
        // ViewContactActivity.
        assertEquals(WebAppActivity.class.getName(), profile.getComponent().getClassName());

        conversation = Chat.open(main, "Trips");
        conversation.findViewById(R.id.customActionBarLayoutId).performClick();
        Harness.next(conversation, ViewContactActivity.class);
    }

    @Test
    public void actionLinkOfTheAssistantOpensItsScreen() throws Exception {
        // The message carries aTID 1, and its text must get exactly one link, which starts
        // CommonActivity.
        chat.as(chat.ann, "sendNewChatMessageV2", new JSONObject().put("mID", "action-1").put("tID", chat.me).put("tT", 1)
                .put("cT", 0).put("m", "Teams work better in groups.").put("aTID", 1));
        UserCommunicationActivity conversation = Chat.open(chat.signIn(), "Teams work better");
        TextView text = shown(conversation, "Teams work better").findViewById(R.id.chatContent);
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(text);
        Intent next = Shadows.shadowOf(conversation).getNextStartedActivity();
        assertEquals(CommonActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The text of the row's message that the search marks. */
    private static String marked(View row) {
        // Copied into a SpannableString so the spans can be read whatever kind of text the
        // TextView holds.
        Spanned text = new android.text.SpannableString(((TextView) row.findViewById(R.id.chatContent)).getText());
        StringBuilder found = new StringBuilder();
        // Ranges are joined with no separator, and the result is "" when nothing is marked.
        for (android.text.style.BackgroundColorSpan span : text.getSpans(0, text.length(), android.text.style.BackgroundColorSpan.class)) {
            found.append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)));
        }
        return found.toString();
    }

    private static Message find(String text) {
        android.database.Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().query(
                android.net.Uri.parse("content://com.gwcc.database/ChatMessageText"), new String[]{"chatMessageTextId"},
                "message_content = ?", new String[]{text}, null);
        try {
            return c.moveToFirst() ? Message.getMessageForMessageID(c.getString(0)) : null;
        } finally {
            c.close();
        }
    }

    private String serverChat(String group) {
        // Read as ann, a member of the groups these tests create.
        return serverChat(chat.ann, group);
    }

    private String serverChat(String viewer, String target) {
        try {
            // Any id other than the three users is taken for a group: targetType 2 for groups, 1
            // for one-to-one chats.
            boolean group = !target.equals(chat.me) && !target.equals(chat.ann) && !target.equals(chat.bob);
            return chat.as(viewer, "getChatMessagesV3", new JSONObject().put("targetID", target).put("targetType", group ? 2 : 1)).toString();
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private String onServerQuietly(String id) {
        try {
            // Wraps checked exceptions so the call fits inside a waitFor lambda.
            return onServer(chat.ann, id);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
