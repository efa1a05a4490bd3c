// Stand-in for Capacitor's Android library: only what this project calls, written from its callers.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /**
     * Capacitor gives name a default value, but this stub requires it and has no requestCodes
     * element.
     */
    String name();

    Permission[] permissions() default {};
}
