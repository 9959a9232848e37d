/*
 * Tests the global search screen, its query history, the has: operator and recent mentions under
 * Robolectric. openSearch reaches GlobalSearchActivity from the main screen's Recent tab through
 * the search menu item. search types a query and fires the search editor action, and results reads
 * message texts or file names from every search page fragment that has a view. History is checked
 * three ways: the server's getSearchKeys answer, the local SearchHistoryDAO store and the
 * suggestions the completion view's adapter offers. keysLoaded runs before typing because the
 * screen's own key load replaces the stored history.
 */
package com.synomex.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.synomex.CommonActivity;
import com.synomex.ForwardActionActivity;
import com.synomex.GlobalSearchActivity;
import com.synomex.Harness;
import com.synomex.MainActivity;
import com.synomex.R;
import com.synomex.RecentMentionsCompatActivity;
import com.synomex.UserCommunicationActivity;
import com.synomex.dao.SearchHistoryDAO;
import com.synomex.model.HasOperatorModel;
import com.synomex.model.SearchResult;
import com.synomex.service.SearchManager;
import com.synomex.widgets.SearchSuggetionCompletionView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Global search with its history and operators, recent mentions. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {
    /**
     * Opens search from a freshly signed-in main screen, switching to the Recent tab first.
     */
    private static GlobalSearchActivity openSearch() {
        MainActivity main = More.main();
        More.tab(main, main.getString(R.string.recent_tab));
        return openSearch(main);
    }

    private static GlobalSearchActivity openSearch(MainActivity main) {
        More.menu(main, R.id.action_search);
        return More.next(main, GlobalSearchActivity.class);
    }

    /**
     * Returns the index of the first suggestion that is a HasOperatorModel with the text
     * Attachment. It returns -1 while the adapter is unset or holds no such suggestion.
     */
    private static int attachment(SearchSuggetionCompletionView input) {
        for (int i = 0; input.getAdapter() != null && i < input.getAdapter().getCount(); i++) {
            if (input.getAdapter().getItem(i) instanceof HasOperatorModel
                    && "Attachment".equals(((HasOperatorModel) input.getAdapter().getItem(i)).getHasText())) {
                return i;
            }
        }
        return -1;
    }

    private static void search(GlobalSearchActivity search, String text) {
        EditText input = (EditText) search.findViewById(R.id.custombar_text);
        // append adds to any text already in the field, and IME_ACTION_SEARCH then submits the
        // field as the keyboard's search key would.
        input.append(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();
    }

    /** The results the shown pages list: message texts and file names. */
    private static List<String> results(GlobalSearchActivity search) {
        List<String> out = new ArrayList<>();
        for (Fragment f : search.getSupportFragmentManager().getFragments()) {
            // Fragments without a view are skipped. A result that has media metadata is reported
            // by its file name, and any other result by its message text.
            if (f instanceof GlobalSearchActivity.BasePagerFragment && f.getView() != null) {
                GlobalSearchActivity.BasePagerFragment page = (GlobalSearchActivity.BasePagerFragment) f;
                for (int i = 0; i < page.getAdapter().getCount(); i++) {
                    SearchResult r = (SearchResult) page.getAdapter().getItem(i);
                    out.add(r.getSource().getMediaMetadata() != null ? r.getSource().getMediaMetadata().getFileName() : r.getSource().getMessageText());
                }
            }
        }
        return out;
    }

    private static boolean stored(GlobalSearchActivity search, String text) {
        // History entries are compared by the string form that SearchManager.getStringFromObject
        // gives them.
        for (Object key : SearchHistoryDAO.getAllSearchHistory(search)) {
            if (text.equals(SearchManager.getStringFromObject(key))) {
                return true;
            }
        }
        return false;
    }

    private static boolean offers(SearchSuggetionCompletionView input, String text) {
        for (int i = 0; i < input.getAdapter().getCount(); i++) {
            if (text.equals(SearchManager.getStringFromObject(input.getAdapter().getItem(i)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits, as anyone would before typing, until the screen has stored the keys its getSearchKeys asked for:
     * that list replaces the stored history, so handled after the search it would drop the new key.
     * A second request on the same socket is answered after it.
     */
    private static void keysLoaded(GlobalSearchActivity search) {
        // A one-element array lets the listener lambda set the flag.
        final boolean[] done = {false};
        com.synomex.synchronizer.GetSearchKeysClientEvent after = new com.synomex.synchronizer.GetSearchKeysClientEvent(search);
        // This second request runs on the main looper. Its answer comes after the screen's own, so
        // by the time its listener runs, the screen's list has been stored.
        after.setLooper(android.os.Looper.getMainLooper());
        after.setListener((error, process, event) -> done[0] = true);
        after.fire();
        Harness.waitFor("the stored keys", () -> done[0]);
    }

    private static String keys() throws Exception {
        return Harness.server().as(More.DEMO, "getSearchKeys", new JSONObject()).toString();
    }

    @Test
    public void searchFindsMessagesAndKeepsTheQuery() throws Exception {
        MainActivity main = More.online();
        More.tab(main, main.getString(R.string.recent_tab));
        final GlobalSearchActivity search = openSearch(main);
        keysLoaded(search);
        search(search, "logo");
        // Besides listing the result, the search saves the query on the server as a key.
        Harness.waitFor("the results", () -> results(search).contains("@demo can you share the team logo?"));
        assertTrue(keys().contains("\"logo\""));

        // a search on another device of mine joins the open screen's history
        Harness.server().as(More.DEMO, "saveSearchKeys", new JSONObject().put("searchKey", "roadmap"));
        // searchHistoryMap is private, so it is read by reflection to see a key saved elsewhere
        // reach the open screen.
        final java.lang.reflect.Field history = GlobalSearchActivity.class.getDeclaredField("searchHistoryMap");
        history.setAccessible(true);
        Harness.waitFor("the other device's search", () -> {
            try {
                return ((java.util.Map<?, ?>) history.get(search)).containsKey("roadmap");
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });

        // both are in the local history; after Back, the next search screen offers them as their first letters are typed
        Harness.waitFor("the history", () -> stored(search, "logo") && stored(search, "roadmap"));
        // After Back, a new search screen is opened from the same main screen.
        search.onBackPressed();
        final GlobalSearchActivity again = openSearch(main);
        final SearchSuggetionCompletionView input = (SearchSuggetionCompletionView) again.findViewById(R.id.custombar_text);
        Harness.waitFor("the adapter", () -> input.getAdapter() != null);
        // Typing the first letters makes the adapter offer the matching stored key: lo brings
        // logo, and road brings roadmap.
        input.append("lo");
        Harness.waitFor("logo offered", () -> offers(input, "logo"));
        input.setText("road");
        Harness.waitFor("roadmap offered", () -> offers(input, "roadmap"));

        // two pieces of text name no conversation in the app's query: the server keeps to the caller's
        Harness.server().as(More.SAMPLE, "sendNewChatMessageV2", new JSONObject().put("mID", "m-carol").put("tID", "5a2000000000000000000003")
                .put("tT", 1).put("cT", 0).put("m", "Carol, the logo is ready"));
        final GlobalSearchActivity third = openSearch(main);
        // The two words are separated by two commas. The result still includes the demo user's own
        // message and excludes the message between the other two users.
        search(third, "logo,,ready");
        Harness.waitFor("the results", () -> results(third).contains("@demo can you share the team logo?"));
        assertFalse(results(third).contains("Carol, the logo is ready"));
    }

    @Test
    public void aOneLetterQueryIsNotSentAndOfflineNothingIs() throws Exception {
        GlobalSearchActivity search = openSearch();
        String before = keys();
        // A one-letter query sends nothing: the pager stays hidden, and the server's keys are
        // unchanged at the end of the test.
        search(search, "w");
        assertEquals(View.GONE, search.findViewById(R.id.pager).getVisibility());

        // With no active network, the next query only shows the no-connection toast.
        Shadows.shadowOf((android.net.ConnectivityManager) search.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        search(search, "elcome");
        assertEquals(search.getString(R.string.network_connection_not_available), More.toast());
        assertEquals(View.GONE, search.findViewById(R.id.pager).getVisibility());
        // The server's keys still equal those read before either query.
        assertEquals(before, keys());
    }

    @Test
    public void theHasAttachmentOperatorListsTheFiles() {
        final GlobalSearchActivity search = openSearch();
        final SearchSuggetionCompletionView input = (SearchSuggetionCompletionView) search.findViewById(R.id.custombar_text);
        Harness.waitFor("the suggestions", () -> input.getAdapter() != null);
        // Typing has:Att brings up the Attachment suggestion. Committing that row turns it into
        // exactly one span in the field.
        input.append("has:Att");
        Harness.waitFor("the Attachment suggestion", () -> attachment(input) >= 0);
        int row = attachment(input);
        input.showDropDown();
        input.onCommitCompletion(new CompletionInfo(row, row, null));
        assertEquals(1, input.getSpans().length);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Searching with the span lists both files and leaves the plain text message out.
        Harness.waitFor("the files", () -> results(search).contains("team-logo.png") && results(search).contains("welcome.txt"));
        assertTrue(!results(search).contains("@demo can you share the team logo?"));
        assertTrue(!results(search).contains("@demo can you share the team logo?"));
    }

    @Test
    public void aResultIsForwardedToAChat() {
        final GlobalSearchActivity search = openSearch();
        search(search, "demo at 11");
        Harness.waitFor("the result", () -> results(search).contains("Are we still on for the demo at 11?"));
        ListView list = null;
        for (Fragment f : search.getSupportFragmentManager().getFragments()) {
            // The list is taken from the page the user sees. Its first row is clicked to open the
            // action dialog tagged "dialog".
            if (f instanceof GlobalSearchActivity.BasePagerFragment && f.getUserVisibleHint()) {
                list = ((GlobalSearchActivity.BasePagerFragment) f).getSearchListView();
            }
        }
        list.getAdapter().getView(0, null, list).performClick();
        ShadowLooper.idleMainLooper();
        Fragment dialog = search.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.getView().findViewById(R.id.btn_forward).performClick();
        ForwardActionActivity forward = More.next(search, ForwardActionActivity.class);
        // The forward screen receives the message text, and the search screen finishes.
        assertEquals("Are we still on for the demo at 11?", forward.getIntent().getStringExtra("extra_fwd_msg"));
        assertTrue(search.isFinishing());
    }

    @Test
    public void mentionsListTheMessagesNamingMeAndOpenTheChatThere() throws Exception {
        MainActivity main = More.main();
        // A third user mentions the demo user in General. The list then also holds a mention from
        // today next to the existing one.
        Harness.server().as("5a2000000000000000000003", "sendNewChatMessageV2", new JSONObject().put("mID", "mention-today").put("tID", More.GENERAL)
                .put("tT", 2).put("cT", 0).put("m", "@demo lunch now?").put("mentions", new org.json.JSONArray().put(More.DEMO)));
        More.tab(main, main.getString(R.string.recent_tab));
        More.menu(main, R.id.menu_overflow);
        CommonActivity forYou = More.next(main, CommonActivity.class);
        // The For you row of CommonActivity's list opens RecentMentionsCompatActivity.
        More.row((ListView) forYou.findViewById(R.id.favouriteList), forYou.getString(R.string.action_for_you));
        RecentMentionsCompatActivity mentions = More.next(forYou, RecentMentionsCompatActivity.class);
        final RecyclerView list = (RecyclerView) mentions.findViewById(R.id.recyclerView);
        Harness.waitFor("the mentions", () -> More.texts(list).contains("@demo can you share the team logo?") && More.texts(list).contains("@demo lunch now?"));
        assertTrue(More.texts(list).contains("General"));
        assertTrue(More.texts(list), More.texts(list).contains("Today"));
        android.support.v7.widget.Toolbar bar = (android.support.v7.widget.Toolbar) mentions.findViewById(R.id.toolbar);
        // The toolbar title's colour against the toolbar's background colour must reach a contrast
        // ratio of at least 3.
        assertTrue(android.support.v4.graphics.ColorUtils.calculateContrast(Harness.find(bar, android.widget.TextView.class).getCurrentTextColor(),
                ((android.graphics.drawable.ColorDrawable) bar.getBackground()).getColor()) >= 3);
        More.child(list, "@demo can you share the team logo?").findViewById(R.id.lastChatMessage).performClick();
        UserCommunicationActivity chat = More.next(mentions, UserCommunicationActivity.class);
        // Clicking the mention's text opens the chat, with that message's id passed in
        // extra_messageId.
        assertEquals("5a8000000000000000000006", chat.getIntent().getStringExtra("extra_messageId"));
    }
}
