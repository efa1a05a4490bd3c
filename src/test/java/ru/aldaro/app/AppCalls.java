package ru.aldaro.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity and sends calls through its bridge as the web layer does. */
public final class AppCalls {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public AppCalls() {
        // FileProvider keeps the app's folders for the life of the process, and each test has new ones.
        try {
            Field folders = FileProvider.class.getDeclaredField("sCache");
            folders.setAccessible(true);
            ((Map<?, ?>) folders.get(null)).clear();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
        // setup() runs the activity through create, start and resume, so the plugins are loaded
        // before the first call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Idles the main looper so work the plugin posted runs first; a call that waits on another
     * activity returns still pending.
     */
    public CompletableFuture<JSObject> call(String plugin, String method, String json) throws Exception {
        CompletableFuture<JSObject> outcome = activity.call(plugin, method, new JSObject(json));
        shadowOf(Looper.getMainLooper()).idle();
        return outcome;
    }

    /** The activity that the last call started; answer replies to it. */
    public Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Replies to the activity that a call started, as that activity would on finishing. */
    public void answer(int resultCode, Intent data) {
        // Robolectric matches the intent to the request code it was started with, so the bridge
        // routes the result to the waiting plugin.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static JSObject resolved(CompletableFuture<JSObject> outcome) throws Exception {
        // Waits at most 10 seconds, so a call that never completes fails the test with a
        // TimeoutException instead of hanging.
        return outcome.get(10, TimeUnit.SECONDS);
    }

    public static PluginCall.Rejection rejected(CompletableFuture<JSObject> outcome) throws Exception {
        try {
            // fail throws an AssertionError, which the catch below does not take, so a resolved
            // call fails the test.
            fail("resolved with " + outcome.get(10, TimeUnit.SECONDS));
        } catch (ExecutionException rejected) {
            // A rejection that is not a PluginCall.Rejection ends in a ClassCastException.
            return (PluginCall.Rejection) rejected.getCause();
        }
        // Never reached, because fail always throws; the compiler still needs a return.
        return null;
    }
}
