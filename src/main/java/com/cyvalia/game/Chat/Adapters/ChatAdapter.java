/*
 * Turns a list of chat items into RecyclerView rows of six kinds: user text, support text, user or
 * support media, deleted-message placeholders and date separators. The code each item reports
 * picks both the layout inflated in onCreateViewHolder and the bind method run in
 * onBindViewHolder, and the two media kinds share one holder class. Bind methods fill reply
 * quotes, times, delivery ticks and a selection tint, and pass taps and long presses to the
 * ChatListener given to the constructor. Voice rows read playback state from the hosting
 * ChatActivity when the context is one. The selected message id is shared state that
 * setSelectedMessage and clearSelectedMessage change before every row is redrawn.
 */
package com.cyvalia.game.Chat.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvalia.game.Chat.Activities.ChatActivity;
import com.cyvalia.game.Chat.Models.ChatAttachment;
import com.cyvalia.game.Chat.Models.ChatItem;
import com.cyvalia.game.Chat.Models.ChatMessage;
import com.cyvalia.game.R;

import java.util.ArrayList;

/**
 * Holders are recycled between items, so the text bind methods and bindMedia set each reply view,
 * tick, listener and background on every bind, including the default case.
 */
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These are view-type codes, and getItemViewType passes ChatItem.getType() through unchanged,
     * so the model must report these same numbers.
     */
    private static final int CONST_USER_TEXT = 1;
    private static final int CONST_ADMIN_TEXT = 2;
    private static final int CONST_USER_MEDIA = 3;
    private static final int CONST_ADMIN_MEDIA = 4;
    private static final int CONST_DELETED = 5;
    private static final int CONST_DATE = 6;

    private final Context context;
    /**
     * This is the caller's own list, held by reference, and getItemCount and the bind methods read
     * it directly, so changes to it appear only after a notify call.
     */
    private final ArrayList<ChatItem> items;
    private final LayoutInflater inflater;

    private final ChatListener listener;

    /**
     * This is the id of the message whose row gets the selection tint, and null means no row is
     * tinted.
     */
    private Integer selectedMessageId = null;
    public ChatAdapter(Context context, ArrayList<ChatItem> items, ChatListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
    }
    /**
     * The adapter fires these from row touches: a long press on a row or on an image or video, a
     * tap on a row, and a tap on the media part of a media row (image, video, voice button or
     * document).
     */
    public interface ChatListener {
        void onMessageLongClick(ChatMessage message);
        void onMessageClick(ChatMessage message);
        void onMediaClick(ChatMessage message);
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Both media codes share MediaHolder and differ only in layout, and any code not listed
        // here, not only CONST_DATE, gets the date layout.
        switch (viewType) {

            case CONST_USER_TEXT:
                return new UserTextHolder(inflater.inflate(
                        R.layout.item_chat_user_text, parent, false)
                );

            case CONST_ADMIN_TEXT:
                return new AdminTextHolder(inflater.inflate(
                        R.layout.item_chat_text_admin, parent, false)
                );

            case CONST_USER_MEDIA:
            case CONST_ADMIN_MEDIA:

                int layout = viewType == CONST_USER_MEDIA ? R.layout.item_chat_media_user
                        : R.layout.item_chat_media_admin;

                return new MediaHolder(inflater.inflate(layout, parent, false));

            case CONST_DELETED:
                return new DeletedHolder(inflater.inflate(
                        R.layout.item_chat_deleted, parent, false));

            default:
                return new DateHolder(inflater.inflate(
                        R.layout.item_chat_date, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatItem item = items.get(position);
        // This switches on the holder's type rather than the item's, and the two agree because
        // RecyclerView creates each holder for the type of the item at that position. Codes
        // outside the six are not bound.
        switch (holder.getItemViewType()) {
            case CONST_USER_TEXT:
                bindUserText((UserTextHolder) holder, item);
                break;
            case CONST_ADMIN_TEXT:
                bindAdminText((AdminTextHolder) holder, item);
                break;
            case CONST_USER_MEDIA:
            case CONST_ADMIN_MEDIA:
                bindMedia((MediaHolder) holder, item);
                break;
            case CONST_DATE:
                bindDate((DateHolder) holder, item);
                break;
            case CONST_DELETED:
                bindDeleted((DeletedHolder) holder, item);
                break;
        }
    }

    /**
     * This holds the user's own text row, with the reply quote block and the delivery status icon.
     */
    static class UserTextHolder extends RecyclerView.ViewHolder {

        RelativeLayout rootMessage;
        TextView txtMessage, txtTime;

        ViewGroup layoutMessage;

        ViewGroup layoutReply;

        TextView txtReplySender;

        TextView txtReplyMessage;

        ImageView imgReplyPreview;

        ImageView imgStatus;

        UserTextHolder(View view) {

            super(view);

            txtMessage = view.findViewById(R.id.txtMessage);
            txtTime = view.findViewById(R.id.txtTime);
            imgStatus=view.findViewById(R.id.imgStatus);
            layoutReply=view.findViewById(R.id.layoutReply);

            txtReplySender=view.findViewById(R.id.txtReplySender);

            txtReplyMessage=view.findViewById(R.id.txtReplyMessage);

            imgReplyPreview=view.findViewById(R.id.imgReplyPreview);
            layoutMessage = view.findViewById(R.id.layoutMessage);

            rootMessage = view.findViewById(R.id.rootMessage);
        }
    }

    /**
     * It holds the same views as the user text holder plus a sender label, and it has no status
     * icon.
     */
    static class AdminTextHolder extends RecyclerView.ViewHolder {

        RelativeLayout rootMessage;
        TextView txtSender, txtMessage, txtTime;

        ViewGroup layoutReply;

        TextView txtReplySender;

        TextView txtReplyMessage;

        ImageView imgReplyPreview;
        AdminTextHolder(View view) {

            super(view);

            txtSender = view.findViewById(R.id.txtSender);
            txtMessage = view.findViewById(R.id.txtMessage);
            txtTime = view.findViewById(R.id.txtTime);
            imgReplyPreview=view.findViewById(R.id.imgReplyPreview);
            layoutReply=view.findViewById(R.id.layoutReply);

            txtReplySender=view.findViewById(R.id.txtReplySender);

            txtReplyMessage=view.findViewById(R.id.txtReplyMessage);
            rootMessage=view.findViewById(R.id.rootMessage);
        }
    }

    /**
     * One holder serves both media layouts, so it carries every section (image, video, voice,
     * document) and bindMedia shows only one of them.
     */
    static class MediaHolder extends RecyclerView.ViewHolder {

        RelativeLayout rootMessage;

        TextView txtSender;
        TextView txtReplySender,txtReplyMessage,txtTime;
        ViewGroup layoutReply;

        ImageView imgReplyPreview,imgPreview,imgStatus;

        ViewGroup layoutVideo,layoutVoice,layoutDocument;

        ImageView imgVideo,imgVoice,imgDocument,imgPlay;

        TextView txtVoice,txtDuration,txtFileName,txtFileSize,txtCaption;

        SeekBar seekVoice;
        MediaHolder(View view) {

            super(view);
            // In a layout without this view the field stays null, and bindMedia checks for that
            // before setting the name.
            if (view.findViewById(R.id.txtSender) != null) {
                txtSender = view.findViewById(R.id.txtSender);
            }

            layoutReply=view.findViewById(R.id.layoutReply);
            txtReplySender=view.findViewById(R.id.txtReplySender);
            txtReplyMessage=view.findViewById(R.id.txtReplyMessage);
            imgReplyPreview=view.findViewById(R.id.imgReplyPreview);

            imgPreview=view.findViewById(R.id.imgPreview);

            layoutVideo=view.findViewById(R.id.layoutVideo);
            imgVideo=view.findViewById(R.id.imgVideo);

            imgPlay=view.findViewById(R.id.imgPlay);

            layoutVoice=view.findViewById(R.id.layoutVoice);

            imgVoice=view.findViewById(R.id.imgVoice);

            txtVoice=view.findViewById(R.id.txtVoice);

            txtDuration=view.findViewById(R.id.txtDuration);

            seekVoice=view.findViewById(R.id.seekVoice);

            layoutDocument=view.findViewById(R.id.layoutDocument);

            imgDocument=view.findViewById(R.id.imgDocument);

            txtFileName=view.findViewById(R.id.txtFileName);

            txtFileSize=view.findViewById(R.id.txtFileSize);

            txtCaption=view.findViewById(R.id.txtCaption);
            txtTime=view.findViewById(R.id.txtTime);
            imgStatus=view.findViewById(R.id.imgStatus);
            rootMessage=view.findViewById(R.id.rootMessage);
        }
    }

    static class DeletedHolder extends RecyclerView.ViewHolder {

        TextView txtDeleted;

        DeletedHolder(View view) {

            super(view);

            txtDeleted = view.findViewById(R.id.txtDeleted);
        }
    }

    static class DateHolder extends RecyclerView.ViewHolder {

        TextView txtDate;

        DateHolder(View view) {

            super(view);

            txtDate = view.findViewById(R.id.txtDate);
        }
    }

    /**
     * Linkify turns web addresses in the text into link spans, and LinkMovementMethod lets those
     * spans respond to taps, while the link colour is set to white explicitly.
     */
    private void bindUserText(UserTextHolder holder, ChatItem item) {
        ChatMessage message = item.getMessage();

        holder.txtMessage.setText(message.getMessage());
        Linkify.addLinks(holder.txtMessage, Linkify.WEB_URLS);
        holder.txtMessage.setLinkTextColor(Color.WHITE);
        holder.txtMessage.setMovementMethod(LinkMovementMethod.getInstance());
        if (message.getReply_to_message_id() != null) {
            holder.layoutReply.setVisibility(View.VISIBLE);
            // The reply block names who wrote the quoted message, and any sender type other than
            // "USER", null included, reads as "Support".
            String sender = "USER".equals(message.getReply_sender_type()) ? "You" : "Support";
            holder.txtReplySender.setText(sender);
            // Both reply views are first reset to the text case, so a recycled holder does not
            // keep the image preview from its previous item.
            holder.imgReplyPreview.setVisibility(View.GONE);
            holder.txtReplyMessage.setVisibility(View.VISIBLE);
            // An image reply shows a thumbnail instead of text only when the reply has an
            // attachment, and an image reply without one falls back to the text.
            if ("IMAGE".equals(message.getReply_message_type()) && message.getReply_attachment() != null) {
                holder.imgReplyPreview.setVisibility(View.VISIBLE);
                holder.txtReplyMessage.setVisibility(View.GONE);
                loadImage(holder.imgReplyPreview, message.getReply_attachment().getFile_url());
            } else {
                holder.txtReplyMessage.setText(message.getReply_message());
            }
        } else {
            holder.layoutReply.setVisibility(View.GONE);
        }
        // The time is the parsed created-at string, which is empty when the value is missing or
        // cannot be parsed.
        holder.txtTime.setText(formatTime(message.getCreated_at()));
        // A non-empty seen time gives a blue double tick, or else a non-empty delivered time gives
        // a grey double tick, or else a single grey tick shows. Seen wins when both times are set.
        if (message.getAdmin_seen_at() != null && !message.getAdmin_seen_at().isEmpty()){
            holder.imgStatus.setImageResource(R.drawable.done_all);
            holder.imgStatus.setColorFilter(Color.parseColor("#2196F3"));

        } else if (message.getAdmin_delivered_at() != null && !message.getAdmin_delivered_at().isEmpty()) {
            holder.imgStatus.setImageResource(R.drawable.done_all);
            holder.imgStatus.setColorFilter(Color.parseColor("#9E9E9E"));
        } else {
            holder.imgStatus.setImageResource(R.drawable.done);
            holder.imgStatus.setColorFilter(Color.parseColor("#9E9E9E"));
        }

        // Returning true marks the long press as handled, so the tap listener does not also fire
        // when the finger lifts.
        holder.itemView.setOnLongClickListener(v -> {

            listener.onMessageLongClick(message);

            return true;

        });
        holder.itemView.setOnClickListener(v -> {
            listener.onMessageClick(message);
        });
        // This is checked on every bind and the background is set in both cases, so a recycled row
        // never keeps another row's tint. The tint is the seen-tick blue with a low alpha byte.
        boolean selected = selectedMessageId != null && selectedMessageId == message.getId();
        holder.rootMessage.setBackgroundColor(
                selected ? 0x1A2196F3 : Color.TRANSPARENT
        );
    }

    /**
     * notifyDataSetChanged rebinds every row, so the previously selected row loses its tint and
     * the new one gains it without any position being tracked.
     */
    public void setSelectedMessage(Integer messageId) {

        selectedMessageId = messageId;

        notifyDataSetChanged();
    }

    public void clearSelectedMessage() {

        selectedMessageId = null;

        notifyDataSetChanged();
    }

    /**
     * It takes the same steps as bindUserText, except that the sender label is fixed to "Support",
     * the reply sender is written in capitals, and there is no status tick.
     */
    private void bindAdminText(AdminTextHolder holder, ChatItem item) {
        ChatMessage message = item.getMessage();

        holder.txtSender.setText("Support");

        holder.txtMessage.setText(message.getMessage());

        // 🔥 ENABLE LINK CLICK
        Linkify.addLinks(holder.txtMessage, Linkify.WEB_URLS);

        // 🔥 FORCE VISIBLE COLOR
        holder.txtMessage.setLinkTextColor(Color.WHITE);

        holder.txtMessage.setMovementMethod(LinkMovementMethod.getInstance());

        holder.txtTime.setText(formatTime(message.getCreated_at()));

        if (message.getReply_to_message_id() != null) {

            holder.layoutReply.setVisibility(View.VISIBLE);

            String sender = "USER".equals(message.getReply_sender_type()) ? "YOU" : "SUPPORT";

            holder.txtReplySender.setText(sender);
            holder.imgReplyPreview.setVisibility(View.GONE);
            holder.txtReplyMessage.setVisibility(View.VISIBLE);

            if ("IMAGE".equals(message.getReply_message_type()) && message.getReply_attachment() != null) {
                holder.imgReplyPreview.setVisibility(View.VISIBLE);
                holder.txtReplyMessage.setVisibility(View.GONE);
                loadImage(holder.imgReplyPreview, message.getReply_attachment().getFile_url());
            } else {
                holder.txtReplyMessage.setText(message.getReply_message());
            }

        } else {

            holder.layoutReply.setVisibility(View.GONE);
        }

        holder.itemView.setOnLongClickListener(v -> {

            listener.onMessageLongClick(message);

            return true;

        });
        holder.itemView.setOnClickListener(v -> {
            listener.onMessageClick(message);
        });
        boolean selected = selectedMessageId != null && selectedMessageId == message.getId();
        holder.rootMessage.setBackgroundColor(
                selected ? 0x1A2196F3 : Color.TRANSPARENT
        );
    }

    private void bindDeleted(DeletedHolder holder, ChatItem item) {

        // The fixed text is set on every bind, and the deleted message's own content is not read.
        holder.txtDeleted.setText("This message was deleted");
    }

    private void bindDate(DateHolder holder, ChatItem item) {

        // It shows the label the ChatItem already carries, with no formatting here.
        holder.txtDate.setText(item.getDateLabel());
    }

    /**
     * resetMediaViews runs first and hides every section and the caption, so the message type
     * below shows just one section. The reply block, sender, caption, time, status, listeners and
     * tint follow in the same order for every message.
     */
    private void bindMedia(MediaHolder holder, ChatItem item) {
        ChatMessage message = item.getMessage();
        ChatAttachment attachment = message.getAttachment();
        resetMediaViews(holder);

        if (message.getReply_to_message_id() != null) {
            holder.layoutReply.setVisibility(View.VISIBLE);
            String sender = "USER".equals(message.getReply_sender_type()) ? "You" : "Support";
            holder.txtReplySender.setText(sender);
            holder.imgReplyPreview.setVisibility(View.GONE);
            holder.txtReplyMessage.setVisibility(View.VISIBLE);

            if ("IMAGE".equals(message.getReply_message_type()) && message.getReply_attachment() != null) {
                holder.imgReplyPreview.setVisibility(View.VISIBLE);
                holder.txtReplyMessage.setVisibility(View.GONE);
                loadImage(holder.imgReplyPreview, message.getReply_attachment().getFile_url());
            } else {
                holder.txtReplyMessage.setText(message.getReply_message());
            }

        } else {
            holder.layoutReply.setVisibility(View.GONE);
        }

        if (holder.txtSender != null) {
            holder.txtSender.setText("Support");
        }

        if (attachment == null) {
            // No media section is shown, but the caption, time, status, click handlers and
            // selection background below are still set, so nothing stays from a recycled holder.
        } else if ("IMAGE".equals(message.getMessage_type())) {
            holder.imgPreview.setVisibility(View.VISIBLE);
            loadImage(holder.imgPreview, attachment.getFile_url());

        } else if ("VIDEO".equals(message.getMessage_type())) {

            holder.layoutVideo.setVisibility(View.VISIBLE);
            // The video section shows a thumbnail loaded through Glide from the attachment's own
            // file URL.
            loadImage(holder.imgVideo, attachment.getFile_url());

        } else if ("VOICE".equals(message.getMessage_type())) {

            holder.layoutVoice.setVisibility(View.VISIBLE);

            // With any context other than ChatActivity the voice section is shown, but its seek
            // bar and duration label keep whatever they held before.
            if (context instanceof ChatActivity) {

                ChatActivity activity = (ChatActivity) context;

                // Only the voice the activity reports as current gets live values and a seek
                // listener, and every other voice row is shown at zero.
                if (activity.isCurrentVoice(message)) {

                    int duration;

                    int liveDuration = activity.getVoiceDuration();

                    // Duration comes from the activity's live duration when it is above zero, then
                    // the attachment's stored duration, then zero. For example, a live value of 0
                    // and a stored 30000 give a bar max of 30000 and, at position 0, the label
                    // "00:00 / 00:30".
                    if (liveDuration > 0) {
                        duration = liveDuration;
                    } else if (attachment.getDuration() != null) {
                        duration = attachment.getDuration();
                    } else {
                        duration = 0;
                    }

                    int position = activity.getVoicePosition();

                    // The max and the progress use the same millisecond unit as formatTime(int),
                    // so the bar and the label stay in step.
                    holder.seekVoice.setMax(duration);
                    holder.seekVoice.setProgress(position);

                    // The listener captures this bind's duration and activity. A drag seeks on
                    // each change and again on release, and setUserSeeking(true) on touch start
                    // and false on release bracket the drag.
                    holder.seekVoice.setOnSeekBarChangeListener(
                            new SeekBar.OnSeekBarChangeListener() {

                                @Override
                                public void onProgressChanged(
                                        SeekBar seekBar,
                                        int progress,
                                        boolean fromUser) {

                                    // Only user drags are acted on, because the setProgress calls
                                    // made while binding also reach this method, but with fromUser
                                    // false.
                                    if (fromUser) {

                                        activity.seekVoice(progress);

                                        holder.txtDuration.setText(
                                                formatTime(progress)
                                                        + " / "
                                                        + formatTime(duration));
                                    }
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                    activity.setUserSeeking(true);
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                    activity.seekVoice(seekBar.getProgress());
                                    activity.setUserSeeking(false);
                                }
                            });

                    holder.txtDuration.setText(
                            formatTime(position)
                                    + " / "
                                    + formatTime(duration));

                } else {

                    // The old listener is removed before the progress is reset, so a recycled
                    // holder no longer seeks the voice it was bound to before.
                    holder.seekVoice.setOnSeekBarChangeListener(null);
                    holder.seekVoice.setProgress(0);

                    int duration = 0;
                    try {
                        duration = attachment.getDuration() != null
                                ? attachment.getDuration()
                                : 0;
                    } catch (Exception ignored) {}

                    holder.seekVoice.setMax(duration);

                    holder.txtDuration.setText(
                            "00:00 / " + formatTime(duration));
                }
            }

        } else if ("DOCUMENT".equals(message.getMessage_type())) {

            // The document section shows the attachment's original name and its size as formatted
            // by readableSize.
            holder.layoutDocument.setVisibility(View.VISIBLE);
            holder.txtFileName.setText(attachment.getOriginal_name());
            holder.txtFileSize.setText(readableSize(attachment.getFile_size()));
        }

        // A caption shows only for text that is not blank after trimming, and otherwise it stays
        // hidden from the reset.
        if (message.getMessage() != null && !message.getMessage().trim().isEmpty()) {
            holder.txtCaption.setVisibility(View.VISIBLE);
            holder.txtCaption.setText(message.getMessage());
        }

        holder.txtTime.setText(formatTime(message.getCreated_at()));

        // The tick is set only when the status view was found in this layout, and it follows the
        // same rules as in bindUserText.
        if (holder.imgStatus != null) {

            if (message.getAdmin_seen_at() != null && !message.getAdmin_seen_at().isEmpty()) {

                holder.imgStatus.setImageResource(R.drawable.done_all);

                holder.imgStatus.setColorFilter(Color.parseColor("#2196F3"));

            } else if (message.getAdmin_delivered_at() != null && !message.getAdmin_delivered_at().isEmpty()) {

                holder.imgStatus.setImageResource(R.drawable.done_all);

                holder.imgStatus.setColorFilter(Color.parseColor("#9E9E9E"));

            } else {

                holder.imgStatus.setImageResource(R.drawable.done);

                holder.imgStatus.setColorFilter(Color.parseColor("#9E9E9E"));
            }
        }

        // Listeners attach only to the section made visible above, so each section's visibility
        // records which message type was bound.
        if (holder.imgPreview.getVisibility() == View.VISIBLE) {

            holder.imgPreview.setOnClickListener(v ->
                    listener.onMediaClick(message));

            holder.imgPreview.setOnLongClickListener(v -> {

                listener.onMessageLongClick(message);

                return true;
            });
        }

        if (holder.layoutVideo.getVisibility() == View.VISIBLE) {

            holder.layoutVideo.setOnClickListener(v ->
                    listener.onMediaClick(message));

            holder.layoutVideo.setOnLongClickListener(v -> {

                listener.onMessageLongClick(message);

                return true;
            });
        }

        if (holder.layoutVoice.getVisibility() == View.VISIBLE) {

            if (context instanceof ChatActivity) {

                ChatActivity activity = (ChatActivity) context;

                if (activity.isVoicePlaying(message)) {
                    holder.imgVoice.setImageResource(R.drawable.pause);
                } else {
                    holder.imgVoice.setImageResource(R.drawable.play);
                }
            }

            // The voice button is disabled for 200 ms after each tap, so a quick double tap
            // reaches onMediaClick only once.
            holder.imgVoice.setOnClickListener(v -> {

                holder.imgVoice.setClickable(false);

                listener.onMediaClick(message);

                holder.imgVoice.postDelayed(() -> {
                    holder.imgVoice.setClickable(true);
                }, 200);
            });
        }

        if (holder.layoutDocument.getVisibility() == View.VISIBLE) {

            holder.layoutDocument.setOnClickListener(v ->
                    listener.onMediaClick(message));
        }

        holder.itemView.setOnLongClickListener(v -> {

            listener.onMessageLongClick(message);

            return true;

        });
        holder.itemView.setOnClickListener(v -> {
            listener.onMessageClick(message);
        });
        boolean selected = selectedMessageId != null && selectedMessageId == message.getId();
        holder.rootMessage.setBackgroundColor(
                selected ? 0x1A2196F3 : Color.TRANSPARENT
        );
    }

    // ---------------- HELPERS ----------------

    private String formatTime(int milliseconds) {

        // Leftover milliseconds are dropped. For example, 125000 gives 125 seconds, which is 2
        // minutes and 5 seconds, or "02:05". Minutes are not capped at 59, so 3600000 gives
        // "60:00".
        int seconds = milliseconds / 1000;

        int mins = seconds / 60;

        int secs = seconds % 60;

        return String.format(java.util.Locale.getDefault(), "%02d:%02d", mins, secs);
    }

    /**
     * This hides all four media sections and the caption and clears the image and video
     * thumbnails, so nothing from the previous item shows while Glide loads the new one.
     */
    private void resetMediaViews(MediaHolder holder) {

        holder.imgPreview.setVisibility(View.GONE);

        holder.layoutVideo.setVisibility(View.GONE);

        holder.layoutVoice.setVisibility(View.GONE);

        holder.layoutDocument.setVisibility(View.GONE);

        holder.txtCaption.setVisibility(View.GONE);

        if (holder.imgVideo != null) {
            holder.imgVideo.setImageDrawable(null);
        }

        if (holder.imgPreview != null) {
            holder.imgPreview.setImageDrawable(null);
        }
    }

    /**
     * A null or blank URL clears the view instead of calling Glide, so a recycled image view does
     * not keep its old picture. Otherwise the placeholder shows while loading and also when
     * loading fails.
     */
    private void loadImage(ImageView imageView, String url) {

        if (url == null || url.trim().isEmpty()) {
            imageView.setImageDrawable(null);
            return;
        }


        Glide.with(context).load(url).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(imageView);
    }

    /**
     * Picks the largest 1024-based unit not above the size, using log base 1024. For example, 1536
     * gives unit index 1 and "1.5 KB", and 1048576 gives "1.0 MB". Sizes of zero or less read "0 B".
     */
    private String readableSize(long size) {

        if (size <= 0) {
            return "0 B";
        }

        String[] units = {"B", "KB", "MB", "GB"};

        // Math.log10(size) / Math.log10(1024) is log base 1024, cast down to an int. For 500 the
        // result is below 1, which gives index 0 and "500.0 B".
        int unitIndex = (int) (Math.log10(size) / Math.log10(1024));

        return String.format(java.util.Locale.getDefault(),
                "%.1f %s",
                size / Math.pow(1024, unitIndex),
                units[unitIndex]);
    }

    /**
     * This parses a "yyyy-MM-dd HH:mm:ss" string and returns the hour and minute with an AM/PM
     * marker, so a time part of 14:05:00 gives "2:05 PM" in an English locale. Null, empty or
     * unparsable input returns an empty string, and the row then shows no time.
     */
    private String formatTime(String dateTime) {

        if (dateTime == null || dateTime.isEmpty()) {

            return "";
        }

        try {

            // Both formatters are built on each call with the device's default locale, which also
            // decides the AM/PM wording.
            java.text.SimpleDateFormat input = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());

            java.text.SimpleDateFormat output = new java.text.SimpleDateFormat("h:mm a", java.util.Locale.getDefault());

            java.util.Date date = input.parse(dateTime);

            return output.format(date);

        } catch (Exception e) {

            return "";
        }
    }
}
