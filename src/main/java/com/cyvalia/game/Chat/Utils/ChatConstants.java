/*
 * Gathers shared chat values: a folder prefix and PHP script names for server endpoints, the
 * sender and message type strings that message fields are compared against, conversation status
 * strings, a page size, and interval and timeout values. ChatMapper reads USER and TEXT from here.
 */
package com.cyvalia.game.Chat.Utils;

public final class ChatConstants {

    /**
     * The private constructor blocks instantiation, so the class only serves its static constants.
     */
    private ChatConstants() {}

    public static final String API_FOLDER = "api/";

    public static final String API_INIT = "init.php";
    public static final String API_SYNC = "sync.php";
    public static final String API_PRESENCE = "presence.php";
    public static final String API_SEND = "send.php";
    public static final String API_DELETE = "delete_message.php";
    public static final String API_MESSAGES = "messages.php";
    public static final String API_CONVERSATION = "conversation.php";

    public static final String API_MARK_SEEN = "mark_seen.php";
    public static final String API_RECEIPT_SYNC = "receipt_sync.php";

    public static final String API_MEDIA = "media.php";
    public static final String API_DOWNLOAD = "download.php";

    public static final String API_TYPING = "typing.php";

    public static final String API_FCM_TOKEN = "fcm_token.php";

    /**
     * ChatMapper treats a sender type equal to USER as the current user's own message. Any other
     * value, ADMIN or otherwise, maps to the admin row types.
     */
    public static final String USER = "USER";
    public static final String ADMIN = "ADMIN";

    /**
     * ChatMapper checks only TEXT. Every other message type, including the four below and unknown
     * or null values, becomes a media row.
     */
    public static final String TEXT = "TEXT";
    public static final String IMAGE = "IMAGE";
    public static final String VIDEO = "VIDEO";
    public static final String DOCUMENT = "DOCUMENT";
    public static final String VOICE = "VOICE";

    public static final String OPEN = "OPEN";
    public static final String CLOSED = "CLOSED";

    public static final int PAGE_SIZE = 30;

    public static final long SYNC_INTERVAL = 3000;
    public static final long PRESENCE_INTERVAL = 30000;

    public static final long TYPING_TIMEOUT = 5000;
    public static final long IDLE_TIMEOUT = 60000;
}
