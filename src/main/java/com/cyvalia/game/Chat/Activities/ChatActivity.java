/*
 * Runs a support chat screen for one conversation. It finds or creates the conversation, loads the
 * newest page of messages, then polls for new and changed messages, admin typing, presence and
 * read receipts, and sends text, image, video and voice messages. onCreate wires the views and
 * listeners in a fixed order and ends in loadConversation, whose callbacks set conversationId and
 * call loadMessages, which in turn calls startSync to arm the repeating sync and presence
 * runnables. chatItems is the single list shared with ChatAdapter, and each change to it is
 * followed by a notify call on the adapter. The periodic calls (sync, typing, presence, markSeen)
 * return early while conversationId is not positive, so nothing of that kind is sent before a
 * conversation is known.
 */
package com.cyvalia.game.Chat.Activities;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.cyvalia.game.Activities.MainActivity;
import com.cyvalia.game.Chat.API.VolleyChat;
import com.cyvalia.game.Chat.API.VolleyChatUpload;
import com.cyvalia.game.Chat.Adapters.ChatAdapter;
import com.cyvalia.game.Chat.Models.ChatConversation;
import com.cyvalia.game.Chat.Models.ChatItem;
import com.cyvalia.game.Chat.Models.ChatMessage;
import com.cyvalia.game.Chat.Models.ChatResponse;
import com.cyvalia.game.Chat.Models.ReceiptResponse;
import com.cyvalia.game.Chat.Utils.ChatConstants;
import com.cyvalia.game.Chat.Utils.ChatMapper;
import com.cyvalia.game.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * Extends MainActivity, whose inherited DOMAIN and CHATFOLDER build the request host. It
 * implements ChatAdapter.ChatListener to receive message taps, long presses and media taps from
 * the list, and exposes voice playback state through public methods.
 */
public class ChatActivity extends MainActivity implements ChatAdapter.ChatListener {

    /**
     * isTyping holds the last typing state sent to the server; sendTypingStatus sends only when
     * the requested state differs from it.
     */
    private boolean isTyping = false;
    /**
     * isIdle holds the last presence state sent. updatePresence compares against it, and
     * resetIdleTimer reads it to report active again on the first keystroke after going idle.
     */
    private boolean isIdle = false;
    /**
     * presenceHandler drives the repeating presenceRunnable and idleHandler the one-shot
     * idleRunnable; stopSync clears both.
     */
    private final Handler presenceHandler = new Handler(Looper.getMainLooper());
    private final Handler idleHandler = new Handler(Looper.getMainLooper());
    /**
     * replyMessage is the message being answered. sendTextMessage passes its id, and it is cleared
     * on a successful send or by btnCancelReply.
     */
    private ChatMessage replyMessage = null;
    private LinearLayout layoutReply;
    private TextView txtReplySender, txtReplyMessage;
    private ImageView btnCancelReply;
    private ImageView btnScrollBottom;
    private TextView txtUnreadBadge;

    /**
     * lastSyncTime is the server_time string from the last load or non-empty sync, and it is sent
     * back with each sync request. It stays empty until a response carries one.
     */
    private String lastSyncTime = "";

    private boolean isRecording = false;
    private ImageView btnCancelRecording;
    private TextView txtRecording;
    private TextView txtRecordTimer;
    private final Handler recordTimerHandler = new Handler(Looper.getMainLooper());
    /**
     * recordStartTime is the wall-clock time in millis when recording began; recordTimerRunnable
     * derives the shown elapsed time from it.
     */
    private long recordStartTime = 0;

    /**
     * REQUEST_RECORD_AUDIO is the request code passed with the microphone permission request.
     */
    private static final int REQUEST_RECORD_AUDIO = 1001;
    /**
     * voiceFile is the cache file the current recording writes to; stopVoiceRecording uploads it
     * and cancelVoiceRecording deletes it.
     */
    private File voiceFile;

    private LinearLayoutManager layoutManager;

