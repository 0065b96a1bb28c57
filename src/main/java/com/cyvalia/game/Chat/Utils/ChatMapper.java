/*
 * Turns a list of chat messages into display rows, adding a date header row whenever the date
 * changes between consecutive messages. The date is the first ten characters of each created_at
 * string. Headers therefore follow input order, and the same date appearing in two separate runs
 * gets two headers. Labels read Today, Yesterday or a formatted date, judged against the device
 * clock.
 */
package com.cyvalia.game.Chat.Utils;

import com.cyvalia.game.Chat.Models.ChatItem;
import com.cyvalia.game.Chat.Models.ChatMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class ChatMapper {

    private ChatMapper() {}

    /**
     * Keeps the input order and does not sort. For messages dated A, A, B the result is header,
     * item, item, header, item.
     */
    public static ArrayList<ChatItem> mapMessages(ArrayList<ChatMessage> messages) {

        ArrayList<ChatItem> list = new ArrayList<>();

        // Starting empty means a first message with a missing or short created_at gets no header.
        // Such a message after a dated one does get a header, and its label comes out empty.
        String lastDate = "";

        for (ChatMessage msg : messages) {

            String date = extractDate(msg.getCreated_at());

            // DATE HEADER
            if (!date.equals(lastDate)) {
                ChatItem dateHeader = new ChatItem();
                dateHeader.setType(ChatItem.TYPE_DATE);
                dateHeader.setDateLabel(formatDate(date));
                list.add(dateHeader);
                lastDate = date;
            }

            ChatItem item = new ChatItem();
            item.setMessage(msg);
            // Calling equals on the constant means a null sender type yields false, not an
            // exception.
            item.setMine(ChatConstants.USER.equals(msg.getSender_type()));

            // DELETED FIRST
            if (msg.isIs_deleted()) {
                item.setType(ChatItem.TYPE_DELETED);
            } else if (ChatConstants.TEXT.equals(msg.getMessage_type())) {
                item.setType(item.isMine()
                        ? ChatItem.TYPE_USER_TEXT
                        : ChatItem.TYPE_ADMIN_TEXT);
            } else {
                item.setType(item.isMine()
                        ? ChatItem.TYPE_USER_MEDIA
                        : ChatItem.TYPE_ADMIN_MEDIA);
            }

            // Every mapped row shows its time and starts neither sending nor failed.
            item.setShowTime(true);
            item.setSending(false);
            item.setFailed(false);

            list.add(item);
        }

        return list;
    }

    private static String extractDate(String datetime) {

        // Null or fewer than ten characters returns empty, which mapMessages compares like any
        // other date.
        if (datetime == null || datetime.length() < 10) return "";

        return datetime.substring(0, 10); // yyyy-mm-dd
    }

    private static String formatDate(String date) {

        try {
            // A new formatter is made per call, since SimpleDateFormat instances are not
            // thread-safe.
            SimpleDateFormat serverFormat =
                    new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            // An empty or unparsable string throws ParseException, and the catch returns that raw
            // string as the label.
            Date d = serverFormat.parse(date);

            Calendar today = Calendar.getInstance();
            Calendar msgDate = Calendar.getInstance();
            msgDate.setTime(d);

            // Compares year and day of year rather than whole Dates, because the parsed date is
            // midnight while today carries the current time.
            if (today.get(Calendar.YEAR) == msgDate.get(Calendar.YEAR) &&
                    today.get(Calendar.DAY_OF_YEAR) == msgDate.get(Calendar.DAY_OF_YEAR)) {
                return "Today";
            }

            // Calendar.add rolls across year boundaries. On the first day of a year, the Yesterday
            // check matches the last day of the previous year.
            today.add(Calendar.DAY_OF_YEAR, -1);

            if (today.get(Calendar.YEAR) == msgDate.get(Calendar.YEAR) &&
                    today.get(Calendar.DAY_OF_YEAR) == msgDate.get(Calendar.DAY_OF_YEAR)) {
                return "Yesterday";
            }

            // Older or future dates fall through to day, abbreviated month and year, using the
            // default locale's month names.
            SimpleDateFormat displayFormat =
                    new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

            return displayFormat.format(d);

        } catch (ParseException e) {
            return date;
        }
    }
}
