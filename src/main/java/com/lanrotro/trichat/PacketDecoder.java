/*
 * Turns each incoming JSON packet, read from a file or a byte array, into local effects for the
 * chat service. decode creates a streaming parser in the shared jParser field, and decodeTokens
 * collects the fields of one flat object into locals. It then dispatches by packet_type to
 * answerPing, answerMessage or answerCommand. Those handlers write through the database helper
 * held by the application object, call back into the owning Connection_service, and send local
 * broadcasts through updateUI, which also asks the service to notify about new messages or users
 * outside the open chat. Static fields of Connection_service are read (my_id, activeChatID,
 * oldMessagesNum), and blockedToDate, price and updateAdress are written.
 */
package com.lanrotro.trichat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One instance serves one service; the parser field is replaced on every decode call, so
 * decodeTokens must only run after a decode call has created it.
 */
public class PacketDecoder {
	/**
	 * The owning service, used both as the Context for local broadcasts and as the target of
	 * callbacks such as ping, userLogged and getUserInfoFromServer.
	 */
	private Connection_service context;
	JsonFactory jfactory;
	JsonParser jParser;
	SharedPreferences sharedPreferences;
	/**
	 * Static and overwritten by every constructor call; the static getMediaFilePath reads it too,
	 * so that method needs a decoder to have been constructed first.
	 */
	private static TriChat appContext;

	//Intent actions
	public static String INTENT_NEW_INC_MESSAGE ="new_inc_message";
	public static String INTENT_ADD_USER_TO_ROOM ="add_user_to_room";
	public static String INTENT_DEL_USER_FROM_ROOM ="del_user_from_room";
	public static String INTENT_MESSAGE_DELIVERED ="message_delivered";
	public static String INTENT_GET_USER_VOICE ="get_user_voice";
	public static String INTENT_GET_SEARCH_LIST ="get_search_list";
	public static String INTENT_NEW_USER ="new_inc_user";
	public static String INTENT_SET_LAST_MESSAGE_ID ="set_last_message_ID";
	public static String INTENT_SET_USER_STATUS ="set_user_status";
	public static String INTENT_NOTIFICATION ="notification";
	public static String INTENT_OLD_APP_VERSION ="oldAppVersion";
	public static String INTENT_USER_HAVE_OLD_MESSAGES="userHaveOldMessages";
	public static String INTENT_DOWNLOADING_OLD_MESSAGES="downloadingOldMessages";
	public static String INTENT_OUT_BLOCK_USER="outBlockUser";
	public static String INTENT_INC_BLOCK_USER="incBlockUser";
	public static String INTENT_SET_USER_AVATAR="setUserAvatar";
	public static String INTENT_NETWORK_STATE="networkState";
	public static String INTENT_START_SEARCHING="startSearching";
	public static String INTENT_USER_TYPING="userTyping";
	public static String INTENT_CONNECTION_LOST="connectionLost";
	public static String INTENT_SET_ONLINE_USERS="setOnlineUsers";
	public static String INTENT_ACCOUNT_BLOCKED="accountBlocked";
	public static String INTENT_UNBLOCK_ACCOUNT="unblockAccount";



	//Packet types
	static final int TYPE_COMMAND=1;
	static final int TYPE_MESSAGE=2;
	static final int TYPE_PING=3;

	//Command types
	static final int COMMAND_SETID=1;
	static final int COMMAND_SEARCH_COMPLETE=2;
	static final int COMMAND_USER_TYPING=4;
	static final int COMMAND_USER_STOP_TYPING=5;
	static final int COMMAND_MESSAGE_RECEIVED=6;
	static final int COMMAND_SET_USER_INFO_FROM_SERVER=7;
	static final int COMMAND_SET_USER_STATUS_FROM_SERVER=8;
	static final int COMMAND_RE_REGISTER_USER=9;
	static final int COMMAND_OLD_APP_VERSION=10;
	static final int COMMAND_DELETE_USER=11;
	static final int COMMAND_SEARCH_PACKET_DELIVERED=12;
	static final int COMMAND_OLD_MESSAGES_DOWNLOADED=13;
	static final int COMMAND_EXIT_PACKET_DELIVERED = 14;
	static final int COMMAND_USER_LOGGED=15;
	static final int COMMAND_USER_BLOCKED=16;
	static final int COMMAND_UNBLOCK_ACCOUNT=17;

