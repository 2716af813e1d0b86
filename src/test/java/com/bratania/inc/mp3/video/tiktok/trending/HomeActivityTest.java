/*
 * Launches the app through its launch intent. It checks that the home screen's list has one row
 * for each class named in home_screen_classes, and that tapping the first row starts the class
 * named first.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherOpensHomeAndATapOpensTheListedScreen() {
        Activity home = Host.launch().get();
        assertTrue(home instanceof HomeActivity);
        ListView list = (ListView) home.findViewById(R.id.screens);
        String[] classes = home.getResources().getStringArray(R.array.home_screen_classes);
        assertEquals(classes.length, list.getCount());
        // An empty array leaves no row to tap, so in that case only the row count is checked.
        if (classes.length > 0) {
            shadowOf(list).performItemClick(0);
            assertEquals(classes[0], shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
