/*
 * Each public call builds a form map that starts with user_id and device_uuid, with nulls sent as
 * empty text, then adds its own fields and hands it to request. request posts the form on this
 * instance's queue, screens the reply with failure, parses it with Gson into ChatResponse or
 * ReceiptResponse, and calls the listener's onSuccess or onError. HTTP and network problems become
 * short messages through errorMessage, and VolleyChatUpload reuses failure so media uploads report
 * server errors the same way.
 */
package com.cyvalia.game.Chat.API;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.cyvalia.game.Chat.Models.ChatResponse;
import com.cyvalia.game.Chat.Models.ReceiptResponse;
import com.cyvalia.game.Chat.Utils.ChatConstants;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Chat endpoints: each call is a form POST to host + API_FOLDER + file, and the reply reaches the
 * listener on the main thread.
 */
public class VolleyChat {

    /**
     * Built from the application context, so the queue is tied to the app process rather than the
     * calling activity.
     */
    private final RequestQueue mRequestQueue;
    private final Gson gson = new Gson();

    public VolleyChat(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Reply is private, so these public listeners repeat its two methods with concrete types, and
     * request accepts them as Reply<T>.
     */
    public interface ChatListener extends Reply<ChatResponse> {
        void onSuccess(ChatResponse response);
        void onError(String message);
    }

    public interface ReceiptListener extends Reply<ReceiptResponse> {
        void onSuccess(ReceiptResponse response);
        void onError(String message);
    }

    public void conversation(String host, String userId, String deviceUuid, ChatListener listener) {
        post(host, ChatConstants.API_CONVERSATION, params(userId, deviceUuid), listener);
    }

    public void init(String host, String userId, String deviceUuid, ChatListener listener) {
        post(host, ChatConstants.API_INIT, params(userId, deviceUuid), listener);
    }

    public void messages(String host, String userId, String deviceUuid, int conversationId, int beforeId, ChatListener listener) {
        Map<String, String> params = params(userId, deviceUuid);
        params.put("conversation_id", String.valueOf(conversationId));
        params.put("before_id", String.valueOf(beforeId));
        // The page size from ChatConstants goes as limit with the conversation id and before_id,
        // so every page request asks for the same count.
        params.put("limit", String.valueOf(ChatConstants.PAGE_SIZE));
        post(host, ChatConstants.API_MESSAGES, params, listener);
    }

    public void sendMessage(String host, String userId, String deviceUuid, int conversationId, String message, Integer replyToMessageId, ChatListener listener) {
        Map<String, String> params = params(userId, deviceUuid);
        params.put("conversation_id", String.valueOf(conversationId));
        params.put("message", message);
        // A null reply id leaves the field out entirely rather than sending empty text.
        if (replyToMessageId != null) {
            params.put("reply_to_message_id", String.valueOf(replyToMessageId));
        }
        post(host, ChatConstants.API_SEND, params, listener);
    }

    public void sync(String host, String userId, String deviceUuid, int conversationId, int lastMessageId, String lastSyncTime, ChatListener listener) {
        Map<String, String> params = params(userId, deviceUuid);
        params.put("conversation_id", String.valueOf(conversationId));
        params.put("last_message_id", String.valueOf(lastMessageId));
        // A null sync time is sent as empty text, so the field is present in every sync request.
        params.put("last_sync_time", lastSyncTime == null ? "" : lastSyncTime);
        post(host, ChatConstants.API_SYNC, params, listener);
    }

    public void receiptSync(String host, String userId, String deviceUuid, int conversationId, int lastMessageId, ReceiptListener listener) {
        Map<String, String> params = params(userId, deviceUuid);
        params.put("conversation_id", String.valueOf(conversationId));
        params.put("last_message_id", String.valueOf(lastMessageId));
        // This calls request directly because post takes only ChatListener, and this endpoint's
        // reply is parsed as a ReceiptResponse.
        request(host + ChatConstants.API_FOLDER + ChatConstants.API_RECEIPT_SYNC, params, ReceiptResponse.class, listener);
    }

    public void typing(String host, String userId, String deviceUuid, int conversationId, boolean typing, ChatListener listener) {
        Map<String, String> params = params(userId, deviceUuid);
        params.put("conversation_id", String.valueOf(conversationId));
        // Booleans are sent as "1" or "0".
        params.put("is_typing", typing ? "1" : "0");
        post(host, ChatConstants.API_TYPING, params, listener);
    }

    public void presence(String host, String userId, String deviceUuid, boolean idle, ChatListener listener) {
        Map<String, String> params = params(userId, deviceUuid);
        params.put("is_idle", idle ? "1" : "0");
        post(host, ChatConstants.API_PRESENCE, params, listener);
    }

    public void markSeen(String host, String userId, String deviceUuid, int conversationId, ChatListener listener) {
        Map<String, String> params = params(userId, deviceUuid);
        params.put("conversation_id", String.valueOf(conversationId));
        post(host, ChatConstants.API_MARK_SEEN, params, listener);
    }

    public void deleteMessage(String host, String userId, String deviceUuid, int messageId, ChatListener listener) {
        Map<String, String> params = params(userId, deviceUuid);
        params.put("message_id", String.valueOf(messageId));
        post(host, ChatConstants.API_DELETE, params, listener);
    }

    /**
     * A new mutable map is returned each call, so fields added by one call never reach another
     * request.
     */
    private Map<String, String> params(String userId, String deviceUuid) {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", userId == null ? "" : userId);
        params.put("device_uuid", deviceUuid == null ? "" : deviceUuid);
        return params;
    }

    private void post(String host, String file, Map<String, String> params, ChatListener listener) {
        request(host + ChatConstants.API_FOLDER + file, params, ChatResponse.class, listener);
    }

    private interface Reply<T> {
        void onSuccess(T response);
        void onError(String message);
    }

    /**
     * Volley delivers both callbacks on the main thread. The reply goes through failure before
     * parsing, so {"status":false,"message":"Busy"} reaches onError as "Busy" even though it could
     * also parse as a T.
     */
    private <T> void request(String url, final Map<String, String> params, final Class<T> type, final Reply<T> reply) {
        StringRequest mStringRequest = new StringRequest(Request.Method.POST, url, response -> {
            String failure = failure(response);
            if (failure != null) {
                reply.onError(failure);
                return;
            }
            T parsed;
            try {
                // Only JsonParseException is caught; it covers malformed JSON and the type
                // mismatches Gson reports while binding.
                parsed = gson.fromJson(response, type);
            } catch (JsonParseException e) {
                reply.onError("Invalid response.");
                return;
            }
            reply.onSuccess(parsed);
        }, error -> reply.onError(errorMessage(error))) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        mRequestQueue.add(mStringRequest);
    }

    /**
     * Gives the server's message for a {"status":false} reply, "Invalid response." for a reply that
     * is not JSON, else null.
     */
    static String failure(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // optBoolean reads true and false and the strings "true" and "false". Any other
            // status, such as "ok" or 1, reads as false and counts as failure; a missing status
            // counts as success. JSON that isn't an object, such as an array, throws and gives
            // "Invalid response.".
            if (jsonObject.has("status") && !jsonObject.optBoolean("status")) {
                String message = jsonObject.optString("message");
                // A failing reply with no message, or an empty one, gets generic text.
                return message.isEmpty() ? "Request failed." : message;
            }
            return null;
        } catch (Exception e) {
            return "Invalid response.";
        }
    }

    static String errorMessage(VolleyError error) {
        // Volley attaches networkResponse for replies with an HTTP status, so a 500 becomes
        // "Server error (500).". Only without one are timeouts told apart from other failures.
        if (error.networkResponse != null) {
            return "Server error (" + error.networkResponse.statusCode + ").";
        }
        if (error instanceof TimeoutError) {
            return "Connection timed out.";
        }
        return "Network error. Please check your connection.";
    }
}
