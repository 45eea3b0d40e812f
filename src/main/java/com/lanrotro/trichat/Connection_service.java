package com.lanrotro.trichat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps one socket to the chat server. Every packet on the wire is a 4-byte big-endian length and
 * then that many bytes of UTF-8 JSON. One reader thread decodes what comes in; everything that
 * goes out is written by one single-thread executor, so the screens may call from any thread.
 * Packets that wait for an answer are kept until it comes and sent again after each login.
 */
public class Connection_service extends Service {

	public static TriChat appContext;
	public static int my_id = 0;
	public static int activeChatID = 0;
	public static int oldMessagesNum = 0;
	public static long lastOldMessageID = 0;
	public static long blockedToDate = 0;
	public static int price = 0;
	public static String updateAdress = "";
	public static boolean oldAppVersion = false;
	public static boolean service_started = false;

	// An incoming packet longer than this is spooled to a file before it is decoded.
	private static final int MAX_PACKET_IN_MEMORY = 64 * 1024;
	private static final int CONNECT_TIMEOUT = 5000;
	// The server pings every few seconds; a connection silent for this long is taken as dead.
	private static final int PING_TIMEOUT = 60000;
	private static final int RECONNECT_DELAY = 3000;
	private static final String CHANNEL_ID = "messages";

	private final IBinder binder = new MyBinder();
	private SharedPreferences sharedPreferences;
	private PacketEncoder encoder;
	private PacketDecoder decoder;
	private ExecutorService sender;
	private volatile boolean running = false;
	private volatile boolean logged = false;
	private volatile Socket socket;
	private volatile DataOutputStream out;
	private volatile boolean notificateNow = true;

	// Waiting for the server's answer, sent again after each login.
	private volatile byte[] searchParams;
	private final ConcurrentHashMap<Integer, byte[]> searchMap = new ConcurrentHashMap<Integer, byte[]>();
	private final ConcurrentHashMap<Integer, byte[]> commandsMap = new ConcurrentHashMap<Integer, byte[]>();
	// Value true: the user was not saved when the info was asked for (a message came from him).
	private final ConcurrentHashMap<Integer, Boolean> getUserInfoMap = new ConcurrentHashMap<Integer, Boolean>();

	public class MyBinder extends Binder {
		Connection_service getService() {
			return Connection_service.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("DEBUG", "Connection_service onCreate");
		appContext = (TriChat) getApplication();
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		my_id = sharedPreferences.getInt("MyId", 0);
		encoder = new PacketEncoder(appContext);
		decoder = new PacketDecoder(this, sharedPreferences);
		sender = Executors.newSingleThreadExecutor();
		running = true;
		service_started = true;
		new Thread(connection, "Connection_service").start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		Log.d("DEBUG", "Connection_service onDestroy");
		stop();
		super.onDestroy();
	}

	/**
	 * Closes the connection after what is already queued has been written, and stops the service.
	 */
	public void stop() {
		running = false;
		logged = false;
		service_started = false;
		if (!sender.isShutdown()) {
			sender.execute(new Runnable() {
				public void run() {
					closeSocket();
				}
			});
			sender.shutdown();
		}
		stopSelf();
	}

