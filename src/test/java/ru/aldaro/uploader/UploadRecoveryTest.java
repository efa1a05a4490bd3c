/*
 * Checks that UploadRecovery.interrupted returns pending less completed and cancelled ({a,b,c,d}
 * less b and c gives {a,d}). It ignores ids only in completed, such as x, and leaves all three
 * input sets unchanged.
 */
package ru.aldaro.uploader;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class UploadRecoveryTest {
    @Test
    public void interruptedIsPendingLessCompletedAndCancelledLeavingTheInputs() {
        Set<String> pending = new HashSet<>(Set.of("a", "b", "c", "d"));
        Set<String> completed = new HashSet<>(Set.of("b", "x"));
        Set<String> cancelled = new HashSet<>(Set.of("c"));
        assertEquals(Set.of("a", "d"), UploadRecovery.interrupted(pending, completed, cancelled));
        assertEquals(Set.of("a", "b", "c", "d"), pending);
        assertEquals(Set.of("b", "x"), completed);
        assertEquals(Set.of("c"), cancelled);
    }
}
