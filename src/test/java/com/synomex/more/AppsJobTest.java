/*
 * Robolectric UI tests for the toolbar menu's web apps, the Apps tab, integration command
 * settings, adding an integration and geo-leads. Most tests open MainActivity through the More
 * helpers and click views located by their exact displayed text with find. They then take the
 * activity that More.next reports as started and check the URL or command it carries in its
 * intent. Server-side effects are checked through Harness.server(), and stored commands through
 * IntegrationCommandDAO.
 */
package com.synomex.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.synomex.App;
import com.synomex.CommonActivity;
import com.synomex.ForwardActionActivity;
import com.synomex.GeoLeadAppCompactActivity;
import com.synomex.Harness;
import com.synomex.MainActivity;
import com.synomex.R;
import com.synomex.RecentMentionsCompatActivity;
import com.synomex.WebActivity;
import com.synomex.WebAppActivity;
import com.synomex.constant.AppConstant;
import com.synomex.dao.IntegrationCommandDAO;
import com.synomex.model.AuthenticatedUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The toolbar menu's web apps, the Apps tab, geo-leads. */
@RunWith(RobolectricTestRunner.class)
public class AppsJobTest {
    /**
     * The integration whose stored commands the standup tests count.
     */
    private static final String STANDUP = "5a6000000000000000000003";
    /**
     * The integration whose apps token the server records when its leads command is opened.
     */
    private static final String LEADS = "5a6000000000000000000002";

