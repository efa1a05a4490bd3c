/*
 * Tests StagingStore on the Robolectric application context. A staged entry can be verified and
 * read back while its MIME type and bytes are unchanged. A change to either makes verify throw
 * StagingManifest.Mismatch, and an empty input stream fails without leaving files behind.
 */
package ru.aldaro.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StagingStoreTest {
    private static final byte[] BYTES = "staged".getBytes(StandardCharsets.UTF_8);

    private final Context context = RuntimeEnvironment.getApplication();
    private final StagingStore store = new StagingStore(context);

    @Test
    public void verifyHandsBackTheStagedFileOnlyWhileTypeAndContentMatch() throws Exception {
        String id = store.stage(new ByteArrayInputStream(BYTES), "a.txt", "text/plain").getString("stagedId");
        File file = store.verify(id, "text/plain");
        assertArrayEquals(BYTES, Files.readAllBytes(file.toPath()));
        assertEquals("a.txt", store.read(id).name);

        assertThrows(StagingManifest.Mismatch.class, () -> store.verify(id, "text/html"));
        byte[] changed = BYTES.clone();
        // Flipping the low bit of the first byte keeps the length, so only a content check can
        // catch it.
        changed[0] ^= 1;
        Files.write(file.toPath(), changed);
        assertThrows(StagingManifest.Mismatch.class, () -> store.verify(id, "text/plain"));
    }

    @Test
    public void stagingAnEmptyStreamFailsAndLeavesNothing() {
        assertThrows(IOException.class, () -> store.stage(new ByteArrayInputStream(new byte[0]), "a.txt", "text/plain"));
        // list would give null on a missing folder, so the test also expects the folder itself to
        // exist.
        assertEquals(0, new File(context.getFilesDir(), "upload-staging").list().length);
    }
}
