/*
 * Stages streams as private files under files/upload-staging, where each UUID-named data file gets
 * an id.json manifest. stage copies the stream with a 256 MiB cap, hashes it and publishes the
 * manifest; verify reloads the manifest and checks it against the file; release deletes all three
 * possible files, and cleanup deletes entries past an age. stage, release and cleanup are
 * synchronized, while read and verify are not.
 */
package ru.aldaro.media;

import android.content.Context;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stores staged files in app-private storage, each with a JSON manifest that
 * is checked before the file is handed out.
 */
public final class StagingStore {
    private static final long MAX_BYTES = 256L * 1024 * 1024;
    private final File root;

    public StagingStore(Context context) {
        root = new File(context.getFilesDir(), "upload-staging");
    }

    private void ensureRoot() throws IOException {
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("STAGING_FAILED");
    }

    public synchronized JSObject stage(InputStream input, String rawName, String mimeType)
        throws Exception {
        ensureRoot();
        String id = UUID.randomUUID().toString();
        File file = StagingManifest.privateFile(root, id);
        try {
            long total = 0;
            try (OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                for (int count; (count = input.read(buffer)) != -1;) {
                    total += count;
                    // The count is checked before each write, so no more than 256 MiB reach the
                    // disk; the first byte past the cap aborts, and the catch releases the partial
                    // file.
                    if (total > MAX_BYTES) throw new IOException("TOO_LARGE");
                    output.write(buffer, 0, count);
                }
            }
            if (total == 0) throw new IOException("EMPTY_FILE");
            // Backslashes, slashes, control characters and double quotes become underscores; for
            // example a/b"c becomes a_b_c.
            String name = rawName == null ? "media" : rawName.replaceAll("[\\\\/\\r\\n\\x00-\\x1f\"]", "_");
            if (name.isBlank()) name = "media";
            if (name.length() > 240) name = name.substring(0, 240);
            JSONObject manifest = new JSONObject();
            manifest.put("name", name);
            manifest.put("size", total);
            manifest.put("mimeType", mimeType);
            manifest.put("sha256", StagingManifest.sha256(file));
            manifest.put("createdAt", System.currentTimeMillis());
            manifest.put("consumed", false);
            // The manifest is written to a temp file, synced, then renamed, so a reader sees
            // either no id.json or a complete one.
            File temporary = new File(root, id + ".json.tmp");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            if (!temporary.renameTo(new File(root, id + ".json"))) throw new IOException("STAGING_FAILED");
            JSObject result = new JSObject();
            result.put("stagedId", id);
            result.put("name", name);
            result.put("size", total);
            result.put("mimeType", mimeType);
            return result;
        } catch (Exception error) {
            // Any failure deletes the data, manifest and temp file before rethrowing, so no
            // half-staged id survives; if release itself throws, its exception replaces the
            // original.
            release(id);
            throw error;
        }
    }

    public StagingManifest read(String id) throws StagingManifest.Mismatch {
        try {
            StagingManifest.requireId(id);
            File manifest = new File(root, id + ".json");
            // The canonical check rejects a manifest reached through a link, and the 16 KiB cap
            // bounds how much is read into memory.
            if (
                !manifest.getCanonicalFile().equals(new File(root.getCanonicalFile(), id + ".json")) ||
                !manifest.isFile() ||
                manifest.length() > 16 * 1024
            ) throw new StagingManifest.Mismatch();
            JSONObject object = new JSONObject(readJson(manifest));
            return new StagingManifest(
                object.getString("name"),
                object.getLong("size"),
                object.getString("mimeType"),
                object.getString("sha256"),
                object.getLong("createdAt"),
                object.getBoolean("consumed")
            );
        } catch (Exception error) {
            // Missing keys, bad JSON and I/O errors all collapse into Mismatch.
            throw new StagingManifest.Mismatch();
        }
    }

    public File verify(String id, String mimeType) throws StagingManifest.Mismatch {
        try {
            return read(id).verify(root, id, mimeType);
        } catch (Exception error) {
            throw new StagingManifest.Mismatch();
        }
    }

    /**
     * Files that don't exist are skipped, so release on a partly staged id still succeeds; an
     * invalid id throws Mismatch before anything is deleted.
     */
    public synchronized void release(String id) throws IOException {
        delete(StagingManifest.privateFile(root, id));
        delete(new File(root, id + ".json"));
        delete(new File(root, id + ".json.tmp"));
    }

    private static void delete(File file) throws IOException {
        if (file.exists() && !file.delete()) throw new IOException("CLEANUP_FAILED");
    }

    private static String readJson(File file) throws IOException {
        try (
            InputStream input = new FileInputStream(file);
            ByteArrayOutputStream output = new ByteArrayOutputStream()
        ) {
            byte[] buffer = new byte[4096];
            for (int count; (count = input.read(buffer)) != -1;) {
                output.write(buffer, 0, count);
            }
            return output.toString("UTF-8");
        }
    }

    public synchronized void cleanup(double maxAgeHours) throws IOException {
        // Ages under 48 hours, NaN and infinities are rejected.
        if (!Double.isFinite(maxAgeHours) || maxAgeHours < 48) throw new IOException("INVALID_ARGUMENT");
        File[] files = root.listFiles();
        if (files == null) return;
        // Example: 48 hours gives a cutoff 172,800,000 ms before now.
        long cutoff = System.currentTimeMillis() - (long) (maxAgeHours * 3600000);
        for (File file : files) {
            // Data, manifest and temp files all map to their id by the text before the first dot,
            // so one id can be visited up to three times; after a release, later visits of that id
            // delete nothing.
            String id = file.getName().split("\\.")[0];
            try {
                // Names that aren't UUIDs throw Mismatch and are skipped, while a CLEANUP_FAILED
                // from release escapes and ends the loop.
                StagingManifest.requireId(id);
                long createdAt;
                try {
                    createdAt = read(id).createdAt;
                } catch (StagingManifest.Mismatch ignored) {
                    // Without a readable manifest, the file's own modification time is used, so
                    // orphaned data or temp files still age out.
                    createdAt = file.lastModified();
                }
                if (createdAt < cutoff) release(id);
            } catch (StagingManifest.Mismatch ignored) {}
        }
    }
}
