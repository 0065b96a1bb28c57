package com.cyvalia.game.Chat.Models;

import java.io.Serializable;

/**
 * File of a media message; duration is in milliseconds and only set for voice and video.
 */
public class ChatAttachment implements Serializable {

    private String file_url;
    /**
     * Boxed, so a missing duration stays null instead of reading as 0.
     */
    private Integer duration;
    /**
     * Size is a long, so sizes past the int range still fit.
     */
    private long file_size;
    private String original_name;

    public String getFile_url() { return file_url; }

    public Integer getDuration() { return duration; }

    public long getFile_size() { return file_size; }

    public String getOriginal_name() { return original_name; }
}
