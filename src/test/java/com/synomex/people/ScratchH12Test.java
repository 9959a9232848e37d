package com.synomex.people;

import android.content.Context;

import com.synomex.App;
import com.synomex.Harness;
import com.synomex.MainActivity;
import com.synomex.dao.AppConfigsDAO;
import com.synomex.model.AuthenticatedUser;
import com.synomex.service.AppConfigManager;
import com.synomex.socketio.SocketIOFactory;
import com.synomex.synchronizer.LoginClientEvent;
import com.synomex.synchronizer.MainSynchronizer;
import com.synomex.synchronizer.SyncOSClientEvent;
import com.synomex.synchronizer.SynchronizerBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchH12Test {
    @Before
    public void setUp() {
        Harness.resetSingletons();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        com.synomex.utils.LogUtility.isLogEnable = true;
    }

    static void signIn(String email, String pw) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(com.synomex.DashboardActivity.class).setup();
        final Object[] r = new Object[2];
        SyncOSClientEvent os = new SyncOSClientEvent(ctx, email, "demodomain");
        os.setListener((e, p, ev) -> { r[0] = e == null ? p : e; });
        os.fire();
        Harness.waitFor("syncOS", () -> r[0] != null);
        AppConfigsDAO.addOrUpdateAppConfigItem((JSONObject) r[0]);
        LoginClientEvent login = new LoginClientEvent(ctx, email, pw);
        login.setDomain("demodomain");
        login.setListener((e, p, ev) -> { r[1] = e == null ? p : e; });
        login.fire();
        Harness.waitFor("login", () -> r[1] != null);
        System.out.println("LOGIN " + r[1]);
        SocketIOFactory.getInstance().retryConnect();
        MainSynchronizer.sharedInstance().sync(SynchronizerBase.ExecutionMode.HEAVY);
        Harness.waitFor("sync", () -> !MainSynchronizer.sharedInstance().isSyncInProgress() && AuthenticatedUser.currentUser().getLastSyncMessageDate() > 0);
    }

    static void clickMenu(android.app.Activity a, int id) {
        android.support.v7.widget.Toolbar tb = (android.support.v7.widget.Toolbar) a.findViewById(com.synomex.R.id.toolbar);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        for (int i = 0; i < tb.getMenu().size(); i++) System.out.println("MENU " + i + " " + tb.getMenu().getItem(i) + " " + tb.getMenu().getItem(i).getItemId() + " want " + id + " t=" + System.currentTimeMillis());
        android.view.MenuItem item = tb.getMenu().findItem(id);
        System.out.println("SEL " + a.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    static void clickRow(android.widget.ListView list, String text) {
        android.widget.ListAdapter ad = list.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            android.view.View v = ad.getView(i, null, list);
            if (v != null && hasText(v, text)) { v.performClick(); return; }
        }
        throw new AssertionError("no row " + text + " in " + ad.getCount());
    }

    static boolean hasText(android.view.View v, String text) {
        if (v instanceof android.widget.TextView) return text.equals(((android.widget.TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) if (hasText(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void createGroup() throws Exception {
        signIn("demo.user@mail.example", "YOUR_PASSWORD_HERE");
        Context ctx = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowApplication sa = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
        while (sa.getNextStartedActivity() != null) { }
        com.synomex.CommonActivity nm = Robolectric.buildActivity(com.synomex.CommonActivity.class,
            new android.content.Intent(ctx, com.synomex.CommonActivity.class).putExtra(com.synomex.CommonActivity.FRAGMENT_ID, 9)).setup().get();
        nm.findViewById(com.synomex.R.id.new_group_layout).performClick();
        com.synomex.CommonActivity create = Harness.next(nm, com.synomex.CommonActivity.class);
        System.out.println("FIN0 " + create.isFinishing());
        ((android.widget.EditText) create.findViewById(com.synomex.R.id.editText)).setText("Launch");
        create.findViewById(com.synomex.R.id.addMember).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.widget.ListView picker = (android.widget.ListView) create.findViewById(com.synomex.R.id.multi_choice_list);
        Harness.waitFor("people", () -> picker.getAdapter() != null && picker.getAdapter().getCount() > 0);
        System.out.println("FIN1 " + create.isFinishing());
        clickRow(picker, "Sample User");
        com.synomex.adapter.AddGroupMemberAdapter ad = (com.synomex.adapter.AddGroupMemberAdapter) picker.getAdapter();
        System.out.println("CHECKED " + ad.getCheckedItemList() + " count " + ad.getCount() + " stack " + create.getFragmentManager().getBackStackEntryCount());
        clickMenu(create, com.synomex.R.id.menu_done);
        org.robolectric.Shadows.shadowOf(create).resetIsFinishing();
        create.getFragmentManager().popBackStackImmediate();
        clickMenu(create, com.synomex.R.id.menu_create);
        Harness.waitFor("main", () -> { android.content.Intent n = org.robolectric.Shadows.shadowOf(create).peekNextStartedActivity(); return n != null && n.getComponent().getClassName().endsWith("MainActivity"); });
        System.out.println("NEXT " + org.robolectric.Shadows.shadowOf(create).getNextStartedActivity());
        System.out.println("GROUPS " + Harness.server().as(AuthenticatedUser.currentUser().getUserId(), "getUserGroupsV2", new JSONObject()));
    }

    @Test
    public void scratch() throws Exception {
        signIn("demo.user@mail.example", "YOUR_PASSWORD_HERE");
        System.out.println("USER " + AuthenticatedUser.currentUser().getUserId());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MAIN " + main);
    }

    @Test
    public void createBroadcastWithIcon() throws Exception {
        signIn("demo.user@mail.example", "YOUR_PASSWORD_HERE");
        Context ctx = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowApplication sa = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
        while (sa.getNextStartedActivity() != null) { }
        com.synomex.CommonActivity create = Robolectric.buildActivity(com.synomex.CommonActivity.class,
            new android.content.Intent(ctx, com.synomex.CommonActivity.class).putExtra(com.synomex.CommonActivity.FRAGMENT_ID, 3)).setup().get();
        ((android.widget.EditText) create.findViewById(com.synomex.R.id.editText)).setText("News");
        create.findViewById(com.synomex.R.id.thumbnail_icon).performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        android.content.Intent pick = org.robolectric.Shadows.shadowOf(create).getNextStartedActivityForResult().intent;
        System.out.println("PICK " + pick);
        java.io.File png = new java.io.File(ctx.getCacheDir(), "pic.png");
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(png)) { bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
        org.robolectric.Shadows.shadowOf(create).receiveResult(pick, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(png)));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        clickMenu(create, com.synomex.R.id.menu_create);
        for (int k = 0; k < 30; k++) { org.robolectric.shadows.ShadowLooper.idleMainLooper(); Thread.sleep(100); }
        System.out.println("GROUPS0 " + Harness.server().as(AuthenticatedUser.currentUser().getUserId(), "getUserGroupsV2", new JSONObject()));
        Harness.waitFor("icon", () -> Harness.server().as(AuthenticatedUser.currentUser().getUserId(), "getUserGroupsV2", new JSONObject()).toString().contains("groupProfileImage"));
        System.out.println("GROUPS " + Harness.server().as(AuthenticatedUser.currentUser().getUserId(), "getUserGroupsV2", new JSONObject()));
    }
}
