/*
 * Drives the app's file lists under Robolectric against the harness server. One test opens a
 * group's shared files in FilesActivity and switches the type filter. The other opens
 * FileActivity's list of every file and narrows it by group, then by person, through the picker.
 * The two names helpers read file names out of whichever adapter the screen uses. pick completes a
 * startActivityForResult round trip by hand, and type opens the type dialog and clicks a row. Each
 * test starts from More.main(), and Harness.waitFor polls until the asynchronous loads have filled
 * the lists.
 */
package com.synomex.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.synomex.FileActivity;
import com.synomex.FilesActivity;
import com.synomex.Harness;
import com.synomex.MainActivity;
import com.synomex.R;
import com.synomex.SelectPeopleOrGroupActivity;
import com.synomex.adapter.FileAdapter;
import com.synomex.adapter.FileAdapterRecyclerView;
import com.synomex.fragment.FileTabFragment;
import com.synomex.model.Message;
import com.synomex.model.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The shared files, filtered by type, person and group. */
@RunWith(RobolectricTestRunner.class)
public class FilesJobTest {
    /**
     * Collects the file name of each item the RecyclerView's adapter holds, in adapter order. An
     * unset adapter gives an empty list and null items are skipped, so an empty result means no
     * file rows rather than an error.
     */
    private static List<String> names(RecyclerView list) {
        List<String> out = new ArrayList<>();
        FileAdapterRecyclerView adapter = (FileAdapterRecyclerView) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            Message m = adapter.getItem(i);
            if (m != null) {
                out.add(m.getMessageFile().getFileName());
            }
        }
        return out;
    }

    /**
     * Does the same for a ListView. Items that are not a Message are skipped, so only file rows
     * are counted.
     */
    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object m = list.getAdapter().getItem(i);
            if (m instanceof Message) {
                out.add(((Message) m).getMessageFile().getFileName());
            }
        }
        return out;
    }

    /** Picks the row with that name in the picker the activity started, and hands the choice back. */
    private static void pick(FragmentActivity from, String name) {
        ShadowActivity shadow = Shadows.shadowOf(from);
        // peek leaves the recorded request in place, so Harness.next can still take the picker
        // from it. Its intent is kept to pass back to receiveResult.
        Intent started = shadow.peekNextStartedActivityForResult().intent;
        SelectPeopleOrGroupActivity picker = Harness.next(from, SelectPeopleOrGroupActivity.class);
        ListView rows = (ListView) picker.findViewById(R.id.lvSelectPeopleOrGroup);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            // A row matches when its toString contains the name, or when it is a UserInfo or Group
            // whose name field equals it. Only the first match is clicked, and with no match the
            // picker stays open and the assertion below fails.
            if (item != null && item.toString().contains(name) || item instanceof UserInfo && name.equals(((UserInfo) item).name)
                    || item instanceof com.synomex.model.Group && name.equals(((com.synomex.model.Group) item).name)) {
                rows.performItemClick(null, i, i);
                break;
            }
        }
        ShadowActivity result = Shadows.shadowOf(picker);
        // Clicking a row is expected to finish the picker with a result. The message names the
        // choice so that a failed match is easy to read.
        assertTrue("picked " + name, picker.isFinishing());
        // The finished picker's result code and intent are delivered to the starting activity by
        // hand, paired with the intent recorded when the picker was started.
        shadow.receiveResult(started, result.getResultCode(), result.getResultIntent());
        // Runs the main-looper work that the delivered result posts, such as the list reload.
        ShadowLooper.idleMainLooper();
    }

    private static void type(FilesActivity files, String type) {
        // android.R.id.text1 is the type label. Clicking it shows FileTypeSortDialog, which can be
        // found under the tag "dialog" once the looper has run.
        files.findViewById(android.R.id.text1).performClick();
        ShadowLooper.idleMainLooper();
        // More.row clicks the first dialog row whose texts include the type, and fails if none
        // does.
        More.row((ListView) ((FileTabFragment.FileTypeSortDialog) files.getSupportFragmentManager().findFragmentByTag("dialog"))
                .getView().findViewById(R.id.list), type);
    }

    @Test
    public void aGroupsSharedFilesByType() {
        MainActivity main = More.main();
        Bundle bundle = new Bundle();
        UserInfo general = new UserInfo();
        general.name = "General";
        general.groupId = More.GENERAL;
        // The group goes to FilesActivity as a UserInfo that carries the group id, and
        // isFromSharedFile selects the shared-files mode.
        bundle.putParcelable("extra_user_details", general);
        bundle.putBoolean("isFromSharedFile", true);
        FilesActivity.startActivity(main, bundle);
        final FilesActivity files = More.next(main, FilesActivity.class);
        final RecyclerView list = (RecyclerView) files.findViewById(R.id.fileRecycleView);
        // (the first load lands before Robolectric attaches the window, and the fragment drops it)
        type(files, "Text");
        // With Text chosen, welcome.txt is listed and team-logo.png is not.
        Harness.waitFor("the group's text files", () -> names(list).contains("welcome.txt"));
        assertTrue(!names(list).contains("team-logo.png"));

        type(files, "Images");
        final TextView empty = (TextView) files.findViewById(R.id.txtEmpty);
        // With Images chosen, the list empties and the empty label becomes visible. Both
        // conditions are polled because the reload is asynchronous.
        Harness.waitFor("no image", () -> empty.getVisibility() == View.VISIBLE && names(list).isEmpty());
        assertEquals(files.getString(R.string.label_you_have_no_file), empty.getText().toString());
        // The type label keeps showing the chosen type after the reload.
        assertEquals("Images", ((TextView) files.findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void everyonesFilesByPersonThenGroup() {
        MainActivity main = More.main();
        FileActivity.startActivity(main, new Bundle());
        FileActivity files = More.next(main, FileActivity.class);
        // The first fragment holds the file list, which the ListView names helper reads.
        final ListView everyone = (ListView) files.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.fileListView);
        Harness.waitFor("every file", () -> names(everyone).contains("welcome.txt") && names(everyone).contains("team-logo.png"));

        files.findViewById(R.id.ShareWithLayout).performClick();
        // Choosing a group narrows the list to the files shared there: team-logo.png stays and
        // welcome.txt goes.
        pick(files, "Announcements");
        Harness.waitFor("the files shared in Announcements", () -> names(everyone).contains("team-logo.png") && !names(everyone).contains("welcome.txt"));

        files.findViewById(R.id.everyoneLayout).performClick();
        // The picker taken below is the next activity started for a result after both clicks.
        files.findViewById(R.id.everyoneLayout).performClick();
        pick(files, "Sample User");
        // Person and group filters combine. With no file from that person in that group the list
        // is empty, while the label shows the person.
        Harness.waitFor("none from Sample in Announcements", () -> names(everyone).isEmpty());
        assertEquals("Sample User", ((TextView) files.findViewById(R.id.tvEveryone)).getText().toString());

        files.findViewById(R.id.ShareWithLayout).performClick();
        // Switching the group to General while the person stays chosen lists exactly that person's
        // one file there.
        pick(files, "General");
        Harness.waitFor("Sample's file in General", () -> names(everyone).equals(java.util.Arrays.asList("welcome.txt")));
        // a person picked while a group is chosen keeps the group as a group
        files.findViewById(R.id.everyoneLayout).performClick();
        files.findViewById(R.id.everyoneLayout).performClick();
        pick(files, "Sample User");
        // drain is used instead of waitFor because the list is expected to stay as it was, so all
        // queued work is run out before the check.
        Harness.drain();
        assertEquals(java.util.Arrays.asList("welcome.txt"), names(everyone));
    }
}
