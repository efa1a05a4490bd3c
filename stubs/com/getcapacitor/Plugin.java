// Stand-in for Capacitor's Android library: only what this project calls, written from its callers.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public class Plugin {
    BridgeActivity bridge;

    public Activity getActivity() {
        return bridge;
    }

    public Context getContext() {
        return bridge;
    }

    /** Starts the intent; its result goes to this plugin's @ActivityCallback method of that name. */
    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(
            intent,
            bridge.awaitResult(result -> invoke(ActivityCallback.class, callbackName, call, result))
        );
    }

    /**
     * Gives PROMPT for any permission not granted, even after a denial; Capacitor's plugin can
     * also report DENIED or PROMPT_WITH_RATIONALE once a request has been answered.
     */
    public PermissionState getPermissionState(String alias) {
        for (String permission : permissions(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    /** Asks for the alias's permissions; the answer goes to the @PermissionCallback method of that name. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(
            permissions(alias),
            bridge.awaitResult(result -> invoke(PermissionCallback.class, callbackName, call))
        );
    }

    protected void handleOnStop() {}

    protected void handleOnDestroy() {}

    protected void handleOnConfigurationChanged(Configuration newConfig) {}

    private String[] permissions(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        throw new IllegalArgumentException("No permission alias " + alias);
    }

    private void invoke(Class<? extends Annotation> kind, String name, Object... arguments) {
        for (Method method : getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(kind)) {
                try {
                    method.setAccessible(true);
                    method.invoke(this, arguments);
                    return;
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
        throw new IllegalStateException("No @" + kind.getSimpleName() + " method " + name);
    }
}
