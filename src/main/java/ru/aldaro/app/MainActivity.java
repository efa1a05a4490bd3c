package ru.aldaro.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import ru.aldaro.files.AldaroFilesPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate so the bridge created there includes
        // them.
        registerPlugin(SystemUiPlugin.class);
        registerPlugin(AldaroFilesPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
