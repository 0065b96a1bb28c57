/*
 * Holds one chat message as parsed from a server reply. It carries its own attachment, plus a
 * flattened copy of the message it answers in the reply_ fields, and the two admin receipt times.
 * Those receipt times are the only fields with setters and match the fields of
 * ReceiptResponse.Receipt, so they can be updated on an existing message. Being Serializable, it
 * can be put in an Intent or Bundle together with its ChatAttachment objects.
 */
package com.cyvalia.game.Chat.Models;

import java.io.Serializable;

/**
 * One chat message as the server sends it; field names are the JSON keys.
 */
public class ChatMessage implements Serializable {

    private int id;
    private String message;
    private String created_at;
    private String sender_type;
    private String message_type;
    private boolean is_deleted;
    private ChatAttachment attachment;
    /**
     * Boxed, so a message that answers nothing can hold null here rather than 0.
     */
    private Integer reply_to_message_id;
    private String reply_sender_type;
    private String reply_message_type;
    private String reply_message;
    /**
     * The answered message's file, kept apart from this message's own attachment.
     */
    private ChatAttachment reply_attachment;
    private String admin_delivered_at;
    private String admin_seen_at;

    public int getId() { return id; }

    public String getMessage() { return message; }

    public String getCreated_at() { return created_at; }

    public String getSender_type() { return sender_type; }

    public String getMessage_type() { return message_type; }

    public boolean isIs_deleted() { return is_deleted; }

    public ChatAttachment getAttachment() { return attachment; }

    public Integer getReply_to_message_id() { return reply_to_message_id; }

    public String getReply_sender_type() { return reply_sender_type; }

    public String getReply_message_type() { return reply_message_type; }

    public String getReply_message() { return reply_message; }

    public ChatAttachment getReply_attachment() { return reply_attachment; }

    public String getAdmin_delivered_at() { return admin_delivered_at; }
    public void setAdmin_delivered_at(String admin_delivered_at) { this.admin_delivered_at = admin_delivered_at; }

    public String getAdmin_seen_at() { return admin_seen_at; }
    public void setAdmin_seen_at(String admin_seen_at) { this.admin_seen_at = admin_seen_at; }
}
