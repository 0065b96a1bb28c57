/*
 * The form carries the same user, device and conversation fields as the text calls, plus
 * message_type, an optional caption and reply id, and the file with a MIME type guessed from its
 * name. OkHttp runs its callbacks off the main thread, so each result is posted through
 * mainHandler before the listener sees it. A non-2xx code, a {"status":false} reply and unparsable
 * JSON each become onError, with the same wording VolleyChat uses.
 */
package com.cyvalia.game.Chat.API;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyvalia.game.Chat.Models.ChatResponse;
import com.cyvalia.game.Chat.Utils.ChatConstants;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends one media file (image, video, document or voice) as a multipart POST to media.php; the
 * reply reaches the listener on the main thread.
 */
public class VolleyChatUpload {

    /**
     * Each instance has its own OkHttp client, with its own connection pool and dispatcher
     * threads.
     */
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();

    public VolleyChatUpload(Context context) {
    }

    public interface UploadListener {
        void onSuccess(ChatResponse response);
        void onError(String message);
    }

    public void uploadMedia(String host, String userId, String deviceUuid, int conversationId, String messageType,
                            String message, Integer replyToMessageId, File file, final UploadListener listener) {
        // The type is guessed from the file name's extension, so photo.jpg gives image/jpeg. An
        // unknown extension falls back to the generic binary type.
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }

        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("user_id", userId == null ? "" : userId)
                .addFormDataPart("device_uuid", deviceUuid == null ? "" : deviceUuid)
                .addFormDataPart("conversation_id", String.valueOf(conversationId))
                .addFormDataPart("message_type", messageType)
                .addFormDataPart("message", message == null ? "" : message);
        if (replyToMessageId != null) {
            builder.addFormDataPart("reply_to_message_id", String.valueOf(replyToMessageId));
        }
        // The file part keeps the original file name, and OkHttp reads the file from disk when it
        // writes the body.
        builder.addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse(mimeType)));

        Request request = new Request.Builder()
                .url(host + ChatConstants.API_FOLDER + ChatConstants.API_MEDIA)
                .post(builder.build())
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> listener.onError("Upload failed. Please check your connection."));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body must be read into a string before close, because a closed response body
                // can't be read.
                String body = response.body() == null ? "" : response.body().string();
                int code = response.code();
                response.close();
                // A code outside 200–299 is reported by number before the body is checked, so 413
                // gives "Server error (413).".
                if (code < 200 || code > 299) {
                    mainHandler.post(() -> listener.onError("Server error (" + code + ")."));
                    return;
                }
                // A reply with a 2xx code can still fail: {"status":false} is turned into its
                // message, just as in VolleyChat.request.
                String failure = VolleyChat.failure(body);
                if (failure != null) {
                    mainHandler.post(() -> listener.onError(failure));
                    return;
                }
                ChatResponse chatResponse;
                try {
                    // The result is parsed on OkHttp's thread, and only the finished object is
                    // handed to the main thread.
                    chatResponse = gson.fromJson(body, ChatResponse.class);
                } catch (JsonParseException e) {
                    mainHandler.post(() -> listener.onError("Invalid response."));
                    return;
                }
                mainHandler.post(() -> listener.onSuccess(chatResponse));
            }
        });
    }
}
