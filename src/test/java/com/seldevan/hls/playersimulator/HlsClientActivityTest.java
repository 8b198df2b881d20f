/*
 * Robolectric tests of the player screen against a local Origin server. The tests build master and
 * media playlists that serve stub TS segments, open HlsClientActivity on a URL, and read panels,
 * segment buttons, dialogs and toasts through the Screen helpers. Panels and buttons appear
 * asynchronously, so the helpers poll with Screen.waitFor before asserting. After each test the
 * activity is paused, stopped and destroyed, and the origin is closed. The cases cover variant
 * panels, info dialogs, segment colours, variant switching, events that arrive before their panel
 * exists, preview playback, fetch and parse failures, no network, the keep-screen-on switch,
 * recreation, and stopping the client thread.
 */
package com.seldevan.hls.playersimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import hls.client.HlsEvent;
import testsupport.Origin;
import testsupport.Ts;

@RunWith(RobolectricTestRunner.class)
public class HlsClientActivityTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own origin, and close shuts
     * it down.
     */
    private final Origin origin;
    private ActivityController<HlsClientActivity> player;

    public HlsClientActivityTest() throws Exception {
        origin = new Origin();
    }

    @After
    public void close() {
        // Skipped when the activity is already destroyed, so the lifecycle calls are not repeated.
        if (player != null && !player.get().isDestroyed()) {
            player.pause().stop().destroy();
        }
        origin.close();
    }

    private HlsClientActivity open(String url) {
        // setup takes the activity to resumed and visible.
        player = Robolectric.buildActivity(HlsClientActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
        return player.get();
    }

    /** A master playlist: low (60000, 160x90) and high (120000) variants of the stub's four segments each. */
    private String master() throws Exception {
        // Both variants get target duration 2 and four two-second segments, served from stub files
        // of the same names.
        for (String v : new String[] {"low", "high"}) {
            String[] lines = {"#EXTM3U", "#EXT-X-TARGETDURATION:2"};
            for (int i = 0; i < 4; i++) {
                origin.put("/" + v + "_" + i + ".ts", "video/MP2T", Ts.stub(v + "_" + i + ".ts"));
                lines = append(lines, "#EXTINF:2,", v + "_" + i + ".ts");
            }
            origin.playlist("/" + v + ".m3u8", append(lines, "#EXT-X-ENDLIST"));
        }
        // Returns the URL to open. The low variant carries RESOLUTION and CODECS and the high one
        // only BANDWIDTH, which is why its video size is null.
        return origin.playlist("/master.m3u8", "#EXTM3U",
                "#EXT-X-STREAM-INF:BANDWIDTH=60000,RESOLUTION=160x90,CODECS=\"avc1.42c00b\"", "low.m3u8",
                "#EXT-X-STREAM-INF:BANDWIDTH=120000", "high.m3u8");
    }

    private static String[] append(String[] lines, String... more) {
        // Copies into a larger array, so the input arrays are left unchanged.
        String[] all = Arrays.copyOf(lines, lines.length + more.length);
        System.arraycopy(more, 0, all, lines.length, more.length);
        return all;
    }

    /** A media playlist (target duration 1) whose segments are served with the given bodies; null is a 404. */
    private String media(byte[]... segments) {
        String[] lines = {"#EXTM3U", "#EXT-X-TARGETDURATION:1"};
        for (int i = 0; i < segments.length; i++) {
            if (segments[i] != null) {
                origin.put("/" + i + ".ts", "video/MP2T", segments[i]);
            }
            // Every index is listed, including those with no body.
            lines = append(lines, "#EXTINF:1,", i + ".ts");
        }
        return origin.playlist("/media.m3u8", append(lines, "#EXT-X-ENDLIST"));
    }

    private ViewGroup[] panels(int count) {
        // Fails the test if the panel count never reaches count within the wait.
        assertTrue(Screen.waitFor(() -> Screen.panels(player.get()).length == count, 10));
        return Screen.panels(player.get());
    }

    private Button[] segments(View panel, int count) {
        assertTrue(Screen.waitFor(() -> Screen.segments(panel).length == count, 10));
        return Screen.segments(panel);
    }

    private static Dialog latestDialog() {
        Screen.waitFor(() -> true, 0);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void masterPlaylistShowsAPanelPerVariant() throws Exception {
        HlsClientActivity activity = open(master());
        // The master header comes first, then one panel per variant in playlist order.
        ViewGroup[] panels = panels(3);
        assertEquals("Master playlist with 2 variants", Screen.title(panels[0]));
        assertEquals("low.m3u8", Screen.title(panels[1]));
        assertEquals("high.m3u8", Screen.title(panels[2]));
        // Thousands are grouped with a dot, so 120000 shows as 120.000.
        assertTrue(Screen.waitFor(() -> Screen.texts(panels[2], R.id.mediaPlaylistDetailView).equals("Bandwidth 120.000 bit/s"), 5));
        StreamVariant low = (StreamVariant) activity.getQualities().get(origin.url("/low.m3u8"));
        assertEquals(60000, low.getBandwidth());
        assertEquals("160x90", low.getVideoSize().toString());
        assertNull(((StreamVariant) activity.getQualities().get(origin.url("/high.m3u8"))).getVideoSize());
    }

    @Test
    public void infoButtonListsTheOtherAttributes() throws Exception {
        open(master());
        View low = panels(3)[1];
        assertTrue(Screen.waitFor(() -> !Screen.texts(low, R.id.mediaPlaylistDetailView).isEmpty(), 5));
        low.findViewById(R.id.infoButton1).performClick();
        List<String> texts = Screen.texts(latestDialog().getWindow().getDecorView());
        // The dialog lists the URI and every attribute except BANDWIDTH, which the detail view
        // already shows.
        assertTrue(texts.toString(), texts.containsAll(List.of("low.m3u8", "RESOLUTION=160x90", "CODECS=\"avc1.42c00b\"")));
        assertFalse(texts.toString(), texts.contains("BANDWIDTH=60000"));
    }

    @Test
    public void mediaPlaylistShowsItsTargetDurationThenResolves() {
        open(media());
        ViewGroup[] panels = panels(2);
        assertEquals("Media playlist, target duration 1 s", Screen.title(panels[0]));
        assertEquals(origin.url("/media.m3u8"), Screen.title(panels[1]));
        // The header first names the target duration and changes once the playlist is resolved.
        assertTrue(Screen.waitFor(() -> Screen.title(Screen.panels(player.get())[0]).equals("Media playlist resolved"), 5));
        assertTrue(Screen.waitFor(() -> Screen.texts(panels[1], R.id.targetDurationView).equals("TD 1 s"), 5));
    }

    @Test
    public void segmentsBecomeGreenOrRedButtons() throws Exception {
        byte[] ccError = Ts.stub("low_0.ts");
        ccError[10 * 188 + 3] ^= 0x01; // counter of packet 10 off by one
        open(media(Ts.stub("low_0.ts"), ccError, new byte[100], null));
        Button[] buttons = segments(panels(2)[1], 4);
        String[] shown = Arrays.stream(buttons).map(Screen::segment).toArray(String[]::new);
        // Segment 1 is red for its continuity errors, segment 2 is a body of 100 zero bytes, and
        // segment 3 is a 404.
        assertEquals("[0 green, 1 red, 2 red, 3 red]", Arrays.toString(shown));

        buttons[1].performClick();
        List<String> lines = Screen.texts(latestDialog().getWindow().getDecorView());
        // A single wrong counter is counted twice: once where the sequence reaches packet 10 and
        // once where it leaves it.
        assertTrue(lines.toString(), lines.contains("TS segment, continuity errors: 2"));
        buttons[3].performClick();
        TextView failed = Screen.all(latestDialog().getWindow().getDecorView(), TextView.class).stream()
                .filter(t -> t.getText().toString().equals("Download failed")).findFirst().get();
        // The failure line is found by its text and must be drawn in red.
        assertEquals(Color.RED, failed.getCurrentTextColor());
    }

    @Test
    public void fastDownloadsSwitchToTheHigherVariant() throws Exception {
        open(master());
        ViewGroup[] panels = panels(3);
        // Low segments are downloaded and green; the high panel lists its segments without
        // downloading them, so they are disabled.
        assertEquals("[0 green, 1 green, 2 green, 3 green]", Arrays.toString(Arrays.stream(segments(panels[1], 4)).map(Screen::segment).toArray()));
        assertEquals("[0 disabled, 1 disabled, 2 disabled, 3 disabled]", Arrays.toString(Arrays.stream(segments(panels[2], 4)).map(Screen::segment).toArray()));
        // After the switch the high border is blue and the low one is back to dark gray.
        assertTrue(Screen.waitFor(() -> Screen.border(panels[2]).equals("blue") && Screen.border(panels[1]).equals("dark gray"), 5));
        assertEquals("Switching to Bandwidth 120.000 bit/s", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void endedPlaylistIsBlueEvenWhenItsEventsComeBeforeItsPanelExists() throws Exception {
        List<Runnable> fetch = new ArrayList<>();
        // Background tasks are queued in a list instead of run, so the test decides when the fetch
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(fetch::add);
        HlsClientActivity activity = open(media());
        // Reset so that later tasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        fetch.forEach(Runnable::run);
        // Only the fetch's result runs on the main looper, which starts the client; the looper
        // then stays still until the client has reported the ended playlist, so the panel's
        // fragment is created only after the border events.
        while (activity.session == null && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        CountDownLatch ended = new CountDownLatch(1);
        activity.session.addListener(e -> {
            if (((HlsEvent) e).getType() == 103) {
                ended.countDown();
            }
        });
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        synchronized (activity.session) { // fireEvent holds it until every listener has run
            ViewGroup panel = panels(2)[1];
            assertTrue(Screen.waitFor(() -> Screen.border(panel).equals("blue"), 5));
        }
    }

    @Test
    public void segmentDialogPlaysThePreviewAndDismissDeletesTheFile() throws Exception {
        HlsClientActivity activity = open(media(Ts.stub("low_0.ts")));
        segments(panels(2)[1], 1)[0].performClick();
        AlertDialog choice = (AlertDialog) latestDialog();
        List<String> lines = Screen.texts(choice.getWindow().getDecorView());
        // 9.588 is 9588 bytes with a dot grouping, which is 51 packets of 188.
        assertTrue(lines.toString(), lines.containsAll(List.of("Segment 0", "Size 9.588 bytes", "TS segment, continuity errors: 0")));

        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog preview = (AlertDialog) latestDialog();
        assertTrue(preview != choice);
        // Confirming writes the segment to the cache directory as 0.ts for the preview.
        File file = new File(activity.getCacheDir(), "0.ts");
        assertEquals(9588, file.length());
        VideoView video = Screen.all(preview.getWindow().getDecorView(), VideoView.class).get(0);
        // Calls the VideoView's error listener directly to act as a playback failure.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        assertEquals("Playback error", ShadowToast.getTextOfLatestToast());
        preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        latestDialog();
        // Closing the preview deletes the cached file.
        assertFalse(file.exists());
    }

    @Test
    public void notAPlaylistShowsTheFetchErrorAndDismissCloses() {
        // A text/html page is served where a playlist is expected.
        HlsClientActivity activity = open(origin.put("/page.html", "text/html", "<html/>".getBytes()));
        assertTrue(Screen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error fetching the playlist", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        latestDialog();
        // Dismissing the error finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unparsablePlaylistShowsResolveFailed() {
        open(origin.playlist("/bad.m3u8", "#EXTM3U", "#EXT-X-VERSION:9"));
        // The failure appears in the header title, not in a dialog.
        assertTrue(Screen.waitFor(() -> Screen.title(Screen.panels(player.get())[0]).equals("Could not resolve the playlist"), 5));
    }

    @Test
    public void noNetworkShowsNoConnection() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, no session is created.
        shadowOf(cm).setActiveNetworkInfo(null);
        open(origin.url("/none.m3u8"));
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertEquals("No network connection", shadowOf(dialog).getMessage());
        assertNull(player.get().session);
    }

    @Test
    public void sleepSwitchTogglesKeepScreenOn() {
        HlsClientActivity activity = open(origin.url("/none.m3u8"));
        // Each click flips the flag, starting from off.
        for (boolean on : new boolean[] {true, false, true}) {
            shadowOf(activity).clickMenuItem(R.id.sleepSwitch);
            assertEquals(on, (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        }
    }

    @Test
    public void recreatingKeepsOnePanelPerVariant() throws Exception {
        open(master());
        panels(3);
        player.recreate();
        // The always-false condition waits the full 1.5, so any extra panels would have had time
        // to appear.
        Screen.waitFor(() -> false, 1.5);
        assertEquals(3, Screen.panels(player.get()).length);
        assertEquals("high.m3u8", Screen.title(Screen.panels(player.get())[2]));
    }

    @Test
    public void stoppingTheScreenStopsTheClient() throws Exception {
        HlsClientActivity activity = open(master());
        assertTrue(Screen.waitFor(() -> activity.session != null, 5));
        // The session is the client thread; it is kept here so it can be joined after the field is
        // cleared.
        Thread client = activity.session;
        player.pause().stop();
        // Stopping clears session at once, and the thread must end within five seconds.
        assertNull(activity.session);
        client.join(5000);
        assertFalse(client.isAlive());
    }
}
