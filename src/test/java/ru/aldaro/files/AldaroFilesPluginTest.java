/*
 * Drives AldaroFiles.shareBytes through the bridge. The test expects a chooser that wraps the
 * payload as a content URI under the files authority, readable back as the same bytes. It allows
 * only one share at a time, and the share folder must be empty after the answer or after a
 * rejected MIME type.
 */
package ru.aldaro.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.aldaro.app.AppCalls.rejected;
import static ru.aldaro.app.AppCalls.resolved;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.aldaro.app.AppCalls;

@RunWith(RobolectricTestRunner.class)
public class AldaroFilesPluginTest {
    private static final String HELLO = "{\"base64\":\"aGVsbG8=\",\"mimeType\":\"text/plain\",\"name\":\"hi.txt\"}";

    private final AppCalls app = new AppCalls();

    @Test
    public void shareBytesOffersTheFileThroughTheChooserThenRemovesIt() throws Exception {
        CompletableFuture<JSObject> outcome = app.call("AldaroFiles", "shareBytes", HELLO);
        Intent chooser = app.started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("ru.aldaro.app.aldaro.files", uri.getAuthority());
        try (InputStream in = app.activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }

        // The call resolves only once the chooser answers; shared is true and the file is removed
        // even though no data comes back.
        app.answer(Activity.RESULT_OK, null);
        assertTrue(resolved(outcome).getBoolean("shared"));
        assertEquals(0, shareFolder().list().length);
    }

    @Test
    public void shareBytesAllowsOneShareAtATimeAndCountsLeavingTheAppAsShared() throws Exception {
        CompletableFuture<JSObject> outcome = app.call("AldaroFiles", "shareBytes", HELLO);
        // A second call while the first awaits the chooser is refused with IN_PROGRESS rather than
        // queued.
        assertEquals("IN_PROGRESS", rejected(app.call("AldaroFiles", "shareBytes", HELLO)).code);

        // Stopping the activity before the cancel is what makes a cancelled chooser still count as
        // shared.
        app.controller.pause().stop();
        app.answer(Activity.RESULT_CANCELED, null);
        assertTrue(resolved(outcome).getBoolean("shared"));
    }

    @Test
    public void shareBytesRejectsABadMimeTypeAndWritesNothing() throws Exception {
        String json = "{\"base64\":\"aGVsbG8=\",\"mimeType\":\"text plain\",\"name\":\"hi.txt\"}";
        assertEquals("FAILED", rejected(app.call("AldaroFiles", "shareBytes", json)).code);
        String[] left = shareFolder().list();
        // The folder may never have been created, in which case list returns null.
        assertTrue(left == null || left.length == 0);
    }

    private File shareFolder() {
        return new File(app.activity.getCacheDir(), "aldaro-share");
    }
}
