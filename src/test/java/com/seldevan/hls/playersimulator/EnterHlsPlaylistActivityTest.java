package com.seldevan.hls.playersimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EnterHlsPlaylistActivityTest {

    @Test
    public void goOpensThePlayerWithTheTypedUrl() {
        EnterHlsPlaylistActivity activity = Robolectric.setupActivity(EnterHlsPlaylistActivity.class);
        ((EditText) activity.findViewById(R.id.editText)).setText("http://127.0.0.1:1/a.m3u8");
        activity.goPressed(null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HlsClientActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.parse("http://127.0.0.1:1/a.m3u8"), started.getData());
    }
}
