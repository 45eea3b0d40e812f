/*
 * Checks DatabaseHelper's queries directly on the helper the Robolectric application holds, with
 * no screens or server involved. Rows go in through addUserItem and msg, whose text is "m" plus
 * the time. Media rows point at files made in the app's incoming-image folder, so each test can
 * see which deletions remove a file. Every result is read back through the same helper.
 */
package com.lanrotro.trichat;

import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** The rules of DatabaseHelper's queries that the chat screens, the search and the service rest on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    TriChat app;
    DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        app = (TriChat) RuntimeEnvironment.getApplication();
        db = app.mDatabaseHelper;
    }

    /**
     * Returns the row id from addMessage, which getMessage and the assertions take back; a null
     * file stores no Uri.
     */
    long msg(int user, int type, boolean mine, long time, int delivered, int online, File file, long serverId) {
        return db.addMessage(new ChatMessage("m" + time, mine, user, 0, type, file == null ? null : Uri.fromFile(file),
                null, time, delivered, online, serverId));
    }

    File file(String name) throws Exception {
        File f = new File(app.incImageFolder, name);
        assertTrue(f.createNewFile());
        return f;
    }

    @Test
    public void pagingAndPreviousMessagesRow() {
        db.addUserItem(9, "Ann", 30, 0, 0, "0", 1);
        // There are 101 delivered offline texts at times 1000 to 1100, plus an own type 5 at 2000
        // and an online text at 3000, which an offline page leaves out.
        for (int t = 1000; t <= 1100; t++) msg(9, 0, t % 2 == 0, t, 1, 0, null, 0);
        msg(9, 5, true, 2000, 1, 0, null, 0);
        msg(9, 0, false, 3000, 1, 1, null, 0);

        // The first offline page holds the 100 newest texts, 1100 down to 1001, then at index 100
        // a type 4 row with the previous-messages status and time 999.
        List<ChatMessage> page = db.getAllMessages(9, 0, 0, true);
        assertEquals(101, page.size());
        assertEquals(1100, (long) page.get(0).time);
        assertEquals(1001, (long) page.get(99).time);
        ChatMessage previous = page.get(100);
        assertEquals(4, previous.type);
        assertEquals(ChatMessage.status_downloadPrevMessages, previous.status_type);
        assertEquals(999, (long) previous.time);

        // From 1001 the page holds the single older text, and with Ann's marker at 1 no
        // previous-messages row follows it.
        page = db.getAllMessages(9, 1001, 0, true);
        assertEquals(1, page.size());
        assertEquals(1000, (long) page.get(0).time);

        // With the third argument 1, only the online message at 3000 comes back.
        page = db.getAllMessages(9, 0, 1, false);
        assertEquals(1, page.size());
        assertEquals(3000, (long) page.get(0).time);

        // history not downloaded yet (marker 0): the row is there even with nothing stored
        db.addUserItem(8, "Bob", 30, 1, 0, "0", 0);
        page = db.getAllMessages(8, 0, 0, true);
        assertEquals(1, page.size());
        assertEquals(-2, (long) page.get(0).time);
    }

    @Test
    public void unreadCountsAndUndelivered() {
        // Only incoming undelivered types 0 and 1 count as unread, so times 1 and 2 give 2; the
        // type 5 at 3 and the delivered text at 4 are not counted.
        msg(9, 0, false, 1, 0, 0, null, 0);
        msg(9, 1, false, 2, 0, 0, null, 0);
        msg(9, 5, false, 3, 0, 0, null, 0);
        msg(9, 0, false, 4, 1, 0, null, 0);
        long mine = msg(9, 0, true, 5, 0, 0, null, 0);
        msg(9, 0, true, 6, 1, 0, null, 0);
        msg(8, 0, false, 7, 0, 0, null, 0);
        assertEquals(2, db.getNumUnreadedMessages(9));
        // getOldMessages lists own undelivered message ids across all users: only the one at time
        // 5.
        assertEquals(Arrays.asList(mine), db.getOldMessages());

        // Marking user 9 read leaves user 8's count at 1 and own pending messages still pending.
        db.setReadedStatus(9);
        assertEquals(0, db.getNumUnreadedMessages(9));
        assertEquals(1, db.getNumUnreadedMessages(8));
        assertEquals(Arrays.asList(mine), db.getOldMessages());
    }

    @Test
    public void blockStatus() {
        // The status argument 4 is not what getUser reports, which is 0 here.
        db.addUserItem(9, "Ann", 30, 0, 4, "0", 0);
        assertEquals(0, db.getUser(9).status);
        assertEquals(0, db.checkBlockStatus(9));
        msg(9, 8, false, 10, 1, 0, null, 0);
        msg(9, 0, true, 30, 1, 0, null, 0);
        // An incoming type 8 gives 2; an own type 5 at time 20, later than that type 8 at 10,
        // turns it to 1; a user with no messages gives 0.
        assertEquals(2, db.checkBlockStatus(9));
        msg(9, 5, true, 20, 1, 0, null, 0);
        assertEquals(1, db.checkBlockStatus(9));
        assertEquals(0, db.checkBlockStatus(8));
        db.setUserBlocked(9, 2);
        assertEquals(2, db.getUser(9).status);
    }

    @Test
    public void onlineMessagesCleanup() throws Exception {
        File incoming = file("in.jpg"), ownGallery = file("gIMG_1.jpg"), ownCamera = file("IMG_1.jpg"),
                ownVoice = file("AUD_1.3gpp"), other = file("other.jpg");
        // Deleted for user 9: each online row here except the own type 5 and the undelivered own
        // type 8, including an undelivered incoming text.
        long[] gone = {msg(9, 1, false, 1, 1, 1, incoming, 0), msg(9, 1, true, 2, 1, 1, ownGallery, 0),
                msg(9, 1, true, 3, 1, 1, ownCamera, 0), msg(9, 2, true, 4, 1, 1, ownVoice, 0),
                msg(9, 8, true, 5, 1, 1, null, 0), msg(9, 0, false, 6, 0, 1, null, 0)};
        long block = msg(9, 5, true, 7, 1, 1, null, 0), claim = msg(9, 8, true, 8, 0, 1, null, 0),
                offline = msg(9, 0, false, 9, 0, 0, null, 0), otherUser = msg(8, 1, false, 10, 1, 1, other, 0);

        db.deleteOnlineMessages(9);
        for (long id : gone) assertNull(db.getMessage(id));
        for (long id : new long[]{block, claim, offline, otherUser}) assertNotNull(db.getMessage(id));
        // Files go with their rows except the own IMG_ image, whose file stays although its row is
        // gone; the other user's file is untouched.
        assertFalse(incoming.exists());
        assertFalse(ownGallery.exists());
        assertFalse(ownVoice.exists());
        assertTrue(ownCamera.exists());
        assertTrue(other.exists());

        // The claim the cleanup kept turns offline and delivered, while user 8's message stays
        // online.
        db.switchMessagesToOffline(9);
        ChatMessage kept = db.getMessage(claim);
        assertEquals(0, kept.online);
        assertEquals(1, kept.delivered);
        assertEquals(1, db.getMessage(otherUser).online);

        // User 0 reaches every user: user 8's online image and its file go, and the claim, now
        // offline, stays.
        db.deleteOnlineMessages(0);
        assertNull(db.getMessage(otherUser));
        assertFalse(other.exists());
        assertNotNull(db.getMessage(claim));
    }

    @Test
    public void historyMarkers() throws Exception {
        PacketEncoder encoder = new PacketEncoder(app);
        assertEquals(2, db.getOldMessagesDownloadedMarker(9));
        db.addUserItem(9, "Ann", 30, 1, 0, "0", 0);
        db.addUserItem(8, "Bob", 40, 1, 0, "0", 1);
        // The last addUserItem argument is the history marker: 0 for Ann, 1 for Bob.
        assertEquals(0, db.getOldMessagesDownloadedMarker(9));
        msg(9, 0, false, 300, 1, 0, null, 0);
        msg(9, 0, false, 100, 1, 0, null, 50);
        msg(9, 0, false, 200, 1, 0, null, 40);
        db.updateUserItem(9, 0, 0, 70, null, 0, -1);

        // Asking for user 9 builds one command 11 for Ann, with message_id 50 from her stored
        // server ids and lastMessageID 70; building it moves her marker from 0 to 1.
        ArrayList<byte[]> asked = db.getOldMessagesDownloadUsers(9, encoder);
        assertEquals(1, asked.size());
        PacketsTest.check(asked.get(0), "command", "11", "to_id", "9", "message_id", "50", "lastMessageID", "70");
        assertEquals(1, db.getOldMessagesDownloadedMarker(9));
        // User 0 asks for every user below marker 2: Bob at 1 and Ann, now also at 1.
        assertEquals(2, db.getOldMessagesDownloadUsers(0, encoder).size());

        // 0, null and -1 leave a field as it is; gender 0 is a value
        db.updateUserItem(9, 2, 0, 0, null, 0, 0);
        UsersItem ann = db.getUser(9);
        assertEquals("Ann", ann.name);
        assertEquals(30, ann.age);
        assertEquals(0, ann.gender);
        assertEquals(2, ann.old_messages_downloaded);
        // With Ann at marker 2 only Bob is asked, with zeros since he has no message or last id.
        asked = db.getOldMessagesDownloadUsers(0, encoder);
        assertEquals(1, asked.size());
        PacketsTest.check(asked.get(0), "to_id", "8", "message_id", "0", "lastMessageID", "0");
    }

    @Test
    public void newUsersAndNotifications() {
        db.addUserItem(9, "Ann", 30, 0, 0, "0", 2);
        msg(5, 0, false, 1, 0, 0, null, 0);
        msg(6, 0, false, 2, 0, 0, null, 0);
        msg(5, 0, false, 3, 0, 0, null, 0);
        msg(4, 0, false, 4, 0, 1, null, 0);
        msg(9, 0, false, 5, 0, 0, null, 0);
        // Senders with offline incoming messages and no user row, each once in first-message
        // order: 5, which sent twice, appears once, while 4 (sent only online) and the saved 9 are
        // left out.
        assertEquals(Arrays.asList(5, 6), db.getNewUsers());

        String[] texts = {"Ann: m10", "Ann: Photo", "Ann: Voice message", "Ann: Video", ""};
        for (int type = 0; type < 5; type++) {
            // Types 0 to 3 give the text or a media label after the name; index 4 sends type 5, a
            // block message, which gives an empty text.
            assertEquals(texts[type], db.getNotification(msg(9, type == 4 ? 5 : type, false, 10, 0, 0, null, 0)));
        }
        // An id with no message gives an empty text too.
        assertEquals("", db.getNotification(12345L));
        // a message from a sender whose row is not saved yet (its info is still asked for)
        assertEquals("", db.getNotification(msg(6, 0, false, 11, 0, 0, null, 0)));
    }

    @Test
    public void deleteUserWithMediaFiles() throws Exception {
        db.addUserItem(9, "Ann", 30, 0, 0, "0", 2);
        db.addUserItem(8, "Bob", 30, 1, 0, "0", 2);
        File received = file("in.jpg"), sent = file("out.jpg"), bobs = file("bob.jpg");
        long a = msg(9, 1, false, 1, 1, 0, received, 0), b = msg(9, 1, true, 2, 1, 0, sent, 0);
        long c = msg(8, 1, false, 3, 1, 0, bobs, 0);

        // true removes the user, their messages and the files of received ones; the sent image's
        // file stays.
        db.deleteUser(9, true);
        assertNull(db.getUser(9));
        assertNull(db.getMessage(a));
        assertNull(db.getMessage(b));
        assertFalse(received.exists());
        assertTrue(sent.exists());

        // false removes the user and the messages but keeps even a received file.
        db.deleteUser(8, false);
        assertNull(db.getUser(8));
        assertNull(db.getMessage(c));
        assertTrue(bobs.exists());
    }
}
