/*
 * Drives the app from the launcher activity through the config wait and the terms to the sign-in
 * screen, checking each screen's texts and saving its picture. `show` runs pending main-looper
 * work, then `collect` walks the decor view tree depth-first. `show` then draws the tree onto a
 * white bitmap and writes it as PNG into a screenshots folder found from the location of the
 * compiled test classes. `Harness` supplies the singleton reset, the polling wait and the
 * next-screen lookup.
 */
package com.synomex;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synomex.service.AppConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** The README's start: the launcher through App against the replacement server, its first screens printed and saved as PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {

    @Test
    public void startShowsTheTermsThenTheSignIn() throws Exception {
        // Drops singletons left by an earlier test before the launcher builds them again.
        Harness.resetSingletons();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The terms screen is expected only once the app config request has succeeded, so the test
        // polls for that first.
        Harness.waitFor("the app config (syncOS)", AppConfigManager::isAppConfigsApiSuccess);
        TermsAndConditionActivity terms = Harness.next(dashboard, TermsAndConditionActivity.class);
        // `List.contains` compares whole elements, so one visible text must be exactly "Accept"
        // after trimming, not merely contain it.
        assertTrue(show(terms, "start-1-terms").contains("Accept"));
        terms.findViewById(R.id.accept_button).performClick();
        SignupAppCompActivity signIn = Harness.next(terms, SignupAppCompActivity.class);
        // The button label is read from the string resource, so the check does not depend on the
        // device language.
        assertTrue(show(signIn, "start-2-sign-in").contains(signIn.getString(R.string.btn_text_continue)));
    }

    /** Prints the screen's visible texts and saves its picture under the build dir's screenshots/; returns the texts. */
    static List<String> show(Activity activity, String name) throws Exception {
        // Runs posted layout and UI work first, so the texts and sizes read below are current.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("Screen " + activity.getClass().getSimpleName() + ": " + texts);
        // The size comes from the laid-out decor view: 360dp by 640dp at xhdpi (2x) gives 720 by
        // 1280 pixels; a zero size would make `createBitmap` throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // A white fill first, so areas the views leave transparent come out white in the PNG.
        new Canvas(bitmap).drawColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        // <build dir>/screenshots: target/screenshots, or beside the test classes of a -Dbuild.dir build
        File classes = new File(ClassLoader.getSystemResource("com/synomex/StartAppTest.class").toURI()).getParentFile().getParentFile().getParentFile();
        // `classes` is the class file's third parent (synomex, com, then the classes root), so its
        // parent is the build dir, e.g. `target/test-classes` gives `target/screenshots`.
        File dir = new File(classes.getParentFile(), "screenshots");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // The quality argument has no effect for PNG, which is lossless; the assertion fails
            // the test if encoding fails.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Picture: " + file.getAbsolutePath());
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // `isShown` is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field reports its hint instead, so blank inputs still list what they ask
            // for.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            // The hint can be null, and whitespace-only texts are dropped.
            if (shown != null && shown.toString().trim().length() > 0) {
                texts.add(shown.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
