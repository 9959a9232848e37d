/*
 * Parameterized Robolectric test that opens each screen through the app's own launch helper and
 * checks that it shows its main content. Each row pairs a screen class with a Launch, which signs
 * in and returns the activity that should have started the screen, and a Check on the resulting
 * screen. For each row, the test resets the app singletons, runs the launch, builds the started
 * activity of the expected type through Harness.next, idles the main looper, and then runs the
 * check, provided the screen did not finish at once.
 */
package com.synomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synomex.constant.AppConstant;
import com.synomex.fragment.ChatMessageFragment;
import com.synomex.fragment.ContactInfoFragment;
import com.synomex.fragment.FileTabFragment;
import com.synomex.fragment.NewPostOrNoteMessageFragment;
import com.synomex.fragment.UserProfileFragment;
import com.synomex.model.NavigationDrawerItem;
import com.synomex.model.UserInfo;
import com.synomex.utils.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/** Each screen, opened through the app's own launch path, shows what it is for. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Id of the contact whose user info feeds withContact and the post window launch; her name is
     * expected as "Carol Jones".
     */
    private static final String CAROL = "5a2000000000000000000003";

    interface Launch {
        /**
         * May throw, because the upload launch writes a file.
         */
        Activity from() throws Exception;
    }

    interface Check {
        /**
         * Asserts on the already built and resumed screen; failing assertions fail the row.
         */
        void shows(Activity screen);
    }

    private final Class<? extends Activity> type;
    private final Launch launch;
    private final Check check;

    public ScreensTest(String name, Class<? extends Activity> type, Launch launch, Check check) {
        this.type = type;
        this.launch = launch;
        this.check = check;
    }

    /**
     * "{0}" names each test case after the first element of its row, which is the screen's simple
     * class name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(
                screen(MainActivity.class, () -> {
                    // The signed-in host activity is what the launch helper starts from, so its
                    // started intents are what Harness.next inspects.
                    Activity host = host();
                    MainActivity.launchMainActivity(host);
                    return host;
                }, s -> {
                    TabLayout tabs = s.findViewById(R.id.tabs);
                    assertEquals(s.getString(R.string.recent_tab), tabs.getTabAt(0).getText());
                    assertEquals(s.getString(R.string.people_tab), tabs.getTabAt(1).getText());
                }),
                screen(UserCommunicationActivity.class, () -> {
                    Activity host = host();
                    UserCommunicationActivity.startActivity(host, withContact());
                    return host;
                }, s -> {
                    // The chat page must be the pager's current item, not just one of its pages.
                    assertTrue(((UserCommunicationActivity.SectionPagerAdapter) ((UserCommunicationActivity) s).getViewPager().getAdapter())
                            .getCurrentPrimaryItem() instanceof ChatMessageFragment);
                    assertEquals("Carol Jones", text(s.getActionBar().getCustomView(), R.id.actionBarTitle));
                }),
                screen(WebAppActivity.class, () -> {
                    Activity host = host();
                    WebAppActivity.loadWebPageForURLLocal(host, "index.html", true, true, null);
                    return host;
                }, s -> assertTrue(Shadows.shadowOf((WebView) s.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("/index.html"))),
                screen(WebActivity.class, () -> {
                    Activity host = host();
                    WebActivity.loadWebPageForURL(Harness.URL + "/terms", "Terms", host);
                    return host;
                }, s -> {
                    assertEquals("Terms", ((AppCompatActivity) s).getSupportActionBar().getTitle());
                    assertEquals(Harness.URL + "/terms", Shadows.shadowOf((WebView) s.findViewById(R.id.webview)).getLastLoadedUrl());
                }),
                screen(SettingCompatActivity.class, () -> {
                    // Called only for the sign-in; the plain host activity it returns is not
                    // needed here.
                    host();
                    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
                    ListView drawer = main.findViewById(R.id.left_drawer);
                    // Clicks the drawer entry whose type is Setting, wherever it sits in the list.
                    for (int i = 0; i < drawer.getCount(); i++) {
                        if (((NavigationDrawerItem) drawer.getItemAtPosition(i)).type == BaseActivity.DrawerItem.Setting) {
                            Shadows.shadowOf(drawer).performItemClick(i);
                        }
                    }
                    // Lets the click's posted work run so the settings activity is actually
                    // started from main.
                    ShadowLooper.idleMainLooper();
                    return main;
                }, s -> {
                    assertEquals(s.getString(R.string.title_settings), ((AppCompatActivity) s).getSupportActionBar().getTitle());
                    // Expects exactly 11 entries in the settings list.
                    assertEquals(11, ((ListView) s.findViewById(R.id.settings_list)).getCount());
                }),
                screen(UserProfileActivity.class, () -> {
                    Activity host = host();
                    // Passing null opens the profile of the signed-in user, whose name "Demo User"
                    // the check expects.
                    UserProfileActivity.launchUserProfileActivity(host, null);
                    return host;
                }, s -> {
                    assertTrue(inContainer(s) instanceof UserProfileFragment);
                    assertEquals("Demo User", text(s.getWindow().getDecorView(), R.id.name));
                }),
                screen(ViewContactActivity.class, () -> {
                    Activity host = host();
                    ViewContactActivity.startActivity(host, withContact());
                    return host;
                }, s -> {
                    assertTrue(inContainer(s) instanceof ContactInfoFragment);
                    assertEquals("Carol Jones", text(s.getWindow().getDecorView(), R.id.profile_name_textview));
                }),
                screen(FilesActivity.class, () -> {
                    Activity host = host();
                    Bundle bundle = withContact();
                    // Marks the launch as coming from shared files.
                    bundle.putBoolean("isFromSharedFile", true);
                    FilesActivity.startActivity(host, bundle);
                    return host;
                }, s -> assertTrue(inContainer(s) instanceof FileTabFragment)),
                screen(UploadFileActivity.class, () -> {
                    // The upload screen is started from the chat fragment, so the conversation
                    // screen is opened first and built through Harness.next.
                    Activity host = host();
                    UserCommunicationActivity.startActivity(host, withContact());
                    UserCommunicationActivity chat = Harness.next(host, UserCommunicationActivity.class);
                    Bundle bundle = withContact();
                    File photo = new File(chat.getCacheDir(), "photo.png");
                    try (FileOutputStream out = new FileOutputStream(photo)) {
                        // Writes a real 40×30 PNG into the cache, so the upload preview has an
                        // image to decode.
                        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    bundle.putParcelable("imageUri", Uri.fromFile(photo));
                    ((ChatMessageFragment) chat.getFragmentManager().findFragmentByTag("section:" + R.id.pager + ":0"))
                            .launchUploadFileActivity(110, bundle);
                    // Returns the chat screen, because that activity, not host, starts the upload
                    // screen.
                    return chat;
                }, s -> {
                    assertEquals(s.getString(R.string.title_send_to), ((AppCompatActivity) s).getSupportActionBar().getTitle());
                    assertEquals("Carol Jones", ((AppCompatActivity) s).getSupportActionBar().getSubtitle());
                    assertNotNull(((ImageView) s.findViewById(R.id.upload_preview)).getDrawable());
                }),
                screen(UpdatePostOrNoteMessageCompActivity.class, () -> {
                    Activity host = host();
                    Utility.launchPostOrNoteWindow(host, UserInfo.getUserInfoByTarget(CAROL), 1);
                    return host;
                }, s -> {
                    // Checks the title of a new post, matching the mode passed to
                    // launchPostOrNoteWindow.
                    assertTrue(inContainer(s) instanceof NewPostOrNoteMessageFragment);
                    assertEquals(s.getString(R.string.title_new_post), ((AppCompatActivity) s).getSupportActionBar().getTitle());
                }),
                screen(TermsAndConditionActivity.class, () -> Robolectric.buildActivity(DashboardActivity.class).setup().get(), s -> {
                    assertEquals(s.getString(R.string.setting_terms_of_service), ((AppCompatActivity) s).getSupportActionBar().getTitle());
                    assertEquals(AppConstant.TermOrPrivacy_URLS.TERMS_OF_SERVICES_URL,
                            Shadows.shadowOf((WebView) s.findViewById(R.id.webview)).getLastLoadedUrl());
                }));
    }

    private static Object[] screen(Class<? extends Activity> type, Launch launch, Check check) {
        // Row layout follows the constructor: name for the test label, then the class, the launch
        // and the check.
        return new Object[] {type.getSimpleName(), type, launch, check};
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The fragment shown in the screen's container, platform or support. */
    private static Object inContainer(Activity screen) {
        Object shown = screen.getFragmentManager().findFragmentById(R.id.container);
        // Prefers the platform fragment manager; the support manager is asked only if nothing was
        // found there and the screen supports it.
        return shown != null || !(screen instanceof FragmentActivity) ? shown
                : ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Signs the demo user in; the screens are started from a plain activity. */
    private static Activity host() {
        // Waits for the token, the first sync and the end of the splash state before any screen is
        // launched; the intent it returns is not used.
        Harness.signIn("demo.user@mail.example", "YOUR_PASSWORD_HERE");
        // A bare Activity as the starter keeps the started-activity queue free of anything but the
        // screen under test.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The launch extras of a conversation with Carol, a contact of the signed-in user. */
    private static Bundle withContact() {
        Bundle bundle = new Bundle();
        // The screens read the contact from this extra key.
        bundle.putParcelable("extra_user_details", UserInfo.getUserInfoByTarget(CAROL));
        return bundle;
    }

    @Before
    public void setUp() {
        // Runs before each row, so no singleton, socket or pending work from the previous row's
        // application reaches this one.
        Harness.resetSingletons();
    }

    @Test
    public void opensFromItsLaunchHelper() throws Exception {
        Activity from = launch.from();
        // Fails unless the next started activity is of the expected class; it then builds and
        // resumes that activity.
        Activity screen = Harness.next(from, type);
        // Lets work posted during creation run before the screen's state is checked.
        ShadowLooper.idleMainLooper();
        // Catches screens that give up in onCreate, for example when extras are missing, before
        // their views are checked.
        assertFalse(type.getSimpleName() + " finished at once", screen.isFinishing());
        check.shows(screen);
    }
}
