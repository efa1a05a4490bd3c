/*
 * Starts the Capacitor app activity. Its three plugins are registered before super.onCreate, which
 * builds the bridge, so the web layer can reach them.
 */
package ru.aldaro.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import ru.aldaro.files.AldaroFilesPlugin;
import ru.aldaro.media.AldaroMediaPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(SystemUiPlugin.class);
        registerPlugin(AldaroFilesPlugin.class);
        registerPlugin(AldaroMediaPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
