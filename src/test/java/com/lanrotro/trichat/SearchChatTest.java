package com.lanrotro.trichat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Random search and the live chat in the search tabs, from a registered user's start of
 * SearchActivity, with peers as the partners the server finds; then the room rules these rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidHost.Services.class, AndroidHost.Sounds.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchChatTest {

    ChatServer server;
    ActivityController<SearchActivity> started;
    SearchActivity screen;
    TriChat app;

    @Before
    public void setUp() throws Exception {
        System.setProperty("chatserver.pingIntervalMs", "200");
        server = AndroidHost.server();
        System.clearProperty("chatserver.pingIntervalMs");
        AndroidHost.device("me@gmail.com");
        app = (TriChat) RuntimeEnvironment.getApplication();
        // what a finished first run leaves (MyAccountActivity and SearchParamsActivity savePref)
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("login", "me@gmail.com").putInt("myGender", 1).putString("MyName", "Ivan")
                .putInt("MyAge", 30).putInt("searchGender", 2).putInt("searchAgeFromValue", 18)
                .putInt("searchAgeToValue", 40).putBoolean("useGeoLocation", false).putString("MyLang", "en")
                .putBoolean("registrationComplete", true).commit();
    }

    @After
    public void tearDown() {
        // its broadcast receivers would outlive the test in the process-wide LocalBroadcastManager
        if (started != null) started.pause().stop().destroy();
        AndroidHost.shutdown();
        server.stop();
    }

    /** The launcher start of the search screen, then "start search" in its start dialog. */
    void startSearch() throws Exception {
        started = Robolectric.buildActivity(SearchActivity.class).setup();
        screen = started.get();
        ShadowDialog.getLatestDialog().findViewById(R.id.startSearch).performClick();
        AndroidHost.until(() -> Connection_service.my_id != 0);
    }

    /** A peer searching with settings that fit the user; the server pairs it with the app's free tab. */
    Peer match(String name, int age, int gender, int tab) throws Exception {
        Peer peer = Peer.registered(app.getResources().getInteger(R.integer.server_port), name + "@gmail.com",
                name, age, gender, "en");
        peer.send("{\"packet_type\":1,\"command\":7,\"lang\":\"en\",\"searchGender\":2,"
                + "\"searchAgeFromValue\":18,\"searchAgeToValue\":99}");
        peer.send("{\"packet_type\":1,\"command\":2,\"to_id\":0,\"online\":0,\"myID\":0}");
        AndroidHost.until(() -> tabShown(tab).startsWith(name + "|"));
        return peer;
    }

    static String packet(int type, String field, String value) {
        return "{\"packet_type\":2,\"message_type\":" + type + ",\"message_id\":1,\"to_id\":" + Connection_service.my_id
                + ",\"message_time\":0,\"online\":1,\"" + field + "\":\"" + value + "\"}";
    }

    static String command(int command) {
        return "{\"packet_type\":1,\"command\":" + command + ",\"to_id\":" + Connection_service.my_id + "}";
    }

    /** The texts of the visible text views under v, each followed by "|". */
    static String shown(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(shown(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    SearchFragment tab(int i) {
        return screen.titleAdapter.getFragment(i);
    }

    String tabShown(int i) {
        return shown(screen.tabLayout.getTabAt(i).getCustomView());
    }

    String chatShown(int i) {
        return shown(tab(i).getView());
    }

    /** The list row showing a message of this type (the latest). */
    View row(int tab, int type) {
        ListView list = tab(tab).getView().findViewById(R.id.listMessages);
        View found = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((ChatMessage) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).type == type) {
                found = list.getChildAt(i);
            }
        }
        return found;
    }

    /** The dialog's positive button; its listener runs from the main looper, as on a device. */
    static void yes(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    ChatMessage message(int tab, int type) {
        for (ChatMessage m : tab(tab).messages) if (m.type == type) return m;
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void randomSearchFillsThreeTabsAndShowsOnlineCount() throws Exception {
        startSearch();
        for (int i = 0; i < 3; i++) {
            assertEquals("Searching…|", tabShown(i));
            assertEquals("Searching for a partner…|", chatShown(i));
        }
        match("Anna", 25, 0, 0);
        match("Boris", 33, 1, 1);
        match("Clara", 19, 0, 2);
        assertEquals("Boris|33|", tabShown(1));
        ImageView icon = screen.tabLayout.getTabAt(1).getCustomView().findViewById(R.id.gender_icon);
        assertEquals(R.drawable.male_big, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon = screen.tabLayout.getTabAt(2).getCustomView().findViewById(R.id.gender_icon);
        assertEquals(R.drawable.female_big, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, tab(2).getView().findViewById(R.id.inputPannel).getVisibility());
        assertEquals(3, AndroidHost.played("new_user.mp3"));
        AndroidHost.until(() -> "Online: 4".contentEquals(screen.getTitle()));
    }

    @Test
    public void liveChatInTab() throws Exception {
        startSearch();
        Peer anna = match("Anna", 25, 0, 0);
        Peer boris = match("Boris", 33, 1, 1);
        String me = String.valueOf(Connection_service.my_id);
        EditText input = tab(0).getView().findViewById(R.id.emojicon_edit_text);
        View send = tab(0).getView().findViewById(R.id.sendBTN);
        // typing is shown to the partner, and its end after a pause
        input.setText("Hi");
        anna.next("command", "4", "from_id", me);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ChatActivity.TYPING_DELAY));
        anna.next("command", "5", "from_id", me);
        // blank text is not sent; text is, and gets the delivered tick
        input.setText("   ");
        send.performClick();
        input.setText("Hi Anna");
        send.performClick();
        assertEquals("Hi Anna", anna.next("packet_type", "2").get("message"));
        assertEquals("", input.getText().toString());
        AndroidHost.until(() -> row(0, 0) != null && row(0, 0).findViewById(R.id.delivered).getVisibility() == View.VISIBLE);
        assertEquals(1, tab(0).messages.size());
        // the partner's typing is shown until it stops
        anna.send(command(4));
        AndroidHost.until(() -> chatShown(0).contains("Anna is typing…"));
        anna.send(command(5));
        AndroidHost.until(() -> !chatShown(0).contains("typing"));
        // a message in another tab shows there with an unread badge on that tab
        boris.send(packet(0, "message", "Hello Ivan"));
        AndroidHost.until(() -> tabShown(1).equals("Boris|33|1|"));
        TextView badge = screen.tabLayout.getTabAt(1).getCustomView().findViewById(R.id.new_messages_num);
        assertTrue(badge.getWidth() >= badge.getMinWidth());
        assertTrue(chatShown(1).contains("Hello Ivan|"));
        assertEquals("Anna|25|", tabShown(0));
        // the partner leaves
        boris.send("{\"packet_type\":1,\"command\":10}");
        AndroidHost.until(() -> chatShown(1).contains("The partner left the chat|"));
        assertEquals("Boris|33|!|", tabShown(1));
        assertEquals(View.INVISIBLE, tab(1).getView().findViewById(R.id.inputPannel).getVisibility());
        assertEquals(1, AndroidHost.played("del_user.mp3"));
    }

    @Test
    public void newSearchAndBlockInTabs() throws Exception {
        startSearch();
        Peer anna = match("Anna", 25, 0, 0);
        Peer boris = match("Boris", 33, 1, 1);
        Peer clara = match("Clara", 19, 0, 2);
        String me = String.valueOf(Connection_service.my_id);
        anna.send(packet(0, "message", "hi"));
        boris.send(packet(0, "message", "hey"));
        AndroidHost.until(() -> chatShown(0).contains("hi|") && chatShown(1).contains("hey|"));
        // a new search in the tab offers to save the partner
        shadowOf(screen).clickMenuItem(R.id.action_search);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save Anna to your dialogs?", shadowOf(ask).getMessage().toString());
        yes(ask);
        anna.next("command", "11", "user_id", me);
        assertEquals("Anna", app.mDatabaseHelper.getUser(anna.id).name);
        assertEquals("Searching…|", tabShown(0));
        assertEquals("Searching for a partner…|", chatShown(0));
        // block with a claim, staying in the tab
        screen.tabLayout.getTabAt(1).select();
        shadowOf(screen).clickMenuItem(R.id.action_block_dialog);
        AlertDialog block = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) block.findViewById(R.id.checkboxClaim)).setChecked(true);
        yes(block);
        boris.next("packet_type", "2", "message_type", "8", "from_id", me);
        idle();
        assertTrue(chatShown(1).contains("YOU BLOCKED THIS USER|"));
        assertEquals("Boris|33|!|", tabShown(1));
        // block without incoming messages (no claim offered), dropping the partner for a new search
        screen.tabLayout.getTabAt(2).select();
        shadowOf(screen).clickMenuItem(R.id.action_block_dialog);
        block = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, block.findViewById(R.id.checkboxClaim).getVisibility());
        ((CheckBox) block.findViewById(R.id.checkbox)).setChecked(true);
        yes(block);
        clara.next("packet_type", "2", "message_type", "5", "from_id", me);
        clara.next("command", "11", "user_id", me);
        assertEquals("Searching…|", tabShown(2));
        // the blacklist keeps Clara from being found again, while a new partner is
        clara.send("{\"packet_type\":1,\"command\":2,\"to_id\":0,\"online\":0,\"myID\":0}");
        clara.next("command", "12");
        match("Dora", 28, 0, 0);
        assertEquals("Searching…|", tabShown(2));
        assertEquals(-1, SearchActivity.getUserRoom(clara.id));
    }

    /** A small real JPEG file, as a gallery or camera gives one. */
    File jpeg(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    File file(String name, String content) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The add button of tab 0, then the photo or video line, then an item of its menu: the screen it starts. */
    ShadowActivity.IntentForResult choose(int line, int item) {
        tab(0).getView().findViewById(R.id.add_btn).performClick();
        idle();
        DialogFragment menu = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("Choice");
        menu.getDialog().findViewById(line).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    void result(ShadowActivity.IntentForResult started, Intent data) {
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, data);
        idle();
    }

    static byte[] media(Map<String, String> packet) {
        return Base64.getDecoder().decode(packet.get("media_file"));
    }

    /** A touch on the voice button at x (the button draws mirrored: its thumb starts at the right). */
    static void touch(SlideButton button, int action, float x) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x,
                button.getThumb().getBounds().exactCenterY(), 0);
        button.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Holds the voice button down until recording starts (its timer reposts itself, so no idle while it runs). */
    static void hold(SlideButton button) {
        touch(button, MotionEvent.ACTION_DOWN, button.getWidth() - button.getThumb().getBounds().exactCenterX());
        for (int i = 0; ChatActivity.mediaRecorder == null
                || shadowOf(ChatActivity.mediaRecorder).getState() != ShadowMediaRecorder.STATE_RECORDING; i++) {
            assertTrue("no recording", i < 1000);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void mediaSentFromSearchTab() throws Exception {
        startSearch();
        Peer anna = match("Anna", 25, 0, 0);
        // photo from the gallery
        ShadowActivity.IntentForResult pick = choose(R.id.photo_line, 0);
        assertEquals("image/*", pick.intent.getType());
        result(pick, new Intent().setData(Uri.fromFile(jpeg("pic.jpg", 300, 200))));
        byte[] photo = media(anna.next("packet_type", "2", "message_type", "1"));
        assertEquals(300, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
        // video from the gallery: too big a file is refused, a small one sent
        File big = new File(app.getCacheDir(), "big.mp4");
        try (RandomAccessFile out = new RandomAccessFile(big, "rw")) {
            out.setLength(20480001);
        }
        result(choose(R.id.video_line, 0), new Intent().setData(Uri.fromFile(big)));
        assertEquals("The video file is too big", ShadowToast.getTextOfLatestToast());
        assertEquals(1, tab(0).messages.size());
        result(choose(R.id.video_line, 0), new Intent().setData(AndroidHost.mediaStore(7, file("clip.mp4", "gallery video"))));
        assertArrayEquals("gallery video".getBytes(), media(anna.next("packet_type", "2", "message_type", "3")));
        // video from the camera screen
        ShadowActivity.IntentForResult camera = choose(R.id.video_line, 1);
        assertEquals(VideoCaptureActivity.class.getName(), camera.intent.getComponent().getClassName());
        result(camera, new Intent().putExtra("video_path", file("cam.mp4", "camera video").getPath()));
        assertArrayEquals("camera video".getBytes(), media(anna.next("packet_type", "2", "message_type", "3")));
        // photo from the camera, cancelled: the screen, locked while the camera was open, turns again
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        ShadowActivity.IntentForResult photoCamera = choose(R.id.photo_line, 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        shadowOf(screen).receiveResult(photoCamera.intent, Activity.RESULT_CANCELED, null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.getRequestedOrientation());
        // voice note: a short press only hints, hold and release sends, hold and slide away deletes
        SlideButton voice = tab(0).getView().findViewById(R.id.slideButton);
        float thumb = voice.getWidth() - voice.getThumb().getBounds().exactCenterX();
        touch(voice, MotionEvent.ACTION_DOWN, thumb);
        touch(voice, MotionEvent.ACTION_UP, thumb);
        assertEquals("Hold the button to record a voice message", ShadowToast.getTextOfLatestToast());
        hold(voice);
        assertEquals(View.VISIBLE, tab(0).getView().findViewById(R.id.garbage_line).getVisibility());
        // the microphone's part: the recorder's file
        Files.write(new File(shadowOf(ChatActivity.mediaRecorder).getOutputPath()).toPath(), "voice".getBytes());
        touch(voice, MotionEvent.ACTION_UP, thumb);
        assertArrayEquals("voice".getBytes(), media(anna.next("packet_type", "2", "message_type", "2")));
        hold(voice);
        touch(voice, MotionEvent.ACTION_MOVE, 1);
        touch(voice, MotionEvent.ACTION_UP, 1);
        idle();
        assertEquals(1, AndroidHost.played("trash.mp3"));
        assertEquals(4, tab(0).messages.size());
        assertEquals(View.INVISIBLE, tab(0).getView().findViewById(R.id.garbage_line).getVisibility());
        // the sent media in the chat: thumbnails, video with its play icon
        assertNotNull(((ImageView) row(0, 1).findViewById(R.id.imgView)).getDrawable());
        assertEquals(View.VISIBLE, row(0, 3).findViewById(R.id.play_icon).getVisibility());
    }

    @Test
    public void mediaReceivedInSearchTab() throws Exception {
        startSearch();
        Peer anna = match("Anna", 25, 0, 0);
        byte[] photo = Files.readAllBytes(jpeg("pic.jpg", 300, 200).toPath());
        anna.send(packet(1, "media_file", Base64.getEncoder().encodeToString(photo)));
        anna.send(packet(2, "media_file", Base64.getEncoder().encodeToString("voice".getBytes())));
        AndroidHost.until(() -> row(0, 1) != null && row(0, 2) != null);
        // stored in the app's folders for received media
        ChatMessage image = message(0, 1), note = message(0, 2);
        assertEquals(app.incImageFolder, new File(image.filePath.getPath()).getParentFile());
        assertArrayEquals(photo, Files.readAllBytes(new File(image.filePath.getPath()).toPath()));
        assertEquals(app.voiseFolder, new File(note.filePath.getPath()).getParentFile());
        assertArrayEquals("voice".getBytes(), Files.readAllBytes(new File(note.filePath.getPath()).toPath()));
        // a thumbnail, opened full screen
        AndroidHost.until(() -> ((ImageView) row(0, 1).findViewById(R.id.imgView)).getDrawable() != null);
        row(0, 1).findViewById(R.id.imgView).performClick();
        ImageView full = ShadowDialog.getLatestDialog().findViewById(R.id.iv_preview_image);
        assertEquals(300, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());
        // the voice note played
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(note.filePath.toString()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        ImageView play = row(0, 2).findViewById(R.id.button_play);
        play.performClick();
        idle();
        MediaPlayer player = ReflectionHelpers.getField(tab(0).adapter, "mediaPlayer");
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.message_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
    }
    static UsersItem partner(int id, int status) {
        return new UsersItem(id, "U" + id, 20, 1, null, "0", 0, status, 0);
    }

    @Test
    public void chatRoomSlotRules() {
        UsersItem anna = partner(7, 0);
        assertEquals(-1, SearchActivity.addUserToChatRooms(anna));
        assertEquals(-1, SearchActivity.getUserRoom(7));
        // only a searching slot (status 3) takes a partner: not an empty one, nor a left partner's
        SearchActivity.chatRooms = new UsersItem[]{partner(5, 4), null, new UsersItem(3)};
        assertEquals(2, SearchActivity.addUserToChatRooms(anna));
        assertEquals(-1, SearchActivity.addUserToChatRooms(partner(8, 0)));
        assertEquals(0, SearchActivity.getUserRoom(5));
        assertEquals(2, SearchActivity.getUserRoom(7));
        assertEquals(-1, SearchActivity.getUserRoom(8));
        SearchActivity.chatRooms = new UsersItem[]{new UsersItem(3), new UsersItem(3), new UsersItem(3)};
        assertEquals(0, SearchActivity.addUserToChatRooms(anna));
    }

    @Test
    public void decoderCommandsForSearchRooms() throws Exception {
        startSearch();
        PacketDecoder decoder = new PacketDecoder(app.myService, PreferenceManager.getDefaultSharedPreferences(app));
        String me = String.valueOf(Connection_service.my_id);
        // a found partner fills the first searching tab, only once; with no tab searching nobody is added
        for (int id : new int[]{501, 501, 502, 503, 504}) {
            decode(decoder, "{\"packet_type\":1,\"command\":2,\"user_id\":" + id + ",\"user_name\":\"U" + id
                    + "\",\"user_age\":20,\"user_gender\":1,\"user_hasAvatar\":0}");
        }
        assertEquals("U501|20|U502|20|U503|20|", tabShown(0) + tabShown(1) + tabShown(2));
        assertEquals(-1, SearchActivity.getUserRoom(504));
        // typing shows only from a partner in a room with an open chat (tab 1 is blocked by the user)
        SearchActivity.chatRooms[1].status = 1;
        for (int id : new int[]{504, 502, 503}) {
            decode(decoder, "{\"packet_type\":1,\"command\":4,\"from_id\":" + id + ",\"to_id\":" + me + "}");
        }
        assertTrue(chatShown(2).contains("U503 is typing…|"));
        assertFalse((chatShown(0) + chatShown(1)).contains("typing"));
        // a partner leaving shows in an open chat only; the tab is marked either way
        for (int id : new int[]{504, 502, 503}) {
            decode(decoder, "{\"packet_type\":1,\"command\":11,\"user_id\":" + id + "}");
        }
        assertEquals("U501|20|U502|20|!|U503|20|!|", tabShown(0) + tabShown(1) + tabShown(2));
        assertFalse(chatShown(1).contains("left"));
        assertTrue(chatShown(2).contains("The partner left the chat|"));
        assertEquals(4, SearchActivity.chatRooms[2].status);
        // a live message is added to an open chat only, and counted on a tab not in view
        for (int id : new int[]{503, 501}) {
            decode(decoder, "{\"packet_type\":2,\"message_type\":0,\"message_id\":" + id + ",\"from_id\":" + id
                    + ",\"to_id\":" + me + ",\"message_time\":1,\"message\":\"from " + id + "\",\"online\":1}");
        }
        assertFalse(chatShown(2).contains("from 503"));
        assertEquals("U503|20|1|", tabShown(2));
        assertTrue(chatShown(0).contains("from 501|"));
        assertEquals("U501|20|", tabShown(0));
        // the server's receipt marks the sent message delivered, in the chat and in the database
        tab(0).sendText("ok");
        ChatMessage sent = tab(0).messages.get(tab(0).messages.size() - 1);
        AndroidHost.until(() -> sent.delivered == 1);
        ChatMessage stored = app.mDatabaseHelper.getMessage(sent.messageId);
        assertEquals(1, stored.delivered);
        assertTrue(stored.serverId > 0);
    }

    static void decode(PacketDecoder decoder, String packet) {
        decoder.decode(packet.getBytes(StandardCharsets.UTF_8));
        idle();
    }
}
