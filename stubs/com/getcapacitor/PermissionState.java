// Stand-in for Capacitor's Android library: only what this project calls, written from its callers.
package com.getcapacitor;

/**
 * Lacks Capacitor's PROMPT_WITH_RATIONALE.
 */
public enum PermissionState {
    GRANTED,
    DENIED,
    PROMPT
}
