/*
 * Validates share input: safeName returns a sanitized name of at most 80 characters, and decode
 * rejects bad MIME types and base64 that is too long or invalid.
 */
package ru.aldaro.files;

import java.util.Base64;

final class ShareBytesValidator {
    static final int MAX_BYTES = 25 * 1024 * 1024;

    static String safeName(String raw) {
        if (raw == null) return "file";
        // Example: "../a b.txt" becomes ".._a b.txt", then "_a b.txt" once the leading dots are
        // stripped.
        String clean = raw.replaceAll("[^A-Za-z0-9А-Яа-яЁё._ -]", "_").replaceAll("^[. ]+", "");
        return clean.isEmpty() ? "file" : clean.substring(0, Math.min(clean.length(), 80));
    }

    static byte[] decode(String base64, String mimeType) {
        // 34952536 is the padded base64 length of 25 MiB.
        if (
            mimeType == null ||
            mimeType.length() > 128 ||
            !mimeType.matches("[A-Za-z0-9.+-]+/[A-Za-z0-9.+-]+") ||
            base64 == null ||
            base64.length() > 34952536
        ) {
            throw new IllegalArgumentException("Некорректный файл или превышен лимит 25 МиБ");
        }
        byte[] bytes = Base64.getDecoder().decode(base64);
        if (bytes.length > MAX_BYTES) throw new IllegalArgumentException("Превышен лимит 25 МиБ");
        return bytes;
    }
}
