package com.cyvalia.game.Chat.Models;

/**
 * The user's support conversation and the admin shown in the top bar.
 */
public class ChatConversation {

    /**
     * Field names match the JSON keys, so renaming a field drops its value on parsing.
     */
    private int id;
    private String admin_name;
    private String admin_mobile;
    private String admin_photo;

    public int getId() { return id; }

    public String getAdmin_name() { return admin_name; }

    public String getAdmin_mobile() { return admin_mobile; }

    public String getAdmin_photo() { return admin_photo; }
}
