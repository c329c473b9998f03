/*
 * Starts MainActivity under Robolectric with one extra display registered, then checks that
 * startup registers the "Android" JavaScript bridge, loads the bundled start page, creates the
 * PRINTERS table and shows the second-screen presentation.
 */
package com.galvaria.android.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithBridgeStartPagePrintersTableAndSecondScreen() {
        // The display is added before the activity is built, so it is already present while
        // setup() drives the activity through create, start and resume.
        ShadowDisplayManager.addDisplay("w1280dp-h800dp", 2); // 2: Display.TYPE_HDMI (hidden API)
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowWebView web = shadowOf(activity.webView);
        assertTrue(web.getJavascriptInterface("Android") instanceof WebAppInterface);
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        // sqlite_master holds one row per table, so a count of exactly 1 means PRINTERS exists;
        // try-with-resources closes the cursor.
        try (Cursor c = activity.loginDataBaseAdapter.getDatabaseInstance().rawQuery(
                "select name from sqlite_master where type = 'table' and name = ?", new String[]{"PRINTERS"})) {
            assertEquals(1, c.getCount());
        }
        assertTrue(activity.presentation.isShowing());
    }
}
