/*
 * Drives the support chat screen with Robolectric against the chat API that AppHost's backend
 * exposes. It covers paging through history, sending, replying, delivery ticks, deletion, image,
 * video and voice uploads, and how the adapter rebinds a reused row. Each test opens the chat
 * through open(), which clears the static ChatActivity.activeConversationId and then waits until
 * the screen writes a positive id back. Later steps read that static as the current conversation.
 * The Recorder shadow takes the place of MediaRecorder for every test in the class and shares its
 * last instance and tooShort flag through static fields. Picked only reports MIME types; the bytes
 * come from streams registered on the content resolver shadow.
 */
package com.cyvalia.game;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvalia.game.Chat.Activities.ChatActivity;
import com.cyvalia.game.Chat.Activities.ImagePreviewActivity;
import com.cyvalia.game.Chat.Adapters.ChatAdapter;
import com.cyvalia.game.Chat.Models.ChatItem;
import com.cyvalia.game.Chat.Models.ChatMessage;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import backend.ChatApi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The support chat (ChatActivity) against the chat backend stand-in. Phones 762000000x. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp", shadows = ChatTest.Recorder.class)
public class ChatTest {

    /** Opens the chat with the extras the withdraw screen gives (PointsWithdraw.java:77-83). */
    private static ActivityController<ChatActivity> open(String userId) {
        // Zeroed first so the wait below only ends once the newly built screen assigns its own id.
        // A positive value left over from an earlier test would end the wait at once.
        ChatActivity.activeConversationId = 0;
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        // With 0 as the conversation id, the screen has to find or create the user's conversation
        // and publish a positive id in the static field.
        i.putExtra("conversation_id", 0);
        i.putExtra("user_id", userId);
        i.putExtra("device_uuid", "chat-device");
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, i).setup();
        // Once the wait ends, callers take ChatActivity.activeConversationId as this user's
        // conversation, for example to send admin replies into it.
        AppHost.waitUntil(() -> ChatActivity.activeConversationId > 0);
        return chat;
    }

    private static String shown(Activity chat) {
        // Joins the visible texts with "|" so an assertion can check an ordered run, such as
        // startsWith("Today|Support|m1|").
        return String.join("|", AppHost.visibleTexts(chat.findViewById(R.id.recyclerChat)));
    }

    /** The visible row whose view of the given id is shown (with the given text, if any), else null. */
    private static View row(Activity chat, int id, String text) {
        RecyclerView list = chat.findViewById(R.id.recyclerChat);
        for (int i = 0; i < list.getChildCount(); i++) {
            View part = list.getChildAt(i).findViewById(id);
            // If text is null, any visible view with that id matches. If text is given, the cast
            // assumes the id belongs to a TextView.
            if (part != null && part.getVisibility() == View.VISIBLE && (text == null || text.equals(((TextView) part).getText().toString()))) {
                // Returns the whole row rather than the matched child, so callers can long-click
                // it or read its status tick.
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static void poll() {
        // Advances the paused main looper clock by three seconds so delayed main-thread work due
        // in that span runs, such as fetching new replies. Callers still wait afterwards, because
        // network results arrive from other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static AlertDialog dialog() {
        // The cast assumes the latest dialog is an androidx AlertDialog; a framework dialog would
        // throw ClassCastException here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static int tick(View row) {
        // Reads the drawable resource the status image was created from: R.drawable.done for a
        // sent message, and R.drawable.done_all once the admin has seen it.
        return shadowOf(((ImageView) row.findViewById(R.id.imgStatus)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensConversationAndPagesHistory() {
        ChatApi api = AppHost.backend().chat;
        String user = AppHost.signIn("Chat One", "7620000001");
        // The first visit creates the conversation. It is fully destroyed before the admin replies
        // are added, so the second visit has to load them as history.
        ActivityController<ChatActivity> first = open(user);
        int conversation = ChatActivity.activeConversationId;
        assertEquals("Support", ((TextView) first.get().findViewById(R.id.top_txt2)).getText().toString());
        first.pause().stop().destroy();
        // Adds 35 admin messages, m1 to m35, oldest first.
        for (int n = 1; n <= 35; n++) api.adminReply(conversation, "m" + n);

        ChatActivity chat = open(user).get();
        assertEquals(conversation, ChatActivity.activeConversationId);
        RecyclerView list = chat.findViewById(R.id.recyclerChat);
        // The counts fit pages of thirty messages plus one "Today" header item. The first load
        // gives 31 items (m6 to m35), and the last child shows the newest message.
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 31);
        assertTrue(AppHost.visibleTexts(list.getChildAt(list.getChildCount() - 1)).contains("m35"));
        // Scrolling to the top is expected to trigger loading the five older messages, which
        // brings the count to 36.
        list.scrollToPosition(0);
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 36);
        // The older rows are inserted above the current ones, so the list is scrolled to the top
        // again and the looper idled. This lays out position 0 before it is read.
        list.scrollToPosition(0);
        ShadowLooper.idleMainLooper();
        // The joined text is passed as the failure message, so a mismatch shows everything that
        // was visible.
        assertTrue(shown(chat), shown(chat).startsWith("Today|Support|m1|"));
    }

    @Test
    public void sendsRepliesShowsTicksAndDeletes() {
        ChatApi api = AppHost.backend().chat;
        ChatActivity chat = open(AppHost.signIn("Chat Two", "7620000002")).get();
        int conversation = ChatActivity.activeConversationId;
        TextView input = chat.findViewById(R.id.edtMessage);
        input.setText("hello there");
        chat.findViewById(R.id.btnSend).performClick();
        AppHost.waitUntil(() -> row(chat, R.id.txtMessage, "hello there") != null);
        // Sending clears the input box.
        assertEquals("", input.getText().toString());
        // A message the admin has not seen yet shows the single tick.
        assertEquals(R.drawable.done, tick(row(chat, R.id.txtMessage, "hello there")));

        api.adminReply(conversation, "How can we help?");
        poll();
        AppHost.waitUntil(() -> row(chat, R.id.txtMessage, "How can we help?") != null);
        // After the admin side marks everything seen, the next poll should change the tick on the
        // user's message to done_all.
        api.adminSeeAll(conversation);
        poll();
        AppHost.waitUntil(() -> tick(row(chat, R.id.txtMessage, "hello there")) == R.drawable.done_all);

        // The long press selects the message; the reply and delete buttons are then clicked on the
        // screen.
        row(chat, R.id.txtMessage, "How can we help?").performLongClick();
        chat.findViewById(R.id.btnReply).performClick();
        // The reply bar is found by position: it is the third child of the input's grandparent.
        // Any change to that nesting breaks this lookup.
        View replyBar = ((ViewGroup) chat.findViewById(R.id.edtMessage).getParent().getParent()).getChildAt(2);
        assertEquals(Arrays.asList("Support", "How can we help?"), AppHost.visibleTexts(replyBar));
        input.setText("my deposit");
        chat.findViewById(R.id.btnSend).performClick();
        AppHost.waitUntil(() -> row(chat, R.id.txtMessage, "my deposit") != null);
        View reply = row(chat, R.id.txtMessage, "my deposit");
        // Only the first three texts are compared, so the row may show further texts after the
        // quoted sender, the quoted text and its own message.
        assertEquals(Arrays.asList("Support", "How can we help?", "my deposit"), AppHost.visibleTexts(reply).subList(0, 3));
        assertEquals(View.GONE, replyBar.getVisibility());

        row(chat, R.id.txtMessage, "How can we help?").performLongClick();
        chat.findViewById(R.id.btnDelete).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the admin's message is expected to fail with this toast. The user's own message
        // is then deleted successfully.
        AppHost.waitUntil(() -> "Message not found.".equals(ShadowToast.getTextOfLatestToast()));
        row(chat, R.id.txtMessage, "hello there").performLongClick();
        chat.findViewById(R.id.btnDelete).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> row(chat, R.id.txtMessage, "hello there") == null);
        // The deleted own message stays as a placeholder row just above the admin's reply.
        assertTrue(shown(chat), shown(chat).contains("This message was deleted|Support|How can we help?"));
        // After a deletion completes, the selection action bar is hidden.
        assertEquals(View.GONE, chat.findViewById(R.id.actionBar).getVisibility());
    }

    @Test
    public void uploadsImageVideoAndVoiceAndPreviewsImage() throws Exception {
        // Registers Picked under the authority used in the picked URIs, so the resolver can report
        // their MIME types to the chat.
        Robolectric.setupContentProvider(Picked.class, "chat.test.picked");
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        ChatActivity chat = open(AppHost.signIn("Chat Three", "7620000003")).get();
        byte[] image = pick(chat, resolver, 0, "photo.png");
        AppHost.waitUntil(() -> row(chat, R.id.imgPreview, null) != null);
        byte[] video = pick(chat, resolver, 1, "clip.mp4");
        AppHost.waitUntil(() -> row(chat, R.id.layoutVideo, null) != null);
        // copiedOnMain is set by the stream in pick() if any read happens on the main thread. The
        // assertion requires the picked file to be copied on another thread.
        assertFalse("picked file copied on the main thread", copiedOnMain);

        // Granted before the first click, so the screen already holds the microphone permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The first click starts recording and shows the recording label. The second click stops
        // it, brings the input back, and lets the Recorder shadow write "voice" into the output
        // file that is then sent as a voice row.
        chat.findViewById(R.id.btnRecord).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.txtRecording).getVisibility());
        chat.findViewById(R.id.btnRecord).performClick();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.edtMessage).getVisibility());
        AppHost.waitUntil(() -> row(chat, R.id.layoutVoice, null) != null);

        row(chat, R.id.layoutVideo, null).findViewById(R.id.layoutVideo).performClick();
        // Clicking the video row starts an activity whose data URL must serve exactly the bytes
        // that were picked. The test downloads it to compare.
        assertArrayEquals(video, fetch(shadowOf(chat).getNextStartedActivity().getData().toString()));
        row(chat, R.id.imgPreview, null).findViewById(R.id.imgPreview).performClick();
        Intent preview = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview screen receives the uploaded image's URL in the "image_url" extra, and that
        // URL must return the picked bytes.
        assertArrayEquals(image, fetch(preview.getStringExtra("image_url")));
        // Starting the preview with that intent must not throw.
        Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup();
    }

    /** Chooses Image (0) or Video (1) from the attachment menu and answers the picker with a file. */
    private static byte[] pick(ChatActivity chat, ShadowContentResolver resolver, int option, String name) throws Exception {
        chat.findViewById(R.id.btnAttachment).performClick();
        ListView options = dialog().getListView();
        // Item clicks need no view here. Position and id both equal option: 0 picks Image and 1
        // picks Video.
        options.performItemClick(null, option, option);
        // Takes the picker intent the chat launched for a result and checks its MIME filter
        // against the option.
        Intent asked = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(option == 0 ? "image/*" : "video/*", asked.getType());
        // The content embeds the file name, so the image and the video have different bytes and
        // each fetched upload can be matched to its source.
        byte[] bytes = ("bytes of " + name).getBytes();
        Uri picked = Uri.parse("content://chat.test.picked/" + name);
        // The overridden bulk read records whether any read runs on the main looper's thread. The
        // |= keeps the flag true once it has been set.
        resolver.registerInputStream(picked, new ByteArrayInputStream(bytes) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                copiedOnMain |= Looper.getMainLooper().isCurrentThread();
                return super.read(b, off, len);
            }
        });
        // Delivers RESULT_OK with the picked URI, as the system picker would.
        shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picked));
        // Lets work posted right after the result run; the caller then waits for the uploaded row
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        return bytes;
    }

    /**
     * Volatile because the stream may be read on a background thread while the test thread checks
     * the flag.
     */
    private static volatile boolean copiedOnMain;

    /** A recording too short to stop, and one left by closing the screen, give the microphone back. */
    @Test
    public void shortRecordingAndLeavingWhileRecordingReleaseTheRecorder() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<ChatActivity> controller = open(AppHost.signIn("Chat Four", "7620000004"));
        View record = controller.get().findViewById(R.id.btnRecord);
        // Starting the recorder makes the shadow record itself in Recorder.last.
        record.performClick();
        // Makes the next stop throw, as stopping a very short recording does. The finally block
        // clears the flag so later stops succeed.
        Recorder.tooShort = true;
        try {
            record.performClick();
        } finally {
            Recorder.tooShort = false;
        }
        // Even when stop fails, the recorder must end up released and the text input visible
        // again.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Recorder.last.getState());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.edtMessage).getVisibility());

        // Starts a new recording, then closes the screen while it runs; the destroy must release
        // the recorder.
        record.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, Recorder.last.getState());
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Recorder.last.getState());
    }

    /** A media row reused for a media message that has no attachment shows that message, not the last one. */
    @Test
    public void mediaRowWithoutAttachmentIsBoundAfresh() {
        // A one-element array lets the anonymous listener hand the long-pressed message back to
        // the test.
        ChatMessage[] pressed = new ChatMessage[1];
        // The first message has admin_seen_at and an empty attachment object. The second has
        // neither, so binding it must replace every value the first bind set.
        ChatAdapter adapter = new ChatAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(
                media("{id:1,message_type:'IMAGE',created_at:'2024-03-05 14:05:00',admin_seen_at:'2024-03-05 14:06:00',attachment:{}}"),
                media("{id:2,message_type:'IMAGE',created_at:'2024-03-05 09:30:00'}"))), new ChatAdapter.ChatListener() {
            @Override public void onMessageLongClick(ChatMessage message) { pressed[0] = message; }
            @Override public void onMessageClick(ChatMessage message) { }
            @Override public void onMediaClick(ChatMessage message) { }
        });
        // One holder of view type 3, the type media() assigns, is bound to position 0 and then to
        // position 1, as a recycled row would be.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 3);
        // Set before binding; the final background check expects the row bound to message 2 to end
        // with color 0, so state from the first bind must not remain.
        adapter.setSelectedMessage(1);
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        holder.itemView.performLongClick();
        // The long click must report the message bound last, id 2.
        assertEquals(2, pressed[0].getId());
        // created_at 09:30:00 is shown as "9:30 AM". With no admin_seen_at, the tick is the single
        // done.
        assertEquals("9:30 AM", ((TextView) holder.itemView.findViewById(R.id.txtTime)).getText().toString());
        assertEquals(R.drawable.done, tick(holder.itemView));
        assertEquals(0, ((ColorDrawable) holder.itemView.findViewById(R.id.rootMessage).getBackground()).getColor());
    }

    private static ChatItem media(String json) {
        ChatItem item = new ChatItem();
        item.setType(3);
        // Gson parses the unquoted and single-quoted JSON because fromJson on a string reads
        // leniently.
        item.setMessage(new Gson().fromJson(json, ChatMessage.class));
        return item;
    }

    private static byte[] fetch(String url) throws Exception {
        // Downloads the whole body of a URL the app gave, so it can be compared byte for byte with
        // what was picked.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Robolectric's MediaRecorder, writing a few bytes to its output file as a recording would, or
     * failing to stop as a very short recording does.
     */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /**
         * The most recently started recorder, kept after the screen lets go of it so tests can
         * check its final state.
         */
        static Recorder last;
        static boolean tooShort;

        @Implementation
        protected void start() {
            super.start();
            last = this;
        }

        @Implementation
        protected void stop() {
            // Throws before super.stop(), so the shadow is left recording and the screen itself
            // has to release it.
            if (tooShort) {
                throw new RuntimeException("stop failed");
            }
            super.stop();
            try {
                // Writes a few bytes to the output path, so the stopped recording leaves a
                // non-empty file to upload.
                Files.write(new File(getOutputPath()).toPath(), "voice".getBytes());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** The gallery the picker would open: gives the picked files' types. */
    public static class Picked extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Paths ending in .mp4 are video/mp4; any other path is image/png.
         */
        @Override public String getType(Uri uri) { return uri.getPath().endsWith(".mp4") ? "video/mp4" : "image/png"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