	/**
	 * The cast requires the application object to be a TriChat, otherwise construction fails with
	 * a ClassCastException.
	 */
	public PacketDecoder(Connection_service context, SharedPreferences sharedPreferences){
		this.context=context;
		this.jfactory = new JsonFactory();
		this.sharedPreferences=sharedPreferences;
		appContext = (TriChat) context.getApplicationContext();

	}

	/**
	 * Each intent_ helper builds an Intent with one action and its extras and hands it to
	 * updateUI; receivers must read the extras under these exact keys and types.
	 */
	private void intent_addUserToRoom(int room_id) {
		System.out.println("intent_addUser: "+room_id);
		Intent intent = new Intent(INTENT_ADD_USER_TO_ROOM);
		intent.putExtra("room_id", room_id);
		updateUI(intent);
	}

	public void intent_delUserFromRoom(int room_id) {
		System.out.println("intent_delUser: "+room_id);
		Intent intent = new Intent(INTENT_DEL_USER_FROM_ROOM);
		intent.putExtra("room_id", room_id);
		updateUI(intent);		
	}

	/**
	 * message_id here is the id returned by the local database, not the server id, and updateUI
	 * reads from_id back to decide on a notification.
	 */
	private void intent_incMessage(long message_id, int from_id, int online) {
		Intent intent = new Intent(INTENT_NEW_INC_MESSAGE);
		intent.putExtra("message_id", message_id);
		intent.putExtra("from_id", from_id);
		intent.putExtra("online",online);
		updateUI(intent);		
	}

	private void intent_userTyping(boolean isTyping,int from_id) {
		Intent intent = new Intent(INTENT_USER_TYPING);
		intent.putExtra("isTyping", isTyping);
		intent.putExtra("from_id", from_id);
		updateUI(intent);		
	}

	private void intent_Message_delivered(long message_id, int to_id) {
		Intent intent = new Intent(INTENT_MESSAGE_DELIVERED);
		intent.putExtra("message_id", message_id);
		intent.putExtra("to_id", to_id);
		updateUI(intent);		
	}

	private void intent_newUser(int user_id) {
		Intent intent = new Intent(INTENT_NEW_USER);
		intent.putExtra("user_id", user_id);
		updateUI(intent);		
	}

	/**
	 * user_id arrives as an int but is widened to long here, so a receiver must read it with
	 * getLongExtra; an int read would find no value.
	 */
	private void intent_setUserStatus(long user_id, int isOnline, long lastVisitDate) {
		Intent intent = new Intent(INTENT_SET_USER_STATUS);
		intent.putExtra("user_id", user_id);
		intent.putExtra("isOnline", isOnline);
		intent.putExtra("lastVisitDate", lastVisitDate);		
		updateUI(intent);		
	}

	private void intent_oldAppVersion(String updateAdress) {
		Intent intent = new Intent(INTENT_OLD_APP_VERSION);
		intent.putExtra("updateAdress",updateAdress);
		updateUI(intent);		
	}

	private void intent_userHaveOldMessages(int numOldMessages) {
		Log.d("DEBUG","intent_userHaveOldMessages");
		Intent intent = new Intent(INTENT_USER_HAVE_OLD_MESSAGES);
		intent.putExtra("numOldMessages", numOldMessages);
		updateUI(intent);	
	}

	private void intent_downloadingOldMessages() {
		Intent intent = new Intent(INTENT_DOWNLOADING_OLD_MESSAGES);
		updateUI(intent);	
		
	}

	private void intent_setBlockUser(int user_id,int blockType) {
		Intent intent = new Intent(INTENT_INC_BLOCK_USER);
		intent.putExtra("userID", user_id);
		intent.putExtra("blockType", blockType);
		updateUI(intent);	
		
	}

