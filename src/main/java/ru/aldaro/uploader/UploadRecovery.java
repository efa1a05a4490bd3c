/*
 * Returns the pending uploads that are neither completed nor cancelled, as a new set, without
 * altering any of the inputs.
 */
package ru.aldaro.uploader;

import java.util.HashSet;
import java.util.Set;

final class UploadRecovery {
    static Set<String> interrupted(Set<String> pending, Set<String> completed, Set<String> cancelled) {
        Set<String> interrupted = new HashSet<>(pending);
        interrupted.removeAll(completed);
        interrupted.removeAll(cancelled);
        return interrupted;
    }
}
