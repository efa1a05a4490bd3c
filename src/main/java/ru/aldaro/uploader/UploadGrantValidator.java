/*
 * Validates the pieces of an upload grant: destination URL, object key, form policy fields,
 * request headers and file size. Each piece has its own static check that either returns the
 * accepted value or throws IllegalArgumentException with a fixed message for that piece. The
 * checks share no state and can be called in any order. The destination and key checks share one
 * traversal test, which flags "." or ".." path segments and percent-encoded dots.
 */
package ru.aldaro.uploader;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class UploadGrantValidator {
    /**
     * Upper bounds enforced by validateFields: at most 32 entries, names of at most 256
     * characters, values of at most 16384 characters (16 * 1024).
     */
    static final int MAX_FIELD_COUNT = 32;
    static final int MAX_FIELD_NAME_LENGTH = 256;
    static final int MAX_FIELD_VALUE_LENGTH = 16 * 1024;

    /**
     * Each check throws only its own fixed message, so a caller can tell which check failed but
     * not which condition inside it.
     */
    private static final String DESTINATION_REJECTED = "Upload destination is not allowed";
    private static final String KEY_REJECTED = "Upload key is not allowed";
    private static final String FIELDS_REJECTED = "Upload policy fields are invalid";
    private static final String HEADERS_REJECTED = "Upload headers are not allowed";
    private static final String SIZE_REJECTED = "Upload file size is not allowed";

    private UploadGrantValidator() {
    }

    /**
     * Returns destinationUrl unchanged when some allowed entry has the same scheme and host (both
     * case-insensitive), the same port, and a raw path that the destination path starts with.
     * Blank or unparseable allowed entries are skipped.
     */
    static String requireAllowedDestination(String destinationUrl, List<String> allowedDestinationPrefixes) {
        if (destinationUrl == null || destinationUrl.isBlank() || allowedDestinationPrefixes == null || allowedDestinationPrefixes.isEmpty()) {
            throw new IllegalArgumentException(DESTINATION_REJECTED);
        }
        URI destination = parseStrict(destinationUrl);
        // Destinations with user info or a fragment, or lacking a scheme or host, are refused
        // before any prefix is compared.
        if (destination.getUserInfo() != null || destination.getRawUserInfo() != null
                || destination.getHost() == null || destination.getScheme() == null
                || destination.getRawFragment() != null) {
            throw new IllegalArgumentException(DESTINATION_REJECTED);
        }
        String destinationPath = normalizedPath(destination);
        for (String allowed : allowedDestinationPrefixes) {
            if (allowed == null || allowed.isBlank()) {
                continue;
            }
            URI allowedUri;
            try {
                allowedUri = new URI(allowed);
            } catch (URISyntaxException ignored) {
                continue;
            }
            if (allowedUri.getScheme() == null || allowedUri.getHost() == null
                    || !allowedUri.getScheme().equalsIgnoreCase(destination.getScheme())
                    || !allowedUri.getHost().equalsIgnoreCase(destination.getHost())
                    || allowedUri.getPort() != destination.getPort()) {
                continue;
            }
            String allowedPath = allowedUri.getRawPath() == null || allowedUri.getRawPath().isEmpty() ? "/" : allowedUri.getRawPath();
            // Raw, still percent-encoded paths are compared case-sensitively: allowed /uploads/
            // admits /uploads/a/b but not /Uploads/a.
            if (destinationPath.startsWith(allowedPath)) {
                return destinationUrl;
            }
        }
        throw new IllegalArgumentException(DESTINATION_REJECTED);
    }

    /**
     * Rejects blank keys, keys starting with /, and keys with traversal segments. It then needs a
     * non-blank configured prefix that the key starts with, compared case-sensitively.
     */
    static String requireAllowedKey(String key, List<String> allowedKeyPrefixes) {
        if (key == null || key.isBlank() || key.startsWith("/") || hasTraversal(key)) {
            throw new IllegalArgumentException(KEY_REJECTED);
        }
        // Without configured prefixes any safe key is accepted.
        if (allowedKeyPrefixes == null || allowedKeyPrefixes.isEmpty()) {
            return key;
        }
        for (String prefix : allowedKeyPrefixes) {
            if (prefix != null && !prefix.isBlank() && key.startsWith(prefix)) {
                return key;
            }
        }
        throw new IllegalArgumentException(KEY_REJECTED);
    }

    static Map<String, String> validateFields(Map<String, String> policyFields, String expectedContentType) {
        // Empty maps and maps with more than MAX_FIELD_COUNT entries are rejected before any entry
        // is read.
        if (policyFields == null || policyFields.isEmpty() || policyFields.size() > MAX_FIELD_COUNT
                || expectedContentType == null || expectedContentType.isBlank()) {
            throw new IllegalArgumentException(FIELDS_REJECTED);
        }
        Map<String, String> fields = new LinkedHashMap<>();
        boolean hasKey = false;
        boolean hasPolicy = false;
        boolean hasSignature = false;
        boolean hasExpectedContentType = false;
        for (Map.Entry<String, String> entry : policyFields.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            if (name == null || name.isBlank() || value == null || value.isBlank()
                    || name.length() > MAX_FIELD_NAME_LENGTH || value.length() > MAX_FIELD_VALUE_LENGTH
                    || name.equalsIgnoreCase("file")) {
                throw new IllegalArgumentException(FIELDS_REJECTED);
            }
            // Required names are matched after Locale.ROOT lowercasing, so Key or POLICY count.
            // Either x-amz-signature or signature meets the signature requirement.
            String lower = name.toLowerCase(Locale.ROOT);
            hasKey |= lower.equals("key");
            hasPolicy |= lower.equals("policy");
            hasSignature |= lower.equals("x-amz-signature") || lower.equals("signature");
            if (lower.equals("content-type")) {
                // Each content-type entry overwrites the flag, so when there are several case
                // variants, only the last one iterated decides. Its value must equal
                // expectedContentType exactly, letter case included.
                hasExpectedContentType = value.equals(expectedContentType);
            }
            // Original names are kept, and LinkedHashMap preserves the input's iteration order.
            fields.put(name, value);
        }
        if (!hasKey || !hasPolicy || !hasSignature || !hasExpectedContentType) {
            throw new IllegalArgumentException(FIELDS_REJECTED);
        }
        return fields;
    }

    /**
     * Accepts only a map with exactly one content-type header, its name in any case and its value
     * equal to expectedContentType. An empty map fails the count check.
     */
    static Map<String, String> validateHeaders(Map<String, String> headers, String expectedContentType) {
        if (headers == null || expectedContentType == null || expectedContentType.isBlank()) {
            throw new IllegalArgumentException(HEADERS_REJECTED);
        }
        Map<String, String> allowed = new LinkedHashMap<>();
        int count = 0;
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            count += 1;
            if (name == null || value == null || !name.equalsIgnoreCase("content-type") || !value.equals(expectedContentType)) {
                throw new IllegalArgumentException(HEADERS_REJECTED);
            }
            allowed.put(name, value);
        }
        if (count != 1) {
            throw new IllegalArgumentException(HEADERS_REJECTED);
        }
        return allowed;
    }

    /**
     * Accepts sizes from 1 to maxFileSize. With a max of 1048576, a size of 1048576 passes, while
     * 0 or 1048577 throws. A non-positive max rejects every size.
     */
    static long requireFileSizeWithin(long fileSize, long maxFileSize) {
        if (fileSize <= 0L || maxFileSize <= 0L || fileSize > maxFileSize) {
            throw new IllegalArgumentException(SIZE_REJECTED);
        }
        return fileSize;
    }

    /**
     * Syntax errors surface as the destination rejection rather than URISyntaxException.
     */
    private static URI parseStrict(String value) {
        try {
            return new URI(value);
        } catch (URISyntaxException ignored) {
            throw new IllegalArgumentException(DESTINATION_REJECTED);
        }
    }

    /**
     * A missing or empty raw path is read as /, and a traversal in it rejects the destination.
     */
    private static String normalizedPath(URI uri) {
        String path = uri.getRawPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        if (hasTraversal(path)) {
            throw new IllegalArgumentException(DESTINATION_REJECTED);
        }
        return path;
    }

    private static boolean hasTraversal(String value) {
        // The limit of -1 keeps trailing empty segments. a/./b and a/.. match, a..b does not, and
        // an encoded dot anywhere also counts.
        for (String segment : value.split("/", -1)) {
            if (segment.equals("..") || segment.equals(".")) {
                return true;
            }
        }
        return value.contains("%2e") || value.contains("%2E");
    }
}
