/*
 * Parses the shared envelope of the chat replies: one data object with optional parts for the
 * conversation, a message list, a single message, the server time, and typing and presence flags.
 * A part the reply leaves out stays null, so each caller reads only the part its own call fills.
 */
package com.cyvalia.game.Chat.Models;

import java.util.ArrayList;

/**
 * Reply of every chat endpoint; each call fills only the parts of data it concerns.
 */
public class ChatResponse {

    private Data data;

    public Data getData() { return data; }

    public static class Data {

        private ChatConversation conversation;
        private ArrayList<ChatMessage> messages;
        private ChatMessage message;
        private String server_time;
        /**
         * Typing and presence arrive as nested objects in the JSON, not as flat flags on data.
         */
        private Typing typing;
        private Presence presence;

        public ChatConversation getConversation() { return conversation; }

        public ArrayList<ChatMessage> getMessages() { return messages; }

        public ChatMessage getMessage() { return message; }

        public String getServer_time() { return server_time; }

        public Typing getTyping() { return typing; }

        public Presence getPresence() { return presence; }
    }

    public static class Typing {

        private boolean admin_typing;

        public boolean isAdmin_typing() { return admin_typing; }
    }

    public static class Presence {

        private boolean admin_online;
        private boolean admin_idle;

        public boolean isAdmin_online() { return admin_online; }

        public boolean isAdmin_idle() { return admin_idle; }
    }
}
