/*
 * Obtains a video or file from the system camera, a media picker or the document picker, copies it
 * through StagingStore on one background thread, and resolves the JS call with the staged result.
 * captureVideo checks camera permission and then launchCamera points the camera at a cache temp
 * file through a FileProvider URI, while pickVideo and pickFile go through launchPicker. Every
 * route ends in picked. The busy flag is raised when a pick starts and cleared by clearPending on
 * cancel, success or failure, and pendingOutput carries the camera temp file from launch to
 * callback. release and cleanupOrphans share the same executor, so they never run at the same time
 * as a copy.
 */
package ru.aldaro.media;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Capture/pick executor. Files come from the system picker or a FileProvider
 * camera URI; they are stream-copied into app-private staging before the call
 * resolves. Only the camera's own temp file is deleted afterwards.
 */
@CapacitorPlugin(
    name = "AldaroMedia",
    permissions = {
        @Permission(alias = "camera", strings = { Manifest.permission.CAMERA })
    }
)
public class AldaroMediaPlugin extends Plugin {

    // One thread serializes staging copies, release and cleanup; after shutdown in
    // handleOnDestroy, queued tasks still run but new submissions are refused.
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /// One in-flight pick at a time.
    private volatile boolean busy = false;
    // Camera target file, set in launchCamera and normally null for pickers, so picked falls
    // through to the returned URI; volatile because clearPending may run on the io thread.
    private volatile File pendingOutput;

    @Override
    protected void handleOnDestroy() {
        io.shutdown();
    }

    // ---- captureVideo: system camera ACTION_VIDEO_CAPTURE --------------------