    /**
     * isPlaying tracks whether mediaPlayer is playing playingMessage; voiceRunnable stops
     * rescheduling itself once it turns false.
     */
    private boolean isPlaying = false;
    private boolean isPreparing = false;
    private MediaPlayer mediaPlayer;
    /**
     * isUserSeeking is set through setUserSeeking while a seek is in progress, and voiceRunnable
     * skips its row refresh during that time.
     */
    private boolean isUserSeeking = false;
    private final Handler voiceHandler = new Handler(Looper.getMainLooper());
    private String adminWhatsappNumber = "";
    /**
     * voiceRunnable refreshes the row of the playing voice message every 300 ms. It finds the row
     * by a linear search of chatItems on message id, because positions shift when history is
     * prepended or sync appends items. For example, if the playing message sits at index 40 and 12
     * older items are inserted, the search finds it at 52.
     */
    private final Runnable voiceRunnable = new Runnable() {
        @Override
        public void run() {

            // Returning without reposting ends the loop. The prepared listener in playVoice posts
            // it again when a new playback starts.
            if (mediaPlayer == null || !isPlaying) {
                return;
            }

            if (!isUserSeeking) {

                getVoicePosition();
                int adapterPosition = -1;

                for (int i = 0; i < chatItems.size(); i++) {

                    ChatItem item = chatItems.get(i);

                    if (item.getMessage() != null && playingMessage != null &&
                            item.getMessage().getId() == playingMessage.getId()) {

                        adapterPosition = i;
                        break;
                    }
                }

                if (adapterPosition != -1) {
                    adapter.notifyItemChanged(adapterPosition);
                }
            }

            // The repost comes after the refresh and outside the seeking check, so the loop keeps
            // running while the user seeks and resumes refreshing once isUserSeeking is cleared.
            voiceHandler.postDelayed(this, 300);
        }
    };
    /**
     * recordTimerRunnable shows elapsed recording time as minutes and seconds, rescheduling itself
     * each second while isRecording is true.
     */
    private final Runnable recordTimerRunnable = new Runnable() {
        @Override
        public void run() {

            if (!isRecording) {
                return;
            }

            // Integer division drops the partial second. For example, 125400 ms elapsed gives 125
            // seconds, shown as 02:05 because 125 / 60 = 2 and 125 % 60 = 5.
            long seconds = (System.currentTimeMillis() - recordStartTime) / 1000;

            txtRecordTimer.setText(String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60));
            recordTimerHandler.postDelayed(this, 1000);
        }
    };
    /**
     * chatItems is the list the adapter renders, handed to it by reference. It holds message rows
     * and date separator rows in display order, oldest at index 0.
     */
    private final ArrayList<ChatItem> chatItems = new ArrayList<>();
    private View topbar, actionBar;
    private ImageView btnActionBack;
    private ImageView btnReply;
    private ImageView btnCopy;
    private ImageView btnForward;
    private ImageView btnDelete;

    /**
     * selectedMessage is the message the action bar works on. It is non-null only while a
     * selection is shown, and onMessageClick uses that to decide whether a tap changes the
     * selection.
     */
    private ChatMessage selectedMessage;
    private ImageView topIc, topDp;
    private TextView topTitle, topStatus;
    private View viewOnline;
    private RecyclerView recyclerChat;
    private EditText edtMessage;
    private ImageView btnAttachment;
    private ImageView btnRecord;

    private ImageView btnSend;

    private RelativeLayout btnWhatsappCall;

    private VolleyChat chatApi;
    private VolleyChatUpload uploadApi;
    private ActivityResultLauncher<String> filePicker;


    private Uri selectedFileUri;
    private ChatAdapter adapter;
    private ChatMessage playingMessage;
    private MediaRecorder mediaRecorder;
    /**
     * conversationId comes from the intent or from the conversation and init responses. A value of
     * 0 means not known yet, and the periodic calls return early until it is positive.
     */
    private int conversationId = 0;
    /**
     * activeConversationId is static, so it is shared by every instance in the process. It is set
     * on resume or once the conversation is found, and onDestroy clears it only if it still holds
     * this screen's id.
     */
    public static int activeConversationId = 0;
    /**
     * lastMessageId is the newest loaded message id, sent with sync and receipt requests;
     * oldestMessageId is the oldest loaded id, sent when paging back through history.
     */
    private int lastMessageId = 0;
    private int oldestMessageId = 0;
    /**
     * loadingHistory limits loadOlderMessages to one request at a time, since the scroll listener
     * fires on every scroll step near the top.
     */
    private boolean loadingHistory = false;
    /**
     * hasMoreHistory turns false when a page comes back empty or shorter than PAGE_SIZE, which
     * ends paging.
     */
    private boolean hasMoreHistory = true;
    /**
     * forceScrollToBottom is set after the user's own text is sent, so the next sync that returns
     * messages scrolls down even if the user had scrolled up.
     */
    private boolean forceScrollToBottom = false;
    /**
     * unreadNewMessages counts messages that arrived by sync while the list was not at the bottom.
     * It is shown on txtUnreadBadge and reset when the bottom is reached.
     */
    private int unreadNewMessages = 0;
    private String host = "";
    private String userId = "";
    private String deviceUuid = "";
    private ChatConversation conversation;
    private final Handler syncHandler = new Handler(Looper.getMainLooper());
    private final Handler typingHandler = new Handler(Looper.getMainLooper());
    /**
     * syncStarted makes startSync run once per instance, even though loadMessages calls it after
     * every successful load.
     */
    private boolean syncStarted = false;
    /**
     * syncRunnable issues a poll and reposts itself after SYNC_INTERVAL right away. Polls are
     * therefore spaced from one start to the next, whenever their responses return.
     */
    private final Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            syncMessages();
            syncHandler.postDelayed(this, ChatConstants.SYNC_INTERVAL);
        }
    };
    /**
     * stopTypingRunnable sends the not-typing state once TYPING_TIMEOUT passes with no further
     * keystroke.
     */
    private final Runnable stopTypingRunnable = new Runnable() {
        @Override
        public void run() {
            sendTypingStatus(false);
        }
    };
    /**
     * idleRunnable reports idle after IDLE_TIMEOUT without typing; resetIdleTimer pushes it back
     * on each text change.
     */
    private final Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            updatePresence(true);
        }
    };
    private final Runnable presenceRunnable = new Runnable() {
        @Override
        public void run() {
            // updatePresence sends only a change, so the state is flipped first to send the
            // current one again, at start and then as the 30-second heartbeat.
            isIdle = !isIdle;
            // Trace with isIdle false: it flips to true, then updatePresence(false) sees that
            // false differs from true, stores false and sends false. The state after the call is
            // the same as before it.
            updatePresence(!isIdle);
            presenceHandler.postDelayed(this, ChatConstants.PRESENCE_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The calls below run in dependency order. loadIntent fills conversationId and the request
        // identity before any API call, and the views are found before the recycler and listeners
        // use them. loadConversation comes last because its callbacks touch the adapter and views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        LinearLayout layoutStatus = findViewById(R.id.layout_status);
        if (layoutStatus != null) {
            layoutStatus.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.notifications).setVisibility(View.GONE);
        findViewById(R.id.top_ll3).setVisibility(View.GONE);

        loadIntent();
        initializeApis();
        initializeViews();
        initializeRecycler();
        initializeFilePicker();
        registerListeners();
        loadConversation();
    }

    /*
     * INTENT
     * */
    private void loadIntent() {
        // Missing string extras become empty strings, so every request gets a non-null userId and
        // deviceUuid. A missing conversation_id stays 0, which sends loadConversation down the
        // lookup path.
        Intent intent = getIntent();
        conversationId = intent.getIntExtra("conversation_id", 0);
        userId = intent.getStringExtra("user_id");
        deviceUuid = intent.getStringExtra("device_uuid");
        // host joins the inherited DOMAIN and CHATFOLDER and is passed as the first argument of
        // every API call.
        host = DOMAIN + CHATFOLDER;

        if (userId == null) {
            userId = "";
        }

        if (deviceUuid == null) {
            deviceUuid = "";
        }

    }

    /*
     * APIS
     * */
    private void initializeApis() {
        // uploadApi is used only for media uploads; every other request goes through chatApi.
        chatApi = new VolleyChat(this);
        uploadApi = new VolleyChatUpload(this);
    }

    /*
     * VIEWS
     * */
    private void initializeViews() {
        topIc = findViewById(R.id.top_ic);
        topDp = findViewById(R.id.top_dp);

        // The top-left icon becomes a back arrow that closes the screen; registerListeners sets
        // the same action again.
        topIc.setImageResource(R.drawable.back);
        topIc.setOnClickListener(v -> finish());

        topTitle = findViewById(R.id.top_txt2);
        topStatus = findViewById(R.id.top_status);
        viewOnline = findViewById(R.id.viewOnline);

        recyclerChat = findViewById(R.id.recyclerChat);
        edtMessage = findViewById(R.id.edtMessage);
        btnAttachment = findViewById(R.id.btnAttachment);
        btnRecord = findViewById(R.id.btnRecord);
        btnSend = findViewById(R.id.btnSend);
        txtRecording = findViewById(R.id.txtRecording);
        txtRecordTimer = findViewById(R.id.txtRecordTimer);
        btnCancelRecording = findViewById(R.id.btnCancelRecording);
        // The input starts empty, so the record button is shown and send is hidden; onTextChanged
        // swaps them as text appears.
        btnSend.setVisibility(View.GONE);
        btnRecord.setVisibility(View.VISIBLE);

        btnScrollBottom = findViewById(R.id.btnScrollBottom);
        txtUnreadBadge = findViewById(R.id.txtUnreadBadge);
        // Nothing sets conversation before this point in onCreate, so this shows the default
        // title. The response callbacks set the admin name later.
        if (conversation != null && conversation.getAdmin_name() != null && !conversation.getAdmin_name().trim().isEmpty()) {
            topTitle.setText(conversation.getAdmin_name());
        } else {
            topTitle.setText(R.string.chat_support_title);
        }
        btnCancelRecording.setOnClickListener(v -> {
            cancelVoiceRecording();
        });

        layoutReply = findViewById(R.id.layoutReply);
        txtReplySender = findViewById(R.id.txtReplySender);
        txtReplyMessage = findViewById(R.id.txtReplyMessage);
        btnCancelReply = findViewById(R.id.btnCancelReply);

        // Cancelling a reply only drops replyMessage and hides the preview; the typed text stays.
        btnCancelReply.setOnClickListener(v -> {
            replyMessage = null;
            layoutReply.setVisibility(View.GONE);
        });

        topbar = findViewById(R.id.topbar);
        actionBar = findViewById(R.id.actionBar);

        // The action bar buttons are looked up inside actionBar. btnForward is hidden, so only
        // reply, copy and delete are offered.
        btnActionBack = actionBar.findViewById(R.id.btnActionBack);
        btnReply = actionBar.findViewById(R.id.btnReply);
        btnCopy = actionBar.findViewById(R.id.btnCopy);
        btnForward = actionBar.findViewById(R.id.btnForward);

        btnForward.setVisibility(View.GONE);

        btnDelete = actionBar.findViewById(R.id.btnDelete);


        btnActionBack.setOnClickListener(v -> hideActionBar());

        // The reply and copy handlers act on selectedMessage before calling hideActionBar, which
        // sets it to null, so that order must stay.
        btnReply.setOnClickListener(v -> {

            if (selectedMessage == null) {
                return;
            }

            startReply(selectedMessage);

            hideActionBar();
        });

        btnCopy.setOnClickListener(v -> {

            if (selectedMessage == null) {
                return;
            }

            // Only non-blank text is copied. A media message without text puts nothing on the
            // clipboard, but the bar still closes.
            if (selectedMessage.getMessage() != null && !selectedMessage.getMessage().trim().isEmpty()) {

                ClipboardManager clipboard = (ClipboardManager)
                        getSystemService(CLIPBOARD_SERVICE);

                ClipData clip = ClipData.newPlainText(
                        "message",
                        selectedMessage.getMessage()
                );

                clipboard.setPrimaryClip(clip);
            }

            hideActionBar();
        });

        // Delete does not close the bar itself; deleteSelectedMessage closes it once the server
        // answers.
        btnDelete.setOnClickListener(v -> {

            if (selectedMessage == null) {
                return;
            }

            deleteSelectedMessage();
        });
    }

    /*
     * RECYCLER
     * */
    private void initializeRecycler() {
        // onScrolled reads adapter.getItemCount(), and the adapter is set at the end of this
        // method, before any data can arrive or the list can scroll.
        layoutManager = new LinearLayoutManager(this);
        recyclerChat.setLayoutManager(layoutManager);

        recyclerChat.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Paging back starts when the first or second row is visible. loadOlderMessages
                // ignores the call while a page is loading, once history is exhausted, or before
                // any message id is known.
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                if (firstVisibleItem <= 1) {
                    loadOlderMessages();
                }
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                int totalItems = adapter.getItemCount();

                // The last two rows count as the bottom: with 20 items, a last visible index of 18
                // or 19 is the bottom, and 17 is not. Reaching it clears the unread count and
                // calls markSeen, on every scroll step while there.
                boolean isAtBottom = totalItems > 0 && lastVisibleItem >= totalItems - 2;

                if (isAtBottom) {
                    unreadNewMessages = 0;
                    txtUnreadBadge.setVisibility(View.GONE);
                    markSeen();
                }

                updateScrollBottomButton();
            }
        });

        // The scroll-down button jumps to the last row and treats that as reading everything, so
        // it clears the counter and calls markSeen.
        btnScrollBottom.setOnClickListener(v -> {

            if (chatItems.isEmpty()) {
                return;
            }

            recyclerChat.scrollToPosition(chatItems.size() - 1);

            unreadNewMessages = 0;

            btnScrollBottom.setVisibility(View.GONE);
            txtUnreadBadge.setVisibility(View.GONE);
            markSeen();
        });
        // The adapter receives chatItems itself rather than a copy, and this activity as its
        // listener for clicks.
        adapter = new ChatAdapter(this, chatItems, this);
        recyclerChat.setAdapter(adapter);
    }

    /*
     * FILE PICKER
     * */
    private void initializeFilePicker() {

        // GetContent returns the picked content Uri, or null if the picker closes without a
        // choice, and null is ignored. The launcher is registered during onCreate, as the Activity
        // Result API requires before the activity is started.
        filePicker = registerForActivityResult(
                new ActivityResultContracts.GetContent(),

                uri -> {

                    if (uri == null) {
                        return;
                    }

                    selectedFileUri = uri;

                    uploadSelectedFile();
                }
        );
    }

    private void showAttachmentChooser() {

        String[] options = {
                "Image",
                "Video"
        };

        new AlertDialog.Builder(this)
                .setTitle("Select Attachment")
                .setItems(options, (dialog, which) -> {

                    if (which == 0) {

                        filePicker.launch("image/*");

                    } else if (which == 1) {

                        filePicker.launch("video/*");
                    }
                })
                .show();
    }


    /*
     * LISTENERS
     * */
    private void registerListeners() {

        // Setting the listener on topIc again replaces the one from initializeViews with the same
        // action.
        topIc.setOnClickListener(v -> finish());
        btnAttachment.setOnClickListener(v -> {
            showAttachmentChooser();
        });
        btnRecord.setOnClickListener(v -> toggleVoiceRecording());
        btnSend.setOnClickListener(v -> sendTextMessage());

        edtMessage.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Typing state uses the raw length, so spaces alone count as typing. The button
                // swap below trims, so spaces alone still show the record button.
                sendTypingStatus(s.length() > 0);

                // Each text change restarts the idle countdown and, if the user had been reported
                // idle, reports active again.
                resetIdleTimer();

                if (s.toString().trim().isEmpty()) {
                    btnRecord.setVisibility(View.VISIBLE);
                    btnSend.setVisibility(View.GONE);
                } else {
                    btnRecord.setVisibility(View.GONE);
                    btnSend.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /*
     * LOAD CONVERSATION
     * */
    private void loadConversation() {
        // A positive conversation_id from the intent skips the lookup and goes straight to loading
        // messages. On that path activeConversationId is set by onResume instead.
        if (conversationId > 0) {
            loadMessages();
            return;
        }
        // Otherwise the server is asked for this user's conversation, and if it returns none, init
        // creates one. Both paths end by storing the id, copying it to activeConversationId and
        // calling loadMessages.
        chatApi.conversation(
                host,
                userId,
                deviceUuid,
                new VolleyChat.ChatListener() {

                    @Override
                    public void onSuccess(ChatResponse response) {
                        Log.d("WHATSAPP_DEBUG", "CONVERSATION_RESPONSE = " + new Gson().toJson(response));
                        if (response == null || response.getData() == null) {
                            showMessage("Invalid response.");
                            return;
                        }

                        conversation = response.getData().getConversation();

                        if (conversation != null) {

                            Log.d("WHATSAPP_DEBUG", "Conversation admin_mobile = [" + conversation.getAdmin_mobile() + "]");
                            // adminWhatsappNumber holds the admin mobile from the conversation;
                            // sync and history responses overwrite it whenever they carry a
                            // conversation.
                            adminWhatsappNumber = conversation.getAdmin_mobile();
                            Log.d("WHATSAPP_DEBUG", "adminWhatsappNumber = [" + adminWhatsappNumber + "]");
                            adminWhatsappNumber = conversation.getAdmin_mobile();

                            topTitle.setText(conversation.getAdmin_name() != null && !conversation.getAdmin_name().trim().isEmpty() ? conversation.getAdmin_name() : getString(R.string.chat_support_title));
                        }
                        // Data without a conversation means none exists yet. init is called and
                        // this callback returns, leaving init's callback to load the messages.
                        if (conversation == null) {
                            chatApi.init(
                                    host,
                                    userId,
                                    deviceUuid,
                                    new VolleyChat.ChatListener() {
                                        @Override
                                        public void onSuccess(ChatResponse response) {
                                            if (response == null || response.getData() == null || response.getData().getConversation() == null) {
                                                showMessage("Unable to create conversation.");
                                                return;
                                            }
                                            conversation = response.getData().getConversation();
                                            if (conversation != null) {
                                                topTitle.setText(conversation.getAdmin_name() != null && !conversation.getAdmin_name().trim().isEmpty() ? conversation.getAdmin_name() : getString(R.string.chat_support_title));
                                            }
                                            conversationId = conversation.getId();
                                            activeConversationId = conversationId;
                                            loadMessages();
                                        }

                                        @Override
                                        public void onError(String message) {
                                            showMessage(message);
                                        }
                                    });
                            return;
                        }
                        conversationId = conversation.getId();
                        activeConversationId = conversationId;
                        loadMessages();
                    }

                    @Override
                    public void onError(String message) {
                        showMessage(message);
                    }
                }
        );
    }

    /*
     * LOAD MESSAGES
     * */
    private void loadMessages() {
        // Passing 0 here, where loadOlderMessages passes oldestMessageId, requests the newest
        // page.
        chatApi.messages(
                host,
                userId,
                deviceUuid,
                conversationId,
                0,
                new VolleyChat.ChatListener() {
                    @Override
                    public void onSuccess(ChatResponse response) {
                        if (response == null || response.getData() == null) {
                            showMessage("Invalid response.");
                            return;
                        }
                        if (response.getData().getMessages() == null) {
                            return;
                        }
                        // The first page replaces the whole list rather than appending to it.
                        chatItems.clear();
                        chatItems.addAll(ChatMapper.mapMessages(response.getData().getMessages()));
                        adapter.notifyDataSetChanged();
                        if (!response.getData().getMessages().isEmpty()) {
                            // The batch is read as ascending by id: its first element becomes
                            // oldestMessageId and its last becomes lastMessageId. A page shorter
                            // than PAGE_SIZE means nothing older is left.
                            oldestMessageId = response.getData().getMessages().get(0).getId();
                            lastMessageId = response.getData().getMessages().get(response.getData().getMessages().size() - 1).getId();
                            hasMoreHistory = response.getData().getMessages().size() >= ChatConstants.PAGE_SIZE;
                            recyclerChat.scrollToPosition(chatItems.size() - 1);
                        }
                        // markSeen is sent even for an empty conversation; it returns early only
                        // while conversationId is not positive.
                        markSeen();
                        if (response.getData().getServer_time() != null) {
                            lastSyncTime = response.getData().getServer_time();
                        }
                        // Sync starts only after the first page is in, so lastMessageId and
                        // lastSyncTime are known before the first poll.
                        startSync();
                    }

                    @Override
                    public void onError(String message) {
                        showMessage(message);
                    }
                }
        );
    }

    /**
     * Keeps the first date separator for each label and removes later ones with the same label,
     * scanning from index 0. After a removal, i is decremented so the item that shifted into index
     * i is checked next. Example: labels [A, m1, A, m2, B] become [A, m1, m2, B]. Separators with
     * a null label are kept.
     */
    private void removeDuplicateDateSeparators() {

        HashSet<String> seenDates = new HashSet<>();

        for (int i = 0; i < chatItems.size(); i++) {

            ChatItem item = chatItems.get(i);

            if (item.getType() != ChatItem.TYPE_DATE) {
                continue;
            }

            String dateLabel = item.getDateLabel();

            if (dateLabel == null) {
                continue;
            }

            if (seenDates.contains(dateLabel)) {

                chatItems.remove(i);
                i--;

            } else {

                seenDates.add(dateLabel);
            }
        }
    }

    /**
     * Stores the message, asks the adapter to highlight its id and shows the action bar.
     */
    private void showActionBar(ChatMessage message) {

        selectedMessage = message;

        adapter.setSelectedMessage(message.getId());

        actionBar.setVisibility(View.VISIBLE);
    }

    /**
     * Also clears the adapter highlight. With selectedMessage null afterwards, the bar button
     * handlers return early.
     */
    private void hideActionBar() {

        selectedMessage = null;

        adapter.clearSelectedMessage();

        actionBar.setVisibility(View.GONE);
    }

    /**
     * Requests the page before oldestMessageId and prepends it. beforeId copies the id so the
     * request uses its value at call time.
     */
    private void loadOlderMessages() {
        if (loadingHistory || !hasMoreHistory || oldestMessageId <= 0) {
            return;
        }
        loadingHistory = true;
        int beforeId = oldestMessageId;
        chatApi.messages(
                host,
                userId,
                deviceUuid,
                conversationId,
                beforeId,
                new VolleyChat.ChatListener() {

                    @Override
                    public void onSuccess(ChatResponse response) {
                        // The flag is cleared first, so every outcome, early returns included,
                        // allows the next page request; onError clears it too.
                        loadingHistory = false;
                        if (response == null || response.getData() == null) {
                            return;
                        }
                        if (response.getData().getConversation() != null) {
                            conversation = response.getData().getConversation();

                            adminWhatsappNumber = conversation.getAdmin_mobile();

                            topTitle.setText(conversation.getAdmin_name() != null && !conversation.getAdmin_name().trim().isEmpty() ? conversation.getAdmin_name() : getString(R.string.chat_support_title));
                        }

                        if (response.getData().getMessages() == null) {
                            return;
                        }
                        // An empty page ends history, so the scroll listener stops asking.
                        if (response.getData().getMessages().isEmpty()) {
                            hasMoreHistory = false;
                            return;
                        }

                        ArrayList<ChatItem> items = ChatMapper.mapMessages(response.getData().getMessages());
                        // insertedItemCount is taken before repeated date separators are removed.
                        int insertedItemCount = items.size();
                        chatItems.addAll(0, items);
                        removeDuplicateDateSeparators();
                        adapter.notifyDataSetChanged();
                        oldestMessageId = response.getData().getMessages().get(0).getId();
                        hasMoreHistory = response.getData().getMessages().size() >= ChatConstants.PAGE_SIZE;
                        if (insertedItemCount > 0) {
                            // After n items are prepended, the row the user was looking at moves
                            // from index 0 to index n. Scrolling to n with offset 0 keeps the view
                            // from jumping; for example, 15 inserted items put the former first
                            // row at 15.
                            layoutManager.scrollToPositionWithOffset(insertedItemCount, 0);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        loadingHistory = false;
                    }
                }
        );
    }

    private void updateScrollBottomButton() {
        // Shows the scroll-down button only when the last visible row is more than two from the
        // end, and the badge only when unreadNewMessages is positive. The null checks make it
        // return quietly if called before the views and adapter exist.
        if (layoutManager == null || adapter == null || btnScrollBottom == null || txtUnreadBadge == null) {
            return;
        }
        int totalItems = adapter.getItemCount();
        if (totalItems <= 0) {
            btnScrollBottom.setVisibility(View.GONE);
            txtUnreadBadge.setVisibility(View.GONE);
            return;
        }
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        // Same bottom test as in onScrolled: with 10 items, index 8 or 9 counts as the bottom.
        boolean isAtBottom = lastVisibleItem >= totalItems - 2;
        if (isAtBottom) {
            btnScrollBottom.setVisibility(View.GONE);
            txtUnreadBadge.setVisibility(View.GONE);
        } else {
            btnScrollBottom.setVisibility(View.VISIBLE);
            if (unreadNewMessages > 0) {
                txtUnreadBadge.setText(String.valueOf(unreadNewMessages));
                txtUnreadBadge.setVisibility(View.VISIBLE);
            } else {
                txtUnreadBadge.setVisibility(View.GONE);
            }
        }
    }

    private void sendTextMessage() {
        // Sends the trimmed text with the reply id or null. The sent message is not added locally;
        // a sync fetches it after success, with forceScrollToBottom set so the list scrolls to it.
        final String message = edtMessage.getText().toString().trim();
        if (message.isEmpty()) {
            return;
        }
        chatApi.sendMessage(
                host,
                userId,
                deviceUuid,
                conversationId,
                message,
                replyMessage == null ? null : replyMessage.getId(),
                new VolleyChat.ChatListener() {

                    @Override
                    public void onSuccess(ChatResponse response) {
                        // Clearing the input fires onTextChanged with empty text, which already
                        // sends the not-typing state. The sendTypingStatus(false) below then finds
                        // the state unchanged and does nothing.
                        edtMessage.setText("");
                        replyMessage = null;
                        layoutReply.setVisibility(View.GONE);
                        sendTypingStatus(false);
                        forceScrollToBottom = true;
                        syncMessages();
                    }

                    @Override
                    public void onError(String message) {
                        showMessage(message);
                    }
                }
        );
    }

    @Override
    public void onMessageClick(ChatMessage message) {

        // Taps change the selection only while a message is already selected: tapping the same one
        // clears it, and tapping another moves it. With nothing selected, a tap does nothing here;
        // a selection starts with a long press.
        if (selectedMessage != null) {

            if (selectedMessage.getId() == message.getId()) {

                hideActionBar();

            } else {

                showActionBar(message);
            }

            return;
        }
    }

    private void startSync() {
        // The first poll waits SYNC_INTERVAL, since loadMessages has just fetched the newest page.
        // Presence is reported, the idle countdown starts, and presenceRunnable runs at once and
        // then repeats.
        if (syncStarted) {
            return;
        }
        syncStarted = true;
        syncHandler.postDelayed(syncRunnable, ChatConstants.SYNC_INTERVAL);
        // isIdle starts false, so this call normally sends nothing. presenceRunnable, posted
        // below, sends the active state on its first run.
        updatePresence(false);
        resetIdleTimer();

        presenceHandler.post(presenceRunnable);
    }

    private void syncMessages() {
        // One poll with lastMessageId and lastSyncTime. The response updates the header from the
        // conversation, typing and presence, merges its messages into chatItems, then requests
        // read receipts up to lastMessageId. Errors are dropped and the next poll tries again.
        if (conversationId <= 0) {
            return;
        }
        chatApi.sync(
                host,
                userId,
                deviceUuid,
                conversationId,
                lastMessageId,
                lastSyncTime,
                new VolleyChat.ChatListener() {

                    @Override
                    public void onSuccess(ChatResponse response) {
                        if (response == null || response.getData() == null) {
                            return;
                        }
                        if (response.getData().getConversation() != null) {
                            conversation = response.getData().getConversation();
                            adminWhatsappNumber = conversation.getAdmin_mobile();
                            topTitle.setText(conversation.getAdmin_name() != null && !conversation.getAdmin_name().trim().isEmpty()
                                    ? conversation.getAdmin_name()
                                    : getString(R.string.chat_support_title));

                            // Glide loads the admin photo into topDp on every poll that carries a
                            // conversation, with the launcher icon as placeholder and on failure.
                            Glide.with(ChatActivity.this)
                                    .load(conversation.getAdmin_photo())
                                    .placeholder(R.drawable.ic_launcher)
                                    .error(R.drawable.ic_launcher)
                                    .into(topDp);
                        }

                        // The header status is picked in priority order: typing, then online and
                        // not idle, then idle, then offline. The typing case hides the dot.
                        if (response.getData().getTyping() != null && response.getData().getTyping().isAdmin_typing()) {
                            viewOnline.setVisibility(View.GONE);
                            topStatus.setText(R.string.chat_typing);

                        } else if (response.getData().getPresence() != null && response.getData().getPresence().isAdmin_online() && !response.getData().getPresence().isAdmin_idle()) {

                            viewOnline.setVisibility(View.VISIBLE);
                            viewOnline.setBackgroundResource(R.drawable.online_dot);
                            viewOnline.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#4CAF50")));

                            topStatus.setText(R.string.chat_online);
                        } else if (response.getData().getPresence() != null && response.getData().getPresence().isAdmin_idle()) {

                            viewOnline.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FFC107"))); // yellow
                            topStatus.setText(R.string.chat_idle);
                        } else {

                            viewOnline.setVisibility(View.VISIBLE);

                            viewOnline.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#F44336")));

                            topStatus.setText(R.string.chat_offline);
                        }
                        if (response.getData().getMessages() != null && !response.getData().getMessages().isEmpty()) {
                            // First pass: messages already in the list are replaced by their new
                            // version, and a deleted flag turns the row into the deleted type. The
                            // break stops at the first row with that id.
                            for (ChatMessage updatedMessage : response.getData().getMessages()) {
                                for (ChatItem item : chatItems) {
                                    if (item.getMessage() != null && item.getMessage().getId() == updatedMessage.getId()) {
                                        item.setMessage(updatedMessage);
                                        if (updatedMessage.isIs_deleted()) {
                                            item.setType(ChatItem.TYPE_DELETED);
                                        }
                                        break;
                                    }
                                }
                            }
                            adapter.notifyDataSetChanged();

                            // userAtBottom is measured before the new messages are appended, so it
                            // reflects where the user was reading, using the same last-two-rows
                            // rule as onScrolled.
                            boolean userAtBottom = false;

                            if (layoutManager != null && !chatItems.isEmpty()) {

                                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                                userAtBottom = lastVisibleItem >= chatItems.size() - 2;
                            }
                            if (!userAtBottom) {
                                // The whole batch size is added, including messages that only
                                // replaced existing rows in the first pass.
                                unreadNewMessages += response.getData().getMessages().size();
                                updateScrollBottomButton();

                            }
                            ArrayList<ChatItem> newItems = ChatMapper.mapMessages(response.getData().getMessages());
                            // Second pass: items without a message are appended as they come, and
                            // message items only when no row has that id. A message already
                            // updated in the first pass is not added twice.
                            for (ChatItem item : newItems) {
                                if (item.getMessage() == null) {
                                    chatItems.add(item);
                                    continue;
                                }
                                boolean exists = false;
                                for (ChatItem oldItem : chatItems) {
                                    if (oldItem.getMessage() != null && oldItem.getMessage().getId() == item.getMessage().getId()) {
                                        exists = true;
                                        break;
                                    }
                                }
                                if (!exists) {
                                    chatItems.add(item);
                                }
                            }
                            // Appending the batch can add a separator for a date already shown, so
                            // repeated labels are removed before the adapter is told.
                            removeDuplicateDateSeparators();
                            adapter.notifyDataSetChanged();

                            // The list follows new messages only if the user was at the bottom or
                            // has just sent one; otherwise the badge counts them.
                            // forceScrollToBottom is cleared only here, so it waits for a sync
                            // that returns messages.
                            if ((userAtBottom || forceScrollToBottom) && !chatItems.isEmpty()) {

                                recyclerChat.scrollToPosition(chatItems.size() - 1);
                                btnScrollBottom.setVisibility(View.GONE);
                                forceScrollToBottom = false;
                            }
                            // lastMessageId advances to the id of the last message in this batch,
                            // never back (a batch may hold only an updated older message), so the
                            // next sync asks only for messages after it. The server must return
                            // each batch in ascending id order, or later messages would be
                            // requested again or skipped.
                            lastMessageId = Math.max(lastMessageId, response.getData().getMessages().get(response.getData().getMessages().size() - 1).getId());

                            if (userAtBottom || forceScrollToBottom) {
                                markSeen();
                            }
                            // Receipts are requested after lastMessageId has moved forward. Each
                            // receipt copies delivered and seen times onto the row with the same
                            // id, searching every row for each receipt.
                            chatApi.receiptSync(host, userId, deviceUuid, conversationId, lastMessageId, new VolleyChat.ReceiptListener() {
                                @Override
                                public void onSuccess(ReceiptResponse response) {

                                    if (response == null || response.getData() == null || response.getData().getReceipts() == null) {
                                        return;
                                    }

                                    for (ReceiptResponse.Receipt receipt : response.getData().getReceipts()) {

                                        for (ChatItem item : chatItems) {

                                            if (item.getMessage() != null && item.getMessage().getId() == receipt.getId()) {

                                                item.getMessage().setAdmin_delivered_at(receipt.getAdmin_delivered_at());

                                                item.getMessage().setAdmin_seen_at(receipt.getAdmin_seen_at());
                                            }
                                        }
                                    }

                                    adapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onError(String message) {

                                }
                            });
                            // lastSyncTime advances only when a batch had messages; an empty poll
                            // sends the same time again next time.
                            if (response.getData().getServer_time() != null) {
                                lastSyncTime = response.getData().getServer_time();
                            }
                        } else {
                            // With no new messages only receipts are refreshed, so seen marks
                            // still update while the conversation is quiet.
                            chatApi.receiptSync(host, userId, deviceUuid, conversationId, lastMessageId, new VolleyChat.ReceiptListener() {
                                @Override
                                public void onSuccess(ReceiptResponse response) {

                                    if (response == null || response.getData() == null || response.getData().getReceipts() == null) {
                                        return;
                                    }

                                    for (ReceiptResponse.Receipt receipt : response.getData().getReceipts()) {

                                        for (ChatItem item : chatItems) {

                                            if (item.getMessage() != null && item.getMessage().getId() == receipt.getId()) {

                                                item.getMessage().setAdmin_delivered_at(receipt.getAdmin_delivered_at());

                                                item.getMessage().setAdmin_seen_at(receipt.getAdmin_seen_at());
                                            }
                                        }
                                    }

                                    adapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onError(String message) {

                                }
                            });
                        }
                    }

                    @Override
                    public void onError(String message) {
                    }
                }
        );
    }

    /**
     * Sends only changes of typing state. A repeated true re-arms the stop timer, so each
     * keystroke pushes the not-typing send back by TYPING_TIMEOUT, while a repeated false does
     * nothing. isTyping is set before the request, so a failed request is not retried.
     */
    private void sendTypingStatus(boolean typing) {
        if (conversationId <= 0) {
            return;
        }
        if (typing == isTyping) {
            if (typing) {
                typingHandler.removeCallbacks(stopTypingRunnable);
                typingHandler.postDelayed(stopTypingRunnable, ChatConstants.TYPING_TIMEOUT);
            }
            return;
        }
        isTyping = typing;
        chatApi.typing(
                host,
                userId,
                deviceUuid,
                conversationId,
                typing,
                new VolleyChat.ChatListener() {

                    @Override
                    public void onSuccess(ChatResponse response) {
                    }

                    @Override
                    public void onError(String message) {
                    }
                }
        );
        // After a change, any pending stop is cancelled, and a new one is armed only when typing
        // is true.
        typingHandler.removeCallbacks(stopTypingRunnable);
        if (typing) {
            typingHandler.postDelayed(stopTypingRunnable, ChatConstants.TYPING_TIMEOUT);
        }
    }

    /**
     * Cancels the pending idle report and reports active at once if the last state sent was idle.
     * It then arms idleRunnable to fire after IDLE_TIMEOUT with no typing.
     */
    private void resetIdleTimer() {
        idleHandler.removeCallbacks(idleRunnable);
        if (isIdle) {
            updatePresence(false);
        }
        idleHandler.postDelayed(idleRunnable, ChatConstants.IDLE_TIMEOUT);
    }

    /**
     * Presence is sent only when it differs from isIdle, which is updated before the request, so a
     * failed send waits for the next presenceRunnable run. The request carries no conversation id;
     * conversationId only gates it.
     */
    private void updatePresence(boolean idle) {
        if (conversationId <= 0) {
            return;
        }
        if (idle == isIdle) {
            return;
        }
        isIdle = idle;
        chatApi.presence(
                host,
                userId,
                deviceUuid,
                idle,
                new VolleyChat.ChatListener() {

                    @Override
                    public void onSuccess(ChatResponse response) {
                    }

                    @Override
                    public void onError(String message) {
                    }
                }
        );
    }

    /**
     * Tells the server the conversation is seen, without a message id. It runs on each scroll step
     * at the bottom, after the first page loads, and when a sync finds the user at the bottom.
     */
    private void markSeen() {
        if (conversationId <= 0) {
            return;
        }
        chatApi.markSeen(
                host,
                userId,
                deviceUuid,
                conversationId,
                new VolleyChat.ChatListener() {

                    @Override
                    public void onSuccess(ChatResponse response) {
                    }

                    @Override
                    public void onError(String message) {
                    }
                }
        );
    }

    /**
     * Copies the picked content into the cache directory so the upload helper gets a File. The
     * extension follows the MIME prefix: image/ gives .jpg, video/ gives .mp4, and anything else
     * or unknown gives .dat. Any failure, including a null stream from the resolver, returns null.
     */
    private File createTempFileFromUri(Uri uri) {
        try {
            String mimeType = getContentResolver().getType(uri);

            String extension = ".dat";

            if (mimeType != null) {
                if (mimeType.startsWith("image/")) {
                    extension = ".jpg";
                } else if (mimeType.startsWith("video/")) {
                    extension = ".mp4";
                }
            }

            String fileName = System.currentTimeMillis() + extension;

            File outputFile = new File(getCacheDir(), fileName);

            // Both streams are closed by the try block, also when reading or writing fails.
            try (InputStream inputStream = getContentResolver().openInputStream(uri);
                 FileOutputStream outputStream = new FileOutputStream(outputFile)) {

                // Copies in 8 KB chunks. read returns the count it filled, which may be under
                // 8192, and -1 at the end, so only length bytes are written each time.
                byte[] buffer = new byte[8192];

                int length;

                while ((length = inputStream.read(buffer)) != -1) {

                    outputStream.write(buffer, 0, length);
                }
            }

            return outputFile;

        } catch (Exception e) {

            e.printStackTrace();
            // null tells uploadSelectedFile that the copy failed.
            return null;
        }
    }

    private void uploadSelectedFile() {

        if (selectedFileUri == null) {
            return;
        }

        // The copy runs off the main thread, so a large video doesn't freeze the screen. The
        // upload is then started back on the main thread.
        Uri uri = selectedFileUri;
        // The thread and its callback use the local uri, not selectedFileUri, so a second pick
        // made meanwhile does not change this upload.
        new Thread(() -> {
            File file = createTempFileFromUri(uri);
            runOnUiThread(() -> {
                if (file == null || !file.exists()) {
                    showMessage("Unable to access selected image.");
                    return;
                }

                String mimeType = getContentResolver().getType(uri);

                // The type is IMAGE unless the MIME type starts with video/, so an unknown type is
                // sent as IMAGE.
                String messageType = "IMAGE";

                if (mimeType != null && mimeType.startsWith("video/")) {

                    messageType = "VIDEO";
                }

                // Uploads with empty text and no reply id; on success the new message appears
                // through syncMessages.
                uploadApi.uploadMedia(
                        host,
                        userId,
                        deviceUuid,
                        conversationId,
                        messageType,
                        "",
                        null,
                        file,
                        new VolleyChatUpload.UploadListener() {

                            @Override
                            public void onSuccess(ChatResponse response) {

                                syncMessages();
                            }

                            @Override
                            public void onError(String message) {

                                showMessage(message);
                            }
                        }
                );
            });
        }).start();
    }

    private void playVoice(ChatMessage message) {

        try {

            if (message == null ||
                    message.getAttachment() == null ||
                    message.getAttachment().getFile_url() == null) {
                return;
            }

            if (isPreparing) {
                return;
            }

            // A toggle redraws only that row when found, and the whole list otherwise.
            if (mediaPlayer != null && playingMessage != null && playingMessage.getId() == message.getId()) {

                if (mediaPlayer.isPlaying()) {

                    mediaPlayer.pause();
                    isPlaying = false;

                } else {

                    mediaPlayer.start();
                    isPlaying = true;
                }

                int position = -1;

                for (int i = 0; i < chatItems.size(); i++) {

                    ChatItem item = chatItems.get(i);

                    if (item.getMessage() != null &&
                            item.getMessage().getId() == message.getId()) {

                        position = i;
                        break;
                    }
                }

                if (position != -1) {
                    adapter.notifyItemChanged(position);
                } else {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if (mediaPlayer != null) {

                mediaPlayer.stop();
                mediaPlayer.release();

                mediaPlayer = null;

                isPlaying = false;
                playingMessage = null;

                // The old row is redrawn without playback state before the new player is set up.
                adapter.notifyDataSetChanged();
            }

            mediaPlayer = new MediaPlayer();

            // playingMessage is set before preparation finishes, so isCurrentVoice is already true
            // while isVoicePlaying is still false.
            playingMessage = message;

            mediaPlayer.setDataSource(message.getAttachment().getFile_url());

            // Once prepared, playback starts along with the 300 ms refresh loop.
            mediaPlayer.setOnPreparedListener(mp -> {
                mp.start();

                isPlaying = true;

                adapter.notifyDataSetChanged();
                voiceHandler.post(voiceRunnable);

            });

            // On completion the player releases itself, the playing state is cleared and the
            // refresh loop is removed.
            mediaPlayer.setOnCompletionListener(mp -> {

                isPlaying = false;
                playingMessage = null;
                voiceHandler.removeCallbacks(voiceRunnable);
                mp.release();
                mediaPlayer = null;

                adapter.notifyDataSetChanged();
            });

            mediaPlayer.prepareAsync();

        } catch (Exception e) {

            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Moves playback to a position in milliseconds, as MediaPlayer.seekTo takes it; does nothing
     * when no player exists.
     */
    public void seekVoice(int position) {

        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }
    }

    public void setUserSeeking(boolean seeking) {
        isUserSeeking = seeking;
    }

    public boolean isUserSeeking() {
        return isUserSeeking;
    }

    /**
     * True only for the loaded message while it plays, and false while paused; isCurrentVoice
     * below ignores pause.
     */
    public boolean isVoicePlaying(ChatMessage message) {

        return playingMessage != null &&
                message != null &&
                playingMessage.getId() == message.getId() &&
                isPlaying;
    }

    /**
     * Position and duration are in milliseconds. With no player, or if the player throws in its
     * current state, 0 is returned.
     */
    public int getVoicePosition() {

        if (mediaPlayer == null) {
            return 0;
        }

        try {
            return mediaPlayer.getCurrentPosition();
        } catch (Exception ignored) {
            return 0;
        }
    }

    public int getVoiceDuration() {

        if (mediaPlayer == null) {
            return 0;
        }

        try {
            return mediaPlayer.getDuration();
        } catch (Exception ignored) {
            return 0;
        }
    }

    public boolean isCurrentVoice(ChatMessage message) {

        return playingMessage != null &&
                message != null &&
                playingMessage.getId() == message.getId();
    }

    private void toggleVoiceRecording() {

        // The record button toggles: one tap starts recording and the next stops and uploads.
        if (isRecording) {
            stopVoiceRecording();
        } else {
            startVoiceRecording();
        }
    }

    private void startVoiceRecording() {

        // Without the microphone permission this only asks for it and returns, so this call does
        // not start recording. The recorder calls below follow the order MediaRecorder requires:
        // source, output format, encoder, output file, then prepare and start. Reordering them
        // makes the recorder throw IllegalStateException.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
        ) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.RECORD_AUDIO
                    },
                    REQUEST_RECORD_AUDIO
            );
            return;
        }
        try {

            // Each recording gets a new cache file named by the current time, with an .m4a
            // extension that matches the MPEG-4 container and AAC encoder set below.
            voiceFile = new File(
                    getCacheDir(),
                    "voice_" +
                            System.currentTimeMillis() +
                            ".m4a"
            );

            mediaRecorder = new MediaRecorder();

            mediaRecorder.setAudioSource(
                    MediaRecorder.AudioSource.MIC
            );

            mediaRecorder.setOutputFormat(
                    MediaRecorder.OutputFormat.MPEG_4
            );

            mediaRecorder.setAudioEncoder(
                    MediaRecorder.AudioEncoder.AAC
            );

            mediaRecorder.setOutputFile(
                    voiceFile.getAbsolutePath()
            );

            mediaRecorder.prepare();

            mediaRecorder.start();

            // isRecording and the start time are set only after start() returns, so an exception
            // leaves the state as not recording.
            isRecording = true;

            recordStartTime = System.currentTimeMillis();

            txtRecordTimer.setText("00:00");

            recordTimerHandler.post(
                    recordTimerRunnable
            );

            txtRecording.setVisibility(
                    View.VISIBLE
            );

            txtRecordTimer.setVisibility(
                    View.VISIBLE
            );

            btnCancelRecording.setVisibility(
                    View.VISIBLE
            );

            // While recording, the text input, attachment and send buttons are hidden and the
            // record button turns red; it stays visible as the stop control.
            edtMessage.setVisibility(
                    View.GONE
            );

            btnAttachment.setVisibility(
                    View.GONE
            );

            btnSend.setVisibility(
                    View.GONE
            );

            btnRecord.setImageResource(
                    R.drawable.ic_mic
            );

            btnRecord.setColorFilter(
                    Color.RED
            );

            Toast.makeText(
                    this,
                    "Recording...",
                    Toast.LENGTH_SHORT
            ).show();

        } catch (Exception e) {

            e.printStackTrace();

            Toast.makeText(
                    this,
                    e.getMessage(),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Stopping a recording uploads the file as a VOICE message. If stop() throws, for example on a
     * very short clip, the recording is discarded as on cancel.
     */
    private void stopVoiceRecording() {

        try {

            // stop() comes before release(), and the field is cleared so a later cancel skips the
            // recorder.
            mediaRecorder.stop();

            mediaRecorder.release();

            mediaRecorder = null;

            isRecording = false;

            recordTimerHandler.removeCallbacks(
                    recordTimerRunnable
            );

            txtRecording.setVisibility(
                    View.GONE
            );

            txtRecordTimer.setVisibility(
                    View.GONE
            );

            btnCancelRecording.setVisibility(
                    View.GONE
            );

            edtMessage.setVisibility(
                    View.VISIBLE
            );

            btnAttachment.setVisibility(
                    View.VISIBLE
            );

            btnRecord.setVisibility(
                    View.VISIBLE
            );

            btnRecord.setImageResource(
                    R.drawable.ic_mic
            );

            btnRecord.setColorFilter(
                    ContextCompat.getColor(
                            this,
                            R.color.colorAccent
                    )
            );

            // The upload starts after the UI is restored. On success the message appears through
            // syncMessages; on error the file is kept but not resent.
            uploadApi.uploadMedia(
                    host,
                    userId,
                    deviceUuid,
                    conversationId,
                    "VOICE",
                    "",
                    null,
                    voiceFile,
                    new VolleyChatUpload.UploadListener() {

                        @Override
                        public void onSuccess(ChatResponse response) {

                            syncMessages();
                        }

                        @Override
                        public void onError(String message) {

                            showMessage(message);
                        }
                    }
            );

        } catch (Exception e) {

            e.printStackTrace();
            cancelVoiceRecording();
        }
    }

    /**
     * Discards the recording and deletes its file. If stop() throws, the recorder is still
     * released and the UI always returns to the input state.
     */
    private void cancelVoiceRecording() {

        try {

            if (mediaRecorder != null) {

                mediaRecorder.stop();

                mediaRecorder.release();

                mediaRecorder = null;
            }

        } catch (Exception ignored) {
            mediaRecorder.release();
            mediaRecorder = null;
        }

        // The state and timer are reset outside the try, so they run whether or not stop
        // succeeded.
        isRecording = false;

        recordTimerHandler.removeCallbacks(recordTimerRunnable);

        // Deleting the file keeps a cancelled clip from being uploaded; voiceFile still names the
        // deleted path until the next recording.
        if (voiceFile != null && voiceFile.exists()) {
            voiceFile.delete();
        }

        btnRecord.setColorFilter(
                ContextCompat.getColor(this, R.color.colorAccent)
        );

        txtRecording.setVisibility(View.GONE);
        txtRecordTimer.setVisibility(View.GONE);
        btnCancelRecording.setVisibility(View.GONE);

        edtMessage.setVisibility(View.VISIBLE);
        btnAttachment.setVisibility(View.VISIBLE);
        btnSend.setVisibility(View.GONE);
        btnRecord.setVisibility(View.VISIBLE);
    }

    private void showMessage(String message) {

        // Most API error texts reach the user through this short toast.
        Toast.makeText(
                this,
                message,
                Toast.LENGTH_SHORT
        ).show();
    }

    @Override
    public void onMediaClick(ChatMessage message) {

        if (message == null) {
            return;
        }

        if (message.getAttachment() == null) {
            return;
        }

        if ("IMAGE".equals(message.getMessage_type())) {

            Intent intent = new Intent(
                    this,
                    ImagePreviewActivity.class
            );

            intent.putExtra(
                    "image_url",
                    message.getAttachment().getFile_url()
            );

            startActivity(intent);

        } else if ("VIDEO".equals(message.getMessage_type())) {

            if (message.getAttachment().getFile_url() == null) {
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setDataAndType(
                    Uri.parse(message.getAttachment().getFile_url()),
                    "video/*"
            );

            // FLAG_ACTIVITY_NEW_TASK starts the external viewer in its own task.
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
            );

            startActivity(intent);

        } else if ("VOICE".equals(message.getMessage_type())) {

            if (message.getAttachment().getFile_url() == null) {
                return;
            }

            playVoice(message);
        }
    }

    @Override
    public void onMessageLongClick(ChatMessage message) {

        // A long press is the only way to start a selection; onMessageClick then moves or clears
        // it.
        showActionBar(message);
    }

    private void startReply(ChatMessage message) {
        // The preview labels a message whose sender_type is USER as You and any other as Support.
        // Focus then moves to the input so the user can type the answer.
        replyMessage = message;
        layoutReply.setVisibility(View.VISIBLE);
        txtReplySender.setText(
                "USER".equals(message.getSender_type()) ? "You" : "Support"
        );
        txtReplyMessage.setText(message.getMessage());
        edtMessage.requestFocus();
    }

    private void deleteSelectedMessage() {

        // Asks for confirmation, then deletes on the server by selectedMessage's id as it stands
        // when Delete is pressed. The server's copy of the message replaces the row, which is
        // marked deleted and redrawn; the bar closes on success and on error.
        new AlertDialog.Builder(this)
                .setMessage("Delete this message?")
                .setPositiveButton("Delete", (dialog, which) -> {

                    chatApi.deleteMessage(
                            host,
                            userId,
                            deviceUuid,
                            selectedMessage.getId(),
                            new VolleyChat.ChatListener() {

                                @Override
                                public void onSuccess(ChatResponse response) {

                                    if (response != null && response.getData() != null && response.getData().getMessage() != null) {

                                        ChatMessage updatedMessage = response.getData().getMessage();

                                        for (ChatItem item : chatItems) {
                                            if (item.getMessage() != null && item.getMessage().getId() == updatedMessage.getId()) {
                                                item.setMessage(updatedMessage);
                                                item.setType(ChatItem.TYPE_DELETED);
                                                break;
                                            }
                                        }

                                        // The row is found again by id to get its index for
                                        // notifyItemChanged.
                                        int position = -1;

                                        for (int i = 0; i < chatItems.size(); i++) {
                                            if (chatItems.get(i).getMessage() != null && chatItems.get(i).getMessage().getId() == updatedMessage.getId()) {
                                                position = i;
                                                break;
                                            }
                                        }

                                        if (position != -1) {
                                            adapter.notifyItemChanged(position);
                                        }
                                    }
                                    // The toast and the closing bar also happen when the response
                                    // carried no message. In that case the row changes only once a
                                    // later sync reports the message deleted.
                                    Toast.makeText(ChatActivity.this, "Message deleted", Toast.LENGTH_SHORT).show();
                                    hideActionBar();
                                }

                                @Override
                                public void onError(String message) {
                                    Toast.makeText(ChatActivity.this, message, Toast.LENGTH_SHORT).show();
                                    hideActionBar();
                                }
                            }
                    );
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void stopSync() {
        // Clears every pending callback on the four polling handlers, stopping sync, the typing
        // timeout, the presence heartbeat and the idle report. syncStarted stays true, and
        // playback and recording are handled in onDestroy.
        syncHandler.removeCallbacksAndMessages(null);
        typingHandler.removeCallbacksAndMessages(null);
        presenceHandler.removeCallbacksAndMessages(null);
        idleHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        // The not-typing and idle states are sent while conversationId is still set, then all
        // polling stops, so no sync reposts after this.
        sendTypingStatus(false);
        updatePresence(true);
        stopSync();
        // Cleared only if it still holds this id, since another instance may have set it since.
        if (activeConversationId == conversationId) {
            activeConversationId = 0;
        }
        // A recording in progress is discarded with its file, and the player is released in
        // whatever state it is in.
        if (isRecording) {
            cancelVoiceRecording();
        }
        voiceHandler.removeCallbacks(voiceRunnable);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Leaving the screen reports not typing and idle. Polling keeps running, since only
        // onDestroy stops it.
        super.onPause();
        sendTypingStatus(false);
        updatePresence(true);
    }

    @Override
    protected void onResume() {
        // Coming back marks the conversation active, polls at once instead of waiting for the
        // interval, and reports active presence with a fresh idle countdown. On the first resume
        // after onCreate this runs only when conversation_id came in the intent.
        super.onResume();
        if (conversationId > 0) {
            activeConversationId = conversationId;
            syncMessages();
            updatePresence(false);
            resetIdleTimer();
        }
    }
}