    /** The first view under root that is a TextView showing exactly that text. */
    private static TextView find(View root, String text) {
        // Depth first: the root is checked before its children, and children in index order. The
        // match is exact, so "View leads" does not match "View leads (2)".
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String url(android.app.Activity web) {
        return web.getIntent().getStringExtra(AppConstant.EXTRA_WEB_URL);
    }

    /** The bots' commands come with the sync after the first; the main screen opened after it lists them. */
    private static MainActivity botsSynced() {
        // The first MainActivity serves only as the context for the DAO lookup while the second
        // sync runs.
        final MainActivity first = More.main();
        App.startSync();
        Harness.waitFor("the bots' commands", () -> IntegrationCommandDAO.getStoredCommands(first, STANDUP, false) != null);
        // A fresh MainActivity is built after the commands are stored, so its Apps tab lists them.
        return org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void theToolbarMenuOpensForYouAndTheTeamsWebApps() {
        MainActivity main = More.main();
        More.tab(main, main.getString(R.string.recent_tab));
        More.menu(main, R.id.menu_overflow);
        CommonActivity menu = More.next(main, CommonActivity.class);
        ListView list = (ListView) menu.findViewById(R.id.favouriteList);
        More.row(list, "Leads");
        WebAppActivity web = More.next(menu, WebAppActivity.class);
        AuthenticatedUser me = AuthenticatedUser.currentUser();
        // The expected URL is Harness.URL, then "/apps/leads/", the user id, a slash and the org
        // id.
        assertEquals(Harness.URL + "/apps/leads/" + me.getUserId() + "/" + me.getOrgID(), url(web));

        More.row(list, menu.getString(R.string.action_for_you));
        More.next(menu, RecentMentionsCompatActivity.class);
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void appsTabOpensAWebAppAndSendsABotCommandToAChat() throws Exception {
        final MainActivity main = botsSynced();
        final View apps = main.findViewById(R.id.viewpager);
        // "(2)" is the badge count shown on the leads command.
        Harness.waitFor("the apps", () -> find(apps, "View leads (2)") != null && find(apps, "Start standup") != null);
        assertTrue(((android.widget.ImageView) apps.findViewById(R.id.headerImageView)).getDrawable() != null);

        find(apps, "View leads (2)").performClick();
        WebAppActivity web = More.next(main, WebAppActivity.class);
        assertEquals(Harness.URL + "/apps/leads/list", url(web));
        // the command's token, fetched and set as the app's token on the server
        Harness.waitFor("the apps token", () -> Harness.server().appsToken(More.DEMO, LEADS) != null);
        // The server is expected to hold the token for DEMO and LEADS, with cmdN "/leads".
        assertEquals("/leads", Harness.server().appsToken(More.DEMO, LEADS).getString("cmdN"));
        // Back goes to the page's nativeWebBackNav, and past the page when it has none
        ShadowWebView page = Shadows.shadowOf((WebView) web.findViewById(R.id.webview));
        // The first Back only evaluates nativeWebBackNav() on the page. A "true" answer means the
        // page handled it, so the activity stays open.
        web.onBackPressed();
        assertTrue(page.getLastEvaluatedJavascript().contains("nativeWebBackNav()"));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(web.isFinishing());
        web.onBackPressed();
        // A "false" answer means the page had nothing to go back to, so the activity finishes.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(web.isFinishing());
        // Polls the server's integration list until it shows a badge count of 0, which is the
        // reset from opening the app.
        Harness.waitFor("the badge reset on the server", () -> {
            try {
                return Harness.server().as(More.DEMO, "getUserMyBeepsIntegrationsV2Rest", new JSONObject()).toString().contains("\"bCnt\":0");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        find(apps, "Start standup").performClick();
        ForwardActionActivity forward = More.next(main, ForwardActionActivity.class);
        // The command text reaches the forward screen as the "extra_fwd_command_msg" extra.
        assertEquals("/standup", forward.getIntent().getStringExtra("extra_fwd_command_msg"));
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void aBadgeOpenedOnAnotherDeviceOfMineGoesHereToo() throws Exception {
        final View apps = More.online().findViewById(R.id.viewpager);
        Harness.waitFor("the badge", () -> find(apps, "View leads (2)") != null);
        // The server acts as DEMO on another device and resets the leads badge. The tab is then
        // expected to show the label without the count.
        Harness.server().as(More.DEMO, "resetIntegrationCommandBadge", new JSONObject().put("intID", "5a6000000000000000000002").put("cNm", "/leads"));
        Harness.waitFor("the badge gone", () -> find(apps, "View leads") != null);
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void aCommandHiddenInTheSettingsLeavesTheAppsTabAndComesBack() {
        final MainActivity main = botsSynced();
        final View apps = main.findViewById(R.id.viewpager);
        Harness.waitFor("the apps", () -> find(apps, "Skip standup") != null);
        // Climbs from the section's title up to the first ancestor that holds the settings button.
        View section = find(apps, "Standup");
        while (section.findViewById(R.id.buttonSetting) == null) {
            section = (View) section.getParent();
        }
        section.findViewById(R.id.buttonSetting).performClick();
        CommonActivity order = More.next(main, CommonActivity.class);
        final RecyclerView commands = (RecyclerView) order.findViewById(R.id.ordering_integration_recycler_view);
        Harness.waitFor("the commands", () -> find(commands, "Skip standup") != null);
        View row = find(commands, "Skip standup");
        // Climbs to the direct child of the RecyclerView, which is the whole row, so that its
        // delete button can be found.
        while (row.getParent() != commands) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.buttonDeleteCommand).performClick();
        Harness.waitFor("the row to go", () -> find(commands, "Skip standup") == null);
        // One of the integration's two commands remains stored after the hide.
        assertEquals(1, IntegrationCommandDAO.getStoredCommands(order, STANDUP, false).size());
        // the screen turned off and on twice keeps it hidden
        Fragment ordering = order.getFragmentManager().findFragmentById(R.id.container);
        // Pausing and resuming twice checks that resuming the fragment does not bring the hidden
        // command back.
        for (int i = 0; i < 2; i++) {
            ordering.onPause();
            ordering.onResume();
        }
        assertEquals(1, IntegrationCommandDAO.getStoredCommands(order, STANDUP, false).size());

        // "+" offers the hidden command again
        More.menu(order, R.id.action_add);
        final View offered = order.findViewById(R.id.container);
        Harness.waitFor("the hidden command", () -> find(offered, "Skip standup") != null);
        View offer = find(offered, "Skip standup");
        // Climbs from the offered command's text to the ancestor holding its checkbox.
        while (offer.findViewById(R.id.checkboxCommand) == null) {
            offer = (View) offer.getParent();
        }
        offer.findViewById(R.id.checkboxCommand).performClick();
        More.menu(order, R.id.menu_done);
        // After re-adding, both commands are stored again.
        assertEquals(2, IntegrationCommandDAO.getStoredCommands(order, STANDUP, false).size());
    }

    @Test
    public void addingAnIntegrationOpensItsSetUpPage() {
        MainActivity main = More.main();
        CommonActivity.startActivity(main, CommonActivity.FragmentType.SHOW_ADD_INTEGRATION);
        CommonActivity add = More.next(main, CommonActivity.class);
        GridView grid = (GridView) add.findViewById(R.id.integrationGrid);
        More.row(grid, "Tracker");
        WebActivity setUp = More.next(add, WebActivity.class);
        AuthenticatedUser me = AuthenticatedUser.currentUser();
        // The URL is the assertion message, so a failure prints it.
        assertTrue(url(setUp), url(setUp).endsWith("/nonauthconfig/55105ca25e4e7cc09126b449/" + me.getOrgID() + "/" + me.getUserId()));
    }

    @Test
    public void geoLeadsListTheLeadsAssignedToMeAndOpenTheirMap() {
        MainActivity main = More.main();
        main.startActivity(new android.content.Intent(main, GeoLeadAppCompactActivity.class));
        GeoLeadAppCompactActivity leads = More.next(main, GeoLeadAppCompactActivity.class);
        final RecyclerView list = (RecyclerView) leads.findViewById(R.id.star_msg_recyclerView);
        Harness.waitFor("the lead", () -> More.texts(list).contains("Lead: Acme Corp, 12 Main Street"));
        // The label is expected to name the user who assigned the lead.
        assertTrue(More.texts(list).contains(leads.getString(R.string.label_assigned_by_xx, "Sample User")));
        find(list, leads.getString(R.string.btn_view)).performClick();
        WebAppActivity map = More.next(leads, WebAppActivity.class);
        assertEquals(Harness.URL + "/apps/task/lead-acme", url(map));
    }
}
