/*
 * Shares base64 bytes from the web layer through the system chooser: the bytes are validated,
 * written to a fresh cache folder, offered as a FileProvider content URI and deleted when the
 * chooser returns. presenting allows one share at a time, and stopped notes an activity stop while
 * the chooser is open, which shareFinished counts as shared.
 */
package ru.aldaro.files;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

@CapacitorPlugin(name = "AldaroFiles")
public class AldaroFilesPlugin extends Plugin {
    private File pendingFile;
    private boolean presenting;
    private boolean stopped;

    @PluginMethod
    public void shareBytes(PluginCall call) {
        if (presenting) {
            call.reject("Обмен файлом уже открыт", "IN_PROGRESS");
            return;
        }
        presenting = true;
        try {
            String mimeType = call.getString("mimeType");
            byte[] bytes = ShareBytesValidator.decode(call.getString("base64"), mimeType);
            // A random subfolder per share avoids name clashes and lets cleanup remove it; a
            // mkdirs failure lands in the catch and rejects with FAILED.
            File directory = new File(getContext().getCacheDir(), "aldaro-share/" + UUID.randomUUID());
            if (!directory.mkdirs()) throw new IllegalStateException();
            pendingFile = new File(directory, ShareBytesValidator.safeName(call.getString("name")));
            Files.write(pendingFile.toPath(), bytes);
            Uri uri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".aldaro.files",
                pendingFile
            );
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The URI also goes into ClipData because the read-grant flag covers the intent's data
            // and ClipData URIs.
            intent.setClipData(ClipData.newRawUri("", uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Reset for each share so a stop from an earlier chooser can't count here.
            stopped = false;
            startActivityForResult(call, Intent.createChooser(intent, "Поделиться файлом"), "shareFinished");
        } catch (Exception exception) {
            cleanup();
            call.reject("Не удалось открыть файл для обмена (лимит 25 МиБ)", "FAILED");
        }
    }

    @ActivityCallback
    private void shareFinished(PluginCall call, ActivityResult result) {
        // Shared is true if the activity stopped while presenting or the result is RESULT_OK, so a
        // canceled code after a stop still reports true.
        boolean shared = stopped || result.getResultCode() == android.app.Activity.RESULT_OK;
        cleanup();
        if (call != null) {
            JSObject data = new JSObject();
            data.put("shared", shared);
            call.resolve(data);
        }
    }

    @Override
    protected void handleOnStop() {
        super.handleOnStop();
        if (presenting) stopped = true;
    }

    private void cleanup() {
        if (pendingFile != null) {
            File directory = pendingFile.getParentFile();
            pendingFile.delete();
            if (directory != null) directory.delete();
            pendingFile = null;
        }
        presenting = false;
    }
}
