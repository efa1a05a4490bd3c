/*
 * Checks through AppCalls that MainActivity loads its three plugins in a fixed order. It also
 * checks that AldaroSystemUi.setWindowBackground paints the window, keeps that color across a
 * configuration change the activity handles itself, and rejects a missing or malformed color.
 */
package ru.aldaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static ru.aldaro.app.AppCalls.rejected;
import static ru.aldaro.app.AppCalls.resolved;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final AppCalls app = new AppCalls();

    @Test
    public void startLoadsTheThreePlugins() {
        // List.copyOf keeps the key set's iteration order, so this also fixes the order in which
        // the plugins are keyed.
        assertEquals(List.of("AldaroSystemUi", "AldaroFiles", "AldaroMedia"), List.copyOf(app.activity.getPlugins().keySet()));
    }

    @Test
    public void windowBackgroundIsSetAndReappliedAfterAHandledConfigurationChange() throws Exception {
        resolved(app.call("AldaroSystemUi", "setWindowBackground", "{\"color\":\"#336699\"}"));
        assertEquals(0xFF336699, windowBackground());

        // Paints red first, so the later check passes only if the chosen color is applied again on
        // the change.
        app.activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.RED));
        Configuration turned = new Configuration(app.activity.getResources().getConfiguration());
        // Flips the orientation whatever it started as, so the change is always a real one.
        turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
            ? Configuration.ORIENTATION_PORTRAIT
            : Configuration.ORIENTATION_LANDSCAPE;
        app.controller.configurationChange(turned);
        shadowOf(Looper.getMainLooper()).idle();
        // The same instance shows the activity was not recreated and handled the change itself.
        assertSame(app.activity, app.controller.get());
        assertEquals(0xFF336699, windowBackground());
    }

    @Test
    public void windowBackgroundRejectsAMissingOrInvalidColor() throws Exception {
        assertEquals("Missing required parameter: color", rejected(app.call("AldaroSystemUi", "setWindowBackground", "{}")).getMessage());
        // The test expects both a five-digit hex code and a color name to be rejected.
        for (String color : new String[] { "#12345", "blue" }) {
            String json = "{\"color\":\"" + color + "\"}";
            assertEquals("Invalid color", rejected(app.call("AldaroSystemUi", "setWindowBackground", json)).getMessage());
        }
    }

    private int windowBackground() {
        return ((ColorDrawable) app.activity.getWindow().getDecorView().getBackground()).getColor();
    }
}
