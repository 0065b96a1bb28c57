/*
 * One notification entry, with its date and time kept as separate strings that the date and time
 * sorters order by.
 */
package com.cyvalia.game.Models;

public class NotificationModel {

    private String title;
    private String message;
    private String add_date;
    private String add_time;

    public String getTitle() { return title; }

    public String getMessage() { return message; }

    public String getAdd_date() { return add_date; }

    public String getAdd_time() { return add_time; }
}
