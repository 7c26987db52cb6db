// Stand-in for Flutter's platform views controller: Dart's request for a view of a registered
// type goes to createView.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.Set;

public class PlatformViewsController {
    private final Context context;
    private final PlatformViewRegistry registry = new PlatformViewRegistry();

    public PlatformViewsController(Context context) {
        this.context = context;
    }

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    /** The registered view types. */
    public Set<String> viewTypes() {
        return registry.factories.keySet();
    }

    /** Dart asks for a view of a registered type. */
    public PlatformView createView(String viewType, int viewId, Object args) {
        // An unregistered type throws NullPointerException here; Flutter raises
        // IllegalStateException instead.
        return registry.factories.get(viewType).create(context, viewId, args);
    }
}
