/*
 * Boots MainActivity under Robolectric through AppCalls and prints each loaded plugin with the
 * sorted names of its @PluginMethod methods. When the calls property names a file, it replays each
 * line through the bridge and prints one outcome per line. An activity the call started is
 * reported first. Otherwise the future is read: its resolved value, its rejection code and
 * message, or "pending" after ten seconds. The whole run is one test, so its result is console
 * text rather than assertions.
 */
package ru.aldaro.app;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on Robolectric (mvn -q test -Dtest=AppLauncher [-Dcalls=FILE]): launches
 * MainActivity, prints the plugins that its bridge loaded with their methods, then sends each line
 * of the calls file ("Plugin.method {json}") through the bridge as the web layer would and prints
 * its outcome.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        AppCalls app = new AppCalls();
        for (Map.Entry<String, Plugin> plugin : app.activity.getPlugins().entrySet()) {
            TreeSet<String> methods = new TreeSet<>();
            // getMethods also returns public inherited methods, so annotated ones from
            // superclasses are listed; the TreeSet sorts the names and keeps each name once.
            for (Method method : plugin.getValue().getClass().getMethods()) {
                if (method.isAnnotationPresent(PluginMethod.class)) methods.add(method.getName());
            }
            System.out.println(plugin.getKey() + ": " + String.join(", ", methods));
        }
        String calls = System.getProperty("calls", "");
        if (calls.isEmpty()) return;
        for (String line : Files.readAllLines(Paths.get(calls))) {
            // Splits only at the first space, so the JSON may contain spaces. The plugin is
            // everything before the last dot of the first token, so "AldaroFiles.shareBytes {...}"
            // gives AldaroFiles and shareBytes. A line with no dot, such as a blank one, is
            // skipped.
            String[] parts = line.trim().split(" ", 2);
            int dot = parts[0].lastIndexOf('.');
            if (dot < 0) continue;
            CompletableFuture<JSObject> outcome =
                app.call(parts[0].substring(0, dot), parts[0].substring(dot + 1), parts.length > 1 ? parts[1] : "{}");
            // getNextStartedActivity consumes the intent, so an activity started by an earlier
            // line is not reported again.
            Intent started = app.started();
            String result;
            // When an activity was started, nothing answers it here, so its future is never read;
            // for a chooser, the wrapped intent's extras are printed too.
            if (started != null) {
                Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                result = "started " + started.getAction() + " " + started.getExtras()
                    + (shared == null ? "" : " sharing " + shared.getExtras());
            } else {
                try {
                    result = "resolved " + outcome.get(10, TimeUnit.SECONDS);
                } catch (ExecutionException rejected) {
                    PluginCall.Rejection rejection = (PluginCall.Rejection) rejected.getCause();
                    result = "rejected " + rejection.code + ": " + rejection.getMessage();
                } catch (TimeoutException pending) {
                    result = "pending";
                }
            }
            System.out.println(line.trim() + " -> " + result);
        }
    }
}
