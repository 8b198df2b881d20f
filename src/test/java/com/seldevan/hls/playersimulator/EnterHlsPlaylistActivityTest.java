/*
 * Robolectric tests of the URL entry screen. Go starts HlsClientActivity with the typed URL, and a
 * blank entry shows the url_empty alert and stays on the screen. A launch that carries data
 * forwards once and does not forward again after recreation. The about menu shows the version, and
 * the vendor button opens a browsable http link. After each click, Screen.waitFor is called with
 * an always-true condition and no wait before the resulting state is read.
 */
package com.seldevan.hls.playersimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EnterHlsPlaylistActivityTest {

    /**
     * Port 1 on the loopback address; these tests only inspect the started Intent, and nothing
     * fetches the URL.
     */
    private static final String URL = "http://127.0.0.1:1/a.m3u8";

    private static EnterHlsPlaylistActivity type(String text) {
        // setupActivity takes the activity through create, start and resume.
        EnterHlsPlaylistActivity activity = Robolectric.setupActivity(EnterHlsPlaylistActivity.class);
        ((EditText) activity.findViewById(R.id.editText)).setText(text);
        activity.findViewById(R.id.goButton).performClick();
        Screen.waitFor(() -> true, 0);
        return activity;
    }

    @Test
    public void goOpensThePlayerWithTheTypedUrl() {
        // getNextStartedActivity takes the intent off the shadow's queue, so null means nothing
        // was started.
        Intent started = shadowOf(type(URL)).getNextStartedActivity();
        assertEquals(HlsClientActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.parse(URL), started.getData());
    }

    @Test
    public void blankUrlShowsTheErrorAndStays() {
        // Only spaces, so the entry counts as blank.
        EnterHlsPlaylistActivity activity = type("  ");
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.url_empty), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.waitFor(() -> true, 0);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void launchWithDataGoesStraightToThePlayer() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
        ActivityController<EnterHlsPlaylistActivity> controller = Robolectric.buildActivity(EnterHlsPlaylistActivity.class, launch).setup();
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(HlsClientActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.parse(URL), started.getData());
        controller.recreate(); // e.g. rotated while the player is above it
        // The recreated activity starts nothing, so the forward happens once per launch.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void aboutShowsTheVersion() {
        EnterHlsPlaylistActivity activity = Robolectric.setupActivity(EnterHlsPlaylistActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Screen.waitFor(() -> true, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("About", shadowOf(dialog).getTitle());
        assertEquals("Version 1.0", shadowOf(dialog).getMessage());
    }

    @Test
    public void vendorButtonOpensABrowser() {
        EnterHlsPlaylistActivity activity = Robolectric.setupActivity(EnterHlsPlaylistActivity.class);
        activity.findViewById(R.id.vendorButton).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Only the scheme of the link is checked.
        assertEquals("http", started.getData().getScheme());
    }
}
