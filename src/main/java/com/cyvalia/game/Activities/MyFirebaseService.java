/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications. Data messages whose
 * "type" is CHAT_MESSAGE go to showChatNotification. That posts one notification per conversation,
 * which opens ChatActivity, unless the chat screen already shows that conversation. Any other
 * message is shown through showNotification, but only if it carries a notification payload. Each
 * path creates its channel before posting, as Android 8 and later require.
 */
package com.cyvalia.game.Activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cyvalia.game.Chat.Activities.ChatActivity;
import com.cyvalia.game.R;

public class MyFirebaseService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Runs on a background service thread. Each value is read from the message's data map and
        // is null when its key is absent.
        String type = remoteMessage.getData().get("type");
        
        if ("CHAT_MESSAGE".equals(type)) {
            String nTitle = remoteMessage.getData().get("title");
            String nBody = remoteMessage.getData().get("body");
            String conversationId = remoteMessage.getData().get("conversation_id");
            String messageId = remoteMessage.getData().get("message_id");

            int openCid = 0;
            // A missing or non-numeric conversation_id leaves openCid at 0, which skips the
            // open-chat check.
            try { openCid = Integer.parseInt(conversationId); } catch (Exception ignore) {}

            // If user is currently in this exact chat thread, suppress system notification
            if (openCid > 0 && ChatActivity.activeConversationId == openCid) {
                return;
            }

            // Provide safe defaults for an empty title or body
            if (nTitle == null || nTitle.trim().isEmpty()) nTitle = "New message";
            if (nBody == null || nBody.trim().isEmpty()) nBody = "You received a new message.";

            showChatNotification(nTitle, nBody, conversationId);
            return;
        }

        // A non-chat message without a notification payload produces nothing.
        if (remoteMessage.getNotification() != null) {
            String title = remoteMessage.getNotification().getTitle();
            String body = remoteMessage.getNotification().getBody();
            showNotification(title, body);
        }
    }

    private void showNotification(String title, String message) {
        String channelId = "fcm_channel";

        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(channelId,
                            "FCM Notifications",
                            NotificationManager.IMPORTANCE_HIGH);

            // Creating a channel whose id already exists does not add another, so each message
            // still leaves a single channel.
            manager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true);

        // The fixed id 0 makes each general notification replace the previous one; chat
        // notifications use their conversation id, which is always positive.
        manager.notify(0, builder.build());
    }

    private void showChatNotification(String title, String message, String conversationId) {
        int cid = 0;
        try { cid = Integer.parseInt(conversationId); } catch (Exception ignore) {}
        // Without a positive id nothing is shown, because cid serves as both the PendingIntent
        // request code and the notification id.
        if (cid <= 0) return;

        SharedPreferences prefs = getSharedPreferences("label", Context.MODE_PRIVATE);
        // The stored user id and device id default to empty strings and travel to ChatActivity as
        // extras.
        String userId = prefs.getString("userID", "");
        String devUuid = prefs.getString("device_uuid", "");

        Intent chatIntent = new Intent(this, ChatActivity.class);
        chatIntent.putExtra("conversation_id", cid);
        chatIntent.putExtra("user_id", userId);
        chatIntent.putExtra("device_uuid", devUuid);
        // If a ChatActivity is already in the task, these flags reuse it and clear the activities
        // above it instead of stacking a new one.
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int pflags = PendingIntent.FLAG_UPDATE_CURRENT;
        pflags |= PendingIntent.FLAG_IMMUTABLE;
        // Using cid as the request code keeps a separate PendingIntent per conversation, and
        // FLAG_UPDATE_CURRENT refreshes its extras. Apps targeting Android 12 or later must state
        // mutability, which FLAG_IMMUTABLE does.
        PendingIntent pi = PendingIntent.getActivity(this, cid, chatIntent, pflags);

        String channelId = "chat_messages";
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(channelId, "Chat Messages", NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(ch);
        }

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi);

        // Update same notification per conversation
        nm.notify(cid, b.build());
    }
}
