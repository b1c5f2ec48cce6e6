package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flutter engine's messenger between the Dart side and the platform side. It keeps
 * the handler registered on each channel. The host's part (the start example, the tests) plays the
 * Dart side: it delivers a method call and reads what the handler answered, or listens on an event
 * channel. Values pass as they are; there is no message encoding.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodCallHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodCallHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /** Delivers a method call on the channel as the Dart side does and returns the answer. */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        // With no handler on the channel this throws NullPointerException; the real engine sends
        // back an empty reply.
        methodCallHandlers.get(channel).onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Listens on the event channel as the Dart side does; the events sent land in the list. */
    public List<Object> listen(String channel) {
        List<Object> events = new ArrayList<>();
        streamHandlers.get(channel).onListen(null, events::add);
        return events;
    }

    /** What a handler answered: nothing yet, a value, or an error. */
    public static class Reply implements MethodChannel.Result {
        public boolean answered;
        public Object value;
        public String errorCode;
        public String errorMessage;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answered = true;
            errorCode = code;
            errorMessage = message;
        }
    }
}
