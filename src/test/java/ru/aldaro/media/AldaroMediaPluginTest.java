/*
 * Exercises AldaroMedia end to end through the bridge. It covers the camera permission flow, video
 * capture into a temporary file that is staged and then removed, document picking, release and
 * orphan cleanup. Each staged result is checked by opening a new StagingStore on the same activity
 * and calling verify with the expected MIME type. Staging must therefore persist in the files
 * directory rather than only in the plugin. The helpers write into the staging folder directly to
 * set up entries and orphans.
 */
package ru.aldaro.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.aldaro.app.AppCalls.rejected;
import static ru.aldaro.app.AppCalls.resolved;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.aldaro.app.AppCalls;

@RunWith(RobolectricTestRunner.class)
public class AldaroMediaPluginTest {
    private static final byte[] BYTES = "recorded".getBytes(StandardCharsets.UTF_8);

    private final AppCalls app = new AppCalls();

    @Test
    public void captureVideoWithoutCameraAsksForItAndADenialRejectsAndFreesThePicker() throws Exception {
        CompletableFuture<JSObject> outcome = app.call("AldaroMedia", "captureVideo", "{}");
        // Without a granted camera, the call asks for permission instead of starting the camera;
        // the request code is passed back unchanged below.
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, request.requestedPermissions);

        // Delivers a denial as the system would; the bridge then runs the plugin's permission
        // callback, which is expected to reject with code denied.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("denied", rejected(outcome).code);

        app.call("AldaroMedia", "pickVideo", "{}");
        assertEquals("video/*", app.started().getType());
    }

    @Test
    public void captureVideoStagesWhatTheCameraWroteAndDropsTheTempFile() throws Exception {
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CompletableFuture<JSObject> outcome = app.call("AldaroMedia", "captureVideo", "{\"maxDurationSeconds\":300}");
        Intent camera = app.started();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        // The test expects the requested 300 seconds to be lowered to 120 in the intent.
        assertEquals(120, camera.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // The camera output goes through the media FileProvider, so the test writes BYTES into
        // that URI itself before answering.
        assertEquals("ru.aldaro.media.fileprovider", output.getAuthority());
        try (OutputStream out = app.activity.getContentResolver().openOutputStream(output)) {
            out.write(BYTES);
        }

        // No data intent comes back. The plugin is expected to stage what was written to the
        // output URI as video.mp4 and to leave the aldaro-media cache folder empty.
        app.answer(Activity.RESULT_OK, null);
        JSObject staged = resolved(outcome);
        assertEquals("video.mp4", staged.getString("name"));
        assertEquals(BYTES.length, staged.getLong("size"));
        assertEquals("video/mp4", staged.getString("mimeType"));
        // verify throws on a type or content mismatch, so reaching readAllBytes already shows the
        // entry matches.
        File file = new StagingStore(app.activity).verify(staged.getString("stagedId"), "video/mp4");
        assertArrayEquals(BYTES, Files.readAllBytes(file.toPath()));
        assertEquals(0, new File(app.activity.getCacheDir(), "aldaro-media").list().length);
    }

    @Test
    public void pickFileStagesThePickedDocumentUnderItsNameAndType() throws Exception {
        CompletableFuture<JSObject> outcome = app.call("AldaroMedia", "pickFile", "{\"types\":[\"text/plain\"]}");
        Intent picker = app.started();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertArrayEquals(new String[] { "text/plain" }, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // A second pickFile while the picker is open is refused.
        assertEquals("IN_PROGRESS", rejected(app.call("AldaroMedia", "pickFile", "{}")).code);

        // The app's own FileProvider stands in for another app's documents provider.
        File document = new File(app.activity.getCacheDir(), "aldaro-media/notes.txt");
        // The cache subfolder may not exist yet in a fresh test.
        document.getParentFile().mkdirs();
        Files.write(document.toPath(), BYTES);
        Uri uri = FileProvider.getUriForFile(app.activity, "ru.aldaro.media.fileprovider", document);
        // The chosen document comes back as the intent's data URI. The name and type the test
        // expects, notes.txt and text/plain, are read from that URI.
        app.answer(Activity.RESULT_OK, new Intent().setData(uri));
        JSObject staged = resolved(outcome);
        assertEquals("notes.txt", staged.getString("name"));
        assertEquals("text/plain", staged.getString("mimeType"));
        assertTrue(new StagingStore(app.activity).verify(staged.getString("stagedId"), "text/plain").isFile());
    }

    @Test
    public void pickFileRejectsANonStringTypeAndACancelledPickResolvesCancelled() throws Exception {
        // A number in the types list is rejected with INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", rejected(app.call("AldaroMedia", "pickFile", "{\"types\":[1]}")).code);

        CompletableFuture<JSObject> outcome = app.call("AldaroMedia", "pickFile", "{}");
        // A cancelled pick resolves with cancelled true rather than rejecting.
        app.answer(Activity.RESULT_CANCELED, null);
        assertTrue(resolved(outcome).getBoolean("cancelled"));
    }

    @Test
    public void releaseRemovesAStagedEntryAndRejectsAMalformedId() throws Exception {
        String id = stage().getString("stagedId");
        // After release resolves, the staging folder is empty, so every file the entry left there
        // is gone.
        resolved(app.call("AldaroMedia", "release", "{\"stagedId\":\"" + id + "\"}"));
        assertEquals(0, stagingFolder().list().length);

        // An id with a path prefix is rejected as STAGED_MISMATCH.
        assertEquals("STAGED_MISMATCH", rejected(app.call("AldaroMedia", "release", "{\"stagedId\":\"../" + id + "\"}")).code);
    }

    @Test
    public void cleanupOrphansRemovesOldOrphansOnlyAndRefusesUnder48Hours() throws Exception {
        // The test expects a threshold of 10 hours to be refused with CLEANUP_FAILED.
        assertEquals("CLEANUP_FAILED", rejected(app.call("AldaroMedia", "cleanupOrphans", "{\"olderThanHours\":10}")).code);

        String fresh = stage().getString("stagedId");
        // A random UUID name with no entry behind it is an orphan; dated 72 hours back, it is
        // older than the 48-hour threshold.
        File orphan = new File(stagingFolder(), UUID.randomUUID().toString());
        Files.write(orphan.toPath(), BYTES);
        // 72 hours is 72 * 3600 * 1000 = 259,200,000 ms.
        orphan.setLastModified(System.currentTimeMillis() - 72 * 3600 * 1000L);
        resolved(app.call("AldaroMedia", "cleanupOrphans", "{\"olderThanHours\":48}"));
        assertFalse(orphan.exists());
        // The fresh entry is seconds old, so verify must still pass after the cleanup.
        new StagingStore(app.activity).verify(fresh, "text/plain");
    }

    private JSObject stage() throws Exception {
        // Stages directly through StagingStore, bypassing the plugin, to get a known entry.
        return new StagingStore(app.activity).stage(new ByteArrayInputStream(BYTES), "a.txt", "text/plain");
    }

    private File stagingFolder() {
        return new File(app.activity.getFilesDir(), "upload-staging");
    }
}
