/*
 * Represents one chat item: a text, image, voice or video message, a status row (separator, typing
 * or disconnect notice), or another action code from the type list, with its sender, timestamp,
 * delivery and online flags. Constructors for new outgoing items stamp the current time and
 * delivered 0, while the database constructor restores every stored field. getThumbnail fills the
 * thumbnail field for image and video items, using getSampledBitmap's two-pass decode to keep
 * memory low. getMediaFile loads a media file whole for sending, and getTime formats the stored
 * time with a shared static formatter.
 */
package com.lanrotro.trichat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ChatMessage {

	/**
	 * Values for status_type, meaningful only when type is type_status.
	 */
	static final int status_downloadPrevMessages = 1;
	static final int status_dateSeparator = 2;
	static final int status_newMessagesSeparator = 3;
	static final int status_userTyping = 4;
	static final int status_userDisconnected = 5;

	/**
	 * Codes stored in type; status rows use type_status and keep their detail in status_type.
	 */
	static final int type_message = 0;
	static final int type_image = 1;
	static final int type_voice = 2;
	static final int type_video = 3;
	static final int type_status = 4;
	static final int type_blockUser = 5;
	static final int type_unBlockUser = 6;
	static final int type_avatar = 7;
	static final int type_blockUserAndClaim = 8;
	static final int type_unBlockUserAndClaim = 9;

	/**
	 * Values stored in online.
	 */
	static final int onlineMessage = 1;
	static final int offlineMessage = 0;

	/**
	 * Edge length in pixels of the square thumbnail, also passed as the decode bound to
	 * getSampledBitmap.
	 */
	static final int THUMBSIZE = 256;

	String messageText;
	Uri filePath;
	Bitmap thumbnail;
	boolean isMine;
	int type;
	/**
	 * Epoch milliseconds; getTime unboxes it, so it must be non-null before getTime is called.
	 */
	Long time;
	Boolean thumbnail_downloaded = false;
	int delivered;
	int online;
	long messageId;
	long serverId;
    /**
     * Set only by the status constructor; other items leave it 0.
     */
    int status_type;
	int user_id;

	/**
	 * Shared, locale-dependent patterns; getTime uses timeFormat, turning a time of 14:05 into
	 * "14:05".
	 */
	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());


	/* Constructor voice message, video message */
	public ChatMessage(int messageType, Uri filePath, boolean isMine, int user_id, int online) {
		this.type = messageType;
		this.filePath = filePath;
		this.isMine = isMine;
		this.user_id = user_id;
		this.time = getCurrentTime();
		this.delivered = 0;
		this.online = online;
	}

	/* Constructor message */
	public ChatMessage(int messageType, boolean isMine, int user_id, String message, int online) {
		this.type = messageType;
		this.isMine = isMine;
		this.user_id = user_id;
		this.messageText = message;
		this.time = getCurrentTime();
		this.delivered = 0;
		this.online = online;
	}

    /* Constructor for reading history from DB */
	public ChatMessage(String messageText, boolean isMine, int user_id, long messageId, int type, Uri filePath, Bitmap thumb, Long time, int delivered, int online, long serverId) {
		this.messageText = messageText;
		this.user_id = user_id;
		this.isMine = isMine;
		this.type = type;
		this.messageId = messageId;
		this.filePath = filePath;
		this.thumbnail = thumb;
		this.time = time;
		this.delivered = delivered;
		this.online = online;
		this.serverId = serverId;
	}

    /* Constructor for status items (typing, disconnected, separators etc) */
    public ChatMessage(boolean isStatus, int status_type, String statusData, int user_id, boolean isMine, long time) {
        this.type = type_status;
        this.status_type = status_type;
        // For status rows, messageText carries the status payload rather than chat text.
        this.messageText = statusData;
		this.isMine = isMine;
		this.user_id = user_id;
		this.time = time;
    }



	public ChatMessage(byte[] media, boolean isMine, int user_id, int online) {
		this.type = type_image;
		this.isMine = isMine;
		this.user_id = user_id;
		this.time = getCurrentTime();
		this.delivered = 0;
		this.online = online;
	}

	/**
	 * Decodes in two passes so the full image is never loaded: the first reads only the dimensions
	 * into options, the second decodes with a sample size from ChatActivity.calculateInSampleSize
	 * bounded by maxSize on both sides. It is synchronized on the class, so only one decode runs
	 * at a time.
	 */
	public static synchronized Bitmap getSampledBitmap(Context mContext, Uri uri, int maxSize) {
		InputStream imageStream = null;
		try {
			imageStream = mContext.getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
            Crashlytics.logException(e);
			e.printStackTrace();
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(imageStream, null, options);
		closeStream(imageStream);
		try {
			// The bounds pass consumed the first stream, so a fresh one is opened for the real
			// decode.
			imageStream = mContext.getContentResolver().openInputStream(uri);
		} catch (FileNotFoundException e) {
            Crashlytics.logException(e);
			e.printStackTrace();
		}
		options.inSampleSize = ChatActivity.calculateInSampleSize(options, maxSize, maxSize);
		// Must be reset, or the second decode would again return only bounds and no bitmap.
		options.inJustDecodeBounds = false;
		Bitmap sampledBitmap = BitmapFactory.decodeStream(imageStream, null, options);
		closeStream(imageStream);

		return sampledBitmap;
	}

	/**
	 * Closes a stream that may be null. A failed close is only printed.
	 */
	static void closeStream(Closeable stream) {
		if (stream == null) return;
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns nothing; it sets thumbnail, and leaves it unchanged when there is no path, the URI
	 * is skipped, the type is neither image nor video, or decoding yields null.
	 */
	public void getThumbnail(Context mContext) {
		if(filePath == null) return;
		if(filePath.toString().startsWith("content://com.google.android.apps.photos.content")) return;
		if (this.type == type_image) {
			Bitmap selectedImage = getSampledBitmap(mContext, filePath, THUMBSIZE);
			if(selectedImage != null) {
				// extractThumbnail center-crops to a 256x256 square; the sampled source is
				// recycled because only the crop is kept.
				this.thumbnail = ThumbnailUtils.extractThumbnail(selectedImage, THUMBSIZE, THUMBSIZE);
				selectedImage.recycle();
			}
		}
		else if (type == type_video) {

			MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
			try
			{
				mediaMetadataRetriever.setDataSource(mContext, filePath);
				// Asks for a frame near 100,000 microseconds (0.1 s); option 0 selects the nearest
				// sync frame at or before that time.
				Bitmap videoThumb = mediaMetadataRetriever.getFrameAtTime(1000 * 100, 0);
				// Released as soon as the frame is extracted, since the retriever is not needed to
				// crop it.
				mediaMetadataRetriever.release();
				if(videoThumb != null) {
					this.thumbnail = ThumbnailUtils.extractThumbnail(videoThumb, THUMBSIZE, THUMBSIZE);
					videoThumb.recycle();
				}
			}
			catch (Exception ex)
			{
				// On any failure the thumbnail keeps its previous value. The error is only logged,
				// and the retriever is released as on success.
				Log.d("DEBUG", "Exception= " + ex);
				try {
					mediaMetadataRetriever.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public String getMessage() {
		return this.messageText;
	}

	public void setMessage(String message) {
		this.messageText = message;
	}

	public boolean isMine() {
		return isMine;
	}

	public void setMine(boolean isMine) {
		this.isMine = isMine;
	}

	public void setPath(Uri filePath) {
		this.filePath = filePath;
	}

	public void setIsPhoto(boolean isPhoto) {
		this.type = type_image;
	}

	/**
	 * Returns only the hour and minute in the default locale; the date part is dropped.
	 */
	public String getTime() {
		Date dt = new Date(this.time);
		String formattedTime = timeFormat.format(dt);
		return formattedTime;
	}

	/**
	 * Wall-clock epoch milliseconds, used to stamp new items.
	 */
	public static Long getCurrentTime() {
		return Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * Reads filePath as a plain file system path, not a content URI. Returns null when no file
	 * exists there or it cannot be read whole.
	 */
	public byte[] getMediaFile() {
		byte[] byteArray = null;
		File mediaFile = new File(filePath.toString());
		if(mediaFile.exists()) {
			// The buffer is sized from the file length, and readFully must fill it exactly; a
			// short read throws EOFException, which yields null.
			byteArray = new byte[(int) mediaFile.length()];
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = new FileInputStream(mediaFile);
				new DataInputStream(fileInputStream).readFully(byteArray);
			} catch(Exception e) {
				e.printStackTrace();
				byteArray = null;
			}
			// Runs after both success and failure, so the stream is closed either way.
			closeStream(fileInputStream);
		}
		return byteArray;
	}

}
