// Stand-in for Flutter's DartExecutor: no Dart VM runs. Channels are routed in-process, with no
// byte codec, and a run plays the Dart side: it calls methods on a channel, listens on an event
// channel and reads every invokeMethod that the app sent to Dart.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    /** Every call the app sent to Dart, in order: channel, method, arguments. */
    public final List<Object[]> sentToDart = new ArrayList<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel);
        else streamHandlers.put(channel, handler);
    }

    @Override
    public void send(String channel, String method, Object arguments) {
        sentToDart.add(new Object[] {channel, method, arguments});
    }

    /** The channels that have a method call handler. */
    public Set<String> channels() {
        return handlers.keySet();
    }

    /** Dart calls a method on a channel; the reply goes to result. */
    public void invokeFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        // Runs the handler at once on the calling thread; Flutter delivers calls on the platform
        // main thread.
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** Dart listens on an event channel; events go to sink. */
    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        // A channel with no stream handler throws NullPointerException here; Flutter leaves Dart
        // to report a missing plugin.
        streamHandlers.get(channel).onListen(arguments, sink);
    }
}
