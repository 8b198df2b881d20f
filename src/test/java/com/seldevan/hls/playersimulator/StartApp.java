/*
 * A single Robolectric run that drives the app the way a user would. It types a URL into the entry
 * screen and presses Go, then starts the player from the intent that Go produced. After letting
 * the looper run for a set time, it prints every panel through Screen's readers, prints the latest
 * toast, and renders the window into a PNG. Settings come from system properties, and the player
 * activity is always taken down through its lifecycle at the end.
 */
package com.seldevan.hls.playersimulator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric plays the host. It launches EnterHlsPlaylistActivity, types -Dhls.url,
 * presses Go, runs the player for -Dhls.seconds (default 20), prints what the screen shows and
 * saves target/player.png. Its name keeps it out of the test run; start it with
 * mvn -q test -Dtest=StartApp -Dhls.url=http://127.0.0.1:PORT/master.m3u8
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartApp {

    /**
     * Uses the host's real clock, so the run lasts at least hls.seconds.
     */
    @Test
    public void start() throws Exception {
        String url = System.getProperty("hls.url", "http://127.0.0.1:8000/master.m3u8");
        // A value that is not a number makes parseDouble throw before anything starts.
        double seconds = Double.parseDouble(System.getProperty("hls.seconds", "20"));

        // setupActivity takes the activity through create, start, resume and visible before the
        // URL is typed.
        EnterHlsPlaylistActivity enter = Robolectric.setupActivity(EnterHlsPlaylistActivity.class);
        ((EditText) enter.findViewById(R.id.editText)).setText(url);
        enter.findViewById(R.id.goButton).performClick();
        // Robolectric records the intent instead of launching the activity, so the player is built
        // from it by hand below.
        Intent intent = shadowOf(enter).getNextStartedActivity();

        ActivityController<HlsClientActivity> player = Robolectric.buildActivity(HlsClientActivity.class, intent);
        // visible() attaches the window, so the decor view gets a size for the screenshot.
        player.create().start().resume().visible();
        // The condition never holds, so this just idles the looper for the full time; the result
        // is ignored.
        Screen.waitFor(() -> false, seconds);

        System.out.println("Player for " + url + " after " + seconds + " s:");
        ViewGroup[] panels = Screen.panels(player.get());
        for (int i = 0; i < panels.length; i++) {
            View panel = panels[i];
            // Panel 0 is the default panel, so only its title is printed.
            if (i == 0) {
                System.out.println("  default panel: " + Screen.title(panel));
                continue;
            }
            // Each stream panel prints as title, border colour, the detail texts and the target
            // duration texts, then its segment row.
            System.out.println("  panel " + Screen.title(panel) + " (border " + Screen.border(panel) + "): "
                    + Screen.texts(panel, R.id.mediaPlaylistDetailView) + ", " + Screen.texts(panel, R.id.targetDurationView));
            StringBuilder row = new StringBuilder("    segments:");
            for (Button b : Screen.segments(panel)) {
                row.append(" [").append(Screen.segment(b)).append("]");
            }
            System.out.println(row);
        }

        System.out.println("  last toast: " + ShadowToast.getTextOfLatestToast());

        // The decor size comes from the w480dp-h800dp qualifiers. A zero size would make
        // createBitmap throw.
        View decor = player.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // GraphicsMode NATIVE makes this draw real pixels instead of an empty bitmap.
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist, or the FileOutputStream cannot be opened.
        File png = new File("target", "player.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getPath());
        // Runs the remaining lifecycle so the player's work is torn down before the test ends.
        player.pause().stop().destroy();
    }
}
