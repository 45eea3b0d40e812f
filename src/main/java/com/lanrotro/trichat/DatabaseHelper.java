/*
 * Stores chat messages and user records in a local SQLite database and turns rows into ChatMessage
 * and UsersItem objects for the rest of the app. The two tables, messages_items and users_items,
 * are linked only through the user_id column, with no foreign key, so deleteUser removes both with
 * the same selection. Most public methods reassign the shared db field from getReadableDatabase or
 * getWritableDatabase before querying, and build their selections by concatenating numeric ids.
 * Chat listings and first and last message lookups leave out types 5, 6, 8 and 9, while
 * checkBlockStatus reads only types 5 and 8. The delivered column is the send acknowledgement for
 * own messages and the read flag for incoming ones.
 */
package com.lanrotro.trichat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Application context, used for string resources in notification text and for the gallery scan
	 * that deleteUser runs before removing media files.
	 */
	Context context;

	public DatabaseHelper(Context context) {
		// Passing DATABASE_VERSION makes SQLiteOpenHelper call onCreate on a fresh install and
		// onUpgrade when an installed database has a lower version.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	// Database Version
	private static final int DATABASE_VERSION = 2;

	// Database Name
	private static final String DATABASE_NAME = "tricaht_database";

	// Table Names
	private static final String MESSAGES_ITEMS = "messages_items";
	private static final String USERS_ITEMS = "users_items";

	// Common column names
	private static final String COLUMN_ID = "id";

	// USERS_ITEMS Table - column names
	private static final String COLUMN_USER_ID = "user_id";
	private static final String COLUMN_USER_NAME = "user_name";
	private static final String COLUMN_USER_AGE = "user_age";
	private static final String COLUMN_USER_SEX = "user_sex";
	private static final String COLUMN_USER_STATUS = "user_status";
	private static final String COLUMN_USER_AVATAR_PATH = "user_avatar_path";
	/**
	 * The code uses the values 0, 1 and 2. addUser inserts 2 for new users, and
	 * getOldMessagesDownloadUsers sets 1 and selects rows holding 1. getAllMessages shows the
	 * download-previous entry while the value is 0, and the column defaults to 0.
	 */
	private static final String COLUMN_OLD_MESSAGES_DOWNLOADED = "user_old_messages_downloaded";
	/**
	 * getOldMessagesDownloadUsers writes a server message id into this column through
	 * updateUserItem. It reads this column and the next one back as the first and last message ids
	 * of its request packet.
	 */
	private static final String COLUMN_USER_FIRST_MESSAGE_TIME = "user_first_message_time";
	private static final String COLUMN_USER_LAST_MESSAGE_TIME = "user_last_message_time";

	// MESSAGES_ITEMS - column names
	private static final String COLUMN_MESSAGE = "message";
	private static final String COLUMN_ISMINE = "isMine";
	private static final String COLUMN_TYPE = "type";
	private static final String COLUMN_FILE_PATH = "filePath";
	private static final String COLUMN_FILE_Thumbnail = "fileThumbnail";
	private static final String COLUMN_DELIVERED = "delivered";
	private static final String COLUMN_ONLINE = "online";
	private static final String COLUMN_TIME = "time";
	/**
	 * Server-side id of a message. 0 means none has been recorded: getFirstUserMessageID filters
	 * such rows out and setDeliveredStatus never writes 0.
	 */
	private static final String COLUMN_SERVER_ID = "server_id";

	// Maximum number of messages loaded per page
	private static final int MAX_LINES = 100;

	/**
	 * Shared handle reassigned at the start of most methods. No method here closes it.
	 */
	private SQLiteDatabase db;

	@Override
	public void onCreate(SQLiteDatabase db) {
		// user_id is not unique here, so one user owns many rows. The autoincrement id is the
		// local message id that addMessage returns and that getMessage, deleteMessage and
		// setDeliveredStatus select by.
		String CREATE_MESSAGES_TABLE = "CREATE TABLE " + MESSAGES_ITEMS + "("
				+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COLUMN_USER_ID + " integer NOT NULL," + COLUMN_MESSAGE
				+ " TEXT," + COLUMN_ISMINE + " integer NOT NULL,"
				+ COLUMN_TYPE + " integer NOT NULL," + COLUMN_FILE_PATH
				+ " TEXT," + COLUMN_TIME + " LONG NOT NULL," + COLUMN_DELIVERED
				+ " integer NOT NULL," + COLUMN_ONLINE + " integer NOT NULL,"
				+ COLUMN_FILE_Thumbnail + " BLOB," + COLUMN_SERVER_ID
				+ " long DEFAULT 0" + ")";

		// user_id is unique here, so addUserItem's CONFLICT_IGNORE turns a second insert for the
		// same id into a no-op, and getUser finds at most one row.
		String CREATE_USERS_TABLE = "CREATE TABLE " + USERS_ITEMS + "("
				+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COLUMN_USER_ID + " integer unique," + COLUMN_USER_NAME
				+ " TEXT NOT NULL," + COLUMN_USER_AGE + " integer NOT NULL,"
				+ COLUMN_USER_SEX + " integer NOT NULL,"
				+ COLUMN_USER_AVATAR_PATH + " TEXT," + COLUMN_USER_STATUS
				+ " integer NOT NULL," + COLUMN_OLD_MESSAGES_DOWNLOADED
				+ " integer DEFAULT 0," + COLUMN_USER_FIRST_MESSAGE_TIME
				+ " long DEFAULT 0," + COLUMN_USER_LAST_MESSAGE_TIME
				+ " long DEFAULT 0" + ")";
		db.execSQL(CREATE_MESSAGES_TABLE);

		db.execSQL(CREATE_USERS_TABLE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the step from version 1 to 2 is handled. It adds server_id with default 0, so
		// existing rows read as having no server id. Any other version pair leaves the schema
		// unchanged.
		if (oldVersion == 1 && newVersion == 2) {
			Log.d("DEBUG", "update databese= " + newVersion);
			String update = "ALTER TABLE " + MESSAGES_ITEMS + " ADD COLUMN "
					+ COLUMN_SERVER_ID + " long DEFAULT 0";
			db.execSQL(update);
		}
	}

	/**
	 * Builds one page of a user's chat, newest first. Types 5, 6, 8 and 9 are left out, and so are
	 * rows whose online flag differs from onlineMarker. A startFromTime of 0 starts from the
	 * newest message, otherwise only messages strictly older than it are read. limit caps the page
	 * at MAX_LINES rows.
	 */
	public ArrayList<ChatMessage> getAllMessages(int user_id,
			long startFromTime, int onlineMarker, boolean limit) {
		// Read before the page so the oldest stored time can be compared below with the oldest
		// message on this page.
		long firstMessageTime = getFirstUserMessageTime(user_id, onlineMarker);

		String selection = COLUMN_TYPE + " !=5 AND " + COLUMN_TYPE
				+ " !=6 AND " + COLUMN_TYPE + " !=8 AND " + COLUMN_TYPE
				+ " !=9 AND " + COLUMN_ONLINE + " =" + onlineMarker + " AND ";

		if (startFromTime == 0) {
			selection += COLUMN_USER_ID + "=" + user_id;
		} else {
			selection += COLUMN_USER_ID + "=" + user_id + " AND "
					+ COLUMN_TIME + "<" + startFromTime;
		}

		ArrayList<ChatMessage> items = new ArrayList<ChatMessage>();
		db = this.getReadableDatabase();

		String maxLines = null;
		if (limit)
			maxLines = String.valueOf(MAX_LINES);

		// Descending time order makes the first row the newest, so the last row added to items is
		// the oldest on the page.
		Cursor cursor = db.query(MESSAGES_ITEMS, new String[] { COLUMN_USER_ID,
				COLUMN_MESSAGE, COLUMN_ISMINE, COLUMN_TYPE, COLUMN_FILE_PATH,
				COLUMN_ID, COLUMN_FILE_Thumbnail, COLUMN_TIME,
				COLUMN_DELIVERED, COLUMN_ONLINE, COLUMN_SERVER_ID }, selection,
				null, null, null, COLUMN_TIME + " DESC", maxLines);
		if (cursor != null) {
			long lastAddedMessageTime = 0;
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				int userId = cursor.getInt(0);
				String message = cursor.getString(1);
				Boolean flag_isMine = cursor.getInt(2) == 1;
				int type = cursor.getInt(3);

				String filePathString = cursor.getString(4);
				Uri filePath;

				// A null column stays a null Uri instead of being parsed.
				if (filePathString == null) {
					filePath = null;
				} else {
					filePath = Uri.parse(filePathString);
				}

				long messageId = cursor.getLong(5);
				byte[] thumbnailByte = cursor.getBlob(6);
				Bitmap thumbnail = null;
				// Thumbnails are the JPEG bytes written by addMessageItem, decoded back into a
				// Bitmap for each row.
				if (thumbnailByte != null) {
					thumbnail = BitmapFactory.decodeByteArray(thumbnailByte, 0,
							thumbnailByte.length);
				}

				long time = cursor.getLong(7);
				int delivered = cursor.getInt(8);
				int online = cursor.getInt(9);
				long serverId = cursor.getLong(10);
				// Rows of type_status are read but neither returned nor counted in
				// lastAddedMessageTime, so a page can hold fewer than MAX_LINES items.
				if (type != ChatMessage.type_status) {
					items.add(new ChatMessage(message, flag_isMine, userId,
							messageId, type, filePath, thumbnail, time,
							delivered, online, serverId));
					lastAddedMessageTime = time;
				}

				cursor.moveToNext();
			}

			// Offline chats get a synthetic download-previous entry when older local messages
			// remain or old messages were never fetched. Example: first stored time 1000 and
			// oldest on this page 1500, so 1500 > 1000 and the entry is stamped 1498. Once a page
			// reaches 1000, the entry is added only while the marker is 0. A user with no row
			// yields marker 2, which suppresses it.
			if (onlineMarker == ChatMessage.offlineMessage) {
				int old_messages_downloaded = getOldMessagesDownloadedMarker(user_id);

				if (lastAddedMessageTime > firstMessageTime
						|| old_messages_downloaded == 0) {
					items.add(new ChatMessage(true, ChatMessage.status_downloadPrevMessages, null, 0, true,
							lastAddedMessageTime - 2));
				}
			}

			cursor.close();
			return items;
		} else
			return items;
	}

	/**
	 * Builds one server request packet for each user whose download marker is 1. A positive userID
	 * narrows the selection to that user, and first writes marker 1 and the server id of the
	 * user's earliest stored message into that user's row, so the query below finds it. A userID
	 * of 0 or less sends packets for every marked user.
	 */
	public ArrayList<byte[]> getOldMessagesDownloadUsers(int userID,
			PacketEncoder packetEncoder) {
		String selection = COLUMN_OLD_MESSAGES_DOWNLOADED + "=1";
		if (userID > 0) {
			selection += " AND " + COLUMN_USER_ID + "=" + userID;
			long firstMessageID = getFirstUserMessageID(userID);
			// Marker 1 and the found id are written. The id is skipped when it is 0, and last id
			// 0, null name, age 0 and sex -1 are all skipped by updateUserItem's guards.
			updateUserItem(userID, 1, firstMessageID, 0, null, 0, -1);
			System.out.println("save first message ID: " + firstMessageID);
		}
		ArrayList<byte[]> items = new ArrayList<byte[]>();
		db = this.getReadableDatabase();
		Cursor cursor = db.query(USERS_ITEMS, new String[] { COLUMN_USER_ID,
				COLUMN_USER_FIRST_MESSAGE_TIME, COLUMN_USER_LAST_MESSAGE_TIME },
				selection, null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				int user_id = cursor.getInt(0);
				// These longs come from the first and last time columns, which hold whatever ids
				// were last written there through updateUserItem.
				long firstMessageID = cursor.getLong(1);
				long lastMessageID = cursor.getLong(2);

				System.out.println("user_id: " + user_id);
				System.out.println("firstMessageID: " + firstMessageID);
				System.out.println("lastMessageID: " + lastMessageID);

				byte[] packet = packetEncoder.getOldMessagesFromServer(user_id,
						firstMessageID, lastMessageID);
				items.add(packet);
				cursor.moveToNext();
			}

			cursor.close();
			return items;
		} else
			return items;

	}

	/**
	 * Returns the stored marker, 2 when the user has no row, and 0 when the query yields no
	 * cursor.
	 */
	public int getOldMessagesDownloadedMarker(int user_id) {
		Log.d("DEBUG", "getOldMessagesDownloadedMarker: " + user_id);
		String selection = COLUMN_USER_ID + "=" + user_id;
		int marker = 0;
		db = this.getReadableDatabase();
		Cursor cursor = db.query(USERS_ITEMS,
				new String[] { COLUMN_OLD_MESSAGES_DOWNLOADED }, selection,
				null, null, null, null, String.valueOf(1));
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				marker = cursor.getInt(0);
				Log.d("DEBUG", "marker: " + marker);
			} else
				marker = 2;
			cursor.close();
		}

		return marker;
	}

	/**
	 * Collects local ids of own messages not yet marked delivered, across all users and types, in
	 * query order.
	 */
	public ArrayList<Long> getOldMessages() {
		ArrayList<Long> items = new ArrayList<Long>();
		db = this.getReadableDatabase();
		String selection = COLUMN_DELIVERED + "=0 AND " + COLUMN_ISMINE + "=1";
		Cursor cursor = db.query(MESSAGES_ITEMS, new String[] { COLUMN_ID },
				selection, null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				long messageId = cursor.getLong(0);
				Log.d("DEBUG", "messageId= " + messageId);
				items.add(messageId);
				cursor.moveToNext();
			}

			cursor.close();
			return items;
		} else
			return items;
	}

	/**
	 * Finds user ids that occur in offline messages but have no users row. The query returns one
	 * row per message, so contains keeps each id once in the list.
	 */
	public ArrayList<Integer> getNewUsers() {
		ArrayList<Integer> items = new ArrayList<Integer>();
		db = this.getReadableDatabase();
		String selection = COLUMN_ONLINE + "=0 AND " + COLUMN_USER_ID
				+ " NOT IN (SELECT " + COLUMN_USER_ID + " FROM " + USERS_ITEMS
				+ ")";
		Cursor cursor = db.query(MESSAGES_ITEMS,
				new String[] { COLUMN_USER_ID }, selection, null, null, null,
				null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				int userId = cursor.getInt(0);

				if (!items.contains(userId))
					items.add(userId);
				cursor.moveToNext();
			}

			cursor.close();
			return items;
		} else
			return items;
	}

	/**
	 * Returns the earliest time among the user's messages with the given online flag, or 0 when
	 * there is none. It excludes the same types 5, 6, 8 and 9 as getAllMessages, so the two times
	 * compare like for like.
	 */
	public long getFirstUserMessageTime(int user_id, int onlineMarker) {
		String selection = COLUMN_USER_ID + "=" + user_id + " AND "
				+ COLUMN_ONLINE + " =" + onlineMarker + " AND " + COLUMN_TYPE
				+ " !=6 AND " + COLUMN_TYPE + " !=5 AND " + COLUMN_TYPE
				+ " !=8 AND " + COLUMN_TYPE + " !=9";
		long firstMessageTime = 0;
		db = this.getReadableDatabase();
		Cursor cursor = db.query(MESSAGES_ITEMS,
				new String[] { COLUMN_TIME }, selection, null, null, null,
				COLUMN_TIME, String.valueOf(1));
		if (cursor != null && cursor.moveToFirst()) {
			firstMessageTime = cursor.getLong(0);
		}
		if (cursor != null)
			cursor.close();

		return firstMessageTime;
	}

	/**
	 * Returns the server id from the row with the lowest local id among those with a non-zero
	 * server id, so order is by insertion, not by time. Returns 0 when no row has one.
	 */
	public long getFirstUserMessageID(int user_id) {
		String selection = COLUMN_USER_ID + "=" + user_id + " AND "
				+ COLUMN_SERVER_ID + "!= 0";
		long firstMessageID = 0;
		db = this.getReadableDatabase();
		Cursor cursor = db.query(MESSAGES_ITEMS,
				new String[] { COLUMN_SERVER_ID }, selection, null, null, null,
				COLUMN_ID, String.valueOf(1));
		if (cursor != null && cursor.moveToFirst()) {
			firstMessageID = cursor.getLong(0);
		}
		if (cursor != null)
			cursor.close();

		return firstMessageID;
	}

	/**
	 * Newest message of the user by time, taken from online and offline rows alike and excluding
	 * types 5, 6, 8 and 9. Returns null when there is none. The online value is set to
	 * offlineMessage rather than read from the row.
	 */
	public ChatMessage getLastUserMessage(int user_id) {
		String selection = COLUMN_TYPE + " !=5 AND " + COLUMN_TYPE
				+ " !=8 AND " + COLUMN_TYPE + " !=6 AND " + COLUMN_TYPE
				+ " !=9 AND " + COLUMN_USER_ID + "=" + user_id;
		ChatMessage lastmessage = null;
		db = this.getReadableDatabase();
		Cursor cursor = db.query(MESSAGES_ITEMS, new String[] { COLUMN_USER_ID,
				COLUMN_MESSAGE, COLUMN_ISMINE, COLUMN_TYPE, COLUMN_FILE_PATH,
				COLUMN_ID, COLUMN_FILE_Thumbnail, COLUMN_TIME,
				COLUMN_DELIVERED, COLUMN_SERVER_ID }, selection, null, null,
				null, COLUMN_TIME + " DESC", String.valueOf(1));
		// With a limit of 1 the cursor holds at most one row, so moveToLast lands on that row and
		// returns false when the result is empty.
		if (cursor != null && cursor.moveToLast()) {
			int _user_id = cursor.getInt(0);
			String message = cursor.getString(1);
			Boolean flag_isMine = cursor.getInt(2) == 1;
			int type = cursor.getInt(3);

			String filePathString = cursor.getString(4);
			Uri filePath;

			if (filePathString == null) {
				filePath = null;
			} else {
				filePath = Uri.parse(filePathString);
			}

			int messageId = cursor.getInt(5);
			byte[] thumbnailByte = cursor.getBlob(6);
			Bitmap thumbnail = null;

			if (thumbnailByte != null) {
				thumbnail = BitmapFactory.decodeByteArray(thumbnailByte, 0,
						thumbnailByte.length);
			}

			Long time = cursor.getLong(7);
			int delivered = cursor.getInt(8);
			long serverId = cursor.getLong(9);
			lastmessage = new ChatMessage(message, flag_isMine, _user_id,
					messageId, type, filePath, thumbnail, time, delivered, ChatMessage.offlineMessage,
					serverId);
		}
		if (cursor != null)
			cursor.close();

		return lastmessage;
	}

	/**
	 * Loads one message by local id with every column, including the stored online flag. Returns
	 * null when no row matches.
	 */
	public ChatMessage getMessage(long message_id) {
		String selection = COLUMN_ID + "=" + message_id;
		ChatMessage chatMessage = null;
		db = this.getReadableDatabase();
		Cursor cursor = db.query(MESSAGES_ITEMS, new String[] { COLUMN_USER_ID,
				COLUMN_MESSAGE, COLUMN_ISMINE, COLUMN_TYPE, COLUMN_FILE_PATH,
				COLUMN_ID, COLUMN_FILE_Thumbnail, COLUMN_TIME,
				COLUMN_DELIVERED, COLUMN_ONLINE, COLUMN_SERVER_ID }, selection,
				null, null, null, null, null);
		if (cursor != null && cursor.moveToLast()) {
			int _user_id = cursor.getInt(0);
			String message = cursor.getString(1);
			Boolean flag_isMine = cursor.getInt(2) == 1;
			int type = cursor.getInt(3);

			String filePathString = cursor.getString(4);

			Uri filePath;
			if (filePathString == null) {
				filePath = null;
			} else {
				filePath = Uri.parse(filePathString);
			}

			int messageId = cursor.getInt(5);
			byte[] thumbnailByte = cursor.getBlob(6);
			Bitmap thumbnail = null;

			if (thumbnailByte != null) {
				thumbnail = BitmapFactory.decodeByteArray(thumbnailByte, 0,
						thumbnailByte.length);
			}

			Long time = cursor.getLong(7);
			int delivered = cursor.getInt(8);
			int online = cursor.getInt(9);
			long server_id = cursor.getLong(10);
			chatMessage = new ChatMessage(message, flag_isMine, _user_id,
					messageId, type, filePath, thumbnail, time, delivered,
					online, server_id);
		}
		if (cursor != null)
			cursor.close();

		return chatMessage;
	}

	/**
	 * Counts incoming messages whose delivered flag is still 0, leaving out types 4, 5, 6, 8 and
	 * 9. setReadedStatus sets that flag for all of the user's incoming messages, which brings the
	 * count to 0. Every matching row is fetched just to read the cursor count.
	 */
	public int getNumUnreadedMessages(int user_id) {
		String selection = COLUMN_TYPE + " !=5 AND " + COLUMN_TYPE
				+ " !=8 AND " + COLUMN_TYPE + " !=6 AND " + COLUMN_TYPE
				+ " !=9 AND " + COLUMN_TYPE + " !=4 AND " + COLUMN_USER_ID
				+ "=" + user_id + " AND " + COLUMN_ISMINE + "= 0 AND "
				+ COLUMN_DELIVERED + "= 0";
		int numRows = 0;
		db = this.getReadableDatabase();
		Cursor cursor = db.query(MESSAGES_ITEMS, new String[] {
				COLUMN_USER_ID, COLUMN_ID }, selection, null, null, null,
				COLUMN_ID, null);
		if (cursor != null) {
			numRows = cursor.getCount();
			cursor.close();
		}

		return numRows;
	}

	/**
	 * Lists every stored user with their newest message and unread count. Each user row costs two
	 * extra queries.
	 */
	public List<UsersItem> getAllUsers() {
		List<UsersItem> items = new ArrayList<UsersItem>();
		db = this.getReadableDatabase();
		Cursor cursor = db.query(USERS_ITEMS, new String[] { COLUMN_USER_ID,
				COLUMN_USER_NAME, COLUMN_USER_AGE, COLUMN_USER_SEX,
				COLUMN_USER_AVATAR_PATH, COLUMN_USER_STATUS,
				COLUMN_OLD_MESSAGES_DOWNLOADED }, null, null, null, null, null,
				null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int user_id = cursor.getInt(0);
				String user_name = cursor.getString(1);
				int user_age = cursor.getInt(2);
				int user_sex = cursor.getInt(3);
				String user_avatar_path = cursor.getString(4);
				int user_status = cursor.getInt(5);
				int old_messages_downloaded = cursor.getInt(6);

				ChatMessage lastmessage = getLastUserMessage(user_id);
				int unReadedMessages = getNumUnreadedMessages(user_id);
				Log.d("DEBUG", "unReadedMessages=" + unReadedMessages);
				items.add(new UsersItem(user_id, user_name, user_age, user_sex,
						lastmessage, user_avatar_path, unReadedMessages,
						user_status, old_messages_downloaded));

				cursor.moveToNext();
			}

			cursor.close();
			return items;
		} else
			return items;
	}

	/**
	 * Only the ids from the users table, in query order, with no per-user lookups.
	 */
	public ArrayList<Integer> getAllUsersList() {
		ArrayList<Integer> items = new ArrayList<Integer>();
		db = this.getReadableDatabase();
		Cursor cursor = db.query(USERS_ITEMS,
				new String[] { COLUMN_USER_ID }, null, null, null, null,
				null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int user_id = cursor.getInt(0);
				items.add(user_id);
				cursor.moveToNext();
			}
			cursor.close();
			return items;
		} else
			return items;
	}

	/**
	 * Derives block state from the newest message of type 5 or 8. If its type is type_blockUser or
	 * type_blockUserAndClaim, isMine tells whether this side blocked the friend or the friend
	 * blocked this side. With no such row, or any other type, the result stays unblocked.
	 */
	public int checkBlockStatus(int user_id) {
		int blockStatus = UsersItem.unblocked;

		String selection = COLUMN_USER_ID + "=" + user_id + " AND ("
				+ COLUMN_TYPE + " =5 OR " + COLUMN_TYPE + "=8)";
		db = this.getReadableDatabase();
		Cursor cursor = db.query(MESSAGES_ITEMS, new String[] { COLUMN_ISMINE,
				COLUMN_TYPE }, selection, null, null, null, COLUMN_TIME
				+ " DESC", String.valueOf(1));
		if (cursor != null && cursor.moveToLast()) {
			Boolean flag_isMine = cursor.getInt(0) == 1;
			int type = cursor.getInt(1);

			if (type == ChatMessage.type_blockUser || type == ChatMessage.type_blockUserAndClaim) {
				if (flag_isMine)
					blockStatus = UsersItem.blockedByMe;
				else
					blockStatus = UsersItem.blockedByFriend;
			}
		}
		if (cursor != null)
			cursor.close();

		return blockStatus;
	}

	/**
	 * Inserts an unknown user with download marker 2. For a known user, only name, age and gender
	 * go through updateUserItem, so a null name, age 0 or gender -1 are skipped, and avatar and
	 * status keep their stored values.
	 */
	public void addUser(UsersItem user) {
		if (getUser(user.id) == null) {
			addUserItem(user.id, user.name, user.age, user.gender, user.status,
					user.avatar_path, 2);
		} else
			updateUserItem(user.id, 0, 0, 0, user.name, user.age, user.gender);
	}

	public void addUserItem(int user_id, String user_name, int user_age,
			int user_sex, int status, String avatar_path,
			int oldMessagesDownloaded) {
		db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(COLUMN_USER_ID, user_id);
		values.put(COLUMN_USER_NAME, user_name);
		values.put(COLUMN_USER_AGE, user_age);
		values.put(COLUMN_USER_SEX, user_sex);
		// A disconnected status is stored as unblocked. Every other status is stored as passed.
		values.put(COLUMN_USER_STATUS, status == UsersItem.disconnected ? UsersItem.unblocked : status);
		values.put(COLUMN_USER_AVATAR_PATH, avatar_path);
		values.put(COLUMN_OLD_MESSAGES_DOWNLOADED, oldMessagesDownloaded);

		// CONFLICT_IGNORE makes an insert for an existing user_id a silent no-op instead of an
		// error.
		db.insertWithOnConflict(USERS_ITEMS, null, values,
				SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Each argument is written only if its guard passes. Marker, first id, last id and age must be
	 * positive, name must not be null, and sex must be 0 or more. This lets callers pass 0, null
	 * or -1 to leave a column unchanged.
	 */
	public void updateUserItem(int user_id, int old_messages_downloaded,
			long firstMessageID, long lastMessageID, String user_name,
			int user_age, int user_sex) {
		db = this.getWritableDatabase();
		String selection = COLUMN_USER_ID + "=" + user_id;
		ContentValues values = new ContentValues();

		if (old_messages_downloaded > 0) {
			values.put(COLUMN_OLD_MESSAGES_DOWNLOADED, old_messages_downloaded);
		}

		if (firstMessageID > 0) {
			values.put(COLUMN_USER_FIRST_MESSAGE_TIME, firstMessageID);
		}

		if (lastMessageID > 0) {
			values.put(COLUMN_USER_LAST_MESSAGE_TIME, lastMessageID);
		}

		if (user_name != null)
			values.put(COLUMN_USER_NAME, user_name);

		if (user_age > 0)
			values.put(COLUMN_USER_AGE, user_age);

		if (user_sex > -1)
			values.put(COLUMN_USER_SEX, user_sex);

		db.update(USERS_ITEMS, values, selection, null);
	}

	/**
	 * Inserts the message and returns its new local id, which addMessageItem also writes back into
	 * mess.messageId.
	 */
	public long addMessage(ChatMessage mess) {
		db = this.getWritableDatabase();
		long message_id = addMessageItem(db, mess);
		return message_id;
	}

	/**
	 * A thumbnail is resized by ChatActivity.getResizedBitmap with 64, compressed to JPEG at
	 * quality 25 and stored as a blob. The resized bitmap is recycled once its bytes are taken.
	 * Without a thumbnail the blob column is written as null.
	 */
	private long addMessageItem(SQLiteDatabase db, ChatMessage item) {
		SQLiteDatabase writableDatabase = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		int flag_isMine;

		if (item.isMine)
			flag_isMine = 1;
		else
			flag_isMine = 0;

		int type = item.type;
		Bitmap thumbnail = item.thumbnail;
		byte[] thumbnailByte = null;

		if (thumbnail != null) {
			thumbnail = ChatActivity.getResizedBitmap(thumbnail, 64);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			thumbnail.compress(Bitmap.CompressFormat.JPEG, 25, stream);
			thumbnailByte = stream.toByteArray();
			thumbnail.recycle();
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		values.put(COLUMN_USER_ID, item.user_id);
		values.put(COLUMN_MESSAGE, item.messageText);
		values.put(COLUMN_ISMINE, flag_isMine);
		values.put(COLUMN_TYPE, type);

		// Without a path the column is left unset, so it reads back as null and readers turn it
		// into a null Uri.
		if (item.filePath != null)
			values.put(COLUMN_FILE_PATH, item.filePath.toString());

		values.put(COLUMN_FILE_Thumbnail, thumbnailByte);
		values.put(COLUMN_TIME, item.time);
		values.put(COLUMN_DELIVERED, item.delivered);
		values.put(COLUMN_ONLINE, item.online);
		values.put(COLUMN_SERVER_ID, item.serverId);

		// insert returns the new row id, or -1 when the insert fails, and that value is what both
		// the caller and item.messageId receive.
		long message_id = writableDatabase.insert(MESSAGES_ITEMS, null, values);
		item.messageId = message_id;

		return message_id;
	}

	/**
	 * Loads one user with their newest message and unread count, or returns null when there is no
	 * row. The loop keeps the last row read, and the unique user_id allows at most one.
	 */
	public UsersItem getUser(int user_id) {
		String selection = COLUMN_USER_ID + "=" + user_id;
		UsersItem user = null;
		db = this.getReadableDatabase();
		Cursor cursor = db.query(USERS_ITEMS, new String[] { COLUMN_USER_ID,
				COLUMN_USER_NAME, COLUMN_USER_AGE, COLUMN_USER_SEX,
				COLUMN_USER_AVATAR_PATH, COLUMN_USER_STATUS,
				COLUMN_OLD_MESSAGES_DOWNLOADED }, selection, null, null, null,
				null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String user_name = cursor.getString(1);
				int user_age = cursor.getInt(2);
				int user_sex = cursor.getInt(3);
				String user_avatar_path = cursor.getString(4);
				int user_blocked = cursor.getInt(5);
				int old_messages_downloaded = cursor.getInt(6);

				ChatMessage lastmessage = getLastUserMessage(user_id);
				int unReadedMessages = getNumUnreadedMessages(user_id);

				user = new UsersItem(user_id, user_name, user_age, user_sex,
						lastmessage, user_avatar_path, unReadedMessages,
						user_blocked, old_messages_downloaded);

				cursor.moveToNext();
			}
			cursor.close();
			return user;
		} else
			return user;
	}

	/**
	 * When deleteMediaFiles is true, files of incoming messages that still exist are passed to
	 * ChatActivity.scanFileInGallery and then deleted. Files of own messages are kept. In both
	 * cases the user row and all of the user's messages are deleted afterwards.
	 */
	public void deleteUser(int user_id, Boolean deleteMediaFiles) {
		String selection = COLUMN_USER_ID + "=" + user_id;

		if (deleteMediaFiles) {
			db = this.getReadableDatabase();
			Cursor cursor = db.query(MESSAGES_ITEMS, new String[] {
					COLUMN_FILE_PATH, COLUMN_ISMINE }, selection, null, null,
					null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String file_path = cursor.getString(0);
					int isMine = cursor.getInt(1);

					if (file_path != null && isMine == 0) {
						// The column holds a Uri string, so getPath turns it back into a file
						// system path before File is built.
						file_path = Uri.parse(file_path).getPath();
						File file = new File(file_path);
						if (file.exists()) {
							ChatActivity.scanFileInGallery(file_path, true,
									context);
							file.delete();
						}
					}
					cursor.moveToNext();
				}
				cursor.close();
			}
		}

		db = this.getWritableDatabase();

		db.delete(USERS_ITEMS, selection, null);
		db.delete(MESSAGES_ITEMS, selection, null);
	}

	public void setUserAvatarPath(int user_id, String avatarPath) {
		db = this.getWritableDatabase();
		String selection = COLUMN_USER_ID + "=" + user_id;
		ContentValues values = new ContentValues();
		values.put(COLUMN_USER_AVATAR_PATH, avatarPath);
		db.update(USERS_ITEMS, values, selection, null);
	}

	/**
	 * Writes the same status column, in the same way, as setUserBlocked.
	 */
	public void setUserStatus(int user_id, int blockType) {
		db = this.getWritableDatabase();
		String selection = COLUMN_USER_ID + "=" + user_id;
		ContentValues values = new ContentValues();
		values.put(COLUMN_USER_STATUS, blockType);
		db.update(USERS_ITEMS, values, selection, null);

	}

	public void setUserBlocked(int user_id, int blockType) {
		db = this.getWritableDatabase();
		String selection = COLUMN_USER_ID + "=" + user_id;
		ContentValues values = new ContentValues();
		values.put(COLUMN_USER_STATUS, blockType);
		db.update(USERS_ITEMS, values, selection, null);

	}

	/**
	 * Deletes one row by local id. Any media file it points to is left on disk.
	 */
	public void deleteMessage(long messageId) {
		db = this.getWritableDatabase();
		String selection = COLUMN_ID + "=" + messageId;
		db.delete(MESSAGES_ITEMS, selection, null);
	}

	/**
	 * Marks every message of the user except type 4 as offline and delivered. The rows then fall
	 * under offline queries and no longer count as unread.
	 */
	public void switchMessagesToOffline(int user_id) {
		db = this.getWritableDatabase();
		String selection = COLUMN_USER_ID + "=" + user_id + " AND "
				+ COLUMN_TYPE + "!=4";
		ContentValues values = new ContentValues();
		values.put(COLUMN_ONLINE, 0);
		values.put(COLUMN_DELIVERED, 1);
		db.update(MESSAGES_ITEMS, values, selection, null);
	}

	/**
	 * Removes online messages and their media files. A user_id of 0 or less applies this to all
	 * users.
	 */
	public void deleteOnlineMessages(int user_id) {
		String selection = COLUMN_ONLINE + "=1";
		// SQL AND binds tighter than OR, so this keeps every type 5 row and only those type 8 rows
		// whose delivered flag is 0.
		selection += " AND NOT(" + COLUMN_TYPE + "=5 OR " + COLUMN_TYPE
				+ "=8 AND " + COLUMN_DELIVERED + "=0)";

		if (user_id > 0)
			selection += " AND " + COLUMN_USER_ID + "=" + user_id;

		db = this.getReadableDatabase();
		Cursor cursor = db.query(MESSAGES_ITEMS, new String[] { COLUMN_TYPE,
				COLUMN_FILE_PATH, COLUMN_ISMINE }, selection, null, null, null,
				null, null);
		if (cursor != null) {
			System.out.println("deleteOnlineMessages " + cursor.getCount());
			// A fresh cursor sits before the first row, so moveToNext alone visits every row.
			while (cursor.moveToNext()) {
				int type = cursor.getInt(0);
				String file_path = cursor.getString(1);
				Boolean flag_isMine = cursor.getInt(2) == 1;

				// Files of incoming messages and of every voice message are deleted. Own files are
				// deleted only when their name starts with gIMG.
				if ((!flag_isMine && file_path != null) || type == ChatMessage.type_voice) {
					Uri filePath = Uri.parse(file_path);
					File mediaFile = new File(filePath.getPath());
					if (mediaFile.exists()) {
						mediaFile.delete();
						System.out.println("delete: " + file_path);
					}
				} else if (flag_isMine && file_path != null) {

					Uri filePath = Uri.parse(file_path);
					File mediaFile = new File(filePath.getPath());
					if (mediaFile.exists() && mediaFile.getName().startsWith("gIMG"))
						mediaFile.delete();
				}

			}

			cursor.close();
			// The rows are deleted with the same selection, after their files have been handled.
			// When the cursor is null, nothing is deleted.
			db.delete(MESSAGES_ITEMS, selection, null);
		}
	}

	/**
	 * Marks a message delivered by local id. A server id of 0 is not written, so any earlier
	 * server id, or the default 0, stays.
	 */
	public void setDeliveredStatus(long message_id, long server_message_id) {
		db = this.getWritableDatabase();
		String selection = COLUMN_ID + "=" + message_id;
		ContentValues values = new ContentValues();
		values.put(COLUMN_DELIVERED, 1);
		if (server_message_id != 0)
			values.put(COLUMN_SERVER_ID, server_message_id);
		db.update(MESSAGES_ITEMS, values, selection, null);

	}

	/**
	 * Marks every incoming message of the user as delivered, which getNumUnreadedMessages reads as
	 * read.
	 */
	public void setReadedStatus(int user_id) {
		db = this.getWritableDatabase();
		String selection = COLUMN_USER_ID + "=" + user_id + " AND "
				+ COLUMN_ISMINE + "= 0";
		ContentValues values = new ContentValues();
		values.put(COLUMN_DELIVERED, 1);
		db.update(MESSAGES_ITEMS, values, selection, null);

	}

	/**
	 * Builds the user name and a colon, followed by the text for plain messages or a localized
	 * type word for image, video and voice. Any other type gives an empty string.
	 */
	private String getNotificationText(String user_name, String message,
			int type) {
		String messageString = "";

		if (type == ChatMessage.type_message)
			messageString = user_name + ": " + message;
		else if (type == ChatMessage.type_image)
			messageString = user_name
					+ ": "
					+ context.getResources().getString(R.string.type_image);
		else if (type == ChatMessage.type_video)
			messageString = user_name
					+ ": "
					+ context.getResources().getString(R.string.type_video);
		else if (type == ChatMessage.type_voice)
			messageString = user_name
					+ ": "
					+ context.getResources().getString(R.string.type_voice);

		return messageString;

	}

	/**
	 * Returns an empty string when no message has this id, or its user has no row yet.
	 */
	public String getNotification(Long message_id) {
		String notificationMessage = "";
		String selection = COLUMN_ID + "=" + message_id;
		db = this.getReadableDatabase();
		Cursor cursor = db.query(MESSAGES_ITEMS, new String[] { COLUMN_USER_ID,
				COLUMN_MESSAGE, COLUMN_TYPE, COLUMN_ID }, selection, null,
				null, null, null, null);
		if (cursor != null && cursor.moveToLast()) {
			int userId = cursor.getInt(0);
			String message = cursor.getString(1);
			int type = cursor.getInt(2);

			// getUser also runs the newest-message and unread-count queries, though only the name
			// is used here.
			UsersItem userItem = getUser(userId);
			if (userItem != null)
				notificationMessage = getNotificationText(userItem.name, message,
						type);
		}
		if (cursor != null)
			cursor.close();

		return notificationMessage;
	}
}
