/*
 * Pins the static checks of UploadGrantValidator on an upload grant: destination URL, object key,
 * policy form fields, headers and file size. A passing check is expected to return its input
 * unchanged. A failing one throws IllegalArgumentException with a fixed message, which
 * assertRejected compares.
 */
package ru.aldaro.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class UploadGrantValidatorTest {
    private static final List<String> DESTINATIONS = List.of("https://upload.example.com/bucket/");
    private static final String TYPE = "video/mp4";

    @Test
    public void aValidGrantIsAcceptedUnchanged() {
        String url = "https://upload.example.com/bucket/";
        assertEquals(url, UploadGrantValidator.requireAllowedDestination(url, DESTINATIONS));
        assertEquals("users/1/a.mp4", UploadGrantValidator.requireAllowedKey("users/1/a.mp4", List.of("users/1/")));
        assertEquals(fields(), UploadGrantValidator.validateFields(fields(), TYPE));
        assertEquals(Map.of("Content-Type", TYPE), UploadGrantValidator.validateHeaders(Map.of("Content-Type", TYPE), TYPE));
        assertEquals(100L, UploadGrantValidator.requireFileSizeWithin(100, 100));
    }

    @Test
    public void destinationMustStayUnderAnAllowedPrefix() {
        // Each URL changes one part of the allowed prefix: scheme, host, port, path, user info,
        // fragment, and a dot-dot segment in plain or percent-encoded form.
        for (String url : new String[] {
            "http://upload.example.com/bucket/", "https://other.example.com/bucket/",
            "https://upload.example.com:8443/bucket/", "https://upload.example.com/other/",
            "https://user@upload.example.com/bucket/", "https://upload.example.com/bucket/#x",
            "https://upload.example.com/bucket/../other", "https://upload.example.com/bucket/%2e%2e/other",
        }) {
            assertRejected("Upload destination is not allowed", () -> UploadGrantValidator.requireAllowedDestination(url, DESTINATIONS));
        }
    }

    @Test
    public void keyMustBeRelativeWithoutTraversalAndUnderAPrefix() {
        // With no prefixes, a plain relative key passes.
        assertEquals("any/a.mp4", UploadGrantValidator.requireAllowedKey("any/a.mp4", List.of()));
        // Rejected: a key under another user, a leading slash, and dot-dot in plain or upper-case
        // percent-encoded form.
        for (String key : new String[] { "users/2/a.mp4", "/users/1/a.mp4", "users/1/../2/a.mp4", "users/1/%2E%2E/a.mp4" }) {
            assertRejected("Upload key is not allowed", () -> UploadGrantValidator.requireAllowedKey(key, List.of("users/1/")));
        }
    }

    @Test
    public void policyFieldsNeedKeyPolicySignatureAndTheContentTypeAndNoFileField() {
        // Each required field is dropped in turn from an otherwise valid set.
        for (String field : new String[] { "key", "policy", "x-amz-signature" }) {
            Map<String, String> fields = fields();
            fields.remove(field);
            assertRejected("Upload policy fields are invalid", () -> UploadGrantValidator.validateFields(fields, TYPE));
        }
        // The Content-Type field must equal the expected type.
        assertRejected("Upload policy fields are invalid", () -> UploadGrantValidator.validateFields(fields(), "image/png"));
        Map<String, String> withFile = fields();
        // An extra field named File is refused even with its capital F.
        withFile.put("File", "x");
        assertRejected("Upload policy fields are invalid", () -> UploadGrantValidator.validateFields(withFile, TYPE));
    }

    @Test
    public void headersMustBeExactlyTheOneContentType() {
        Map<String, String> two = Map.of("content-type", TYPE, "Content-Type", TYPE);
        // Rejected: no headers, Content-Type given twice in different case, any other header, and
        // a mismatched type.
        for (Map<String, String> headers : List.of(Map.<String, String>of(), two, Map.of("Authorization", "x"), Map.of("Content-Type", "image/png"))) {
            assertRejected("Upload headers are not allowed", () -> UploadGrantValidator.validateHeaders(headers, TYPE));
        }
    }

    @Test
    public void sizeMustBePositiveAndAtMostTheMaximum() {
        // Zero fails and 101 over a maximum of 100 fails, while 100 of 100 passes in the first
        // test, so the bound is inclusive.
        assertRejected("Upload file size is not allowed", () -> UploadGrantValidator.requireFileSizeWithin(0, 100));
        assertRejected("Upload file size is not allowed", () -> UploadGrantValidator.requireFileSizeWithin(101, 100));
    }

    private static Map<String, String> fields() {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("key", "users/1/a.mp4");
        fields.put("policy", "cG9saWN5");
        fields.put("x-amz-signature", "abc");
        fields.put("Content-Type", TYPE);
        return fields;
    }

    private static void assertRejected(String message, ThrowingRunnable check) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, check).getMessage());
    }
}
