/*
 * Checks three pieces of app UI plumbing under Robolectric with the application context.
 * SelectPeopleAdapter flattens a letter-to-people map into header and person rows and maps
 * positions both ways. The token search field turns picked suggestions into chip spans tagged with
 * a search operator. StatusEventChangedReceiver and MessageFileStatusChangedReceiver turn
 * broadcasts into Handler messages. Each test builds its own objects, so the tests share only the
 * application.
 */
package com.synomex.widgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.FrameLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.adapter.SectionAdapter;
import com.synomex.adapter.SelectPeopleAdapter;
import com.synomex.broadcastreceiver.MessageFileStatusChangedReceiver;
import com.synomex.broadcastreceiver.StatusEventChangedReceiver;
import com.synomex.model.Group;
import com.synomex.model.MessageFileStatusStore;
import com.synomex.model.UserChatStatusStore;
import com.synomex.model.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/** The rules that the lists, the search field and the status receivers rest on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sectionedListMapsFlatPositionsToHeadersAndRows() {
        UserInfo ann = new UserInfo("u1", "Ann", null, null);
        UserInfo alex = new UserInfo("u2", "Alex", null, null);
        UserInfo carol = new UserInfo("u3", "Carol Jones", null, null);
        // A LinkedHashMap keeps insertion order, which makes section "a" come before "c" in the
        // flat list.
        LinkedHashMap<String, ArrayList<UserInfo>> people = new LinkedHashMap<>();
        people.put("a", new ArrayList<>(Arrays.asList(ann, alex)));
        people.put("c", new ArrayList<>(Arrays.asList(carol)));
        SelectPeopleAdapter adapter = new SelectPeopleAdapter(app);
        adapter.addListItems(people);

        // a-header, Ann, Alex, c-header, Carol
        assertEquals(5, adapter.getCount());
        Object[] items = new Object[5];
        int[] rows = new int[5];
        for (int i = 0; i < 5; i++) {
            items[i] = adapter.getItem(i);
            rows[i] = adapter.getRowInSection(i);
        }
        assertArrayEquals(new Object[] {null, ann, alex, null, carol}, items);
        // Header positions give -1. The row index restarts at 0 in each section, so Carol is row 0
        // of "c".
        assertArrayEquals(new int[] {-1, 0, 1, -1, 0}, rows);
        // Position 3 is the "c" header, the second section, so its index is 1. Position 5 is one
        // past the end and gives -1.
        assertEquals(1, adapter.getSection(3));
        assertEquals(-1, adapter.getSection(5));
        // Headers are disabled, so only person rows can be clicked.
        assertFalse(adapter.isEnabled(3));
        assertTrue(adapter.isEnabled(4));
        // Headers and person rows report different view types, so a recycled view of one kind is
        // never handed to the other.
        assertTrue(adapter.getItemViewType(0) != adapter.getItemViewType(1));

        // the side index jumps to a letter's header; letters without people stay at the top
        assertEquals(3, adapter.getPositionForSection(SectionAdapter.sections.indexOf('c')));
        assertEquals(0, adapter.getPositionForSection(SectionAdapter.sections.indexOf('z')));

        FrameLayout parent = new FrameLayout(app);
        // The header shows the section key upper-cased ("c" becomes "C").
        TextView header = adapter.getView(3, null, parent).findViewById(R.id.section_text);
        assertEquals("C", header.getText().toString());
        TextView name = adapter.getView(4, null, parent).findViewById(R.id.profile_name_text_view);
        assertEquals("Carol Jones", name.getText().toString());
    }

    @Test
    public void searchFieldTurnsPicksIntoTaggedTokens() {
        SearchSuggetionCompletionView field = new SearchSuggetionCompletionView(app);
        field.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        final List<Object> removed = new ArrayList<>();
        // Only removals are recorded. The deletion step below checks which token went.
        field.setTokenListener(new TokenCompleteView.TokenListener() {
            @Override
            public void onTokenAdded(Object token) {
            }

            @Override
            public void onTokenRemoved(Object token) {
                removed.add(token);
            }
        });
        UserInfo carol = new UserInfo("u3", "Carol Jones", null, null);
        Group general = new Group();
        general.groupId = "g1";
        general.name = "General";

        // The typed "from:" stays in front of the partial name "car". pick then completes that
        // name, and the chip is tagged with the operator.
        field.append("from:car");
        pick(field, carol);
        field.append("gen");
        // No operator was typed before "gen", so this chip falls back to the group default.
        pick(field, general);
        field.append(" hello");

        TokenCompleteView.TokenImageSpan[] spans = field.getSpans();
        assertEquals(2, spans.length);
        // the typed operator wins; without one a group goes "in:"
        assertEquals("from:", spans[0].view.getTag());
        assertSame(carol, spans[0].getToken());
        assertEquals("in:", spans[1].view.getTag());
        // splitting on ",," leaves blanks where tokens are, and the free text
        List<String> pieces = new ArrayList<>();
        for (String piece : field.getText().toString().split(",,")) {
            if (!piece.trim().isEmpty()) {
                pieces.add(piece.trim());
            }
        }
        assertEquals(Arrays.asList("hello"), pieces);

        // deleting the last character of a chip removes the whole token
        field.getText().delete(5, 6);
        assertEquals(Arrays.asList((Object) general), removed);
        assertEquals(1, field.getSpans().length);
        assertEquals(" ,, hello", field.getText().toString());
    }

    /** What AutoCompleteTextView.performCompletion does with a picked suggestion. */
    private static void pick(TokenCompleteView field, Object suggestion) {
        // Moving the cursor to the end lets the tokenizer find the token just typed as the one to
        // replace.
        field.setSelection(field.getText().length());
        field.replaceText(field.convertSelectionToString(suggestion));
    }

    @Test
    public void receiversHandTheirCodesToTheirHandler() {
        final List<Message> handed = new ArrayList<>();
        // Each message is copied with Message.obtain because the looper recycles the original once
        // handleMessage returns.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handed.add(Message.obtain(msg));
            }
        };
        IntentFilter status = new IntentFilter("${applicationId}.ACTION_SHOW_TYPING_STATUS");
        status.addAction("${applicationId}.ACTION_SHOW_ONLINE_STATUS");
        app.registerReceiver(new StatusEventChangedReceiver(handler), status);
        app.registerReceiver(new MessageFileStatusChangedReceiver(handler),
                new IntentFilter(MessageFileStatusStore.ACTION_REMOTE_MEDIA_COPY_STATUS));

        // These store calls lead to the typing and online broadcasts. The asserts show each one
        // reaching the handler as its own message with targetId "u3".
        UserChatStatusStore.setUserTypingStatus("u3", "u3", false);
        UserChatStatusStore.setUserOnlineStatus("u3", true);
        // An explicit status extra comes through as the message code unchanged.
        app.sendBroadcast(new Intent(MessageFileStatusStore.ACTION_REMOTE_MEDIA_COPY_STATUS)
                .putExtra(MessageFileStatusChangedReceiver.EXTRA_STATUS, MessageFileStatusStore.IS_FILE_DOWNLOAD_FAILED));
        // This broadcast has no status extra. The fourth assert shows it arrives as
        // IS_FILE_DOWNLOAD_COMPLETE.
        app.sendBroadcast(new Intent(MessageFileStatusStore.ACTION_REMOTE_MEDIA_COPY_STATUS));
        // Runs the queued broadcasts and handler messages so all four are delivered before the
        // asserts.
        ShadowLooper.idleMainLooper();

        // The order of the messages matches the order of the calls and broadcasts above.
        assertEquals(4, handed.size());
        assertEquals(StatusEventChangedReceiver.MSG_SHOW_TYPING, handed.get(0).what);
        assertEquals("u3", handed.get(0).getData().getString("targetId"));
        assertEquals(StatusEventChangedReceiver.MSG_SHOW_ONLINE, handed.get(1).what);
        assertEquals("u3", handed.get(1).getData().getString("targetId"));
        assertEquals(MessageFileStatusStore.IS_FILE_DOWNLOAD_FAILED, handed.get(2).what);
        assertEquals(MessageFileStatusStore.IS_FILE_DOWNLOAD_COMPLETE, handed.get(3).what);
    }
}
