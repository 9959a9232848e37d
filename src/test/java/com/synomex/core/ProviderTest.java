/*
 * Robolectric tests of SynomexContentProvider's bulk imports and of Utility.applyBatch, each
 * starting from reset singletons and a signed-in demo account. The SAMPLE answer is written
 * through the file and stream overloads of writeDataToDatabase, and then updated through
 * writeDataToDatabaseGcmV2. The result is read back through the model lookups: User, Group,
 * Message, RecentChatMessage, AuthenticatedUser and SynomexPref. Further tests check that a join
 * query honours its limit and that a batch with a failing assertion leaves nothing behind.
 */
package com.synomex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProviderOperation;

import com.synomex.Harness;
import com.synomex.database.SynomexContentProvider;
import com.synomex.database.Tables;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.Message;
import com.synomex.model.MessageText;
import com.synomex.model.RecentChatMessage;
import com.synomex.model.User;
import com.synomex.pref.SynomexPref;
import com.synomex.utils.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/** The content provider's rules that the jobs rest on: the bulk imports, a join with LIMIT, a batch. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    /**
     * The organisation under which the unread counts are queried.
     */
    private static final String ORG = "5a1000000000000000000001";
    /** A bulk answer in the agreed format (SynomexContentProvider.writeDataToDatabase): a person with two unread messages, a group with one. */
    private static final String SAMPLE = ("{'A':'2024-06-01T10:00:00.000Z','B':'sst-1',"
            + "'G':[{'c':'u9','a':'Bob Baker','b':'bob@mail.example','g':2,'m':["
            + "{'a':'b1','sUID':'u9','tID':'ME','tT':1,'cT':0,'m':'First','cD':'2024-06-01T09:00:00.000Z'},"
            + "{'a':'b2','sUID':'u9','tID':'ME','tT':1,'cT':0,'m':'Second','cD':'2024-06-01T09:01:00.000Z'}]}],"
            + "'F':[{'b':'g9','a':'Crew','c':'ME','d':['ME','u9'],'g':0,'m':["
            + "{'a':'b3','sUID':'ME','tID':'g9','tT':2,'cT':0,'m':'Hi crew','cD':'2024-06-01T09:02:00.000Z'}]}],'N':[]}")
            .replace('\'', '"').replace("ME", NetworkTest.DEMO);

    private Application app;
    private SynomexContentProvider provider;

    @Before
    public void setUp() {
        Harness.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        Harness.signIn("demo.user@mail.example", "YOUR_PASSWORD_HERE");
        provider = SynomexContentProvider.getInstance();
    }

    private static InputStream stream(String json) {
        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void fileImportStoresPeopleGroupsMessagesAndSyncDates() throws Exception {
        File file = new File(app.getCacheDir(), "sync.json");
        Files.write(file.toPath(), SAMPLE.getBytes(StandardCharsets.UTF_8));
        provider.writeDataToDatabase(file);

        assertEquals("bob@mail.example", User.getUserForId("u9").getEmailAddress());
        assertEquals("Crew", Group.getGroupInfo("g9").name);
        assertEquals("Second", Message.getMessageForMessageID("b2").getMessageText().getMsgData());
        assertEquals("Hi crew", Message.getMessageForMessageID("b3").getMessageText().getMsgData());
        // The two unread messages from the first person give a count of 2.
        assertEquals(2, RecentChatMessage.getMessageUnreadCount(app, "u9", ORG, false));
        // 'A' is parsed as an ISO instant and stored as epoch milliseconds.
        assertEquals(Instant.parse("2024-06-01T10:00:00Z").toEpochMilli(), AuthenticatedUser.currentUser().getLastSyncMessageDate());
        assertEquals("sst-1", new SynomexPref(app).getValue("sst"));
    }

    @Test
    public void streamImportsReadTheSameFormat() throws Exception {
        InputStream in = stream(SAMPLE);
        // Consumes the opening '{' before the import sees the stream; the import is expected to
        // parse the rest all the same.
        assertEquals('{', in.read());
        provider.writeDataToDatabase(in);
        assertEquals("First", Message.getMessageForMessageID("b1").getMessageText().getMsgData());

        // gcmV2: a known message is updated with the keys present, a group left is removed, integration URLs kept
        provider.writeDataToDatabaseGcmV2(stream(("{'A':'2024-06-02T10:00:00.000Z','B':'sst-2','G':[{'c':'u9','g':1,'m':["
                + "{'a':'b1','sUID':'u9','tID':'ME','rDt':'2024-06-02T09:00:00.000Z'}]}],'N':['g9'],'H':[{'0':11,'1':'http://apps'}]}")
                .replace('\'', '"').replace("ME", NetworkTest.DEMO)));
        // The update for b1 carries only rDt. The message becomes read, its text stays "First",
        // and the person's unread count falls from 2 to 1.
        assertTrue(Message.getMessageForMessageID("b1").isRead());
        assertEquals("First", Message.getMessageForMessageID("b1").getMessageText().getMsgData());
        assertEquals(1, RecentChatMessage.getMessageUnreadCount(app, "u9", ORG, false));
        // g9 is listed under 'N', so the group is removed.
        assertNull(Group.getGroupInfo("g9"));
        assertEquals("sst-2", new SynomexPref(app).getValue("sst"));
        // An 'H' entry keyed 11 is stored as preference "contentType_11" with its URL.
        assertEquals("http://apps", new SynomexPref(app).getValue("contentType_11"));
    }

    @Test
    public void joinQueryKeepsTheLimitAndBringsTheSendersName() throws Exception {
        // As in the stream test, the data is handed over without its leading '{'.
        provider.writeDataToDatabase(stream(SAMPLE.substring(1)));
        // Asks for one row of the two unread messages. Only b2 is expected, the later of the two
        // at 09:01 against 09:00.
        List<Message> unread = Message.getAllUnReadMessagesForUserV2(1);
        assertEquals(1, unread.size());
        assertEquals("b2", unread.get(0).getMessageId());
        // The display name is not in the message row; it comes from the joined user row.
        assertEquals("Bob Baker", unread.get(0).getDisplayName());
    }

    @Test
    public void batchIsAllOrNothing() {
        Message first = Message.createMessageObject(NetworkTest.DEMO, "u9", 0, new MessageText("k1", "kept"), null);
        first.setMessageId("k1");
        // A batch with no failing step is committed.
        Utility.applyBatch(first.buildInsertMessageOperationList());
        assertEquals("kept", Message.getMessageForMessageID("k1").getMessageText().getMsgData());

        Message second = Message.createMessageObject(NetworkTest.DEMO, "u9", 0, new MessageText("k2", "dropped"), null);
        second.setMessageId("k2");
        ArrayList<ContentProviderOperation> ops = second.buildInsertMessageOperationList();
        // Expects one message with id "none". No such row exists, so the batch fails and the k2
        // insert made earlier in it is not kept.
        ops.add(ContentProviderOperation.newAssertQuery(Tables.ChatMessageTableModel.CONTENT_URI)
                .withSelection("messageId = ?", new String[]{"none"}).withExpectedCount(1).build());
        Utility.applyBatch(ops);
        assertNull(Message.getMessageForMessageID("k2"));
    }
}
