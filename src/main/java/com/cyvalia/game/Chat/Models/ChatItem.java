/*
 * Holds one row of a chat list: a type code that decides how the row is shown, the wrapped
 * message, and flags for date separator, time display, ownership and send state. ChatMapper fills
 * these fields for server messages. The date header rows it builds carry only a type and a label,
 * so their message stays null.
 */
package com.cyvalia.game.Chat.Models;

import java.io.Serializable;

public class ChatItem implements Serializable {

    /**
     * These are row type codes. ChatMapper gives TYPE_DATE to header rows and checks TYPE_DELETED
     * before text or media. It then splits text and media rows by isMine.
     */
    public static final int TYPE_USER_TEXT = 1;
    public static final int TYPE_ADMIN_TEXT = 2;
    public static final int TYPE_USER_MEDIA = 3;
    public static final int TYPE_ADMIN_MEDIA = 4;
    public static final int TYPE_DELETED = 5;
    public static final int TYPE_DATE = 6;

    private int type;
    private ChatMessage message;
    private boolean showDateSeparator;
    private String dateLabel;
    private boolean showTime;
    /**
     * True when the message's sender type equals USER. It selects between the USER and ADMIN type
     * codes.
     */
    private boolean isMine;
    /**
     * ChatMapper sets sending and failed to false for every message it maps.
     */
    private boolean sending;
    private boolean failed;

    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    public ChatMessage getMessage() { return message; }
    public void setMessage(ChatMessage message) { this.message = message; }

    public boolean isShowDateSeparator() { return showDateSeparator; }
    public void setShowDateSeparator(boolean showDateSeparator) { this.showDateSeparator = showDateSeparator; }

    public String getDateLabel() { return dateLabel; }
    public void setDateLabel(String dateLabel) { this.dateLabel = dateLabel; }

    public boolean isShowTime() { return showTime; }
    public void setShowTime(boolean showTime) { this.showTime = showTime; }

    public boolean isMine() { return isMine; }
    public void setMine(boolean mine) { isMine = mine; }

    public boolean isSending() { return sending; }
    public void setSending(boolean sending) { this.sending = sending; }

    public boolean isFailed() { return failed; }
    public void setFailed(boolean failed) { this.failed = failed; }
}
