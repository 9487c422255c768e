/*
 * Exposes Firebase Auth actions to Flutter over a method channel, which onAttachedToEngine creates
 * and routes to onMethodCall, where each call is dispatched by its method name. resetPassword and
 * removePhotoURL start asynchronous Firebase tasks and reply from their completion listeners.
 * getIdToken replies at once with the cached user JSON from UserSession, turned into a map.
 */
package com.talsanix.best.plugins;

import com.talsanix.best.auth.UserSession;
import com.talsanix.best.util.JsonUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TodoAuthManagerPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Adding the plugin to the engine's registry makes the engine call onAttachedToEngine, which
     * opens the channel. The instance is returned so the caller can keep it.
     */
    public static TodoAuthManagerPlugin register(FlutterEngine flutterEngine) {
        TodoAuthManagerPlugin plugin = new TodoAuthManagerPlugin();
        flutterEngine.getPlugins().add(plugin);
        return plugin;
    }


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String function = call.method;
        switch (function) {
            case "resetPassword": {
                String email = (String) call.argument("email");
                // The reply is sent from the completion listener, so Dart waits until Firebase
                // finishes. Success replies true, and failure replies with error code "-1" and the
                // exception's message.
                FirebaseAuth.getInstance().sendPasswordResetEmail(email)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    result.success(task.isSuccessful());
                                } else {
                                    result.error("-1", task.getException().getMessage(), null);
                                }
                            }
                        });
            }
            break;
            case "getIdToken": {
                // Dart always gets a map here, never an error. A missing session or JSON that
                // fails to parse or convert both yield an empty map.
                String userJSON = UserSession.getInstance().getUserJson();
                Map<String, Object> map;
                if (userJSON != null) {
                    try {
                        JSONObject json = new JSONObject(userJSON);
                        map = JsonUtils.toMap(json);
                    } catch (Throwable t) {
                        map = new HashMap<>();
                    }
                } else {
                    map = new HashMap<>();
                }
                result.success(map);

            }
            break;
            case "removePhotoURL": {
                // Sends a profile change whose photo URI is null, then answers through
                // replyWithResult once the update task completes.
                FirebaseAuth.getInstance().getCurrentUser()
                        .updateProfile(new UserProfileChangeRequest.Builder().setPhotoUri(null).build())
                        .addOnCompleteListener(task -> replyWithResult(result, task));
            }
            break;
        }
    }


    /**
     * Turns a finished task into a channel reply. Success sends null, and failure sends
     * "ERROR_UNKNOWN" with the exception's message.
     */
    private static void replyWithResult(MethodChannel.Result result, Task task) {
        if (!task.isSuccessful()) {
            final Exception e = task.getException();
            result.error("ERROR_UNKNOWN", e.getMessage(), null);
        } else {
            result.success(null);
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // The Dart side must use this exact channel name for its calls to reach onMethodCall.
        final MethodChannel channel = new MethodChannel(
                binding.getBinaryMessenger(), "plugins.flutter.io/todo_auth_manager_plugin");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {

    }
}
