// Stand-in for Capacitor's Android library: only what this project calls, written from its callers.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/** Hosts the registered plugins and carries the web layer's calls to them. */
public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> registered = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, Consumer<ActivityResult>> awaiting = new HashMap<>();
    private int nextRequestCode = 1;

    public void registerPlugin(Class<? extends Plugin> plugin) {
        registered.add(plugin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only instantiates the registered plugins, keyed by their @CapacitorPlugin name in
        // registration order. Capacitor's BridgeActivity also builds a Bridge with a WebView,
        // which this stub never creates.
        for (Class<? extends Plugin> type : registered) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    /** The loaded plugins by name. */
    public Map<String, Plugin> getPlugins() {
        return Collections.unmodifiableMap(plugins);
    }

    /**
     * A call from the web layer: runs the named plugin's @PluginMethod with the data; the future
     * completes with what it resolved, or fails with the PluginCall.Rejection it was rejected with.
     */
    public CompletableFuture<JSObject> call(String pluginName, String methodName, JSObject data) {
        CompletableFuture<JSObject> outcome = new CompletableFuture<>();
        PluginCall call = new PluginCall(data, outcome);
        Plugin plugin = plugins.get(pluginName);
        try {
            Method method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
            if (method == null || !method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException();
            method.invoke(plugin, call);
        } catch (NoSuchMethodException exception) {
            call.reject(pluginName + "." + methodName + " is not implemented", "UNIMPLEMENTED");
        } catch (ReflectiveOperationException exception) {
            call.reject(String.valueOf(exception.getCause()));
        }
        return outcome;
    }

    int awaitResult(Consumer<ActivityResult> callback) {
        awaiting.put(nextRequestCode, callback);
        return nextRequestCode++;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Consumer<ActivityResult> callback = awaiting.remove(requestCode);
        if (callback != null) callback.accept(new ActivityResult(resultCode, data));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Consumer<ActivityResult> callback = awaiting.remove(requestCode);
        if (callback != null) callback.accept(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (Plugin plugin : plugins.values()) plugin.handleOnStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (Plugin plugin : plugins.values()) plugin.handleOnConfigurationChanged(newConfig);
    }
}
