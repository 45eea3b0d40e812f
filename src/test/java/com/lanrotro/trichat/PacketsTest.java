/*
 * Checks both directions of the chat wire format against a running ChatServer that is started
 * before each test and stopped after it. Packets built by PacketEncoder are parsed with Peer.parse
 * and compared field by field as text, and media packets are read back from the File that the
 * encoder returns. JSON bytes or a spooled file are fed to a PacketDecoder built on a freshly
 * created Connection_service, and the LocalBroadcastManager intents it sends are gathered in one
 * shared list. In decoder tests, decoder(...) must run before decode(...), because decode uses the
 * field it sets and only the actions it registers are collected.
 */
package com.lanrotro.trichat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrotro.chatserver.ChatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The packets PacketEncoder writes, read as the server reads them, and what PacketDecoder (built on a running
 * Connection_service, as the service builds it) does with the packets the server sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.Services.class)
public class PacketsTest {

    ChatServer server;
    TriChat app;
    PacketEncoder encoder;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test, so packets and stored state from one test do not reach the
        // next.
        server = AndroidHost.server();
        app = (TriChat) RuntimeEnvironment.getApplication();
        encoder = new PacketEncoder(app);
    }

    @After
    public void tearDown() {
        AndroidHost.shutdown();
        server.stop();
    }

    /** Asserts the packet's fields (name, value, ...) as text; a null value means the key is left out. */
    static Map<String, String> check(byte[] packet, String... fieldValues) throws Exception {
        // fieldValues is read in name/value pairs, so an odd count throws at i + 1. For example,
        // check(pkt, "myID", "5", "media_file", null) asserts that myID is "5" and that media_file
        // is absent. The parsed map is returned for any further asserts.
        Map<String, String> p = Peer.parse(packet);
        for (int i = 0; i < fieldValues.length; i += 2) {
            // The field name is used as the assertion message, so a failure names the field that
            // differs.
            if (fieldValues[i + 1] == null) assertFalse(fieldValues[i], p.containsKey(fieldValues[i]));
            else assertEquals(fieldValues[i], fieldValues[i + 1], p.get(fieldValues[i]));
        }
        return p;
    }

    @Test
    public void profilePackets() throws Exception {
        // Arguments map in order to myID, login, gender, name, age, appVersion, lang and media.
        // The appVersion value 7 comes before lang "en".
        Map<String, String> p = check(encoder.registration(5, "ann@gmail.com", 1, "Ann", 30, 7, "en",
                        new byte[]{1, 2, 3}), "packet_type", "1", "command", "1", "myID", "5", "login", "ann@gmail.com",
                "gender", "1", "name", "Ann", "age", "30", "lang", "en", "appVersion", "7");
        // The media bytes travel as Base64 text and must decode back to exactly {1, 2, 3}.
        assertArrayEquals(new byte[]{1, 2, 3}, Base64.getDecoder().decode(p.get("media_file")));
        // An id and gender of 0 are still written as "0", but null media leaves out the media_file
        // key entirely.
        check(encoder.registration(0, "ann@gmail.com", 0, "Ann", 30, 7, "en", null), "myID", "0", "gender", "0",
                "media_file", null);
        // Login, command 3, carries only the user id and app version.
        check(encoder.loginToServer(5, 7), "packet_type", "1", "command", "3", "myID", "5", "appVersion", "7");
    }

    @Test
    public void searchPackets() throws Exception {
        // the partner leaves as to_id, the blacklist flag as "online", the tab position as "myID"
        check(encoder.new_search(42, 1, 2), "packet_type", "1", "command", "2", "to_id", "42", "online", "1",
                "myID", "2");
        // The list is joined with a comma after every item, so [3, 4] gives "3,4,". Booleans are
        // written as "true" or "false".
        check(encoder.setSearchParams("en", 0, 18, 30, true, 55, 37, new ArrayList<>(Arrays.asList(3, 4))),
                "command", "7", "lang", "en", "searchGender", "0", "searchAgeFromValue", "18",
                "searchAgeToValue", "30", "useGeoLocation", "true", "latitude", "55", "longitude", "37",
                "friendsList", "3,4,");
        // A null friends list is written as the literal text "null" rather than being omitted.
        check(encoder.setSearchParams("en", 2, 18, 30, false, 0, 0, null), "useGeoLocation", "false",
                "friendsList", "null");
    }

    @Test
    public void messageRequestPackets() throws Exception {
        UsersItem searching = new UsersItem(3);
        searching.id = 9;
        UsersItem partner = new UsersItem(42, "Bob", 30, 1, null, "0", 0, 0, 0);
        UsersItem empty = new UsersItem(0);
        // Traced slot by slot: null gives 0, the item built with UsersItem(3) gives -1 even though
        // its id is 9, partner gives 42, and UsersItem(0) gives 0, each followed by a comma.
        check(encoder.getNewMessagesFromServer(77, new UsersItem[]{null, searching, partner, empty}, true),
                "packet_type", "1", "command", "13", "lastMessageID", "77", "chatRooms", "0,-1,42,0,",
                "incomingOnly", "true");
        // A null room array becomes the text "null", as with friendsList.
        check(encoder.getNewMessagesFromServer(0, null, false), "chatRooms", "null", "incomingOnly", "false");
        // The three arguments land in to_id, message_id and lastMessageID, in that order.
        check(encoder.getOldMessagesFromServer(42, 100, 200), "packet_type", "1", "command", "11", "to_id", "42",
                "message_id", "100", "lastMessageID", "200");
    }

    @Test
    public void textPackets() throws Exception {
        // The text is trimmed, so "  hi there \n" becomes "hi there". Text packets carry no
        // from_id.
        ChatMessage m = new ChatMessage(0, true, 42, "  hi there \n", 1);
        m.messageId = 11;
        check(encoder.sendTextMessage(m), "packet_type", "2", "message_type", "0", "message_id", "11", "to_id", "42",
                "message", "hi there", "online", "1", "from_id", null);
        m.messageText = null;
        // A null text drops the message key but keeps the other fields.
        check(encoder.sendTextMessage(m), "message_id", "11", "message", null, "online", "1");
    }

    Connection_service service() {
        // commit() writes synchronously, so the id 1 is in place before the service is created.
        // The media packets below carry from_id "1".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("MyId", 1).commit();
        return Robolectric.buildService(Connection_service.class).create().get();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mediaPacketFile() throws Exception {
        Connection_service service = service();
        File voice = new File(app.voiseFolder, "note.3gpp");
        Files.write(voice.toPath(), "voice".getBytes(StandardCharsets.UTF_8));
        ChatMessage m = new ChatMessage(2, Uri.fromFile(voice), true, 42, 0);
        m.messageId = 77;
        // Media packets are returned as a File holding the packet, not as a byte array.
        File packet = encoder.sendMediaMessage(m, service);
        Map<String, String> p = check(Files.readAllBytes(packet.toPath()), "packet_type", "2", "message_type", "2",
                "message_id", "77", "from_id", "1", "to_id", "42", "message_time", m.time.toString(), "online", "0");
        assertEquals("voice", new String(Base64.getDecoder().decode(p.get("media_file")), StandardCharsets.UTF_8));
        // the file of a message id is built once, then reused even when the media file has gone
        byte[] built = Files.readAllBytes(packet.toPath());
        assertTrue(voice.delete());
        // The same File comes back with unchanged bytes although the source file is gone.
        assertEquals(packet, encoder.sendMediaMessage(m, service));
        assertArrayEquals(built, Files.readAllBytes(packet.toPath()));
        m.messageId = 78;
        // A new message id has no built packet, and its source file is deleted, so null is
        // returned.
        assertNull(encoder.sendMediaMessage(m, service));

        // an image that can't be decoded, or a gallery video whose reading fails, gives no packet, now or later
        File notImage = new File(app.incImageFolder, "broken.jpg");
        Files.write(notImage.toPath(), "voice".getBytes(StandardCharsets.UTF_8));
        m = new ChatMessage(1, Uri.fromFile(notImage), true, 42, 0);
        m.messageId = 79;
        assertNull(encoder.sendMediaMessage(m, service));
        // The second call is also null, so a failed build leaves nothing behind for later calls to
        // reuse.
        assertNull(encoder.sendMediaMessage(m, service));
        Uri video = Uri.parse("content://media/external/video/media/5");
        // The content resolver hands out a stream whose first read throws.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(video, () -> new InputStream() {
            public int read() throws IOException {
                throw new IOException("read failed");
            }
        });
        m = new ChatMessage(3, video, true, 42, 0);
        m.messageId = 80;
        assertNull(encoder.sendMediaMessage(m, service));
        // No partial packet is left under the cacheFolder name <messageId>.out after the failed
        // read.
        assertFalse(new File(app.cacheFolder, "80.out").exists());
        AndroidHost.mediaStore(5, voice);
        Files.write(voice.toPath(), "video".getBytes(StandardCharsets.UTF_8));
        // Once AndroidHost.mediaStore ties id 5 to the file, now holding "video", the same message
        // 80 builds a packet, so the earlier failure was not remembered.
        p = check(Files.readAllBytes(encoder.sendMediaMessage(m, service).toPath()), "message_id", "80");
        assertEquals("video", new String(Base64.getDecoder().decode(p.get("media_file")), StandardCharsets.UTF_8));
    }

    static int openFiles() {
        // Counts this process's open descriptors. File.list returns null where /proc does not
        // exist, which would throw here.
        return new File("/proc/self/fd").list().length;
    }

    @Test
    public void mediaFilesAreReadWithoutLeakingDescriptors() throws Exception {
        File image = new File(app.incImageFolder, "in.jpg");
        Files.write(image.toPath(), "img".getBytes(StandardCharsets.UTF_8));
        ChatMessage thumb = new ChatMessage(1, Uri.fromFile(image), false, 42, 0);
        // Uri.parse of a bare path gives a uri with no scheme, unlike Uri.fromFile above, and
        // getMediaFile must still read it.
        ChatMessage read = new ChatMessage(1, Uri.parse(image.getPath()), false, 42, 0);
        int before = openFiles();
        for (int i = 0; i < 20; i++) {
            thumb.getThumbnail(app);
            assertEquals("img", new String(read.getMediaFile(), StandardCharsets.UTF_8));
        }
        // Twenty rounds with one leaked descriptor per call would add 20 or more, so a margin
        // under 10 only allows for unrelated descriptors.
        assertTrue(openFiles() - before < 10);
    }

    PacketDecoder decoder;
    /**
     * Shared by every receiver that decoder() registers, and it accumulates for the whole test.
     */
    final List<Intent> broadcasts = new ArrayList<>();

    /** A decoder as Connection_service builds it; broadcasts of these actions are collected. */
    void decoder(String... actions) {
        // Each call creates a new service through service(), so the decoder's own id is 1.
        decoder = new PacketDecoder(service(), PreferenceManager.getDefaultSharedPreferences(app));
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // The receiver stays registered for the rest of the test.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    void decode(String json) {
        decoder.decode(json.getBytes(StandardCharsets.UTF_8));
        // LocalBroadcastManager delivers on the main looper, so the looper is idled to get
        // broadcasts into the list before the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** The file of the message whose arrival was broadcast last. */
    File lastMessageFile(String content) throws Exception {
        // Needs at least one broadcast; the message is looked up through its message_id extra.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        ChatMessage m = app.mDatabaseHelper.getMessage(last.getLongExtra("message_id", 0));
        File f = new File(m.filePath.getPath());
        assertEquals(content, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void incomingMediaFiles() throws Exception {
        decoder(PacketDecoder.INTENT_NEW_INC_MESSAGE);
        // Left open after message_type so each case appends its own type and media. to_id 1
        // matches the id stored by service().
        String head = "{\"packet_type\":2,\"message_id\":0,\"from_id\":9,\"to_id\":1,\"online\":1,\"message_type\":";
        // Type 1 is saved in incImageFolder as IMG_<digits>.jpg, type 3 in incVideoFolder as
        // VID_<digits>.mp4, and type 2 below in voiseFolder as AUD_<digits>.3gpp.
        decode(head + "1,\"media_file\":\"" + b64("img") + "\"}");
        File image = lastMessageFile("img");
        assertEquals(app.incImageFolder, image.getParentFile());
        assertTrue(image.getName().matches("IMG_\\d+\\.jpg"));
        decode(head + "3,\"media_file\":\"" + b64("vid") + "\"}");
        File video = lastMessageFile("vid");
        assertEquals(app.incVideoFolder, video.getParentFile());
        assertTrue(video.getName().matches("VID_\\d+\\.mp4"));

        // a spooled packet (decode(File)) whose fields follow the media: they are still read
        File spooled = new File(app.cacheFolder, "incoming.packet");
        // media_file comes before the id fields here, so the decoder cannot rely on reading them
        // first.
        Files.write(spooled.toPath(), ("{\"packet_type\":2,\"message_type\":2,\"media_file\":\"" + b64("aud")
                + "\",\"message_id\":55,\"from_id\":9,\"to_id\":1,\"message\":\"\",\"online\":1}")
                .getBytes(StandardCharsets.UTF_8));
        decoder.decode(spooled);
        shadowOf(Looper.getMainLooper()).idle();
        // Two broadcasts from the byte packets plus one from the spooled file.
        assertEquals(3, broadcasts.size());
        Intent in = broadcasts.get(2);
        assertEquals(9, in.getIntExtra("from_id", 0));
        assertEquals(1, in.getIntExtra("online", 0));
        File voice = lastMessageFile("aud");
        assertEquals(app.voiseFolder, voice.getParentFile());
        assertTrue(voice.getName().matches("AUD_\\d+\\.3gpp"));
        ChatMessage m = app.mDatabaseHelper.getMessage(in.getLongExtra("message_id", 0));
        assertEquals(55, m.serverId);
        assertFalse(m.isMine);
        // The server id of the incoming message is also stored as lastIncMessageID.
        assertEquals(55, PreferenceManager.getDefaultSharedPreferences(app).getLong("lastIncMessageID", 0));
    }

    @Test
    public void userInfoPackets() throws Exception {
        decoder(PacketDecoder.INTENT_NEW_USER);
        // Left without a closing brace; the next line appends a field without one, which makes the
        // JSON malformed.
        String info = "{\"packet_type\":1,\"command\":7,\"user_id\":9,\"user_name\":\"Bob\",\"user_age\":31,"
                + "\"user_gender\":1";
        // a broken packet is dropped whole: nothing saved, nothing broadcast
        decode(info + ",\"user_hasAvatar\":0");
        assertNull(app.mDatabaseHelper.getUser(9));
        assertTrue(broadcasts.isEmpty());

        decode(info + "}");
        UsersItem bob = app.mDatabaseHelper.getUser(9);
        assertEquals("Bob", bob.name);
        assertEquals(31, bob.age);
        assertEquals(1, bob.gender);
        // With no media_file, the avatar path is stored as "0".
        assertEquals("0", bob.avatar_path);
        assertEquals(9, broadcasts.get(0).getIntExtra("user_id", 0));

        // a known user only gets the avatar, stored as AVATAR_<user_id>.jpg
        decode("{\"packet_type\":1,\"command\":7,\"user_id\":9,\"user_name\":\"Other\",\"user_age\":50,"
                + "\"media_file\":\"" + b64("face") + "\"}");
        bob = app.mDatabaseHelper.getUser(9);
        // The known user keeps the name "Bob" and age 31, even though the packet says "Other" and
        // 50.
        assertEquals("Bob", bob.name);
        assertEquals(31, bob.age);
        File avatar = new File(app.incImageFolder, "AVATAR_9.jpg");
        assertEquals(avatar.getPath(), bob.avatar_path);
        assertEquals("face", new String(Files.readAllBytes(avatar.toPath()), StandardCharsets.UTF_8));
        // The avatar update still sends a second INTENT_NEW_USER broadcast.
        assertEquals(2, broadcasts.size());
    }

    @Test
    public void presencePackets() throws Exception {
        decoder(PacketDecoder.INTENT_SET_ONLINE_USERS, PacketDecoder.INTENT_SET_USER_STATUS);
        // an empty packet is dropped, and the reading thread goes on
        Thread empty = new Thread(() -> decoder.decode(new byte[0]));
        // As a daemon, a hung thread cannot keep the JVM alive after the test.
        empty.setDaemon(true);
        empty.start();
        empty.join(10000);
        assertFalse(empty.isAlive());
        decode("{\"packet_type\":3,\"online\":0}");
        decode("{\"packet_type\":3,\"online\":7}");
        List<Integer> online = new ArrayList<>();
        List<Intent> status = new ArrayList<>();
        for (Intent i : broadcasts) {
            // -1 is the default, so a broadcast missing the extra is recorded as -1, not 0.
            if (i.getAction().equals(PacketDecoder.INTENT_SET_ONLINE_USERS)) online.add(i.getIntExtra("onlineUsers", -1));
        }
        assertTrue(online.contains(7));
        assertFalse(online.contains(0)); // (the server's own pings count this app, so never 0)

        decode("{\"packet_type\":1,\"command\":8,\"user_id\":9,\"online\":1,\"lastVisitDate\":123}");
        decode("{\"packet_type\":1,\"command\":8,\"user_id\":9,\"online\":0,\"lastVisitDate\":123}");
        for (Intent i : broadcasts) {
            if (i.getAction().equals(PacketDecoder.INTENT_SET_USER_STATUS)) status.add(i);
        }
        assertEquals(2, status.size());
        // user_id is sent as a long extra, so getIntExtra would not find it.
        assertEquals(9, status.get(0).getLongExtra("user_id", 0));
        assertEquals(1, status.get(0).getIntExtra("isOnline", -1));
        // Going online sends lastVisitDate 0; only the offline status below carries 123.
        assertEquals(0, status.get(0).getLongExtra("lastVisitDate", -1));
        assertEquals(0, status.get(1).getIntExtra("isOnline", -1));
        assertEquals(123, status.get(1).getLongExtra("lastVisitDate", -1));
    }
}
