// Stand-in for Capacitor's Android library: only what this project calls, written from its callers.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Capacitor gives alias and strings defaults, but this stub requires both.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String alias();

    String[] strings();
}
