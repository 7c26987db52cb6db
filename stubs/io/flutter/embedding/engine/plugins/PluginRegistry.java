// Stand-in for Flutter's plugin registry: add attaches the plugin to the engine at once.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public class PluginRegistry {
    private final Context applicationContext;
    private final BinaryMessenger messenger;

    public PluginRegistry(Context applicationContext, BinaryMessenger messenger) {
        this.applicationContext = applicationContext;
        this.messenger = messenger;
    }

    public void add(FlutterPlugin plugin) {
        // Attaches even a repeat; Flutter skips a plugin class already added.
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(applicationContext, messenger));
    }
}
