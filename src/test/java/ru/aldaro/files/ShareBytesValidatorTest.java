/*
 * Pins safeName: slashes, backslashes and colons become underscores, leading dots and spaces are
 * dropped, and Cyrillic letters survive. Null, empty or all-stripped input gives "file", and
 * longer names are cut to 80 characters.
 */
package ru.aldaro.files;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShareBytesValidatorTest {
    @Test
    public void safeNameKeepsOnlySafeVisibleNamesOfAtMost80Characters() {
        assertEquals("a_b_c.txt", ShareBytesValidator.safeName("a/b\\c.txt"));
        assertEquals("Отчёт 1-й_итог.pdf", ShareBytesValidator.safeName("Отчёт 1-й:итог.pdf"));
        assertEquals("hidden.txt", ShareBytesValidator.safeName(". .hidden.txt"));
        assertEquals("file", ShareBytesValidator.safeName(null));
        assertEquals("file", ShareBytesValidator.safeName(""));
        assertEquals("file", ShareBytesValidator.safeName(" .."));
        assertEquals("x".repeat(80), ShareBytesValidator.safeName("x".repeat(100)));
    }
}