	/**
	 * Connects, logs in and decodes packets until the connection is lost, then connects again.
	 */
	private Runnable connection = new Runnable() {
		public void run() {
			String host = getString(R.string.server_host);
			int port = getResources().getInteger(R.integer.server_port);
			while (running && !oldAppVersion) {
				try {
					Socket s = new Socket();
					socket = s;
					s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
					s.setSoTimeout(PING_TIMEOUT);
					DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
					out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
					Log.d("DEBUG", "connected to " + host + ":" + port);
					if (my_id == 0) {
						registerUser();
					} else {
						send(encoder.loginToServer(my_id, getVersionCode()), true);
					}
					// A blocked user's login gets no USER_LOGGED, so userLogged would not send a waiting unblock.
					byte[] unblock = commandsMap.get(PacketEncoder.COMMAND_UNBLOCK_ACCOUNT);
					if (unblock != null) send(unblock, true);
					while (running) {
						int length = in.readInt();
						if (length > MAX_PACKET_IN_MEMORY) {
							File incFile = new File(appContext.cacheFolder, "incoming.packet");
							FileOutputStream fos = new FileOutputStream(incFile);
							byte[] buffer = new byte[8192];
							int left = length;
							while (left > 0) {
								int n = in.read(buffer, 0, Math.min(buffer.length, left));
								if (n < 0) {
									fos.close();
									throw new IOException("connection closed");
								}
								fos.write(buffer, 0, n);
								left -= n;
							}
							fos.close();
							decoder.decode(incFile);
							incFile.delete();
						} else {
							byte[] packet = new byte[length];
							in.readFully(packet);
							decoder.decode(packet);
						}
					}
				} catch (IOException e) {
					Log.d("DEBUG", "connection lost: " + e);
				}
				closeSocket();
				if (running && !oldAppVersion) {
					try {
						Thread.sleep(RECONNECT_DELAY);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			Log.d("DEBUG", "Connection_service reader stopped");
		}
	};

	private synchronized void closeSocket() {
		logged = false;
		out = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Queues a packet. Until the login is answered only packets with always set go out; the rest
	 * is dropped, and what must not be lost is sent again by userLogged.
	 */
	private void send(final byte[] packet, final boolean always) {
		if (sender.isShutdown()) return;
		sender.execute(new Runnable() {
			public void run() {
				write(packet, null, always);
			}
		});
	}

	/**
	 * Writes one packet, from packet or else from file. Runs on the sender thread only.
	 */
	private void write(byte[] packet, File file, boolean always) {
		DataOutputStream o = out;
		if (o == null || !(logged || always)) return;
		try {
			if (file == null) {
				o.writeInt(packet.length);
				o.write(packet);
			} else {
				o.writeInt((int) file.length());
				InputStream is = new FileInputStream(file);
				ChatActivity.copyStream(is, o);
				is.close();
			}
			o.flush();
		} catch (IOException e) {
			e.printStackTrace();
			if (o == out) closeSocket();
		}
	}

	private int getVersionCode() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Sends the saved profile. With MyId 0 the server gives a new id (COMMAND_SETID).
	 */
	public void registerUser() {
		byte[] avatar = null;
		File avatarFile = new File(appContext.imageFolder, "myAvatar.jpg");
		if (avatarFile.exists()) {
			try {
				avatar = new byte[(int) avatarFile.length()];
				DataInputStream is = new DataInputStream(new FileInputStream(avatarFile));
				is.readFully(avatar);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				avatar = null;
			}
		}
		send(encoder.registration(sharedPreferences.getInt("MyId", 0),
				sharedPreferences.getString("login", ""),
				sharedPreferences.getInt("myGender", 0),
				sharedPreferences.getString("MyName", ""),
				sharedPreferences.getInt("MyAge", 0),
				getVersionCode(),
				sharedPreferences.getString("MyLang", ""),
				avatar), true);
	}

	public void setMyID(int id) {
		Log.d("DEBUG", "setMyID: " + id);
		my_id = id;
		sharedPreferences.edit().putInt("MyId", id).apply();
	}

	/**
	 * Old messages up to lastMessageID are left to the history download, so the messages missed
	 * while away are asked for after them. A count of 0 skips them.
	 */
	public void setOldMessagesFound(int count, long lastMessageID) {
		oldMessagesNum = count;
		lastOldMessageID = lastMessageID;
		if (lastMessageID > sharedPreferences.getLong("lastIncMessageID", 0)) {
			sharedPreferences.edit().putLong("lastIncMessageID", lastMessageID).apply();
		}
	}

	public void deleteMessageFromOldMessagesNum() {
		oldMessagesNum--;
	}

	/**
	 * The login was answered: sends again whatever still waits for an answer, then asks for what
	 * was missed while away.
	 */
	public void userLogged() {
		if (sender.isShutdown()) return;
		sender.execute(new Runnable() {
			public void run() {
				Log.d("DEBUG", "userLogged: " + my_id);
				logged = true;
				if (searchParams != null) {
					write(searchParams, null, false);
				}
				for (byte[] packet : searchMap.values()) {
					write(packet, null, false);
				}
				for (byte[] packet : commandsMap.values()) {
					write(packet, null, false);
				}
				for (Integer userId : appContext.mDatabaseHelper.getNewUsers()) {
					if (!getUserInfoMap.containsKey(userId)) getUserInfoMap.put(userId, true);
				}
				for (Integer userId : getUserInfoMap.keySet()) {
					write(encoder.get_user_info_from_server(userId), null, false);
				}
				for (Long messageId : appContext.mDatabaseHelper.getOldMessages()) {
					writeMessage(messageId);
				}
				write(encoder.getNewMessagesFromServer(sharedPreferences.getLong("lastIncMessageID", 0),
						SearchActivity.chatRooms, true), null, false);
				for (byte[] packet : appContext.mDatabaseHelper.getOldMessagesDownloadUsers(0, encoder)) {
					write(packet, null, false);
				}
			}
		});
	}

	/**
	 * Sends the stored message with this local id: media types 1 to 3 as the packet file, the
	 * other types as a text packet.
	 */
	public void sendMessage(final long localId) {
		if (sender.isShutdown()) return;
		sender.execute(new Runnable() {
			public void run() {
				writeMessage(localId);
			}
		});
	}

	private void writeMessage(long localId) {
		if (out == null || !logged) return;
		ChatMessage message = appContext.mDatabaseHelper.getMessage(localId);
		if (message == null) return;
		if (message.type >= ChatMessage.type_image && message.type <= ChatMessage.type_video) {
			File packetFile = encoder.sendMediaMessage(message, this);
			if (packetFile != null) write(null, packetFile, false);
		} else {
			write(encoder.sendTextMessage(message), null, false);
		}
	}

	public void sendTypingStatus(boolean isTyping, int userId) {
		send(encoder.sendTypingStatus(isTyping ? PacketEncoder.COMMAND_USER_TYPING
				: PacketEncoder.COMMAND_USER_STOP_TYPING, userId), false);
	}

	public void sendCommandDelivered() {
		send(encoder.commandDelivered(), false);
	}

	public void ping() {
		send(encoder.ping(), true);
	}

	public void getStatusFromServer(int userId) {
		send(encoder.getStatusFromServer(userId), false);
	}

	public void getUserInfoFromServer(int userId) {
		getUserInfoMap.put(userId, appContext.mDatabaseHelper.getUser(userId) == null);
		send(encoder.get_user_info_from_server(userId), false);
	}

	public void delFromGetUserInfoMap(int userId) {
		getUserInfoMap.remove(userId);
	}

	public void getOldMessagesFromServer(int userId) {
		for (byte[] packet : appContext.mDatabaseHelper.getOldMessagesDownloadUsers(userId, encoder)) {
			send(packet, false);
		}
	}

	public void getAllMessagesFromServer() {
		send(encoder.getAllMessagesFromServer(my_id), false);
	}

	public void setSearchParams() {
		byte[] packet = encoder.setSearchParams(sharedPreferences.getString("MyLang", ""),
				sharedPreferences.getInt("searchGender", 2),
				sharedPreferences.getInt("searchAgeFromValue", getResources().getInteger(R.integer.AgeSeekBarFrom)),
				sharedPreferences.getInt("searchAgeToValue", getResources().getInteger(R.integer.AgeSeekBarTo)),
				sharedPreferences.getBoolean("useGeoLocation", false),
				sharedPreferences.getLong("latitude", 0),
				sharedPreferences.getLong("longitude", 0),
				appContext.mDatabaseHelper.getAllUsersList());
		searchParams = packet;
		send(packet, false);
	}

	/**
	 * The partner in this slot (if any) goes as to_id, and the slot waits for a new partner.
	 */
	public void search(int position, int addToBlackList) {
		int toId = 0;
		UsersItem[] chatRooms = SearchActivity.chatRooms;
		if (chatRooms != null) {
			if (chatRooms[position] != null && chatRooms[position].status != UsersItem.searching) {
				toId = chatRooms[position].id;
			}
			chatRooms[position] = new UsersItem(UsersItem.searching);
		}
		byte[] packet = encoder.new_search(toId, addToBlackList, position);
		searchMap.put(position, packet);
		send(packet, false);
	}

	public void removeFromSearchMap(int position) {
		searchMap.remove(position);
	}

	/**
	 * Leaves the search: the slots still waiting are dropped, and the exit waits for its answer.
	 */
	public void exit() {
		searchMap.clear();
		byte[] packet = encoder.exit();
		commandsMap.put(PacketEncoder.COMMAND_EXIT, packet);
		send(packet, false);
	}

	/**
	 * Sends the purchase for checking; the server answers with COMMAND_UNBLOCK_ACCOUNT. A blocked
	 * user is never logged in, so this goes out without waiting for the login.
	 */
	public void unblockAccount(String item, String data, String signature) {
		byte[] packet = encoder.unblockAccount(item, data, signature);
		commandsMap.put(PacketEncoder.COMMAND_UNBLOCK_ACCOUNT, packet);
		send(packet, true);
	}

	public void removeFromCommandsMap(int command) {
		commandsMap.remove(command);
	}

	public void oldAppVersion() {
		oldAppVersion = true;
	}

	public void setNotificateNow(boolean notificateNow) {
		this.notificateNow = notificateNow;
	}

	/**
	 * A new user saved from a server answer: his newest message is notified if the info was asked
	 * for because that message came from an unknown user.
	 */
	public void notifyNewUser(int userId) {
		if (Boolean.TRUE.equals(getUserInfoMap.get(userId))) {
			ChatMessage last = appContext.mDatabaseHelper.getLastUserMessage(userId);
			if (last != null) notifyMessage(last.messageId);
		}
	}

	/**
	 * Raises a notification for an unread incoming offline message.
	 */
	public void notifyMessage(long messageId) {
		ChatMessage message = appContext.mDatabaseHelper.getMessage(messageId);
		if (!notificateNow || message == null || message.isMine || message.online != ChatMessage.offlineMessage
				|| message.delivered != 0) return;
		String text = appContext.mDatabaseHelper.getNotification(messageId);
		if (text.length() == 0) return;
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appContext.appName,
					NotificationManager.IMPORTANCE_DEFAULT));
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.main_icon)
				.setContentTitle(appContext.appName)
				.setContentText(text)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		manager.notify(message.user_id, notification);
	}
}
