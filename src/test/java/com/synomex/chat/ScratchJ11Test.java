package com.synomex.chat;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.synomex.CommonActivity;
import com.synomex.Harness;
import com.synomex.MainActivity;
import com.synomex.R;
import com.synomex.UserCommunicationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScratchJ11Test {
    @Before
    public void setUp() {
        Harness.resetSingletons();
    }

    static void idle(int n) throws Exception {
        for (int i = 0; i < n; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
    }

    static void p(Object o) { System.out.println("XX " + o); }

    static Intent nextIntent() { return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }

    static void dumpDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        p("DIALOG " + d + " " + (d == null ? "" : Chat.texts(d.getWindow().getDecorView())));
    }

    @Test
    public void mainScreen() throws Exception {
        MainActivity main = Chat.signedIn();
        TabLayout tabs = main.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) p("TAB " + tabs.getTabAt(i).getText());
        ViewPager pager = main.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        idle(10);
        p("MAIN " + Chat.texts(main.getWindow().getDecorView()));
        ListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) p("DRAWER " + i + " " + drawer.getAdapter().getItem(i));
        p("HEADER " + Chat.texts(main.findViewById(R.id.user_account_view)));
        try {
            drawer.performItemClick(null, 0, 0);
            idle(5);
            CommonActivity common = Harness.next(main, CommonActivity.class);
            idle(20);
            p("NEW " + Chat.texts(common.getWindow().getDecorView()));
            ListView people = common.findViewById(R.id.peopleList);
            for (int i = 0; i < people.getAdapter().getCount(); i++) {
                Object o = people.getAdapter().getItem(i);
                p("PEOPLE " + i + " " + o + " " + (o instanceof com.synomex.model.UserInfo ? ((com.synomex.model.UserInfo) o).name : ""));
            }
            for (int i = 0; i < people.getAdapter().getCount(); i++) {
                Object o = people.getAdapter().getItem(i);
                if (o instanceof com.synomex.model.UserInfo && "Carol Jones".equals(((com.synomex.model.UserInfo) o).name)) {
                    people.performItemClick(null, i, 0);
                }
            }
            idle(5);
            UserCommunicationActivity chat = Harness.next(common, UserCommunicationActivity.class);
            idle(20);
            p("CAROL " + Chat.texts(chat.getWindow().getDecorView()));
            p("COMMON finishing " + common.isFinishing());
        } catch (Throwable t) { t.printStackTrace(System.out); }
        pager.setCurrentItem(0);
        idle(10);
        RecyclerView list = main.findViewById(R.id.recentChatList);
        for (String name : new String[]{"General", "Sample User"}) {
            try {
                Chat.row(list, name).performLongClick();
                idle(5);
                AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
                ListView lv = d.getListView();
                for (int i = 0; i < lv.getAdapter().getCount(); i++) p("LONG " + name + " " + lv.getAdapter().getItem(i));
                lv.performItemClick(null, 0, 0);
                idle(5);
                p("INFO " + nextIntent());
            } catch (Throwable t) { t.printStackTrace(System.out); }
        }
        try {
            Chat.row(list, "Sample User").performLongClick();
            idle(5);
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            d.getListView().performItemClick(null, 1, 0);
            idle(5);
            dumpDialog();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            idle(20);
            p("AFTER DELETE " + Chat.texts(list));
            Chat.row(list, "General").performLongClick();
            idle(5);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0);
            idle(5);
            dumpDialog();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEUTRAL).performClick();
            idle(20);
            Intent mail = nextIntent();
            p("MAIL " + mail + " " + (mail == null ? "" : mail.getExtras()));
            Chat.row(list, "General").performLongClick();
            idle(5);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
            idle(5);
            dumpDialog();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            idle(40);
            p("AFTER LEAVE " + Chat.texts(list));
        } catch (Throwable t) { t.printStackTrace(System.out); }
    }
}