	private void intent_ping(int onlineUsers) {
		Intent intent = new Intent(INTENT_SET_ONLINE_USERS);
		intent.putExtra("onlineUsers",onlineUsers);
		updateUI(intent);	
	}

	private void intent_userBlocked(long blockedToDate,int price) {
		Intent intent = new Intent(INTENT_ACCOUNT_BLOCKED);
		updateUI(intent);	
	}

	/**
	 * Status 1 clears the blocked date and price kept in Connection_service before the broadcast
	 * goes out; any other status leaves them as they are.
	 */
	private void intent_unblock_Profile(int status,String purchasingItemType,String purchaseData,String dataSignature) {
		Intent intent = new Intent(INTENT_UNBLOCK_ACCOUNT);
		if(status ==1){
			Connection_service.blockedToDate=0;
			Connection_service.price=0;
		}
		intent.putExtra("status",status);
		intent.putExtra("purchasingItemType",purchasingItemType);
		intent.putExtra("purchaseData", purchaseData);
		intent.putExtra("dataSignature", dataSignature);
		updateUI(intent);
		
	}
	
	/**
	 * Broadcasts first, then for two actions asks the service for a notification unless the sender
	 * is the open chat. Example: activeChatID 42 and a message from 42 is only broadcast; a
	 * message from 7 also calls notifyMessage with its local id.
	 */
	private void updateUI(Intent intent) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		if(intent.getAction().equals(INTENT_NEW_INC_MESSAGE)){
			int from_id = intent.getIntExtra("from_id", 0);
			int currentRoomID = Connection_service.activeChatID;
			if(from_id != currentRoomID)
				context.notifyMessage(intent.getLongExtra("message_id", 0));
		}else if(intent.getAction().equals(INTENT_NEW_USER)){
			int userID = intent.getIntExtra("user_id", 0);
			if(userID != Connection_service.activeChatID)
				context.notifyNewUser(userID);
		}
	}

	/**
	 * Parse and I/O errors are printed and dropped, so a packet that cannot be opened produces no
	 * handler call and no broadcast.
	 */
	public void decode(File incFile) {
		try {
			jParser = jfactory.createParser(incFile);
			decodeTokens();
			jParser.close();
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same flow as the File overload; the byte array must hold one complete JSON object.
	 */
	public void decode(byte[] incPaket) {
		try {
			jParser = jfactory.createParser(incPaket);
			decodeTokens();
			jParser.close();
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads one flat object and stops at the first END_OBJECT or at the end of the input, so a
	 * nested object would end the packet early. Fields not sent keep the defaults below, and
	 * packet_type 0 reaches no handler.
	 */
	public void decodeTokens() {
		// packet_type stays 0 when the field is absent, which matches none of the three handlers
		// below.
		int packet_type=0;
		int command=0;
		int message_type=0;
		long message_id=0;
		int from_id=0;
		int to_id=0;
		long message_time=0;
		String message="";
		int user_id=0;
		String user_name="";
		int user_age=0;
		// Defaults to -1 rather than 0, so an absent gender stays apart from a sent value of 0.
		int user_gender=-1;
		int user_hasAvatar=0;
		// Stays null unless a media_file field was read; answerCommand then stores the avatar path
		// as "0".
		Uri mediaPath = null;
		int online=0;
		int oldMessage = 0;
		long lastVisitDate = 0;
		int numOldMessages =0;
		long lastMessageID =0;
		String updateAdress = "";
		String signature="";
		String purchasingItemType="";
		String purchaseData="";
		int unblockAccountStatus=0;
		  


		try {
			// Iterate through all JSON Objects/Fields
			while (jParser.nextToken() != JsonToken.END_OBJECT && jParser.hasCurrentToken()) {
				// Jackson reports the field name both on the FIELD_NAME token and on its value
				// token. Each case calls nextToken to step onto the value, so name and value are
				// consumed in one pass. An unknown field's value is visited on the next pass,
				// still under the unknown name, and matches no case.
				String fieldname = jParser.getCurrentName();
				if(fieldname != null){
					switch (fieldname) {
					case "message_id":
						jParser.nextToken();
						// A value that is not a number makes getLongValue throw
						// JsonParseException, which is caught below and discards the whole packet
						// without dispatch.
						message_id = jParser.getLongValue();
						System.out.println("message_id: " + message_id);
						break;
					case "message_time":
						jParser.nextToken();
						message_time = jParser.getLongValue();
						System.out.println("message_time: " + message_time);
						break;
					case "from_id":
						jParser.nextToken();
						from_id = jParser.getIntValue();
						System.out.println("from_id: " + from_id);
						break;
					case "to_id":
						jParser.nextToken();
						to_id = jParser.getIntValue();
						System.out.println("to_id: " + to_id);
						break;
					case "user_id":
						jParser.nextToken();
						user_id = jParser.getIntValue();
						System.out.println("user_id: " + user_id);
						break;
					case "user_age":
						jParser.nextToken();
						user_age = jParser.getIntValue();
						System.out.println("user_age: " + user_age);
						break;
					case "user_gender":
						jParser.nextToken();
						user_gender = jParser.getIntValue();
						System.out.println("user_gender: " + user_gender);
						break;
					case "user_hasAvatar":
						jParser.nextToken();
						user_hasAvatar = jParser.getIntValue();
						System.out.println("user_hasAvatar: " + user_hasAvatar);
						break;
					case "user_name":
						jParser.nextToken();
						user_name = jParser.getText();
						System.out.println("user_name: " + user_name);
						break;
					case "message":
						jParser.nextToken();
						message = jParser.getText();
						System.out.println("message: " + message);
						break;
					case "message_type":
						jParser.nextToken();
						message_type = jParser.getIntValue();
						System.out.println("message_type: " + message_type);
						break;
					case "media_file":
						jParser.nextToken();
						String path="";
						// Fields are read in order, so the avatar name applies only if packet_type
						// and command appear before media_file, and user_id must come earlier or
						// the name uses 0. Example: user_id 15 gives incImageFolder/AVATAR_15.jpg,
						// and FileOutputStream truncates any earlier avatar of that user.
						if(packet_type == TYPE_COMMAND && command == COMMAND_SET_USER_INFO_FROM_SERVER){
							path = appContext.incImageFolder.toString() + File.separator + "AVATAR_" +
									user_id + ".jpg";
						}else{
							// message_type must precede media_file here as well, since it picks
							// the folder and extension.
							path = getMediaFilePath(message_type);
						}
						FileOutputStream fos = new FileOutputStream(path);
						// Streams the decoded base64 value straight into the file, so a large
						// value is never held in memory as a string. A value that cannot be read
						// leaves no partial file.
						try {
							jParser.readBinaryValue(fos);
						} catch (IOException e) {
							fos.close();
							new File(path).delete();
							throw e;
						}
						fos.close();
						System.out.println("!media_file ");
						// Stored as a file Uri so later code reads the path back with getPath.
						mediaPath=Uri.fromFile(new File(path));
						break;
					case "packet_type":
						jParser.nextToken();
						packet_type = jParser.getIntValue();
						System.out.println("packet_type: " + packet_type);
						break;
					case "command":
						jParser.nextToken();
						command=jParser.getIntValue();
						System.out.println("command: " + command);
						break;
					case "online":
						jParser.nextToken();
						online=jParser.getIntValue();
						System.out.println("online: " + online);
						break;
					case "oldMessage":
						jParser.nextToken();
						oldMessage=jParser.getIntValue();
						System.out.println("oldMessage: " + oldMessage);
						break;
					case "lastVisitDate":
						jParser.nextToken();
						lastVisitDate=jParser.getLongValue();
						System.out.println("lastVisitDate: " + lastVisitDate);
						break;
					case "numOldMessages":
						jParser.nextToken();
						numOldMessages=jParser.getIntValue();
						System.out.println("numOldMessages: " + numOldMessages);
						break;
					case "lastMessageID":
						jParser.nextToken();
						lastMessageID=jParser.getLongValue();
						System.out.println("lastMessageID: " + lastMessageID);
						break;
					case "updateAdress":
						jParser.nextToken();
						updateAdress=jParser.getText();
						break;
					case "signature":
						jParser.nextToken();
						signature=jParser.getText();
						break;
					case "purchasingItemType":
						jParser.nextToken();
						purchasingItemType=jParser.getText();
						break;
					case "purchaseData":
						jParser.nextToken();
						purchaseData=jParser.getText();
						break;	
					case "unblockAccountStatus":
						jParser.nextToken();
						unblockAccountStatus=jParser.getIntValue();
						break;	
					}
				}
			}

			// Dispatch happens only after the whole object is read, so apart from media_file the
			// order of fields does not matter.
			if(packet_type==TYPE_PING){
				answerPing(online);
			}else if(packet_type==TYPE_MESSAGE){
				answerMessage(message_id, message_time, message_type, from_id, to_id,message,
						      mediaPath,oldMessage, online);
			}else if(packet_type==TYPE_COMMAND){
				answerCommand(command,user_age,user_gender,user_hasAvatar,user_name,message_id,
							  from_id,to_id,user_id,mediaPath,lastVisitDate,online,message_type,
							  numOldMessages,updateAdress,message_time,lastMessageID,
							  unblockAccountStatus,purchasingItemType,purchaseData,signature);
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * The online count is broadcast only when positive, while context.ping is called on every ping
	 * packet.
	 */
	private void answerPing(int online){
		System.out.println("inc ping ");
		if(online>0)
			intent_ping(online);
		context.ping();
	}

	/**
	 * userID is the other party of the conversation. Example: with my_id 10, a message from 10 to
	 * 20 gives isMine true and userID 20; one from 20 to 10 gives userID 20 and isMine false.
	 */
	private void answerMessage(long message_id,long message_time,int message_type,int from_id, int to_id, 
			String message,Uri mediaPath,int oldMessage, int online){
		int userID=0;
		boolean isMine = (from_id == Connection_service.my_id);
		if(isMine){
			userID=to_id;
		}else{
			userID=from_id;
		}
		System.out.println("lastIncMessageID: " + message_id);
		// A live message (oldMessage 0) has its time replaced by the local current time and its
		// server id saved as lastIncMessageID. An old one instead updates the user row with that
		// id. Ids of 0 or less skip both steps.
		if(message_id>0){
			if(oldMessage == 0){
				message_time = ChatMessage.getCurrentTime();
				sharedPreferences.edit().putLong("lastIncMessageID", message_id).apply();
			}else {
				appContext.mDatabaseHelper.updateUserItem(userID, 0, 0, message_id, 
						null, 0, -1);
			}
		}

		// Stays -1 for block and unblock messages, which are never stored as chat messages.
		long local_message_id =-1;

		// 5 and 8 are block messages, 6 and 9 unblock messages
		switch(message_type){
		case ChatMessage.type_blockUser:
		case ChatMessage.type_blockUserAndClaim:
			// For a block, the database is written only for offline messages, but the broadcast is
			// sent in both cases; the blocked party is the sender unless the sender is this user.
			if(from_id != Connection_service.my_id){
				if(online==ChatMessage.offlineMessage)
					appContext.mDatabaseHelper.setUserBlocked(from_id,UsersItem.blockedByFriend);
				intent_setBlockUser(from_id, UsersItem.blockedByFriend);
			}else{
				if(online==ChatMessage.offlineMessage)
					appContext.mDatabaseHelper.setUserBlocked(to_id,UsersItem.blockedByMe);
				intent_setBlockUser(to_id, UsersItem.blockedByMe);
			}
			break;
		case ChatMessage.type_unBlockUser:
		case ChatMessage.type_unBlockUserAndClaim:
			// Unlike blocking, an unblock always writes the database, whether the message came
			// online or offline.
			if(from_id != Connection_service.my_id){
				appContext.mDatabaseHelper.setUserBlocked(from_id,UsersItem.unblocked);
				intent_setBlockUser(from_id, UsersItem.unblocked);
			}else{
				appContext.mDatabaseHelper.setUserBlocked(to_id,UsersItem.unblocked);
				intent_setBlockUser(to_id, UsersItem.unblocked);
			}
			break;
		default:
		{
			boolean delivered=false;
			// Own messages and downloaded old messages are stored as already delivered.
			if(isMine || (oldMessage==1))
				delivered=true;
			ChatMessage item = new ChatMessage(message,isMine,userID,0,message_type,mediaPath,null,message_time,delivered?1:0,online,message_id);
			// The thumbnail is produced before the item is stored, so addMessage receives it
			// ready.
			item.getThumbnail(context);
			local_message_id =appContext.mDatabaseHelper.addMessage(item);
			System.out.println("onlineMessage: " + online);
			// Online messages are broadcast at once. Offline ones are broadcast only if the user
			// is already known locally, otherwise user info is requested. The message is stored
			// either way, and the later COMMAND_SET_USER_INFO_FROM_SERVER reply broadcasts
			// INTENT_NEW_USER.
			if(online==ChatMessage.onlineMessage)
				intent_incMessage(local_message_id,userID,online);
			else{
				if(appContext.mDatabaseHelper.getUser(userID)!=null){
					System.out.println("user founded in database: "+userID);
					intent_incMessage(local_message_id,userID,online);
				}else{
					context.getUserInfoFromServer(userID);

				}
			}
		}
		break;		

		}
		// Runs for every message packet, block and unblock included, counting down the pending old
		// messages while the count is positive and broadcasting progress each time.
		if(Connection_service.oldMessagesNum>0){
			context.deleteMessageFromOldMessagesNum();
			intent_downloadingOldMessages();
		}

	}




	/**
	 * Fields are reused per command, for example COMMAND_USER_BLOCKED takes the block end date
	 * from message_time and the price from message_type.
	 */
	private void answerCommand(int command,int user_age,int user_gender, int user_hasAvatar,
			String user_name, long message_id,int from_id, int to_id,int user_id,Uri mediaPath,
			long lastVisitDate,int online,int message_type,int numOldMessages,String updateAdress,
			long message_time,long lastMessageID,int unblockAccountStatus,String purchasingItemType,
			String purchaseData,String Signature){
		System.out.println("inc command: "+command);
		int room_id=-1;
		switch(command){
		// Order matters: the id is set, the old-message count and last id are stored, the count is
		// broadcast if positive, and only then is the user marked as logged in.
		case COMMAND_SETID:
			System.out.println("COMMAND_SETID ");
			context.setMyID(user_id);
			context.setOldMessagesFound(numOldMessages,lastMessageID);
			if(numOldMessages>0)
				intent_userHaveOldMessages(numOldMessages);
			context.userLogged();
			break;
		// The acknowledgement is sent before the room lookup. A user is added only when
		// getUserRoom returns -1, and the broadcast follows only when the add returns a
		// non-negative room index.
		case COMMAND_SEARCH_COMPLETE:
			Log.d("DEBUG","COMMAND_SEARCH_COMPLETE");
			context.sendCommandDelivered();
			room_id = SearchActivity.getUserRoom(user_id);
			if(room_id == -1){
				UsersItem user = new UsersItem(user_id,user_name,user_age,user_gender,null,Integer.toString(user_hasAvatar),0,0,0);
				room_id = SearchActivity.addUserToChatRooms(user);
				System.out.println("room_id: " + room_id);
				if(room_id>=0){
					intent_addUserToRoom(room_id);
				}
			}
			break;
		case COMMAND_USER_TYPING:
			intent_userTyping(true,from_id);
			break;			
		case COMMAND_USER_STOP_TYPING:
			intent_userTyping(false,from_id);
			break;
		case COMMAND_MESSAGE_RECEIVED:
			intent_Message_delivered(message_id,to_id);
			appContext.mDatabaseHelper.setDeliveredStatus(message_id, message_time);
			Log.d("DEBUG",message_time+": message received by server: "+message_id);
			break;
		case COMMAND_SET_USER_INFO_FROM_SERVER:
			Log.d("DEBUG","COMMAND_SET_USER_INFO_FROM_SERVER: ");
			// "0" marks a user without an avatar file when no media_file came with the packet.
			String avatarPath = "0";
			if(mediaPath!=null)	avatarPath=mediaPath.getPath();
			Log.d("DEBUG","avatarPath: "+ avatarPath);
			// New users are inserted with their full info; a known user only gets the avatar path
			// updated, so changed name or age are not stored. The pending request is then cleared
			// after the broadcast.
			if(appContext.mDatabaseHelper.getUser(user_id)==null){
				appContext.mDatabaseHelper.addUserItem(user_id, user_name, user_age, user_gender,
						0,avatarPath,0);
			}else {
				appContext.mDatabaseHelper.setUserAvatarPath(user_id,avatarPath);
			}
			intent_newUser(user_id);
			context.delFromGetUserInfoMap(user_id);
			break;
		case COMMAND_SET_USER_STATUS_FROM_SERVER:
			// An online user gets lastVisitDate 0, so receivers see a visit date only for offline
			// users.
			if(online == 1)
				lastVisitDate=0;
			intent_setUserStatus(user_id,online,lastVisitDate);
			break;
		case COMMAND_OLD_APP_VERSION:
			Log.d("DEBUG","inc COMMAND_OLD_APP_VERSION");
			context.oldAppVersion();
			// The address is stored in the static field before the broadcast, so receivers can
			// also read it from Connection_service.
			Connection_service.updateAdress=updateAdress;
			intent_oldAppVersion(updateAdress);
			break;
		case COMMAND_DELETE_USER:
			room_id = SearchActivity.getUserRoom(user_id);
			// The delivery acknowledgement is sent whether or not the user had a room.
			if(room_id >= 0){
				intent_delUserFromRoom(room_id);
			}
			context.sendCommandDelivered();
			break;
		case COMMAND_SEARCH_PACKET_DELIVERED:
			context.removeFromSearchMap(from_id);
			break;
		case COMMAND_OLD_MESSAGES_DOWNLOADED:
			Log.d("DEBUG","COMMAND_OLD_MESSAGES_DOWNLOADED: "+user_id);
			// Sets the second user field to 2 for this user; the other arguments match the ones
			// answerMessage passes for old messages.
			appContext.mDatabaseHelper.updateUserItem(user_id, 2, 
					0, 0,null,0, -1);
			break;
		case COMMAND_EXIT_PACKET_DELIVERED:
			context.removeFromCommandsMap(COMMAND_OLD_APP_VERSION);
			break;
		case COMMAND_USER_LOGGED:
			context.userLogged();
			break;
		case COMMAND_USER_BLOCKED:
			// The block end date and price are kept in static fields, the same ones
			// intent_unblock_Profile clears on status 1.
			Connection_service.blockedToDate=message_time;
			Connection_service.price=message_type;
			intent_userBlocked(message_time,message_type);
			break;
		case COMMAND_UNBLOCK_ACCOUNT:
			Log.d("DEBUG","COMMAND_UNBLOCK_ACCOUNT status: "+unblockAccountStatus);
			context.removeFromCommandsMap(COMMAND_EXIT_PACKET_DELIVERED);
			intent_unblock_Profile(unblockAccountStatus,purchasingItemType,purchaseData,Signature);
			
			break;
		}
		
	}






	/**
	 * Builds a new file name from the current time for the three media types; any other type
	 * returns an empty string. Example: type_image gives incImageFolder/IMG_<time>.jpg, and
	 * type_voice gives voiseFolder/AUD_<time>.3gpp.
	 */
	public static String getMediaFilePath(int type) {
		String mediaPath = "";
		String timeStamp = ChatMessage.getCurrentTime().toString();
		switch(type){
		case ChatMessage.type_image:
			mediaPath = appContext.incImageFolder.toString() + File.separator + "IMG_" +
					timeStamp + ".jpg";
			break;
		case ChatMessage.type_voice:
			mediaPath = appContext.voiseFolder.toString() + File.separator + "AUD_" +
					timeStamp+ ".3gpp";
			break;		
		case ChatMessage.type_video:
			mediaPath = appContext.incVideoFolder.toString() + File.separator + "VID_" 
			+ timeStamp + ".mp4";
			break;
		}

		return mediaPath;
	}
}
