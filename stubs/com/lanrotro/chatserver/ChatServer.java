/*
 * Stand-in for the chat server the TriChat app (Connection_service) talks to; the real server can't be had.
 * Written from the packets PacketEncoder sends and PacketDecoder reads. Framing in both directions: a 4-byte
 * big-endian length, then that many bytes of one UTF-8 JSON object. All state lives in memory for one run;
 * media of kept messages lie in temporary files.
 * Run alone: java -cp <classes>:jackson-core.jar com.lanrotro.chatserver.ChatServer [port]   (or -Dport=N)
 */
package com.lanrotro.chatserver;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatServer {

	// Settings, read from system properties when the server is made; may be changed while it runs.
	public int minAppVersion = Integer.getInteger("chatserver.minAppVersion", 1);
	// the app's package name: the app builds the store address from it
	public String updateAddress = System.getProperty("chatserver.updateAddress", "com.lanrotro.trichat");
	public int claimsToBlock = Integer.getInteger("chatserver.claimsToBlock", 3);
	public long blockPeriodMs = Long.getLong("chatserver.blockPeriodMs", 24L * 60 * 60 * 1000);
	public int price = Integer.getInteger("chatserver.price", 50);
	public long pingIntervalMs = Long.getLong("chatserver.pingIntervalMs", 5000);

	// Packet types and the command codes the app reads (PacketDecoder) and sends (PacketEncoder).
	static final int TYPE_COMMAND = 1, TYPE_MESSAGE = 2, TYPE_PING = 3;
	static final int SETID = 1, SEARCH_COMPLETE = 2, USER_TYPING = 4, USER_STOP_TYPING = 5,
			MESSAGE_RECEIVED = 6, SET_USER_INFO = 7, SET_USER_STATUS = 8, OLD_APP_VERSION = 10,
			DELETE_USER = 11, SEARCH_PACKET_DELIVERED = 12, OLD_MESSAGES_DOWNLOADED = 13,
			EXIT_PACKET_DELIVERED = 14, USER_LOGGED = 15, USER_BLOCKED = 16, UNBLOCK_ACCOUNT = 17;
	static final int IN_REGISTRATION = 1, IN_NEW_SEARCH = 2, IN_LOGIN = 3, IN_TYPING = 4, IN_STOP_TYPING = 5,
			IN_GET_USER_INFO = 6, IN_SEARCH_PARAMS = 7, IN_GET_STATUS = 8, IN_GET_ALL_MESSAGES = 9, IN_EXIT = 10,
			IN_GET_OLD_MESSAGES = 11, IN_GET_NEW_MESSAGES = 13, IN_UNBLOCK = 14;

	static class User {
		int id, age, gender = -1;
		String login, name, lang;
		byte[] avatar;
		long lastVisit, blockedUntil;
		Map<String, Object> search;
		Set<Integer> blacklist = new HashSet<Integer>(), claims = new HashSet<Integer>(),
				rooms = new HashSet<Integer>();
		Client client;
	}

	static class Msg {
		long id, time;
		int from, to, type, online;
		String text;
		File media;
	}

	private final Object lock = new Object();
	private final JsonFactory json = new JsonFactory();
	private final Map<Integer, User> users = new HashMap<Integer, User>();
	private final Map<String, User> logins = new HashMap<String, User>();
	private final List<Msg> messages = new ArrayList<Msg>();
	private final List<int[]> waiting = new ArrayList<int[]>(); // search slots: {user id, position}
	private final Set<Client> clients = new HashSet<Client>();
	private int nextUserId = 1;
	private long nextMessageId = 1;
	private ServerSocket serverSocket;
	private Thread acceptThread, pingThread;
	private volatile boolean running;

	public static ChatServer start(int port) throws IOException {
		final ChatServer server = new ChatServer();
		server.serverSocket = new ServerSocket();
		server.serverSocket.setReuseAddress(true);
		server.serverSocket.bind(new java.net.InetSocketAddress(port));
		server.running = true;
		server.acceptThread = new Thread(new Runnable() {
			public void run() {
				server.acceptLoop();
			}
		}, "chatserver-accept");
		server.pingThread = new Thread(new Runnable() {
			public void run() {
				server.pingLoop();
			}
		}, "chatserver-ping");
		server.acceptThread.setDaemon(true);
		server.pingThread.setDaemon(true);
		server.acceptThread.start();
		server.pingThread.start();
		System.out.println("ChatServer: listening on port " + port);
		return server;
	}

	public void stop() {
		running = false;
		try {
			serverSocket.close();
		} catch (IOException ignored) {
		}
		pingThread.interrupt();
		List<Client> all;
		synchronized (lock) {
			all = new ArrayList<Client>(clients);
		}
		for (Client c : all) c.close();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 8385);
		start(port).acceptThread.join();
	}

	private void acceptLoop() {
		while (running) {
			try {
				Client c = new Client(serverSocket.accept());
				synchronized (lock) {
					clients.add(c);
				}
				Thread t = new Thread(c, "chatserver-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (running) e.printStackTrace();
			}
		}
	}

	private void pingLoop() {
		while (running) {
			try {
				Thread.sleep(pingIntervalMs);
			} catch (InterruptedException e) {
				return;
			}
			List<Client> all;
			int online = 0;
			synchronized (lock) {
				all = new ArrayList<Client>(clients);
				for (Client c : all) if (c.user != null) online++;
			}
			for (Client c : all) send(c, new Object[]{"packet_type", TYPE_PING, "online", online});
		}
	}

	/** One connected app: reads framed packets on its own thread; writes are synchronized on out. */
	class Client implements Runnable {
		final Socket socket;
		final DataOutputStream out;
		User user;
		Map<String, Object> search;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				while (true) {
					Bounded packet = new Bounded(in, in.readInt());
					Map<String, Object> p = parse(packet);
					packet.skipRest();
					handle(this, p);
				}
			} catch (IOException e) {
				// connection closed or broken
			} finally {
				close();
			}
		}

		void close() {
			synchronized (lock) {
				clients.remove(this);
				if (user != null && user.client == this) {
					user.client = null;
					user.lastVisit = System.currentTimeMillis();
					removeSlots(user);
				}
			}
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** The bytes of one framed packet; closing it leaves the socket open. */
	static class Bounded extends FilterInputStream {
		long left;

		Bounded(InputStream in, long length) {
			super(in);
			left = length;
		}

		public int read() throws IOException {
			if (left <= 0) return -1;
			int b = in.read();
			if (b >= 0) left--;
			return b;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (left <= 0) return -1;
			int n = in.read(b, off, (int) Math.min(len, left));
			if (n > 0) left -= n;
			return n;
		}

		void skipRest() throws IOException {
			byte[] buf = new byte[8192];
			while (read(buf, 0, buf.length) > 0) {
			}
		}

		public void close() {
		}
	}

	/** Reads one flat object: numbers as Long, arrays as List of Long, media_file streamed into a temp file. */
	private Map<String, Object> parse(InputStream in) throws IOException {
		Map<String, Object> p = new HashMap<String, Object>();
		JsonParser jp = json.createParser(in);
		if (jp.nextToken() == JsonToken.START_OBJECT) {
			while (jp.nextToken() == JsonToken.FIELD_NAME) {
				String key = jp.currentName();
				JsonToken t = jp.nextToken();
				if (key.equals("media_file") && t == JsonToken.VALUE_STRING) {
					File f = File.createTempFile("chatserver", ".media");
					f.deleteOnExit();
					OutputStream fos = new FileOutputStream(f);
					jp.readBinaryValue(fos);
					fos.close();
					p.put(key, f);
				} else if (t == JsonToken.START_ARRAY) {
					List<Long> list = new ArrayList<Long>();
					while (jp.nextToken() != JsonToken.END_ARRAY) list.add(jp.getLongValue());
					p.put(key, list);
				} else if (t.isNumeric()) {
					p.put(key, jp.getLongValue());
				} else if (t == JsonToken.VALUE_STRING) {
					p.put(key, jp.getText());
				} else if (t == JsonToken.VALUE_TRUE || t == JsonToken.VALUE_FALSE) {
					p.put(key, t == JsonToken.VALUE_TRUE);
				} else if (t.isStructStart()) {
					jp.skipChildren();
				}
			}
		}
		jp.close();
		return p;
	}

	private static long num(Map<String, Object> p, String key, long def) {
		Object v = p == null ? null : p.get(key);
		return v instanceof Number ? ((Number) v).longValue() : def;
	}

	private static int num(Map<String, Object> p, String key) {
		return (int) num(p, key, 0);
	}

	/**
	 * Writes one packet from key/value pairs in the given order; null values are left out, a File or byte[]
	 * is written as base64. A packet with a file is built in a temp file, so large media are never in memory.
	 */
	private void send(Client c, Object[] kv) {
		File tmp = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			for (Object v : kv) if (v instanceof File) tmp = File.createTempFile("chatserver", ".out");
			OutputStream os = tmp == null ? bos : new BufferedOutputStream(new FileOutputStream(tmp));
			JsonGenerator g = json.createGenerator(os);
			g.writeStartObject();
			for (int i = 0; i < kv.length; i += 2) {
				Object v = kv[i + 1];
				if (v == null) continue;
				g.writeFieldName((String) kv[i]);
				if (v instanceof File) {
					InputStream fin = new FileInputStream((File) v);
					g.writeBinary(fin, (int) ((File) v).length());
					fin.close();
				} else if (v instanceof byte[]) {
					g.writeBinary((byte[]) v);
				} else if (v instanceof String) {
					g.writeString((String) v);
				} else {
					g.writeNumber(((Number) v).longValue());
				}
			}
			g.writeEndObject();
			g.close();
			synchronized (c.out) {
				if (tmp == null) {
					c.out.writeInt(bos.size());
					bos.writeTo(c.out);
				} else {
					c.out.writeInt((int) tmp.length());
					Files.copy(tmp.toPath(), c.out);
				}
				c.out.flush();
			}
		} catch (IOException e) {
			c.close();
		} finally {
			if (tmp != null) tmp.delete();
		}
	}

	/** Queues a packet for a connected user; the queue is sent after the lock is released. */
	private void to(List<Object[]> out, User u, Object... kv) {
		if (u != null && u.client != null) out.add(new Object[]{u.client, kv});
	}

	private void handle(Client c, Map<String, Object> p) {
		List<Object[]> out = new ArrayList<Object[]>();
		int type = num(p, "packet_type");
		synchronized (lock) {
			if (type == TYPE_MESSAGE && c.user != null) {
				message(c.user, p, out);
			} else if (type == TYPE_COMMAND) {
				command(c, num(p, "command"), p, out);
			}
		}
		for (Object[] o : out) send((Client) o[0], (Object[]) o[1]);
	}

	private void command(Client c, int command, Map<String, Object> p, List<Object[]> out) {
		long now = System.currentTimeMillis();
		User u = c.user;
		int toId = num(p, "to_id");
		if (command == IN_REGISTRATION) {
			String login = (String) p.get("login");
			User known = login == null ? null : logins.get(login);
			boolean reinstalled = known != null && num(p, "myID") == 0;
			u = known;
			if (u == null) {
				User byId = users.get(num(p, "myID"));
				u = byId != null && byId.login == null ? byId : newUser(nextUserId);
				u.login = login;
				if (login != null) logins.put(login, u);
			}
			u.name = (String) p.get("name");
			u.age = num(p, "age");
			u.gender = num(p, "gender");
			u.lang = (String) p.get("lang");
			u.avatar = null;
			File avatar = (File) p.get("media_file");
			if (avatar != null) {
				try {
					u.avatar = Files.readAllBytes(avatar.toPath());
				} catch (IOException e) {
					e.printStackTrace();
				}
				avatar.delete();
			}
			bind(c, u, now);
			if (reinstalled) {
				int count = 0;
				long last = 0;
				for (Msg m : messages) {
					if (m.online == 0 && (m.from == u.id || m.to == u.id)) {
						count++;
						last = m.id;
					}
				}
				to(out, u, "packet_type", TYPE_COMMAND, "command", SETID, "user_id", u.id,
						"numOldMessages", count, "lastMessageID", last);
			} else {
				to(out, u, "packet_type", TYPE_COMMAND, "command", SETID, "user_id", u.id);
			}
			notices(u, num(p, "appVersion"), now, out);
			return;
		}
		if (command == IN_LOGIN) {
			int id = num(p, "myID");
			if (id <= 0) return;
			u = users.get(id);
			if (u == null) u = newUser(id); // an id saved by the app before this run
			bind(c, u, now);
			if (!notices(u, num(p, "appVersion"), now, out))
				to(out, u, "packet_type", TYPE_COMMAND, "command", USER_LOGGED);
			return;
		}
		if (command == IN_UNBLOCK) {
			// Purchase check as a licence server would do it: always refused (status 2).
			out.add(new Object[]{c, new Object[]{"packet_type", TYPE_COMMAND, "command", UNBLOCK_ACCOUNT,
					"unblockAccountStatus", 2, "purchasingItemType", p.get("purchasingItemType"),
					"purchaseData", p.get("purchaseData"), "signature", p.get("dataSignature")}});
			return;
		}
		if (command == IN_SEARCH_PARAMS) {
			c.search = p;
			if (u != null) u.search = p;
			return;
		}
		if (u == null) return;
		switch (command) {
			case IN_NEW_SEARCH:
				if (toId > 0) {
					closeRoom(u, toId, out);
					if (num(p, "online") == 1) u.blacklist.add(toId);
				}
				to(out, u, "packet_type", TYPE_COMMAND, "command", SEARCH_PACKET_DELIVERED,
						"from_id", num(p, "myID"));
				addSlot(u, num(p, "myID"), out);
				break;
			case IN_TYPING:
			case IN_STOP_TYPING:
				to(out, users.get(toId), "packet_type", TYPE_COMMAND, "command", command, "from_id", u.id,
						"to_id", toId);
				break;
			case IN_GET_USER_INFO: {
				User o = users.get(toId);
				// media_file comes after user_id: the app names the avatar file from the user_id read before it
				to(out, u, "packet_type", TYPE_COMMAND, "command", SET_USER_INFO, "user_id", toId,
						"user_name", o == null ? null : o.name, "user_age", o == null ? null : o.age,
						"user_gender", o == null ? null : o.gender,
						"user_hasAvatar", o != null && o.avatar != null ? 1 : 0,
						"media_file", o == null ? null : o.avatar);
				break;
			}
			case IN_GET_STATUS: {
				User o = users.get(toId);
				to(out, u, "packet_type", TYPE_COMMAND, "command", SET_USER_STATUS, "user_id", toId,
						"online", o != null && o.client != null ? 1 : 0,
						"lastVisitDate", o == null ? 0 : o.lastVisit);
				break;
			}
			case IN_GET_ALL_MESSAGES: {
				Set<Integer> contacts = new LinkedHashSet<Integer>();
				for (Msg m : messages) {
					if (m.online == 0 && (m.from == u.id || m.to == u.id)) {
						sendMessage(out, u, m, 1);
						contacts.add(m.from == u.id ? m.to : m.from);
					}
				}
				for (int id : contacts)
					to(out, u, "packet_type", TYPE_COMMAND, "command", OLD_MESSAGES_DOWNLOADED, "user_id", id);
				break;
			}
			case IN_GET_OLD_MESSAGES: {
				// message_id is the oldest server id the app holds for this contact (0: it holds none)
				long before = num(p, "message_id", 0);
				for (Msg m : messages) {
					if (m.online == 0 && (before == 0 || m.id < before)
							&& ((m.from == u.id && m.to == toId) || (m.from == toId && m.to == u.id)))
						sendMessage(out, u, m, 1);
				}
				to(out, u, "packet_type", TYPE_COMMAND, "command", OLD_MESSAGES_DOWNLOADED, "user_id", toId);
				break;
			}
			case IN_GET_NEW_MESSAGES: {
				long last = num(p, "lastMessageID", 0);
				boolean incomingOnly = !Boolean.FALSE.equals(p.get("incomingOnly"));
				@SuppressWarnings("unchecked")
				List<Long> rooms = (List<Long>) p.get("chatRooms");
				for (Msg m : messages) {
					if (m.id <= last || !(m.to == u.id || (!incomingOnly && m.from == u.id))) continue;
					int other = m.to == u.id ? m.from : m.to;
					// live chat messages only for partners still in the app's rooms
					if (m.online == 0 || (rooms != null && rooms.contains((long) other)))
						sendMessage(out, u, m, 0);
				}
				// chatRooms holds one entry per tab: -1 still searching, a partner id, or 0
				if (rooms != null) {
					for (int i = 0; i < rooms.size(); i++) {
						long r = rooms.get(i);
						if (r == -1) addSlot(u, i, out);
						else if (r > 0 && !u.rooms.contains((int) r))
							to(out, u, "packet_type", TYPE_COMMAND, "command", DELETE_USER, "user_id", (int) r);
					}
				}
				break;
			}
			case IN_EXIT:
				for (Integer other : new ArrayList<Integer>(u.rooms)) closeRoom(u, other, out);
				removeSlots(u);
				to(out, u, "packet_type", TYPE_COMMAND, "command", EXIT_PACKET_DELIVERED);
				break;
		}
	}

	private void message(User u, Map<String, Object> p, List<Object[]> out) {
		long now = System.currentTimeMillis();
		Msg m = new Msg();
		m.id = nextMessageId++;
		m.time = now;
		m.from = u.id;
		m.to = num(p, "to_id");
		m.type = num(p, "message_type");
		m.online = num(p, "online");
		m.text = (String) p.get("message");
		m.media = (File) p.get("media_file");
		messages.add(m);
		to(out, u, "packet_type", TYPE_COMMAND, "command", MESSAGE_RECEIVED, "message_id", num(p, "message_id", 0),
				"to_id", m.to, "message_time", m.id);
		User r = users.get(m.to);
		if (r == null) return;
		if (m.type == 8 && r.blockedUntil <= now && r.claims.add(u.id) && r.claims.size() >= claimsToBlock) {
			r.blockedUntil = now + blockPeriodMs;
			r.claims.clear();
			to(out, r, "packet_type", TYPE_COMMAND, "command", USER_BLOCKED, "message_time", r.blockedUntil,
					"message_type", price);
		} else if (m.type == 9) {
			r.claims.remove(u.id);
		}
		sendMessage(out, r, m, 0);
	}

	private void sendMessage(List<Object[]> out, User u, Msg m, int oldMessage) {
		// message_type comes before media_file: the app picks the media file name from it
		to(out, u, "packet_type", TYPE_MESSAGE, "message_type", m.type, "message_id", m.id, "from_id", m.from,
				"to_id", m.to, "message_time", m.time, "message", m.text, "oldMessage", oldMessage,
				"online", m.online, "media_file", m.media);
	}

	/** Sends the old-version or blocked notice when one applies; true when it did. */
	private boolean notices(User u, int appVersion, long now, List<Object[]> out) {
		if (appVersion < minAppVersion) {
			to(out, u, "packet_type", TYPE_COMMAND, "command", OLD_APP_VERSION, "updateAdress", updateAddress);
			return true;
		}
		if (u.blockedUntil > now) {
			to(out, u, "packet_type", TYPE_COMMAND, "command", USER_BLOCKED, "message_time", u.blockedUntil,
					"message_type", price);
			return true;
		}
		return false;
	}

	private User newUser(int id) {
		User u = new User();
		u.id = id;
		users.put(id, u);
		nextUserId = Math.max(nextUserId, id + 1);
		return u;
	}

	private void bind(Client c, User u, long now) {
		if (c.user != null && c.user != u && c.user.client == c) c.user.client = null;
		if (u.client != null && u.client != c) { // an older connection of this user: its search slots go
			u.client.user = null;
			removeSlots(u);
		}
		c.user = u;
		u.client = c;
		u.lastVisit = now;
		if (c.search != null) u.search = c.search;
	}

	private void closeRoom(User u, int otherId, List<Object[]> out) {
		User o = users.get(otherId);
		if (u.rooms.remove(otherId) && o != null) {
			o.rooms.remove(u.id);
			to(out, o, "packet_type", TYPE_COMMAND, "command", DELETE_USER, "user_id", u.id);
		}
	}

	private void removeSlots(User u) {
		for (int i = waiting.size() - 1; i >= 0; i--) if (waiting.get(i)[0] == u.id) waiting.remove(i);
	}

	private void addSlot(User u, int position, List<Object[]> out) {
		for (int[] w : waiting) if (w[0] == u.id && w[1] == position) return;
		waiting.add(new int[]{u.id, position});
		// pair the first two waiting slots that fit each other, until no pair is left
		for (int a = 0; a < waiting.size(); a++) {
			for (int b = a + 1; b < waiting.size(); b++) {
				User x = users.get(waiting.get(a)[0]), y = users.get(waiting.get(b)[0]);
				if (x != y && !x.rooms.contains(y.id) && fits(x, y) && fits(y, x)) {
					waiting.remove(b);
					waiting.remove(a);
					x.rooms.add(y.id);
					y.rooms.add(x.id);
					found(out, x, y);
					found(out, y, x);
					a = -1;
					break;
				}
			}
		}
	}

	private void found(List<Object[]> out, User u, User other) {
		to(out, u, "packet_type", TYPE_COMMAND, "command", SEARCH_COMPLETE, "user_id", other.id,
				"user_name", other.name, "user_age", other.age, "user_gender", other.gender,
				"user_hasAvatar", other.avatar != null ? 1 : 0);
	}

	/** Whether x is one that y looks for: y's gender (2 = any), age range, language, blacklist, friends. */
	private boolean fits(User x, User y) {
		Map<String, Object> s = y.search;
		long gender = num(s, "searchGender", 2);
		if (x.client == null || x.blockedUntil > System.currentTimeMillis()) return false;
		if (gender != 2 && gender != x.gender) return false;
		if (x.age < num(s, "searchAgeFromValue", 0) || x.age > num(s, "searchAgeToValue", Integer.MAX_VALUE))
			return false;
		String want = lang(y), has = lang(x);
		if (want != null && has != null && !want.equals(has)) return false;
		Object friends = s == null ? null : s.get("friendsList");
		if (friends instanceof List && ((List<?>) friends).contains((long) x.id)) return false;
		return !y.blacklist.contains(x.id);
	}

	private static String lang(User u) {
		Object l = u.search == null ? null : u.search.get("lang");
		return l instanceof String ? (String) l : u.lang;
	}
}
