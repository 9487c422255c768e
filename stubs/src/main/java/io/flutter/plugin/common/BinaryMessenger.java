// Stand-in for the Flutter embedding's BinaryMessenger (not the real library). There is no Dart VM: the host (tests,
// the README's start) plays the Dart side through this messenger, and values pass in-process as objects, not bytes.
//
// Host API:
//
//   BinaryMessenger messenger = mainActivity.getFlutterEngine().getDartExecutor();
//
//   BinaryMessenger.Reply reply = messenger.callMethod(channel, method, arguments);
//       What Dart's invokeMethod does: the call is posted to the main looper (Flutter's platform thread), where the
//       handler set on that channel gets new MethodCall(method, arguments) and the Reply as its MethodChannel.Result.
//       With no handler on the channel the reply is "not implemented"; a RuntimeException thrown by the handler
//       becomes error("error", message, stack trace). Under Robolectric's paused looper, shadowOf(getMainLooper())
//       .idle() delivers the call, and also the replies that plug-ins post back to the main thread later.
//       reply.isDone(), reply.isSuccess(), reply.value(), reply.errorCode(), reply.toString().
//
//   Object message = messenger.receive(channel, timeoutMillis);
//       The oldest message that plug-ins sent to Dart on that channel and that has not been received yet, waiting up
//       to timeoutMillis (0: no wait); null when there is none. MethodChannel.invokeMethod(method, arguments) arrives
//       as a MethodCall, BasicMessageChannel.send(message) as the message itself. Plug-ins may send from any thread.
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BinaryMessenger {

    private final Handler platformThread = new Handler(Looper.getMainLooper());
    /** Read and written on the main thread only. */
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, BlockingQueue<Object>> sentToDart = new ConcurrentHashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void sendToDart(String channel, Object message) {
        queue(channel).add(message);
    }

    private BlockingQueue<Object> queue(String channel) {
        return sentToDart.computeIfAbsent(channel, name -> new LinkedBlockingQueue<>());
    }

    /** Calls a method on a channel as Dart would; see the top of this file. */
    public Reply callMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        platformThread.post(() -> {
            MethodChannel.MethodCallHandler handler = handlers.get(channel);
            if (handler == null) {
                reply.notImplemented();
                return;
            }
            try {
                handler.onMethodCall(new MethodCall(method, arguments), reply);
            } catch (RuntimeException e) {
                Log.e("MethodChannel#" + channel, "Failed to handle method call", e);
                reply.error("error", e.getMessage(), Log.getStackTraceString(e));
            }
        });
        return reply;
    }

    /** The next message sent to Dart on a channel, or null after timeoutMillis; see the top of this file. */
    public Object receive(String channel, long timeoutMillis) throws InterruptedException {
        return queue(channel).poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** Dart's side of one method call: answered once, from any thread. */
    public static final class Reply implements MethodChannel.Result {

        private final CountDownLatch done = new CountDownLatch(1);
        private boolean success;
        private boolean notImplemented;
        private Object value;
        private String errorCode;
        private String errorMessage;

        @Override
        public synchronized void success(Object result) {
            checkNotDone();
            success = true;
            value = result;
            done.countDown();
        }

        @Override
        public synchronized void error(String code, String message, Object details) {
            checkNotDone();
            errorCode = code;
            errorMessage = message;
            done.countDown();
        }

        @Override
        public synchronized void notImplemented() {
            checkNotDone();
            notImplemented = true;
            done.countDown();
        }

        private void checkNotDone() {
            if (isDone()) {
                throw new IllegalStateException("Reply already submitted");
            }
        }

        public boolean isDone() {
            return done.getCount() == 0;
        }

        public synchronized boolean isSuccess() {
            return success;
        }

        public synchronized Object value() {
            return value;
        }

        public synchronized String errorCode() {
            return errorCode;
        }

        @Override
        public synchronized String toString() {
            if (!isDone()) {
                return "no reply";
            }
            if (success) {
                return "success: " + value;
            }
            if (notImplemented) {
                return "not implemented";
            }
            return "error: " + errorCode + ", " + errorMessage;
        }
    }
}
