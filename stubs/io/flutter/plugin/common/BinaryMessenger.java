// Stand-in for Flutter's BinaryMessenger: calls go in-process as objects, with no byte codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** The app calls a method on the Dart side. */
    void send(String channel, String method, Object arguments);
}
