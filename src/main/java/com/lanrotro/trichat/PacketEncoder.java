/*
 * Builds the JSON packets the client sends to the server. Each packet is an object whose
 * packet_type is TYPE_COMMAND, TYPE_MESSAGE or TYPE_PING, and command packets also carry a command
 * field holding one of the command constants. Every method except sendMediaMessage creates a fresh
 * Jackson generator over an in-memory buffer and returns the UTF-8 bytes. sendMediaMessage instead
 * streams its packet into a cache file named after the message id and returns that file. No method
 * keeps state between calls; only the constants are shared, so the methods can be called in any
 * order.
 */
package com.lanrotro.trichat;

import android.graphics.Bitmap;
import android.util.Log;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PacketEncoder {

	/**
	 * Command codes written into the command field of TYPE_COMMAND packets.
	 */
	static final int COMMAND_REGISTRATION = 1;
	static final int COMMAND_NEW_SEARCH = 2;
	static final int LOGIN_TO_SERVER = 3;
	static final int COMMAND_USER_TYPING = 4;
	static final int COMMAND_USER_STOP_TYPING = 5;
	static final int COMMAND_GET_USER_INFO_FROM_SERVER = 6;
	static final int COMMAND_SET_SEARCH_PARAMS = 7;
	static final int COMMAND_GET_USER_STATUS_FROM_SERVER = 8;
	static final int COMMAND_GET_ALL_MESSAGES_FROM_SERVER = 9;
	static final int COMMAND_EXIT = 10;
	static final int COMMAND_GET_OLD_MESSAGES_FROM_SERVER = 11;
	static final int COMMAND_DELIVERED = 12;
	static final int COMMAND_GET_NEW_MESSAGES = 13;
	static final int COMMAND_UNBLOCK_ACCOUNT = 14;
	/**
	 * Values of the packet_type field for commands, chat messages and pings; a ping carries no
	 * other field.
	 */
	static int TYPE_COMMAND = 1;
	static int TYPE_MESSAGE = 2;
	static int TYPE_PING = 3;

	/**
	 * The context argument is not stored, so an encoder holds no state of its own.
	 */
	public PacketEncoder(TriChat appContext) {}

	/**
	 * Writes the packet to "<messageId>.out" in the cache folder and returns that file. Returns
	 * null when the media file of a file address does not exist (a content address is read as it
	 * is), an image cannot be decoded or the packet cannot be written; no partial packet file is
	 * kept then. Synchronized so that
	 * two calls on this encoder cannot both build the same file at once.
	 */
	public synchronized File sendMediaMessage(ChatMessage chatMessage,
											  Connection_service mContext) {

		// The name depends only on the message id, so a packet already built for that id, e.g.
		// 1234.out, is returned as it is, without being rebuilt or checked.
		File packetFile = new File(
				Connection_service.appContext.cacheFolder.toString() + File.separator
						+ chatMessage.messageId + ".out");

		if (!packetFile.exists()) {
			File mediaFile = new File(chatMessage.filePath.getPath());
			if (!"content".equals(chatMessage.filePath.getScheme()) && !mediaFile.exists()) {
				return null;
			}

			JsonGenerator gFile = null;
			try {
				JsonFactory f = new JsonFactory();
				// The generator writes straight into the packet file, so every failure path below
				// closes it before deleting the file, leaving no open handle behind.
				gFile = f.createGenerator(packetFile,
						JsonEncoding.UTF8);

				gFile.writeStartObject();
				gFile.writeNumberField("packet_type", TYPE_MESSAGE);
				gFile.writeNumberField("message_type", chatMessage.type);
				gFile.writeNumberField("message_id", chatMessage.messageId);
				// from_id comes from the shared Connection_service.my_id rather than from the
				// message.
				gFile.writeNumberField("from_id", Connection_service.my_id);
				gFile.writeNumberField("to_id", chatMessage.user_id);
				gFile.writeNumberField("message_time", chatMessage.time);

				// type 1: image, re-encoded as a resized JPEG
				if (chatMessage.type == ChatMessage.type_image) {
					Bitmap bitmap = ChatMessage.getSampledBitmap(mContext,
							chatMessage.filePath, ChatActivity.imgSize);
					// Nothing could be decoded, so the half-written file is closed and removed;
					// otherwise the next call would find the file and return it as a finished
					// packet.
					if(bitmap == null) {
						ChatMessage.closeStream(gFile);
						packetFile.delete();
						return null;
					}
					ByteArrayOutputStream bs = new ByteArrayOutputStream();
					// The sampled bitmap is resized to imgSize and compressed as JPEG at quality
					// 75, and writeBinary stores those bytes as Base64 text in media_file.
					bitmap = ChatActivity.getResizedBitmap(bitmap, ChatActivity.imgSize);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bs);

					gFile.writeFieldName("media_file");
					gFile.writeBinary(bs.toByteArray());
					// The JPEG bytes have already been written, so the bitmap's pixel memory can
					// be released here.
					bitmap.recycle();
					bs.close();
				} else {
					gFile.writeFieldName("media_file");
					InputStream imageStream = mContext.getContentResolver()
							.openInputStream(chatMessage.filePath);
					try {
						// Length -1 makes Jackson read the stream to its end and Base64-encode it
						// as it goes, so the media is never held whole in memory; the finally
						// closes the stream even when writing fails.
						gFile.writeBinary(imageStream, -1);
					} finally {
						imageStream.close();
					}
				}

				gFile.writeNumberField("online", chatMessage.online);
				gFile.writeEndObject();
				// Closing the generator flushes the finished object to the file before its path is
				// returned.
				gFile.close();

			} catch (IOException e) {
				// A read or write failure removes the partial packet, just as the image-decoding
				// path does.
				e.printStackTrace();
				ChatMessage.closeStream(gFile);
				packetFile.delete();
				return null;
			}
		}
		return packetFile;
	}

	/**
	 * Builds a TYPE_MESSAGE packet in memory. The text is trimmed, so "  hi  " is sent as "hi",
	 * and a null text leaves out the message field entirely.
	 */
	public synchronized byte[] sendTextMessage(ChatMessage chatMessage) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			JsonFactory f = new JsonFactory();
			JsonGenerator g = f.createGenerator(bos, JsonEncoding.UTF8);

			g.writeStartObject();
			g.writeNumberField("packet_type", TYPE_MESSAGE);
			g.writeNumberField("message_type", chatMessage.type);
			g.writeNumberField("message_id", chatMessage.messageId);
			g.writeNumberField("to_id", chatMessage.user_id);
			g.writeNumberField("message_time", chatMessage.time);
			if (chatMessage.messageText != null) {
				g.writeStringField("message", chatMessage.messageText.trim());
			}
			g.writeNumberField("online", chatMessage.online);
			Log.d("DEBUG", "is online: " + chatMessage.online);
			g.writeEndObject();
			g.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		// toByteArray returns a copy, so resetting the local buffer afterwards leaves the returned
		// packet intact.
		byte[] packet = bos.toByteArray();
		bos.reset();
		return packet;
	}

	/**
	 * A ping carries only its type, e.g. {"packet_type":3}.
	 */
	public byte[] ping() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			JsonFactory f = new JsonFactory();
			JsonGenerator g = f.createGenerator(bos, JsonEncoding.UTF8);

			g.writeStartObject();
			g.writeNumberField("packet_type", TYPE_PING);
			g.writeEndObject();
			g.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] packet = bos.toByteArray();
		bos.reset();
		return packet;
	}
	
	/**
	 * command is sent unchecked together with the recipient in to_id, so the caller decides which
	 * typing code goes out.
	 */
	public byte[] sendTypingStatus(int command, int to_id) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			JsonFactory f = new JsonFactory();
			JsonGenerator g = f.createGenerator(bos, JsonEncoding.UTF8);

			g.writeStartObject();
			g.writeNumberField("packet_type", TYPE_COMMAND);
			g.writeNumberField("command", command);
			g.writeNumberField("to_id", to_id);
			g.writeEndObject();
			g.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] packet = bos.toByteArray();
		bos.reset();
		return packet;
	}

	/**
	 * The parameters go out under other keys: user_id as to_id, addToBlackList as online and
	 * position as myID.
	 */
	public byte[] new_search(int user_id, int addToBlackList, int position) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			JsonFactory f = new JsonFactory();
			JsonGenerator g = f.createGenerator(bos, JsonEncoding.UTF8);

			g.writeStartObject();
			g.writeNumberField("packet_type", TYPE_COMMAND);
			g.writeNumberField("command", COMMAND_NEW_SEARCH);
			g.writeNumberField("to_id", user_id);
			g.writeNumberField("online", addToBlackList);
			g.writeNumberField("myID", position);
			g.writeEndObject();
			g.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] packet = bos.toByteArray();
		bos.reset();
		return packet;
	}

	public byte[] exit() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			JsonFactory f = new JsonFactory();
			JsonGenerator g = f.createGenerator(bos, JsonEncoding.UTF8);

			g.writeStartObject();
			g.writeNumberField("packet_type", TYPE_COMMAND);
			g.writeNumberField("command", COMMAND_EXIT);
			g.writeEndObject();
			g.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] packet = bos.toByteArray();
		bos.reset();
		return packet;
	}

	/**
	 * Sends the profile fields; the token travels under login. A null avatar omits media_file, and
	 * any other avatar is Base64-encoded into it.
	 */
	public byte[] registration(int myID, String token,
			int myGender, String myName, int myAge, int appVersion,
			String myLang, byte[] avatar) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			JsonFactory f = new JsonFactory();
			JsonGenerator g = f.createGenerator(bos, JsonEncoding.UTF8);

			g.writeStartObject();
			g.writeNumberField("packet_type", TYPE_COMMAND);
			g.writeNumberField("command", COMMAND_REGISTRATION);
			g.writeNumberField("myID", myID);
			g.writeStringField("login", token);
			g.writeNumberField("gender", myGender);
			g.writeStringField("name", myName);
			g.writeNumberField("age", myAge);
			g.writeStringField("lang", myLang);
			g.writeNumberField("appVersion", appVersion);
			if (avatar != null) {
				Log.d("DEBUG", "write avatar ");
				g.writeFieldName("media_file");
				g.writeBinary(avatar);
			}
			g.writeEndObject();
			g.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] packet = bos.toByteArray();
		bos.reset();
		return packet;
	}

	public byte[] loginToServer(int my_id, int appVersion) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			JsonFactory f = new JsonFactory();
			JsonGenerator g = f.createGenerator(bos, JsonEncoding.UTF8);

			g.writeStartObject();
			g.writeNumberField("packet_type", TYPE_COMMAND);
			g.writeNumberField("command", LOGIN_TO_SERVER);
			g.writeNumberField("myID", my_id);
			g.writeNumberField("appVersion", appVersion);
			g.writeEndObject();
			g.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] packet = bos.toByteArray();
		bos.reset();
		return packet;
	}

	/**
	 * Latitude and longitude are longs, so they are sent as whole numbers.
	 */
	public byte[] setSearchParams(String lang, int gender, int age_from,
			int age_to, boolean useGoogleLocation, long latitude,
			long longitude, ArrayList<Integer> friendsList) {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			JsonFactory f = new JsonFactory();
			JsonGenerator g = f.createGenerator(bos, JsonEncoding.UTF8);

			g.writeStartObject();
			g.writeNumberField("packet_type", TYPE_COMMAND);
			g.writeNumberField("command", COMMAND_SET_SEARCH_PARAMS);
			g.writeStringField("lang", lang);
			g.writeNumberField("searchGender", gender);
			g.writeNumberField("searchAgeFromValue", age_from);
			g.writeNumberField("searchAgeToValue", age_to);
			g.writeBooleanField("useGeoLocation", useGoogleLocation);
			g.writeNumberField("latitude", latitude);
			g.writeNumberField("longitude", longitude);

			// A null list is sent as JSON null and an empty list as [], so the receiver can tell
			// the two apart; otherwise the ids are written in list order.
			if (friendsList != null) {
				g.writeArrayFieldStart("friendsList");
				for (Integer userId : friendsList) {
					g.writeNumber(userId);
				}
				g.writeEndArray();
			} else {
				g.writeNullField("friendsList");
			}

			g.writeEndObject();
			g.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] packet = bos.toByteArray();
		bos.reset();
		return packet;
	}

	public byte[] get_user_info_from_server(int user_id) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			JsonFactory f = new JsonFactory();
			JsonGenerator g = f.createGenerator(bos, JsonEncoding.UTF8);

			g.writeStartObject();
			g.writeNumberField("packet_type", TYPE_COMMAND);
			g.writeNumberField("command",
					COMMAND_GET_USER_INFO_FROM_SERVER);
			g.writeNumberField("to_id", user_id);
			g.writeEndObject();
			g.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] packet = bos.toByteArray();
		bos.reset();
		return packet;
	}
	
	/**
	 * Acknowledgement command with no other field.
	 */
	public byte[] commandDelivered() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			JsonFactory f = new JsonFactory();
			JsonGenerator g = f.createGenerator(bos, JsonEncoding.UTF8);

			g.writeStartObject();
			g.writeNumberField("packet_type", TYPE_COMMAND);
			g.writeNumberField("command",
					COMMAND_DELIVERED);
			g.writeEndObject();
			g.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] packet = bos.toByteArray();
		bos.reset();
		return packet;
	}

	/**
	 * Asks for one user's status; the user id goes in to_id.
	 */
	public byte[] getStatusFromServer(int user_id) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			JsonFactory f = new JsonFactory();
			JsonGenerator g = f.createGenerator(bos, JsonEncoding.UTF8);

			g.writeStartObject();
			g.writeNumberField("packet_type", TYPE_COMMAND);
			g.writeNumberField("command",
					COMMAND_GET_USER_STATUS_FROM_SERVER);
			g.writeNumberField("to_id", user_id);
			g.writeEndObject();
			g.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] packet = bos.toByteArray();
		bos.reset();
		return packet;
	}

	/**
	 * Unlike the other id parameters, user_id here is a long, and it is written to to_id as given.
	 */
	public byte[] getAllMessagesFromServer(long user_id) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			JsonFactory f = new JsonFactory();
			JsonGenerator g = f.createGenerator(bos, JsonEncoding.UTF8);

			g.writeStartObject();
			g.writeNumberField("packet_type", TYPE_COMMAND);
			g.writeNumberField("command",
					COMMAND_GET_ALL_MESSAGES_FROM_SERVER);
			g.writeNumberField("to_id", user_id);
			g.writeEndObject();
			g.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] packet = bos.toByteArray();
		bos.reset();
		return packet;
	}

	public byte[] getNewMessagesFromServer(long lastMessageID, UsersItem[] chatRooms, Boolean incomingOnly) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			JsonFactory f = new JsonFactory();
			JsonGenerator g = f.createGenerator(bos, JsonEncoding.UTF8);

			g.writeStartObject();
			g.writeNumberField("packet_type", TYPE_COMMAND);
			g.writeNumberField("command", COMMAND_GET_NEW_MESSAGES);
			g.writeNumberField("lastMessageID", lastMessageID);
			// Each chat-room slot becomes one number: -1 for a searching slot, the id when it is
			// positive, and 0 for an empty slot or any other id. For example, [null, a searching
			// room, a room with id 42] gives [0, -1, 42], while a null array is sent as JSON null.
			if(chatRooms != null) {
				g.writeArrayFieldStart("chatRooms");
				for(int i = 0; i < chatRooms.length; i++){
					int status = 0;
					if(chatRooms[i] != null){
						if(chatRooms[i].status == UsersItem.searching) status = -1;
						else if(chatRooms[i].id > 0)
							status = chatRooms[i].id;
					}
					g.writeNumber(status);
				}
				g.writeEndArray();
			} else {
				g.writeNullField("chatRooms");
			}
			// incomingOnly is unboxed here, so a null value throws instead of being sent.
			g.writeBooleanField("incomingOnly", incomingOnly);
			g.writeEndObject();
			g.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] packet = bos.toByteArray();
		bos.reset();
		return packet;
	}

	/**
	 * firstMessageID travels under message_id and lastMessageID under lastMessageID, with the peer
	 * in to_id.
	 */
	public byte[] getOldMessagesFromServer(long user_id, long firstMessageID, long lastMessageID) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			JsonFactory f = new JsonFactory();
			JsonGenerator g = f.createGenerator(bos, JsonEncoding.UTF8);

			g.writeStartObject();
			g.writeNumberField("packet_type", TYPE_COMMAND);
			g.writeNumberField("command",
					COMMAND_GET_OLD_MESSAGES_FROM_SERVER);
			g.writeNumberField("to_id", user_id);
			g.writeNumberField("lastMessageID", lastMessageID);
			g.writeNumberField("message_id", firstMessageID);
			g.writeEndObject();
			g.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] packet = bos.toByteArray();
		bos.reset();
		return packet;
	}

	// Unblock user account
	public byte[] unblockAccount(String item, String data, String signature) {
		// The three strings are passed through unchanged as purchasingItemType, purchaseData and
		// dataSignature.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			JsonFactory f = new JsonFactory();
			JsonGenerator g = f.createGenerator(bos, JsonEncoding.UTF8);

			g.writeStartObject();
			g.writeNumberField("packet_type", TYPE_COMMAND);
			g.writeNumberField("command", COMMAND_UNBLOCK_ACCOUNT);
			g.writeStringField("purchasingItemType", item);
			g.writeStringField("purchaseData", data);
			g.writeStringField("dataSignature", signature);
			g.writeEndObject();
			g.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] packet = bos.toByteArray();
		bos.reset();
		return packet;
	}
}
