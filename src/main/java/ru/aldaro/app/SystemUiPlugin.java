/*
 * A JavaScript call passes a color string, which is parsed off the UI thread, cached, and then
 * painted on the UI thread before the call resolves; configuration changes replay the cached
 * value.
 */
package ru.aldaro.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.util.WebColor;

/**
 * Applies a CSS color to the Activity window background and re-applies it
 * after configuration changes.
 */
@CapacitorPlugin(name = "AldaroSystemUi")
public class SystemUiPlugin extends Plugin {
    /**
     * Last successfully parsed color, null until the first good call; volatile because plugin
     * calls write it and the configuration callback reads it, possibly on other threads.
     */
    private volatile Integer lastWindowBackground;

    @PluginMethod
    public void setWindowBackground(PluginCall call) {
        String color = call.getString("color");
        // Every rejection returns before the cache is touched, so a bad call keeps the previous
        // color in effect.
        if (color == null || color.isEmpty()) {
            call.reject("Missing required parameter: color");
            return;
        }

        final int parsed;
        try {
            parsed = WebColor.parseColor(color);
        } catch (IllegalArgumentException exc) {
            call.reject("Invalid color");
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity is not available");
            return;
        }

        // Cached before the UI work is queued, so a configuration change arriving in between still
        // replays this color.
        lastWindowBackground = parsed;
        activity.runOnUiThread(() -> {
            applyWindowBackground(activity, parsed);
            call.resolve();
        });
    }

    @Override
    protected void handleOnConfigurationChanged(Configuration newConfig) {
        super.handleOnConfigurationChanged(newConfig);
        Integer color = lastWindowBackground;
        Activity activity = getActivity();
        if (color == null || activity == null) return;

        // Re-apply once the decor view has processed the configuration change.
        activity.getWindow().getDecorView().post(() -> applyWindowBackground(activity, color));
    }

    private static void applyWindowBackground(Activity activity, int color) {
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(color));
    }
}
