/*
 * Plays the app end to end under Robolectric against a chat server on PORT, with Peer connections
 * acting as other users. It checks screens, notifications, the database and the packets each side
 * gets. setUp writes the preferences a finished first run leaves, with ME as the saved id; tests
 * then launch SearchActivity, open each following screen from the intent the app started, and wait
 * with AndroidHost.until for effects that arrive on network threads. Every screen built by show is
 * torn down newest first before the host, the server and any Wire close. The service rule tests
 * route the app through a Wire so they can cut the link and read packets both ways.
 */
package com.lanrotro.trichat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanrotro.billing.util.IabHelper;
import com.lanrotro.billing.util.Purchase;
import com.lanrotro.chatserver.ChatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Saved contacts' offline chat, history restore, server notices and connection upkeep,
 * from a registered user's start of the app; then the service's resend rules and PacketDecoder's handling of
 * old messages, block messages and the history markers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.Services.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineChatTest {

    /**
     * PORT is where the app connects, so peers and the wire use it too; ME is the id saved as
     * MyId, which peers use as to_id to reach the app.
     */
    static final int PORT = 8385, ME = 100;
    ChatServer server;
    Wire wire;
    TriChat app;
    SharedPreferences prefs;
    /**
     * Filled by show, so tearDown can end every screen a test opened.
     */
    final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AndroidHost.server();
        app = (TriChat) RuntimeEnvironment.getApplication();
        AndroidHost.device("me@gmail.com");
        // what a finished first run leaves (MyAccountActivity and SearchParamsActivity savePref), and the id
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("login", "me@gmail.com").putInt("myGender", 0).putString("MyName", "Ann")
                .putInt("MyAge", 30).putInt("searchGender", 2).putInt("searchAgeFromValue", 18)
                .putInt("searchAgeToValue", 40).putBoolean("useGeoLocation", false).putString("MyLang", "en")
                .putBoolean("registrationComplete", true).putInt("MyId", ME).commit();
    }

    @After
    public void tearDown() throws Exception {
        // Newest first, so a screen is destroyed before the one that started it.
        Collections.reverse(screens);
        for (ActivityController<? extends Activity> screen : screens) screen.pause().stop().destroy();
        AndroidHost.shutdown();
        server.stop();
        if (wire != null) wire.close();
        // The purchase field is static, so a paid purchase would otherwise carry into the next
        // test.
        IabHelper.paidPurchaseForTests = null;
    }

    // ---- the app as the user drives it ----

    <T extends Activity> T show(Class<T> type, Intent intent) {
        // setup runs the screen through create, start and resume, so it is showing and its
        // listeners work.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The screen the app asked to start last, started as the system does. */
    Activity next() throws Exception {
        // Each call takes the next intent off Robolectric's queue; with none left the intent is
        // null and getComponent fails.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return show(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    SearchActivity launch() {
        return show(SearchActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SearchActivity.class.getName()));
    }

    /** "Saved dialogs" in the start dialog. */
    MainActivity savedDialogs() throws Exception {
        // The start dialog must be the latest dialog shown after launch.
        ShadowDialog.getLatestDialog().findViewById(R.id.savedDialogs).performClick();
        return (MainActivity) next();
    }

    int row(final MainActivity main, final String name) throws Exception {
        // A one-element array lets the lambda pass the index out; with duplicate names the last
        // matching row wins.
        final int[] at = {-1};
        // Polled, because rows appear only after the server's answers are handled off the main
        // thread.
        AndroidHost.until(() -> {
            for (int i = 0; i < main.mSocialItems.size(); i++) if (name.equals(main.mSocialItems.get(i).name)) at[0] = i;
            return at[0] >= 0;
        });
        return at[0];
    }

    /** The visible texts of a contact's row in the saved dialogs. */
    String rowText(MainActivity main, String name) throws Exception {
        ListView list = main.findViewById(R.id.listMessages);
        return shown(list.getAdapter().getView(row(main, name), null, list));
    }

    static String shown(View v) {
        // Hidden subtrees, whether gone or invisible, add nothing.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Each visible TextView adds its text and a bar, depth first, so a contact row with one
        // unread reads "Bob|25|hi Ann|1|".
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(shown(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    ChatActivity chat(MainActivity main, String name) throws Exception {
        // Goes through the list's item click listener, which starts the chat screen that next then
        // builds.
        shadowOf((ListView) main.findViewById(R.id.listMessages)).performItemClick(row(main, name));
        return (ChatActivity) next();
    }

    static List<ChatMessage> items(ChatActivity chat) {
        ListView list = chat.findViewById(R.id.listMessages);
        List<ChatMessage> items = new ArrayList<>();
        // Reads the adapter rather than the child views, so rows off screen count too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add((ChatMessage) list.getAdapter().getItem(i));
        return items;
    }

    static ChatMessage item(ChatActivity chat, int type, String text) {
        // A null text matches any text; the first match in list order is returned, or null when
        // there is none.
        for (ChatMessage m : items(chat))
            if (m.type == type && (text == null || text.equals(m.messageText))) return m;
        return null;
    }

    static int position(ChatActivity chat, ChatMessage m) {
        return items(chat).indexOf(m);
    }

    /** Long-press on a chat row, then the context menu item with this title. */
    static void contextMenu(ChatActivity chat, ChatMessage m, String title) {
        ListView list = chat.findViewById(R.id.listMessages);
        int position = position(chat, m);
        // The child index is counted from the first visible row, so the message must be on screen.
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Adapter titles = shadowOf(menu).getAdapter();
        // Titles compare as text, and nothing is clicked when no title matches.
        for (int i = 0; i < titles.getCount(); i++) if (title.equals("" + titles.getItem(i))) shadowOf(menu).clickOnItem(i);
        // The chosen action may post work, which idle runs before the caller checks the result.
        shadowOf(getMainLooper()).idle();
    }

    static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A button of the latest alert dialog (its handler runs on the main looper). */
    static void press(int button) {
        // alert() is null when no alert was shown, and this line then throws.
        alert().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static String status(ChatActivity chat) {
        return ((TextView) chat.findViewById(R.id.title_small)).getText().toString();
    }

    List<Notification> notifications() {
        // The notifications Robolectric's notification manager holds at this point of the test.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap of that size, compressed so that a decoded copy can be checked by its
        // width.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    // ---- peers ----

    static Peer peer(String name) throws Exception {
        // Registers a new account with age 25, which is why rows later read "Bob|25|".
        return Peer.registered(PORT, name + "@gmail.com", name, 25, 1, "en");
    }

    /** A user known by id logging in, as an app that saved its id does. */
    static Peer login(int port, int id) throws Exception {
        Peer peer = new Peer(port);
        // command 3 with myID logs in an existing id without registering; next waits for the
        // server's command 15 reply.
        peer.send("{\"packet_type\":1,\"command\":3,\"myID\":" + id + ",\"appVersion\":1}");
        peer.next("command", "15");
        peer.id = id;
        return peer;
    }

    /** An offline message (text or block type) or, with a media file, an image. */
    static String msg(int to, int type, String text) {
        // The text is placed in the JSON unescaped, so it must hold no quotes or backslashes;
        // online 0 sends it as an offline message.
        return "{\"packet_type\":2,\"message_type\":" + type + ",\"message_id\":1,\"to_id\":" + to
                + ",\"message\":\"" + text + "\",\"online\":0}";
    }

    static String picture(int to, byte[] jpeg) {
        // The JPEG travels Base64-encoded in media_file.
        return "{\"packet_type\":2,\"message_type\":1,\"message_id\":2,\"to_id\":" + to + ",\"online\":0,"
                + "\"media_file\":\"" + Base64.getEncoder().encodeToString(jpeg) + "\"}";
    }

    /** Waits until the server has the app's user online (asked as a peer would ask for a status). */
    static void appOnline(final Peer peer, final int id) throws Exception {
        AndroidHost.until(() -> {
            // Asked again on each try, since one answer may still report the app offline.
            peer.send("{\"packet_type\":1,\"command\":8,\"to_id\":" + id + "}");
            return "1".equals(peer.next("command", "8", "user_id", "" + id).get("online"));
        });
    }

    // ---- offline chat ----

    @Test
    public void offlineChatShowsHistoryReceivesAndPollsStatus() throws Exception {
        Peer bob = peer("Bob");
        // Sent before launch, so the message waits on the server and comes from a sender the app
        // has not saved yet.
        bob.send(msg(ME, 0, "hi Ann"));
        launch();
        MainActivity main = savedDialogs();
        // the contact is saved from the server's info, and the message is notified: no chat is open
        AndroidHost.until(() -> notifications().size() == 1);
        assertEquals("Bob: hi Ann", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(rowText(main, "Bob"), rowText(main, "Bob").startsWith("Bob|25|hi Ann|1|"));
        // A hundred older texts are stored directly, with times below the live one. The first page
        // of 100 therefore holds "hi Ann" and old 1 to old 99, leaving old 0 out.
        long older = ChatMessage.getCurrentTime() - 1000000;
        for (int i = 0; i < 100; i++)
            app.mDatabaseHelper.addMessage(new ChatMessage("old " + i, false, bob.id, 0, 0, null, null, older + i, 1, 0, 0));

        final ChatActivity chat = chat(main, "Bob");
        AndroidHost.until(() -> item(chat, 0, "hi Ann") != null && status(chat).equals("online"));
        // 100 messages a page: the oldest comes with "previous messages"
        assertNull(item(chat, 0, "old 0"));
        ListView list = chat.findViewById(R.id.listMessages);
        // The previous-messages row, type 4, is the list's first item.
        int previous = position(chat, item(chat, 4, null));
        assertEquals(0, previous);
        // The button sits on a freshly bound row view; clicking it loads the next page of older
        // texts.
        list.getAdapter().getView(previous, null, list).findViewById(R.id.downloadPrevMessages).performClick();
        AndroidHost.until(() -> item(chat, 0, "old 0") != null);

        // a message into the open chat is shown, not notified
        bob.send(msg(ME, 0, "still there?"));
        AndroidHost.until(() -> item(chat, 0, "still there?") != null);
        // The only notification is still the first one.
        assertEquals(1, notifications().size());
        // Bob leaves: coming back to the chat polls his last visit
        bob.close();
        // The chat is the last screen built; pausing and resuming it makes it ask for Bob's status
        // again.
        ActivityController<? extends Activity> screen = screens.get(screens.size() - 1);
        screen.pause();
        screen.resume();
        AndroidHost.until(() -> status(chat).startsWith("last seen today at "));
    }

    @Test
    public void offlineChatSendsTextImageAndVoice() throws Exception {
        Peer bob = peer("Bob");
        bob.send(msg(ME, 0, "hi"));
        launch();
        ChatActivity chat = chat(savedDialogs(), "Bob");

        ((EditText) chat.findViewById(R.id.emojicon_edit_text)).setText("hello Bob");
        chat.findViewById(R.id.sendBTN).performClick();
        // Bob receives the typed text as a type 0 message.
        assertEquals("hello Bob", bob.next("packet_type", "2", "message_type", "0").get("message"));

        // a photo from the gallery
        chat.findViewById(R.id.add_btn).performClick();
        // Idle commits the chooser fragment, so it can be found by its tag.
        shadowOf(getMainLooper()).idle();
        chat.getSupportFragmentManager().findFragmentByTag("Choice").getView().findViewById(R.id.photo_line).performClick();
        // Item 0 of the source dialog picks from the gallery with ACTION_PICK; item 1 is the
        // camera.
        shadowOf(alert()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File photo = new File(app.getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(jpeg(64, 48));
        out.close();
        // The result hands back a file Uri of a 64 by 48 JPEG, and Bob's copy decodes at width 64.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        byte[] sent = Base64.getDecoder().decode(bob.next("packet_type", "2", "message_type", "1").get("media_file"));
        assertEquals(64, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());

        // a video from the gallery, given as the media store's content address
        chat.findViewById(R.id.add_btn).performClick();
        shadowOf(getMainLooper()).idle();
        chat.getSupportFragmentManager().findFragmentByTag("Choice").getView().findViewById(R.id.video_line).performClick();
        shadowOf(alert()).clickOnItem(0);
        File video = new File(app.getCacheDir(), "video.mp4");
        Files.write(video.toPath(), "gallery video".getBytes());
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(AndroidHost.mediaStore(8, video)));
        assertArrayEquals("gallery video".getBytes(), Base64.getDecoder().decode(
                bob.next("packet_type", "2", "message_type", "3").get("media_file")));

        // a voice note: hold the slide button's thumb, the device records, release (the recording timer reposts
        // itself at once, so the looper runs task by task up to the long press instead of idling)
        SlideButton slide = chat.findViewById(R.id.slideButton);
        View recording = chat.findViewById(R.id.garbage_line);
        // x is the thumb's center mirrored across the view's width, and y is its center height.
        float x = slide.getWidth() - slide.getThumb().getBounds().exactCenterX(), y = slide.getThumb().getBounds().exactCenterY();
        long t = SystemClock.uptimeMillis();
        // a press beside the thumb, and one its parent cancels, record nothing
        slide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // At most 100 tasks run; a started recording makes garbage_line visible and ends the loop
        // early.
        for (int i = 0; i < 100 && recording.getVisibility() != View.VISIBLE; i++) shadowOf(getMainLooper()).runOneTask();
        assertEquals(View.INVISIBLE, recording.getVisibility());
        slide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        slide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, x, y, 0));
        for (int i = 0; i < 100 && recording.getVisibility() != View.VISIBLE; i++) shadowOf(getMainLooper()).runOneTask();
        assertEquals(View.INVISIBLE, recording.getVisibility());
        slide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 0; i < 100 && recording.getVisibility() != View.VISIBLE; i++) shadowOf(getMainLooper()).runOneTask();
        byte[] voice = "recorded voice".getBytes();
        // The test writes the recording itself to the output path the app gave the recorder; those
        // bytes are what Bob must get.
        FileOutputStream recorded = new FileOutputStream(shadowOf(ChatActivity.mediaRecorder).getOutputPath());
        recorded.write(voice);
        recorded.close();
        // Released 2000 ms after the press, which sends the note.
        slide.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y, 0));
        assertArrayEquals(voice, Base64.getDecoder().decode(
                bob.next("packet_type", "2", "message_type", "2").get("media_file")));
        // a recording whose gesture is cancelled stops
        slide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 0; i < 100 && recording.getVisibility() != View.VISIBLE; i++) shadowOf(getMainLooper()).runOneTask();
        slide.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_CANCEL, x, y, 0));
        // Cancelling hides the recording line at once.
        assertEquals(View.INVISIBLE, recording.getVisibility());
    }

    @Test
    public void aCameraPhotoWithNoFileOrCancelledSendsNothingAndFreesTheScreen() throws Exception {
        peer("Bob").send(msg(ME, 0, "hi"));
        launch();
        ChatActivity chat = chat(savedDialogs(), "Bob");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // Registers a camera activity for image capture, so the camera item has something to
        // start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            chat.findViewById(R.id.add_btn).performClick();
            shadowOf(getMainLooper()).idle();
            chat.getSupportFragmentManager().findFragmentByTag("Choice").getView().findViewById(R.id.photo_line).performClick();
            // Item 1 is the camera, whose intent names the output file in EXTRA_OUTPUT.
            shadowOf(alert()).clickOnItem(1);
            ShadowActivity.IntentForResult capture = shadowOf(chat).getNextStartedActivityForResult();
            // Portrait is locked while the camera runs and is released after each result.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, chat.getRequestedOrientation());
            // Deleting the output file leaves the result with no photo, so even RESULT_OK sends
            // nothing.
            new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).delete();
            shadowOf(chat).receiveResult(capture.intent, result, new Intent());
            assertNull(item(chat, 1, null));
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, chat.getRequestedOrientation());
        }
    }

    static String voice(String sound) {
        return "{\"packet_type\":2,\"message_type\":2,\"message_id\":3,\"to_id\":" + ME + ",\"online\":0,"
                + "\"media_file\":\"" + Base64.getEncoder().encodeToString(sound.getBytes()) + "\"}";
    }

    @Test
    public void aVoiceRowShownForAnotherNotePlaysThatNoteFromItsStart() throws Exception {
        Peer bob = peer("Bob");
        bob.send(voice("first"));
        launch();
        final ChatActivity chat = chat(savedDialogs(), "Bob");
        AndroidHost.until(() -> item(chat, 2, null) != null);
        bob.send(voice("second"));
        final List<ChatMessage> notes = new ArrayList<>();
        AndroidHost.until(() -> {
            notes.clear();
            for (ChatMessage m : items(chat)) if (m.type == 2) notes.add(m);
            return notes.size() == 2;
        });
        // Robolectric's media player needs media info for each note's path, 2000 ms long here,
        // before it can prepare.
        for (ChatMessage note : notes)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(note.filePath.toString()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ListView list = chat.findViewById(R.id.listMessages);
        // the first note played for a second, then paused
        View row = list.getAdapter().getView(position(chat, notes.get(0)), null, list);
        row.findViewById(R.id.button_play).performClick();
        // One second of looper time plays the first note; the next click pauses it with its
        // progress kept.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.findViewById(R.id.button_play).performClick();
        assertTrue(((SeekBar) row.findViewById(R.id.progress_bar)).getProgress() > 0);
        // the list shows its row again for the second note
        row = list.getAdapter().getView(position(chat, notes.get(1)), row, list);
        row.findViewById(R.id.button_play).performClick();
        shadowOf(getMainLooper()).idle();
        // The player is read from the adapter's private mediaPlayer field.
        assertEquals(0, ((MediaPlayer) ReflectionHelpers.getField(list.getAdapter(), "mediaPlayer")).getCurrentPosition());
    }

    @Test
    public void anUnblockIntoAnEmptyChat() throws Exception {
        Peer bob = peer("Bob");
        // Saved at marker 2, the value the history queries treat as already downloaded.
        app.mDatabaseHelper.addUserItem(bob.id, "Bob", 25, 1, 0, "0", 2);
        launch();
        final ChatActivity chat = chat(savedDialogs(), "Bob");
        // A type 6 unblock goes into a chat with nothing in it, followed by a text that must still
        // show.
        bob.send(msg(ME, 6, ""));
        bob.send(msg(ME, 0, "hi"));
        AndroidHost.until(() -> item(chat, 0, "hi") != null);
    }

    @Test
    public void offlineChatMakesAvatarBlocksAndDeletesMessageWithFile() throws Exception {
        Peer bob = peer("Bob");
        bob.send(picture(ME, jpeg(80, 60)));
        launch();
        final ChatActivity chat = chat(savedDialogs(), "Bob");
        AndroidHost.until(() -> item(chat, 1, null) != null);
        ChatMessage picture = item(chat, 1, null);

        // the received image becomes Bob's avatar through the crop screen
        contextMenu(chat, picture, chat.getString(R.string.setAvatar));
        ShadowActivity.IntentForResult crop = shadowOf(chat).getNextStartedActivityForResult();
        // Robolectric records the crop intent without starting it, so the test builds the crop
        // screen from it.
        Activity cropScreen = show(eu.janmuller.android.simplecropimage.CropImage.class, crop.intent);
        // Child 1 of the crop layout holds the buttons, and its child 1 is Save.
        ViewGroup layout = (ViewGroup) ((ViewGroup) cropScreen.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) layout.getChildAt(1)).getChildAt(1).performClick(); // Save
        // The crop result goes back to the chat as the system would deliver it.
        shadowOf(chat).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        String avatar = app.mDatabaseHelper.getUser(bob.id).avatar_path;
        assertTrue(avatar, avatar.endsWith("Avatar_" + bob.id + ".jpg"));
        // The avatar decodes at width 60, the shorter side of the 80 by 60 image.
        assertEquals(60, BitmapFactory.decodeFile(avatar).getWidth());

        // block with a claim, then unblock
        shadowOf(chat).clickMenuItem(R.id.action_block_dialog);
        ((CheckBox) alert().findViewById(R.id.checkboxClaim)).setChecked(true);
        // The claim reaches Bob as type 8, the chat hides its input, and Bob's status becomes 5.
        press(AlertDialog.BUTTON_POSITIVE);
        bob.next("packet_type", "2", "message_type", "8");
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.inputPannel).getVisibility());
        assertEquals(5, app.mDatabaseHelper.getUser(bob.id).status);
        shadowOf(chat).clickMenuItem(R.id.action_unblock_dialog);
        // The unblock reaches Bob as type 9, returning status 0 and showing the input again.
        bob.next("packet_type", "2", "message_type", "9");
        assertEquals(View.VISIBLE, chat.findViewById(R.id.inputPannel).getVisibility());
        assertEquals(0, app.mDatabaseHelper.getUser(bob.id).status);

        // delete the image with its file
        File file = new File(picture.filePath.getPath());
        assertTrue(file.exists());
        // Entry 0 of the chat context menu deletes; the dialog's checkbox deletes the file too.
        contextMenu(chat, picture, chat.getResources().getStringArray(R.array.context_menu_chat)[0]);
        ((CheckBox) alert().findViewById(R.id.checkbox)).setChecked(true);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(file.exists());
        assertNull(item(chat, 1, null));
        assertNull(app.mDatabaseHelper.getMessage(picture.messageId));
    }

    // ---- history restore ----

    /** Messages kept on the server for this login's earlier install: Bob's to it and its own to Bob. */
    Peer earlierInstall(Peer bob, String... texts) throws Exception {
        // Uses the same login as the app, so the server hands this account's id back when the app
        // logs in by account.
        Peer old = Peer.registered(PORT, "me@gmail.com", "Ann", 30, 0, "en");
        for (int i = 0; i < texts.length; i++) {
            // Even indexes go from Bob to the old account, and odd ones go back.
            Peer from = i % 2 == 0 ? bob : old;
            from.send(msg(i % 2 == 0 ? old.id : bob.id, 0, texts[i]));
            // Waiting for the command 6 answer has each message stored before the next is sent.
            from.next("command", "6");
        }
        old.close();
        // MyId 0 makes the app log in by account, as a fresh install does, so the server finds the
        // earlier messages.
        prefs.edit().putInt("MyId", 0).commit();
        return old;
    }

    void oldMessagesDialog(int count) throws Exception {
        // The dialog's message starts with the count, as in "3 old messages".
        AndroidHost.until(() -> alert() != null && ("" + shadowOf(alert()).getMessage()).startsWith(count + " old messages"));
    }

    @Test
    public void oldMessagesFoundAtLoginAreDownloadedWithProgress() throws Exception {
        Peer bob = peer("Bob");
        Peer old = earlierInstall(bob, "first", "second", "third");
        launch();
        final MainActivity main = savedDialogs();
        oldMessagesDialog(3);
        // The login took the earlier account's id.
        assertEquals(old.id, prefs.getInt("MyId", 0));
        // the answers come fast: the looper runs task by task until the progress dialog is there
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DownloadProgress shown = null;
        for (int i = 0; i < 100 && shown == null; i++) {
            shadowOf(getMainLooper()).runOneTask();
            main.getFragmentManager().executePendingTransactions();
            // executePendingTransactions makes a just-added fragment findable by its tag, the
            // app's download string.
            shown = (DownloadProgress) main.getFragmentManager().findFragmentByTag(main.getString(R.string.download));
        }
        final DownloadProgress progress = shown;
        assertTrue(progress.getDialog().isShowing());
        // The bar's maximum is the message count, 3.
        assertEquals(3, progress.progBar.getMax());
        AndroidHost.until(() -> !progress.isAdded());
        // old messages come as read: no unread count, no notification
        assertTrue(rowText(main, "Bob"), rowText(main, "Bob").matches("Bob\\|25\\|(first|second|third)\\|"));
        assertEquals(0, notifications().size());
    }

    @Test
    public void skippedOldMessagesComeWhenTheEmptyChatAsks() throws Exception {
        Peer bob = peer("Bob");
        earlierInstall(bob, "first", "second");
        // Bob saved as the app saves a user the server describes, his history not downloaded
        app.mDatabaseHelper.addUserItem(bob.id, "Bob", 25, 1, 0, "0", 0);
        launch();
        MainActivity main = savedDialogs();
        oldMessagesDialog(2);
        // Negative skips the download: no progress fragment appears, and Bob's row shows no last
        // text.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(main.getFragmentManager().findFragmentByTag(main.getString(R.string.download)));
        assertEquals("Bob|25||", rowText(main, "Bob"));
        final ChatActivity chat = chat(main, "Bob");
        // Opening the empty chat asks for the skipped history, and marker 2 shows it has come.
        AndroidHost.until(() -> item(chat, 0, "first") != null && item(chat, 0, "second") != null
                && app.mDatabaseHelper.getOldMessagesDownloadedMarker(bob.id) == 2);
        // The second text was the old account's own, so it returns as mine.
        assertTrue(item(chat, 0, "second").isMine);
    }

    // ---- server notices ----

    @Test
    public void tooOldAppVersionAsksForAnUpdate() throws Exception {
        SearchActivity search = launch();
        // the server comes back updated, asking for a newer app than version 1
        server.stop();
        // bound retries until the stopped server's port can be bound again; the app reconnects by
        // itself.
        server = bound(AndroidHost::server);
        server.minAppVersion = 2;
        // Polled until the server's version notice reaches the app and shows.
        AndroidHost.until(() -> alert() != null && alert().isShowing());
        assertEquals(search.getString(R.string.oldVersionFoundTitle), shadowOf(alert()).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        // Positive opens the app's store page and finishes the screen.
        assertEquals("market://details?id=com.lanrotro.trichat", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(search.isFinishing());
    }

    /** Claims from three users (the server's claimsToBlock) block the app's user. */
    AlertDialog blockedByClaims(int port) throws Exception {
        Peer[] claimers = {Peer.registered(port, "b@gmail.com", "B", 25, 1, "en"),
                Peer.registered(port, "c@gmail.com", "C", 25, 1, "en"), Peer.registered(port, "d@gmail.com", "D", 25, 1, "en")};
        launch();
        // Claims are sent only once the server has the app online.
        appOnline(claimers[0], ME);
        // Each of the three sends a type 8 claim to the app.
        for (Peer claimer : claimers) claimer.send(msg(ME, 8, ""));
        AndroidHost.until(() -> alert() != null && alert().isShowing());
        return alert();
    }

    static Purchase paid() throws Exception {
        return new Purchase("inapp", "{\"productId\":\"" + SearchActivity.ITEM_SKU + "\",\"orderId\":\"1\"}", "signature");
    }

    @Test
    public void blockedAccountsUnblockGoesThroughBillingAndTheServerRefuses() throws Exception {
        long start = System.currentTimeMillis();
        final AlertDialog blocked = blockedByClaims(PORT);
        // The block lasts at least the server's block period counted from the test's start.
        assertTrue(Connection_service.blockedToDate >= start + server.blockPeriodMs);
        assertEquals(app.getString(R.string.accountBlockedMessage,
                DateFormat.format("yyyy/MM/dd kk:mm:ss", Connection_service.blockedToDate)), "" + shadowOf(blocked).getMessage());
        // unpaid: the billing stand-in cancels and the notice comes back
        press(AlertDialog.BUTTON_NEGATIVE);
        final AlertDialog again = alert();
        assertNotSame(blocked, again);
        assertTrue(again.isShowing());
        // paid (only a test may pay): the purchase goes to the server, which refuses it
        IabHelper.paidPurchaseForTests = paid();
        final List<Intent> answers = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        };
        // The decoder broadcasts the server's answer to an unblock with INTENT_UNBLOCK_ACCOUNT,
        // and this receiver collects it.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(PacketDecoder.INTENT_UNBLOCK_ACCOUNT));
        press(AlertDialog.BUTTON_NEGATIVE);
        // Waits for the answer and for a new notice in place of the earlier one.
        AndroidHost.until(() -> answers.size() == 1 && alert() != again && alert().isShowing());
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Status 2 comes with the purchase data sent back, and the block date stays set.
        assertEquals(2, answers.get(0).getIntExtra("status", 0));
        assertTrue(answers.get(0).getStringExtra("purchaseData").contains(SearchActivity.ITEM_SKU));
        assertTrue(Connection_service.blockedToDate > 0);
    }

    @Test
    public void blockedAtAPriceOf100ShowsOnlyTheFinalText() throws Exception {
        // At price 100 the notice shows only the final text, with no negative button to pay.
        server.price = 100;
        AlertDialog blocked = blockedByClaims(PORT);
        assertEquals(app.getString(R.string.accountBlockedTotalMessage), ((TextView) shadowOf(blocked).getView()).getText().toString());
        assertEquals(View.GONE, blocked.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    // ---- connection upkeep ----

    @Test
    public void reconnectsResendsAndFetchesWhatWasMissed() throws Exception {
        server.stop();
        // Set only around the bind, so this server pings every 300 ms; clearing the property keeps
        // later servers at their usual interval.
        System.setProperty("chatserver.pingIntervalMs", "300");
        server = bound(AndroidHost::server);
        System.clearProperty("chatserver.pingIntervalMs");
        Peer bob = peer("Bob");
        // a saved contact, no message yet: the stand-in numbers messages from 1 again after a restart
        app.mDatabaseHelper.addUserItem(bob.id, "Bob", 25, 1, 0, "0", 2);
        final SearchActivity search = launch();
        // the server's ping carries the online count: the app and Bob
        AndroidHost.until(() -> ("" + search.getTitle()).equals(search.getString(R.string.onlineUsers, 2)));
        final ChatActivity chat = chat(savedDialogs(), "Bob");

        // The server is down while the text is sent, so the app holds it until it reconnects.
        server.stop();
        ((EditText) chat.findViewById(R.id.emojicon_edit_text)).setText("written while away");
        chat.findViewById(R.id.sendBTN).performClick();
        server = bound(AndroidHost::server);
        // Bob logs in again by id on the new server.
        Peer back = login(PORT, bob.id);
        back.send(msg(ME, 0, "missed me?"));
        // Bob's new session gets the text written while away.
        assertEquals("written while away", back.next("packet_type", "2", "message_type", "0").get("message"));
        // The app shows Bob's message sent after the restart.
        AndroidHost.until(() -> item(chat, 0, "missed me?") != null);
    }

    // ---- rules: the service's pending packets after a dropped connection ----

    Connection_service service;

    /**
     * Stores an own undelivered text and hands its id to the service; delivered reads 1 once the
     * server answers.
     */
    long mine(int to, String text) {
        long id = app.mDatabaseHelper.addMessage(new ChatMessage(text, true, to, 0L, 0, null, null,
                ChatMessage.getCurrentTime(), 0, 0, 0L));
        service.sendMessage(id);
        return id;
    }

    boolean delivered(long id) {
        return app.mDatabaseHelper.getMessage(id).delivered == 1;
    }

    /** The server on a free port, reached through a wire on the app's port. */
    int wired() throws Exception {
        final int port;
        // Port 0 makes the system choose a free port; the socket is closed so the server can take
        // that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server.stop();
        server = ChatServer.start(port);
        // The wire takes the app's port, freed by the server just stopped, so binding is retried.
        wire = bound(() -> new Wire(PORT, port));
        return port;
    }

    /** Binds again once a stopped server's port is free (a socket closed while in accept frees it a moment later). */
    @SuppressWarnings("unchecked")
    static <T> T bound(final Callable<T> bind) throws Exception {
        final Object[] made = new Object[1];
        AndroidHost.until(() -> {
            try {
                // Only BindException means retry; other exceptions are not caught here.
                made[0] = bind.call();
                return true;
            } catch (BindException e) {
                return false;
            }
        });
        return (T) made[0];
    }

    /** Cuts the wire, does what is asked meanwhile, joins again and waits for the resends after the login. */
    void dropped(Runnable meanwhile) throws Exception {
        // While cut, the wire closes both sockets and refuses new ones, so requests made in
        // meanwhile stay with the service.
        wire.cut(true);
        meanwhile.run();
        // Cleared after meanwhile, so sent holds only what goes out after the rejoin.
        wire.sent.clear();
        wire.cut(false);
        // A command 13 from the app is the point the test takes the resends as done.
        AndroidHost.until(() -> wire.has(wire.sent, "command", "13"));
    }

    @Test
    public void afterADropOnlyWhatWasNotAnsweredIsSentAgain() throws Exception {
        int port = wired();
        final Peer bob = Peer.registered(port, "bob@gmail.com", "Bob", 25, 1, "en");
        final Peer carol = Peer.registered(port, "carol@gmail.com", "Carol", 25, 0, "en");
        // MyId 0 makes this a fresh install, so the server assigns the id.
        prefs.edit().putInt("MyId", 0).commit();
        launch();
        // a fresh install: COMMAND_SETID saves the id, later connections log in with it
        AndroidHost.until(() -> app.bound && Connection_service.my_id != 0);
        assertEquals(Connection_service.my_id, prefs.getInt("MyId", 0));
        service = app.myService;
        // Search 0 is answered before the drop (command 12 with from_id 0), so it must not be sent
        // again.
        service.search(0, 0);
        final long answered = mine(bob.id, "answered");
        // Bob's info is answered once his row is saved, so it is not asked for again after the
        // drop.
        service.getUserInfoFromServer(bob.id);
        AndroidHost.until(() -> wire.has(wire.received, "command", "12", "from_id", "0") && delivered(answered)
                && app.mDatabaseHelper.getUser(bob.id) != null);
        final long[] waiting = new long[1];
        dropped(() -> {
            service.search(1, 0);
            waiting[0] = mine(bob.id, "waiting");
            service.getUserInfoFromServer(carol.id);
            service.unblockAccount("inapp", "{}", "signature");
        });
        // After the rejoin, search 1, the waiting text, Carol's info (command 6) and the unblock
        // (command 14) are resent. Search 0, the answered text and Bob's info are not.
        assertTrue(wire.has(wire.sent, "command", "2", "myID", "1"));
        assertFalse(wire.has(wire.sent, "command", "2", "myID", "0"));
        assertTrue(wire.has(wire.sent, "message", "waiting"));
        assertFalse(wire.has(wire.sent, "message", "answered"));
        assertTrue(wire.has(wire.sent, "command", "6", "to_id", "" + carol.id));
        assertFalse(wire.has(wire.sent, "command", "6", "to_id", "" + bob.id));
        assertTrue(wire.has(wire.sent, "command", "14"));

        // answered now (search 12, message 6, info 7, unblock 17): only an exit asked while down goes again
        AndroidHost.until(() -> wire.has(wire.received, "command", "12", "from_id", "1") && delivered(waiting[0])
                && wire.has(wire.received, "command", "17") && app.mDatabaseHelper.getUser(carol.id) != null);
        // An exit asked while down goes out again as command 10, alone: none of the earlier
        // requests and no message.
        dropped(() -> service.exit());
        assertTrue(wire.has(wire.sent, "command", "10"));
        for (String command : new String[]{"2", "6", "14"}) assertFalse(command, wire.has(wire.sent, "command", command));
        assertFalse(wire.has(wire.sent, "packet_type", "2"));
        // and the exit's answer (14) clears it
        AndroidHost.until(() -> wire.has(wire.received, "command", "14"));
        dropped(() -> { });
        // Once the exit is answered, a further drop sends no exit.
        assertFalse(wire.has(wire.sent, "command", "10"));
    }

    @Test
    public void aBlockedUsersPaidUnblockIsSentAgainAfterADrop() throws Exception {
        final AlertDialog blocked = blockedByClaims(wired());
        // Paying while cut: the unblock waits and goes once the wire rejoins, and its answer
        // (command 17) brings a new notice.
        wire.cut(true);
        IabHelper.paidPurchaseForTests = paid();
        press(AlertDialog.BUTTON_NEGATIVE);
        wire.cut(false);
        AndroidHost.until(() -> wire.has(wire.received, "command", "17") && alert() != blocked && alert().isShowing());
    }

    // ---- rules: PacketDecoder and block messages ----

    @Test
    public void blockMessagesFromTheContactBlockAndUnblockTheChat() throws Exception {
        final Peer bob = peer("Bob");
        bob.send(msg(ME, 0, "hi"));
        launch();
        final MainActivity main = savedDialogs();
        // Waits for Bob's row, so the block message finds a saved contact.
        row(main, "Bob");
        bob.send(msg(ME, 5, ""));
        // Type 5 from Bob puts a blocked-you line in his row.
        AndroidHost.until(() -> rowText(main, "Bob").contains("|Bob blocked you|"));
        ChatActivity chat = chat(main, "Bob");
        final View input = chat.findViewById(R.id.inputPannel);
        assertEquals(View.INVISIBLE, input.getVisibility());
        // Each pair is a type from Bob and the status it leaves: 9 gives 0, 8 gives 2, 6 gives 0.
        // The input shows only at status 0.
        int[][] typeAndStatus = {{9, 0}, {8, 2}, {6, 0}};
        for (final int[] t : typeAndStatus) {
            bob.send(msg(ME, t[0], ""));
            AndroidHost.until(() -> app.mDatabaseHelper.getUser(bob.id).status == t[1]
                    && input.getVisibility() == (t[1] == 0 ? View.VISIBLE : View.INVISIBLE));
        }
    }

    /**
     * A cable between the app (on the app's port) and the server (on another port) that can be cut: it
     * keeps the packets the app sent and those it received.
     */
    static class Wire implements Runnable {
        /**
         * Created unbound, so reuse-address can be set before binding.
         */
        final ServerSocket listen = new ServerSocket();
        final int serverPort;
        /**
         * Parsed packets in synchronized lists, since pump threads add while the test reads; has
         * locks them to iterate.
         */
        final List<Map<String, String>> sent = Collections.synchronizedList(new ArrayList<Map<String, String>>());
        final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());
        /**
         * Volatile because the test thread sets them and the accept and pump threads read them.
         */
        volatile boolean cut;
        volatile Socket app, server;

        Wire(int port, int serverPort) throws IOException {
            this.serverPort = serverPort;
            // Lets the wire bind the app's port soon after the server there closed it.
            listen.setReuseAddress(true);
            listen.bind(new InetSocketAddress(port));
            Thread accept = new Thread(this);
            // A daemon thread, so a wire left open does not keep the JVM running.
            accept.setDaemon(true);
            accept.start();
        }

        public void run() {
            try {
                while (true) {
                    Socket a = listen.accept();
                    // While cut, each incoming connection is closed at once, so the app's
                    // reconnects fail until the rejoin.
                    if (cut) {
                        a.close();
                        continue;
                    }
                    // The newest connection pair replaces the fields, and drop closes only that
                    // pair.
                    app = a;
                    server = new Socket("localhost", serverPort);
                    // One pump runs each way: the app's packets go to sent, the server's to
                    // received.
                    pump(app, server, sent);
                    pump(server, app, received);
                }
            } catch (IOException e) {
                // closed
            }
        }

        void pump(final Socket from, final Socket to, final List<Map<String, String>> log) {
            Thread t = new Thread(() -> {
                try {
                    DataInputStream in = new DataInputStream(from.getInputStream());
                    DataOutputStream out = new DataOutputStream(to.getOutputStream());
                    while (true) {
                        // Frames are a 4-byte big-endian length followed by that many bytes; each
                        // is logged parsed and forwarded unchanged.
                        byte[] packet = new byte[in.readInt()];
                        in.readFully(packet);
                        log.add(Peer.parse(packet));
                        out.writeInt(packet.length);
                        out.write(packet);
                        out.flush();
                    }
                } catch (IOException e) {
                    // Any failure, including either side closing, closes both sockets, which ends
                    // the other pump too.
                    close(from, to);
                }
            });
            t.setDaemon(true);
            t.start();
        }

        /** Cuts the connection and refuses new ones while cut, or joins again. */
        void cut(boolean cut) {
            this.cut = cut;
            // Rejoining only clears the flag; the app's own reconnect makes the next pair.
            if (cut) drop();
        }

        void drop() {
            close(app, server);
        }

        static void close(Socket... sockets) {
            for (Socket socket : sockets) {
                try {
                    if (socket != null) socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }

        /**
         * fieldValues alternates names and expected values. A packet matches when each named field
         * equals its value, and a missing field never matches. For example, has(sent, "command",
         * "2", "myID", "1") finds the app's command 2 carrying myID 1.
         */
        boolean has(List<Map<String, String>> log, String... fieldValues) {
            synchronized (log) {
                for (Map<String, String> packet : log) {
                    boolean matches = true;
                    for (int i = 0; i < fieldValues.length; i += 2)
                        matches &= fieldValues[i + 1].equals(packet.get(fieldValues[i]));
                    if (matches) return true;
                }
            }
            return false;
        }

        void close() throws IOException {
            // Closing listen makes accept throw, which ends the accept thread.
            listen.close();
            drop();
        }
    }
}
