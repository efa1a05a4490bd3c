/*
 * Holds one staged file's metadata and checks it against disk. requireId admits only canonical
 * UUID strings, privateFile resolves an id to a direct child of the root, and verify also demands
 * an unconsumed, non-empty file whose type, length and SHA-256 match the manifest; each failed
 * check throws the same Mismatch.
 */
package ru.aldaro.media;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/** Copy of a staged file's metadata, loaded from app-private storage. */
public final class StagingManifest {
    /**
     * Always carries STAGED_MISMATCH, so callers learn only that some check failed.
     */
    public static final class Mismatch extends IOException {
        public Mismatch() {
            super("STAGED_MISMATCH");
        }
    }

    public final String name, mimeType, sha256;
    public final long size, createdAt;
    public final boolean consumed;

    public StagingManifest(
        String name,
        long size,
        String mimeType,
        String sha256,
        long createdAt,
        boolean consumed
    ) {
        this.name = name;
        this.size = size;
        this.mimeType = mimeType;
        this.sha256 = sha256;
        this.createdAt = createdAt;
        this.consumed = consumed;
    }

    public static String requireId(String id) throws Mismatch {
        try {
            // The round trip rejects strings that UUID accepts but prints differently, such as
            // uppercase hex or unpadded groups like 1-1-1-1-1, and so rejects any text holding a
            // path separator.
            if (id == null || !UUID.fromString(id).toString().equals(id)) throw new Mismatch();
            return id;
        } catch (IllegalArgumentException error) {
            throw new Mismatch();
        }
    }

    public static File privateFile(File root, String id) throws IOException {
        File file = new File(root, requireId(id));
        // After links are resolved, the file must still sit directly in the root under the same
        // name.
        if (
            !file.getCanonicalFile().equals(new File(root.getCanonicalFile(), id)) ||
            !file.getCanonicalFile().getParentFile().equals(root.getCanonicalFile())
        ) throw new Mismatch();
        return file;
    }

    public File verify(File root, String id, String expectedType) throws IOException {
        File file = privateFile(root, id);
        if (
            consumed ||
            size <= 0 ||
            !mimeType.equals(expectedType) ||
            !file.isFile() ||
            file.length() != size ||
            !sha256(file).equals(sha256)
        ) throw new Mismatch();
        return file;
    }

    public static String sha256(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (int count; (count = input.read(buffer)) != -1;) {
                digest.update(buffer, 0, count);
            }
            StringBuilder builder = new StringBuilder();
            // The 32 digest bytes become 64 lowercase hex characters, the form stored in the
            // manifest.
            for (byte value : digest.digest()) builder.append(String.format("%02x", value));
            return builder.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("STAGED_MISMATCH");
        }
    }
}