    @PluginMethod
    public void captureVideo(PluginCall call) {
        if (busy) {
            call.reject("Выбор уже открыт", "IN_PROGRESS");
            return;
        }
        // Raised before any permission prompt, so a second call made while the prompt is showing
        // is rejected with IN_PROGRESS.
        busy = true;
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            // The same call resumes in cameraPermission once the user answers.
            requestPermissionForAlias("camera", call, "cameraPermission");
            return;
        }
        launchCamera(call);
    }

    @PermissionCallback
    private void cameraPermission(PluginCall call) {
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            // No temp file exists yet at this point, so only the flag needs resetting.
            busy = false;
            call.reject("Нет доступа к камере", "denied");
            return;
        }
        launchCamera(call);
    }

    private void launchCamera(PluginCall call) {
        try {
            File cacheDir = new File(getContext().getCacheDir(), "aldaro-media");
            // A directory that can't be created becomes an IOException and is reported as
            // UNAVAILABLE.
            if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) throw new IOException();
            pendingOutput = new File(cacheDir, UUID.randomUUID() + ".mp4");
            // The authority must match a provider configured for this cache path; otherwise
            // getUriForFile throws and the call fails with UNAVAILABLE.
            Uri output = FileProvider.getUriForFile(
                getContext(),
                "ru.aldaro.media.fileprovider",
                pendingOutput
            );
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0); // low quality
            // Clamped to 1..120 seconds: 300 becomes 120, 0 or -5 becomes 1, and an absent value
            // gives 120.
            int limit = Math.min(
                120,
                Math.max(1, call.getInt("maxDurationSeconds", 120))
            );
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, limit);
            // Lets the camera app write into the FileProvider URI it was handed.
            intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            );
            // Camera results share the picked callback with both pickers.
            startActivityForResult(call, intent, "picked");
        } catch (SecurityException e) {
            fail(call, "denied");
        } catch (Exception e) {
            fail(call, "UNAVAILABLE");
        }
    }

    // ---- pickVideo -----------------------------------------------------------

    @PluginMethod
    public void pickVideo(PluginCall call) {
        // Photo picker on API 33+, GET_CONTENT below; both results are copied
        // to app staging.
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent = new Intent("android.provider.action.PICK_IMAGES");
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        }
        intent.setType("video/*");
        launchPicker(call, intent);
    }

    /// Document picker (SAF); the optional "types" list maps to
    /// EXTRA_MIME_TYPES.
    @PluginMethod
    public void pickFile(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        try {
            // A value that isn't a list of strings throws here and is rejected before busy is
            // raised.
            JSArray types = call.getArray("types");
            if (types != null) {
                intent.putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    types.toList().toArray(new String[0])
                );
            }
        } catch (Exception e) {
            call.reject("Некорректный тип файла", "INVALID_ARGUMENT");
            return;
        }
        launchPicker(call, intent);
    }

    private void launchPicker(PluginCall call, Intent intent) {
        // Same single-flight guard as captureVideo; a rejected second call leaves the first pick's
        // state alone.
        if (busy) {
            call.reject("Выбор уже открыт", "IN_PROGRESS");
            return;
        }
        busy = true;
        try {
            startActivityForResult(call, intent, "picked");
        } catch (SecurityException e) {
            fail(call, "denied");
        } catch (Exception e) {
            fail(call, "UNAVAILABLE");
        }
    }

    @ActivityCallback
    private void picked(PluginCall call, ActivityResult activityResult) {
        // With no call left to answer, only the temp file and busy flag are reset.
        if (call == null) {
            clearPending();
            return;
        }
        // Any result other than OK resolves with {cancelled: true} instead of rejecting.
        if (activityResult.getResultCode() != Activity.RESULT_OK) {
            clearPending();
            JSObject cancelled = new JSObject();
            cancelled.put("cancelled", true);
            call.resolve(cancelled);
            return;
        }
        // Snapshot taken on the calling thread so the background task keeps the file even after
        // pendingOutput is cleared.
        File preferred = pendingOutput;
        Uri uri =
            activityResult.getData() == null
                ? null
                : activityResult.getData().getData();
        // The copy runs off the calling thread and the call is resolved or rejected from the io
        // thread.
        io.execute(() -> {
            try {
                StagingStore store = new StagingStore(getContext());
                JSObject staged;
                // A non-empty camera file wins over any returned URI; a missing or zero-length
                // file falls through to the URI branch.
                if (
                    preferred != null && preferred.isFile() && preferred.length() > 0
                ) {
                    // Camera URI: copy before resolving, then drop the temp file.
                    try (InputStream in = new FileInputStream(preferred)) {
                        staged = store.stage(in, "video.mp4", "video/mp4");
                    }
                } else if (uri != null && "content".equals(uri.getScheme())) {
                    // Fallback name used when the provider returns no row.
                    String name = "media";
                    String mime = getContext().getContentResolver().getType(uri);
                    try (
                        Cursor c = getContext()
                            .getContentResolver()
                            .query(
                                uri,
                                new String[] { MediaStore.MediaColumns.DISPLAY_NAME },
                                null,
                                null,
                                null
                            )
                    ) {
                        // Takes the DISPLAY_NAME of the first row, the only column requested.
                        if (c != null && c.moveToFirst()) name = c.getString(0);
                    }
                    try (InputStream in = getContext()
                        .getContentResolver()
                        .openInputStream(uri)) {
                        // A provider that yields no stream counts as a staging failure.
                        if (in == null) throw new IOException();
                        staged = store.stage(
                            in,
                            name,
                            mime == null ? "application/octet-stream" : mime
                        );
                    }
                } else {
                    // No usable camera file and no content URI, for example a file scheme or no
                    // data, ends as STAGING_FAILED.
                    throw new IOException();
                }
                // Cleared only after staging succeeds, so the camera temp file outlives the copy.
                clearPending();
                call.resolve(staged);
            } catch (SecurityException e) {
                fail(call, "denied");
            } catch (Exception e) {
                fail(call, "STAGING_FAILED");
            }
        });
    }

    private void clearPending() {
        // Deletes only the camera temp file; the staged copy is left in place.
        if (pendingOutput != null) pendingOutput.delete(); // source temp only
        pendingOutput = null;
        busy = false;
    }

    private void fail(PluginCall call, String code) {
        // State is reset before rejecting so the next pick can start.
        clearPending();
        call.reject("Не удалось получить файл", code);
    }

    // ---- release / cleanupOrphans -------------------------------------------

    @PluginMethod
    public void release(PluginCall call) {
        io.execute(() -> {
            try {
                // Any exception from release is reported to JS as STAGED_MISMATCH.
                new StagingStore(getContext()).release(call.getString("stagedId"));
                call.resolve();
            } catch (Exception e) {
                call.reject("Неизвестный файл", "STAGED_MISMATCH");
            }
        });
    }

    @PluginMethod
    public void cleanupOrphans(PluginCall call) {
        io.execute(() -> {
            try {
                // Defaults to 48 hours when olderThanHours is absent.
                new StagingStore(getContext()).cleanup(
                    call.getDouble("olderThanHours", 48.0)
                );
                call.resolve();
            } catch (Exception e) {
                call.reject("Не удалось очистить файлы", "CLEANUP_FAILED");
            }
        });
    }
}
