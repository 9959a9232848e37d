/*
 * Checks that a first start of the launcher activity, after the per-test singleton reset, starts
 * the terms screen.
 */
package com.synomex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        Harness.resetSingletons();
    }

    @Test
    public void firstStartShowsTheTerms() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Robolectric records the intent the dashboard started during setup instead of launching
        // it.
        Intent next = Shadows.shadowOf(dashboard).getNextStartedActivity();
        assertEquals(TermsAndConditionActivity.class.getName(), next.getComponent().getClassName());
    }
}
