// Stand-in for the app's chat backend (chat API under /chat/api/, uploads under /chat/uploads/), in memory.
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChatApi {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] FILES = {"conversation.php", "init.php", "messages.php", "send.php", "sync.php",
            "receipt_sync.php", "typing.php", "presence.php", "mark_seen.php", "delete_message.php", "media.php"};
    private static final List<String> MEDIA_TYPES = Arrays.asList("IMAGE", "VIDEO", "DOCUMENT", "VOICE");

    private final Gson gson = new Gson();
    private final List<Conversation> conversations = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, Boolean> userIdle = new HashMap<>();
    private String base = "";
    private boolean adminTyping;
    private boolean adminOnline;

    static class Conversation {
        int id;
        String admin_name = "Support";
        String admin_mobile = "";
        String admin_photo = "";
        transient String userId;
        transient boolean userTyping;
    }

    static class Attachment {
        String file_url;
        Integer duration;
        long file_size;
        String original_name;
    }

    static class Message {
        int id;
        String message;
        String created_at;
        String sender_type;
        String message_type;
        boolean is_deleted;
        Attachment attachment;
        Integer reply_to_message_id;
        String reply_sender_type;
        String reply_message_type;
        String reply_message;
        Attachment reply_attachment;
        String admin_delivered_at;
        String admin_seen_at;
        String user_seen_at;
        transient int conversationId;
        transient String changedAt = "";
    }

    static class Upload {
        String name;
        byte[] bytes;
    }

    public void register(HttpServer server) {
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        for (String file : FILES) {
            server.createContext("/chat/api/" + file, exchange -> handle(exchange, file));
        }
        server.createContext("/chat/uploads/", this::serveUpload);
    }

    public synchronized int adminReply(int conversationId, String text) {
        Conversation conversation = conversation(conversationId);
        if (conversation == null) {
            throw new IllegalArgumentException("No conversation " + conversationId);
        }
        return add(conversation, "ADMIN", "TEXT", text, null, 0).id;
    }

    public synchronized void adminSeeAll(int conversationId) {
        String now = now();
        for (Message m : messages) {
            if (m.conversationId == conversationId && "USER".equals(m.sender_type)) {
                if (m.admin_delivered_at == null) {
                    m.admin_delivered_at = now;
                }
                if (m.admin_seen_at == null) {
                    m.admin_seen_at = now;
                }
            }
        }
    }

    public synchronized void setAdminTyping(boolean typing) {
        adminTyping = typing;
    }

    public synchronized void setAdminOnline(boolean online) {
        adminOnline = online;
    }

    public synchronized boolean isUserTyping(int conversationId) {
        Conversation conversation = conversation(conversationId);
        return conversation != null && conversation.userTyping;
    }

    public synchronized boolean isUserIdle(String userId) {
        return userIdle.getOrDefault(userId, false);
    }

    private void handle(HttpExchange exchange, String file) throws IOException {
        Map<String, Object> reply;
        int code = 200;
        try {
            Map<String, byte[]> files = new HashMap<>();
            Map<String, String> params = Backend.params(exchange, files);
            Upload upload = null;
            if (files.containsKey("file")) {
                upload = new Upload();
                upload.name = params.get("file");
                upload.bytes = files.get("file");
            }
            reply = answer(file, params, upload);
        } catch (Exception e) {
            code = 500;
            reply = fail("Server error: " + e);
        }
        Backend.send(exchange, code, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private synchronized Map<String, Object> answer(String file, Map<String, String> p, Upload upload) {
        String userId = p.getOrDefault("user_id", "");
        if (userId.isEmpty()) {
            return fail("Invalid user.");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        Conversation conversation = null;
        for (Conversation c : conversations) {
            if (c.userId.equals(userId)) {
                conversation = c;
            }
        }
        switch (file) {
            case "conversation.php":
                data.put("conversation", conversation);
                return ok(data);
            case "init.php":
                if (conversation == null) {
                    conversation = new Conversation();
                    conversation.id = conversations.size() + 1;
                    conversation.userId = userId;
                    conversations.add(conversation);
                }
                data.put("conversation", conversation);
                return ok(data);
            case "presence.php":
                userIdle.put(userId, isTrue(p.get("is_idle")));
                return ok(data);
            case "delete_message.php":
                Message deleted = find(number(p.get("message_id")));
                if (deleted == null || conversation == null || deleted.conversationId != conversation.id
                        || !"USER".equals(deleted.sender_type)) {
                    return fail("Message not found.");
                }
                deleted.is_deleted = true;
                deleted.message = "";
                deleted.attachment = null;
                deleted.changedAt = now();
                data.put("message", deleted);
                return ok(data);
        }

        if (conversation == null || conversation.id != number(p.get("conversation_id"))) {
            return fail("Conversation not found.");
        }
        switch (file) {
            case "messages.php": {
                int beforeId = number(p.get("before_id"));
                int limit = number(p.get("limit"));
                if (limit <= 0) {
                    limit = 30;
                }
                List<Message> list = new ArrayList<>();
                for (Message m : messages) {
                    if (m.conversationId == conversation.id && (beforeId == 0 || m.id < beforeId)) {
                        list.add(m);
                    }
                }
                data.put("conversation", conversation);
                data.put("messages", new ArrayList<>(list.subList(Math.max(0, list.size() - limit), list.size())));
                data.put("server_time", now());
                return ok(data);
            }
            case "send.php": {
                String text = p.getOrDefault("message", "").trim();
                if (text.isEmpty()) {
                    return fail("Message is empty.");
                }
                data.put("message", add(conversation, "USER", "TEXT", text, null, number(p.get("reply_to_message_id"))));
                return ok(data);
            }
            case "media.php": {
                String type = p.getOrDefault("message_type", "");
                if (!MEDIA_TYPES.contains(type) || upload == null) {
                    return fail("Invalid upload.");
                }
                String name = "u" + (uploads.size() + 1) + "_" + upload.name.replaceAll("[^A-Za-z0-9._-]", "_");
                uploads.put(name, upload.bytes);
                Attachment attachment = new Attachment();
                attachment.file_url = base + "/chat/uploads/" + name;
                attachment.file_size = upload.bytes.length;
                attachment.original_name = upload.name;
                data.put("message", add(conversation, "USER", type, p.getOrDefault("message", "").trim(), attachment,
                        number(p.get("reply_to_message_id"))));
                return ok(data);
            }
            case "sync.php": {
                int lastId = number(p.get("last_message_id"));
                String since = p.getOrDefault("last_sync_time", "");
                List<Message> list = new ArrayList<>();
                for (Message m : messages) {
                    if (m.conversationId == conversation.id
                            && (m.id > lastId || (!since.isEmpty() && m.changedAt.compareTo(since) >= 0))) {
                        list.add(m);
                    }
                }
                Map<String, Object> typing = new LinkedHashMap<>();
                typing.put("admin_typing", adminTyping);
                Map<String, Object> presence = new LinkedHashMap<>();
                presence.put("admin_online", adminOnline);
                presence.put("admin_idle", false);
                data.put("conversation", conversation);
                data.put("messages", list);
                data.put("typing", typing);
                data.put("presence", presence);
                data.put("server_time", now());
                return ok(data);
            }
            case "receipt_sync.php": {
                List<Map<String, Object>> receipts = new ArrayList<>();
                for (Message m : messages) {
                    if (m.conversationId == conversation.id && "USER".equals(m.sender_type)) {
                        Map<String, Object> receipt = new LinkedHashMap<>();
                        receipt.put("id", m.id);
                        receipt.put("admin_delivered_at", m.admin_delivered_at);
                        receipt.put("admin_seen_at", m.admin_seen_at);
                        receipts.add(receipt);
                    }
                }
                data.put("receipts", receipts);
                return ok(data);
            }
            case "typing.php":
                conversation.userTyping = isTrue(p.get("is_typing"));
                return ok(data);
            case "mark_seen.php": {
                String now = now();
                for (Message m : messages) {
                    if (m.conversationId == conversation.id && "ADMIN".equals(m.sender_type) && m.user_seen_at == null) {
                        m.user_seen_at = now;
                    }
                }
                return ok(data);
            }
            default:
                return fail("Unknown endpoint.");
        }
    }

    private Message add(Conversation conversation, String sender, String type, String text, Attachment attachment, int replyTo) {
        Message m = new Message();
        m.id = messages.size() + 1;
        m.conversationId = conversation.id;
        m.message = text;
        m.created_at = now();
        m.sender_type = sender;
        m.message_type = type;
        m.attachment = attachment;
        Message replied = find(replyTo);
        if (replied != null && replied.conversationId == conversation.id) {
            m.reply_to_message_id = replied.id;
            m.reply_sender_type = replied.sender_type;
            m.reply_message_type = replied.message_type;
            m.reply_message = replied.message;
            m.reply_attachment = replied.attachment;
        }
        messages.add(m);
        return m;
    }

    private Message find(int id) {
        for (Message m : messages) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    private Conversation conversation(int id) {
        for (Conversation c : conversations) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    private void serveUpload(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/chat/uploads/".length());
        byte[] bytes;
        synchronized (this) {
            bytes = uploads.get(name);
        }
        if (bytes == null) {
            Backend.send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        Backend.send(exchange, 200, type == null ? "application/octet-stream" : type, bytes);
    }

    private static Map<String, Object> ok(Map<String, Object> data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", true);
        reply.put("data", data);
        return reply;
    }

    private static Map<String, Object> fail(String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", false);
        reply.put("message", message);
        return reply;
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static boolean isTrue(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
