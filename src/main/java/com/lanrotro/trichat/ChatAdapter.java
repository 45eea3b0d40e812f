/*
 * Renders a time-ordered list of chat messages as text, image, video, voice, status and block
 * rows, choosing bubble side and colour from who sent each message and that person's gender.
 * notifyDataSetChanged re-sorts the shared message list by time before each refresh, and image
 * thumbnails are fetched by a background task that triggers such a refresh when done. Voice rows
 * share one MediaPlayer: playStart toggles playback, and a runnable posted every 20 ms on
 * durationHandler copies the play position into the seekbar whose tag equals filePlayingNow.
 * Because rows are recycled while scrolling, getView moves that runnable and the pause button onto
 * whichever row currently shows the playing file.
 */
package com.lanrotro.trichat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

@SuppressLint("ResourceAsColor")
public class ChatAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<ChatMessage> mMessages;
    /**
     * The other participant's gender, set through setUser; compared with UsersItem.male to pick
     * the incoming bubble drawable.
     */
    private int user_gender;
    /**
     * Read once from default shared preferences with 0 as the fallback, so a later change to the
     * preference is not seen by this adapter.
     */
    private int myGender;
    /**
     * Path of the audio file that is playing; null once playback completes or fails.
     */
    String filePlayingNow;
    /**
     * Runnable for the current playback; its seekbar field is swapped by getView when the playing
     * file's row is recycled.
     */
    UpdateSeekBarTime timer;
    private String user_name;
    /**
     * At most one player exists; playStart releases the old one and creates a new one for every
     * start.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Button of the row playing now, reset to the play icon on stop or completion.
     */
    private ImageView playerButton;
    /**
     * Created with the adapter, so the seekbar runnable runs on that thread's looper, normally the
     * UI thread.
     */
    private Handler durationHandler = new Handler();

    public ChatAdapter(Context context, ArrayList<ChatMessage> messages) {
        mContext = context;
        mMessages = messages;
        myGender = PreferenceManager.getDefaultSharedPreferences(context).getInt("myGender", 0);
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null only for an empty list; any other out-of-range position still throws from
        // ArrayList.get.
        return mMessages.size() > 0 ? mMessages.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * getView reads these for incoming bubbles and for the typing and blocked-by-friend texts, so
     * call this before those rows are drawn.
     */
    public void setUser(int gender, String name) {
    	user_gender = gender;
    	user_name = name;
    }
    
    /**
     * Sorting here means every refresh, including the one after a thumbnail download, restores
     * time order in the caller's list.
     */
    @Override
    public void notifyDataSetChanged() {
        // sort by time
        Collections.sort(mMessages, new Comparator<ChatMessage>() {
            public int compare(ChatMessage one, ChatMessage other) {
            	
            	// A null time counts as 0, so untimed entries sort first; times null, 5, 3 come
            	// out as null, 3, 5, and Collections.sort is stable, so equal times keep their
            	// order.
            	long serverTime_one = 0;
            	if (one.time != null) 
            		serverTime_one = one.time;
            	
            	long serverTime_other = 0;
            	if (other.time != null) 
            		serverTime_other = other.time;
            	
            	// Comparing boxed values avoids the overflow that subtracting two large longs
            	// could cause.
            	return Long.valueOf(serverTime_one).compareTo(Long.valueOf(serverTime_other));
            }
        });
        
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The message type doubles as the view type, so ListView hands back only convertViews
        // built for the same type and the holder casts below match.
        ChatMessage message = (ChatMessage) getItem(position);
        return message.type;
    }

    @Override
    public int getViewTypeCount() {
        // ListView requires every value from getItemViewType to lie between 0 and this count minus
        // one, so message types must stay below 9.
        return 9;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        final ChatMessage message = (ChatMessage) getItem(position);
        // types: 0 text, 1 image, 2 audio, 3 video, 4 status, 5 and 8 chat blocked
        if (message.type == ChatMessage.type_image || message.type == ChatMessage.type_video) {
            final ImageHolder holder;
            if (convertView == null) {
                holder = new ImageHolder();
                rowView = LayoutInflater.from(mContext).inflate(R.layout.row_img, parent, false);
                holder.photo = (ImageView) rowView.findViewById(R.id.imgView);
                holder.play_icon = (ImageView) rowView.findViewById(R.id.play_icon);
                holder.root = (LinearLayout) rowView.findViewById(R.id.root);
                holder.time = (TextView) rowView.findViewById(R.id.time);
                holder.delivered = (ImageView) rowView.findViewById(R.id.delivered);
                rowView.setTag(holder);
            } else {
                holder = (ImageHolder) rowView.getTag();
            }
            
            // Image and video are different view types, so a row showing the play icon is only
            // ever recycled for another video.
            if (message.type == ChatMessage.type_video)
        		holder.play_icon.setVisibility(View.VISIBLE);
            
            // The thumbnail may still be missing here; the background task fills it in and
            // refreshes the list.
            holder.photo.setImageBitmap(message.thumbnail);
            
            // While the flag is false, each bind starts another download task; the task sets the
            // flag once getThumbnail returns.
            if (!message.thumbnail_downloaded) {
            	new DownloadAsyncTask().execute(message);
            }
            
            View.OnClickListener photoClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap builds a new full-screen dialog, so nothing from an earlier preview
                    // carries over.
                    final Dialog mediaDialog = new Dialog(mContext,
                            android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                    mediaDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    
                    if (message.type == ChatMessage.type_image) {
                    	// A null result means the file could not be loaded at the requested size;
                    	// the user sees a file-not-found alert and no preview opens.
                    	final Bitmap theImage = ChatMessage.getSampledBitmap(mContext, message.filePath, 1024);
                    	
                    	if (theImage == null) {
                        	AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
        					adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        						public void onClick(DialogInterface dialog, int which) {}
        					});
        				    adb.setMessage(mContext.getString(R.string.fileNotFound));
        					adb.show();
        					return;
                    	}
                                                
	                    mediaDialog.setContentView(R.layout.img_fullscreen);
	                    ImageView ivPreview = (ImageView) mediaDialog.findViewById(R.id.iv_preview_image);
	                    ivPreview.setImageBitmap(theImage);
	                    ivPreview.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								mediaDialog.dismiss();
								// The full-size bitmap is recycled on dismiss to free its memory,
								// since the dialog is the only place it is shown.
								if (theImage != null)
									theImage.recycle();
							}
						});
                    } 
                    else {
	                    mediaDialog.setContentView(R.layout.video_fullscreen);
                    	final VideoView videoView = (VideoView) mediaDialog.findViewById(R.id.videoView);
                    	videoView.setVideoPath(message.filePath.toString());
                    	// The video starts 10 ms in, and on completion it returns there with the
                    	// play button visible, so a second tap replays it.
                    	videoView.seekTo(10);
                    	
                    	final ImageView button_play = (ImageView) mediaDialog.findViewById(R.id.button_play);
                    	button_play.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								button_play.clearAnimation();
								button_play.setVisibility(View.INVISIBLE);
								videoView.start();
							}
						});

                    	videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								button_play.setVisibility(View.VISIBLE);
								videoView.seekTo(10);
							}
						});
                    }
                    	
                    mediaDialog.show();
                }
            };

            holder.photo.setOnClickListener(photoClick);

            // Fresh layout params on every bind keep gravity or margins from a recycled row's
            // earlier message from leaking into this one.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            if (message.isMine()) {

            	if (myGender == UsersItem.male)
	                holder.root.setBackgroundResource(R.drawable.mes_right_male);
            	else
	                holder.root.setBackgroundResource(R.drawable.mes_right_female);
            	            	
                lp.gravity = Gravity.RIGHT;
                // The delivered tick appears only when delivered equals 1; any other value hides
                // it.
                if (message.delivered == 1)
                	holder.delivered.setVisibility(View.VISIBLE);
                else
                	holder.delivered.setVisibility(View.INVISIBLE);
            } else {
            	if (user_gender == UsersItem.male)
            		holder.root.setBackgroundResource(R.drawable.mes_left_male);
            	else
            		holder.root.setBackgroundResource(R.drawable.mes_left_female);
                lp.gravity = Gravity.LEFT;
                holder.delivered.setVisibility(View.INVISIBLE);
            }
            holder.root.setLayoutParams(lp);
            holder.time.setText(message.getTime());
        }

        else if (message.type == ChatMessage.type_voice) {
            final AudioHolder holder;
            if (convertView == null) {
                holder = new AudioHolder();
                rowView = LayoutInflater.from(mContext).inflate(R.layout.row_voice, parent, false);
                holder.root = (LinearLayout) rowView.findViewById(R.id.root);
                holder.seekbar = (SeekBar) rowView.findViewById(R.id.progress_bar);
                holder.voice_play = (ImageView) rowView.findViewById(R.id.button_play);
                holder.time = (TextView) rowView.findViewById(R.id.time);
                holder.delivered = (ImageView) rowView.findViewById(R.id.delivered);
                rowView.setTag(holder);
            } else {
                holder = (AudioHolder) rowView.getTag();
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            if (message.isMine()) {

            	if (myGender == UsersItem.male)
	                holder.root.setBackgroundResource(R.drawable.mes_right_male);
            	else
	                holder.root.setBackgroundResource(R.drawable.mes_right_female);
            	
                lp.gravity = Gravity.RIGHT;
                // Leaves 60 pixels free on the opposite side so an outgoing bubble never spans the
                // full width; incoming rows mirror this with rightMargin.
                lp.leftMargin = 60;
                
                // Outgoing and incoming bars get different progress drawables, set on every bind
                // because the bar may have been used for the other side.
                holder.seekbar.setProgressDrawable(ContextCompat.getDrawable(mContext, R.drawable.seek_progress_right));

                if (message.delivered == 1)
                	holder.delivered.setVisibility(View.VISIBLE);
                else
                	holder.delivered.setVisibility(View.INVISIBLE);
            } else {
            	if (user_gender == UsersItem.male)
            		holder.root.setBackgroundResource(R.drawable.mes_left_male);
            	else
            		holder.root.setBackgroundResource(R.drawable.mes_left_female);
            	
                lp.gravity = Gravity.LEFT;
                lp.rightMargin = 60;
                
                holder.seekbar.setProgressDrawable(ContextCompat.getDrawable(mContext, R.drawable.seek_progress_left));
                
                holder.delivered.setVisibility(View.INVISIBLE);
            }
            holder.root.setLayoutParams(lp);
            holder.time.setText(message.getTime());
            
            // A row recycled from another message starts at 0 with the play icon; if it now shows
            // the file playing (or paused), it takes the seekbar updates and the button.
            if (!message.filePath.toString().equals(holder.seekbar.getTag())) {
                holder.seekbar.setTag(message.filePath.toString());
                holder.seekbar.setProgress(0);
                holder.voice_play.setImageResource(R.drawable.message_play);
                if (timer != null && message.filePath.toString().equals(filePlayingNow)) {
                    timer.seekbar = holder.seekbar;
                    playerButton = holder.voice_play;
                    // A paused player keeps the play icon just set, so a tap resumes instead of
                    // stopping.
                    if (mediaPlayer.isPlaying())
                        playerButton.setImageResource(R.drawable.message_pause);
                }
            }
            
    		// Re-attached on every bind so the listener points at this row's current message,
    		// seekbar and button rather than a recycled row's earlier message.
    		holder.voice_play.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {	
					playStart(message.filePath.toString(), holder.seekbar, holder.voice_play);	
				}
			});
        } 
        
        else if (message.type == ChatMessage.type_message) {
            final TextHolder holder;
            if (convertView == null) {
                holder = new TextHolder();
                rowView = LayoutInflater.from(mContext).inflate(R.layout.row_sms, parent, false);
                holder.root = (LinearLayout) rowView.findViewById(R.id.root);
                holder.message = (EmojiconTextView) rowView.findViewById(R.id.message_text);
                holder.time = (TextView) rowView.findViewById(R.id.time);
                holder.delivered = (ImageView) rowView.findViewById(R.id.delivered);
                rowView.setTag(holder);
            } else {
                holder = (TextHolder) rowView.getTag();
            }

            holder.message.setText(message.getMessage());

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            if (message.isMine()) {
            	if (myGender == UsersItem.male)
            		holder.root.setBackgroundResource(R.drawable.mes_right_male);
            	else
	                holder.root.setBackgroundResource(R.drawable.mes_right_female);
            	           	
                lp.gravity = Gravity.RIGHT;
                // Text rows use a 70-pixel side margin instead of 60, with the same mirrored
                // layout as voice rows.
                lp.leftMargin = 70;
                if (message.delivered == 1)
                	holder.delivered.setVisibility(View.VISIBLE);
                else
                	holder.delivered.setVisibility(View.INVISIBLE);
            } else {
            	if (user_gender == UsersItem.male)
            		holder.root.setBackgroundResource(R.drawable.mes_left_male);
            	else
            		holder.root.setBackgroundResource(R.drawable.mes_left_female);
            	
                lp.gravity = Gravity.LEFT;
                lp.rightMargin = 70;
                
                holder.delivered.setVisibility(View.INVISIBLE);
            }
            holder.root.setLayoutParams(lp);
            holder.time.setText(message.getTime());
        }
        
        else if (message.type == ChatMessage.type_status) {
        	
        	// Status rows inflate a fresh view on every bind and ignore convertView, since several
        	// layouts share this view type.
        	if (message.status_type == ChatMessage.status_downloadPrevMessages) {
        		
        	    rowView = LayoutInflater.from(mContext).inflate(R.layout.download_prev_messages_row, parent, false);
        	    
        	    final LinearLayout downloadPrevMessages = (LinearLayout) rowView.findViewById(R.id.downloadPrevMessages);
        	    
        	    downloadPrevMessages.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// Removing the row and re-sorting first makes index 0 the earliest
						// remaining entry, so the loop finds the oldest real message and passes
						// its time to the activity; if only status rows remain, nothing is loaded.
						// mContext must be a ChatActivity or the cast throws.
						mMessages.remove(message);
						notifyDataSetChanged();
						
						ChatActivity activityClass = (ChatActivity) mContext;
						
						for (int i=0;i<mMessages.size();i++)
						{
			                if (mMessages.get(i).type == ChatMessage.type_image || mMessages.get(i).type == ChatMessage.type_message 
			                		|| mMessages.get(i).type == ChatMessage.type_video || mMessages.get(i).type == ChatMessage.type_voice) {
			                	activityClass.loadMessagesFromDatabase(mMessages.get(i).time);
			        	        break;
			                }
						}
					}
				});
        		
        	} else if (message.status_type == ChatMessage.status_dateSeparator) {
        	     
        	    rowView = LayoutInflater.from(mContext).inflate(R.layout.separator_date, parent, false);
        	    
        	    TextView separatorText = (TextView) rowView.findViewById(R.id.dateSeparatorText);
        		// Uppercased with the device locale, so letter casing follows the user's language
        		// rules.
        		separatorText.setText(message.messageText.toUpperCase(Locale.getDefault()));
        	    
        	} else if (message.status_type == ChatMessage.status_newMessagesSeparator) {
        	
        	    rowView = LayoutInflater.from(mContext).inflate(R.layout.separator_new_messages, parent, false);

        	    TextView separatorText = (TextView) rowView.findViewById(R.id.newMessagesSeparatorText);
        		separatorText.setText(message.messageText.toUpperCase(Locale.getDefault()));
        	    
        	} else if (message.status_type == ChatMessage.status_userTyping) {
        	
        	    rowView = LayoutInflater.from(mContext).inflate(R.layout.separator_typing, parent, false);
        	    
        	    TextView separatorText = (TextView) rowView.findViewById(R.id.typingText);
        		// The localized template gets the other user's name through String.format.
        		separatorText.setText(String.format(mContext.getResources().getString(R.string.userTyping), user_name));
        	    
        	} else if (message.status_type == ChatMessage.status_userDisconnected) {
        	
        	    rowView = LayoutInflater.from(mContext).inflate(R.layout.separator_status, parent, false);
        	    ((TextView) rowView.findViewById(R.id.statusText)).setText(R.string.userDisconnected);	    
        	}
        }
        
        else if (message.type == ChatMessage.type_blockUser || message.type == ChatMessage.type_blockUserAndClaim) {     	
        	Log.d("DEBUG", "status_chatBlockedByMe = " + message.type);
	   	    rowView = LayoutInflater.from(mContext).inflate(R.layout.separator_status, parent, false);
	        TextView blockText = (TextView) rowView.findViewById(R.id.statusText);

	        // The sender side decides which text shows: a fixed blocked-by-me string, or a
	        // template filled with the other user's name.
	        if (message.isMine)
	           	blockText.setText(mContext.getResources().getString(R.string.dialog_blocked_by_me).toUpperCase(Locale.getDefault()));
	        else
	        	blockText.setText(String.format(mContext.getResources().getString(R.string.dialog_blocked_by_friend), user_name).toUpperCase(Locale.getDefault()));
        } 
        
        else
        	Log.d("DEBUG", "wrong message type!!!");
       
        return rowView;
    }
    
    private static class ImageHolder {
        ImageView photo;
        ImageView play_icon;
        LinearLayout root;
        TextView time;
        ImageView delivered;
    }

    private static class AudioHolder {
        SeekBar seekbar;
        ImageView voice_play;
        LinearLayout root;
        TextView time;
        ImageView delivered;
    }

    private static class TextHolder {
        EmojiconTextView message;
        LinearLayout root;
        TextView time;
        ImageView delivered;
    }
       
    /**
     * Loads a thumbnail off the UI thread; only the first message passed to execute is handled.
     */
    private class DownloadAsyncTask extends AsyncTask<ChatMessage, Void, Void> {
    	
        @Override
        protected Void doInBackground(ChatMessage... params) {
        	ChatMessage message = params[0];
        	// The flag is set only after getThumbnail returns, so a bind during the download
        	// starts another task.
        	message.getThumbnail(mContext);
        	message.thumbnail_downloaded = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	// Runs on the UI thread and goes through the sorting override, so the list is
        	// re-sorted as well as redrawn.
        	notifyDataSetChanged();
        }
    }
    
    /**
     * Acts as a toggle. If a file is playing it is stopped; a tap on the same file ends there as a
     * pause, while a tap on another file recurses, finds the player no longer playing, and starts
     * the new one. Otherwise the old player is released and a new one set up, resuming from the
     * seekbar's progress: with progress 40 and a 50,000 ms clip, each percent is 500 ms, so
     * playback seeks to 20,000 ms.
     */
    public void playStart(final String filePath, final SeekBar seekbar, ImageView button) {
    	
    	if (mediaPlayer !=null && mediaPlayer.isPlaying()) {	
    		playStop();
    		
    		if (filePlayingNow != null && !filePlayingNow.equals(filePath))
    			playStart(filePath, seekbar, button);
    		
    	} else {	
    		try {
    			releasePlayer();
    			mediaPlayer = new MediaPlayer();

    			playerButton = button;
    			
    			// The pause icon is shown before preparing; the catch block below restores the
    			// play icon if setup fails.
    			playerButton.setImageResource(R.drawable.message_pause);
    			
    			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    				public void onCompletion(MediaPlayer arg0) {
    					// On natural end the timer stops, the playing bar returns to 0 and
    					// filePlayingNow is cleared so no row treats this file as active.
    					durationHandler.removeCallbacks(timer);
    					timer.seekbar.setProgress(0);
    					playerButton.setImageResource(R.drawable.message_play);
    					filePlayingNow = null;
    				}
    			});
    			
    			// Set before setDataSource so the catch block can clear it when setting the data
    			// source or preparing throws.
    			filePlayingNow = filePath;
    			
    			mediaPlayer.setDataSource(filePath);
    			// Synchronous prepare blocks the calling thread until the file is ready, which the
    			// duration read on the next line depends on.
    			mediaPlayer.prepare();

    			int duration  = mediaPlayer.getDuration();
    			// milliseconds per 1% of the duration
    			int amoungToupdate = duration/100;

    			// if current seekbar's progress isn't 0
    			if (seekbar.getProgress() > 0) {
    				// resume playback from the seekbar's position
    				int startFrom = seekbar.getProgress()*amoungToupdate;
    				mediaPlayer.seekTo(startFrom);
    			}

    			// A new runnable replaces the old one; removeCallbacks in playStop and on
    			// completion only removes the runnable held in timer at that moment.
    			timer = new UpdateSeekBarTime(seekbar, amoungToupdate);

    			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
    				@Override
    				public void onPrepared(MediaPlayer mp) {
    					mp.start();
    					// Seekbar polling starts 20 ms after playback begins, from the prepared
    					// callback registered just above.
    					durationHandler.postDelayed(timer, 20);
    				}
    			});
    		} catch (Exception e) {
    			e.printStackTrace();
    			// Nothing plays: the button and the state say so.
    			button.setImageResource(R.drawable.message_play);
    			filePlayingNow = null;
    		}
    	}
    }
    
    /**
     * Stops but does not release the player and leaves filePlayingNow set, so the seekbar keeps
     * its progress for a resume and getView still recognizes the stopped file's row.
     */
    public void playStop() {
    	if(mediaPlayer != null) {
            mediaPlayer.stop();
            playerButton.setImageResource(R.drawable.message_play);
            durationHandler.removeCallbacks(timer);
    	}
    }
    
	/**
	 * Nulling the field after release keeps later null checks from calling into a released player.
	 */
	private void releasePlayer() {
        if (mediaPlayer != null) {
        	mediaPlayer.release();
        	mediaPlayer = null;
        }
    }
	
	/**
	 * Polls the player every 20 ms and writes its position on a 0 to 100 scale into the bar,
	 * reposting itself until removed from durationHandler.
	 */
	private class UpdateSeekBarTime implements Runnable {
		int amoungToupdate;
		SeekBar seekbar;
		public UpdateSeekBarTime(SeekBar seekbar, int amoungToupdate) {
			this.amoungToupdate = amoungToupdate;
			this.seekbar = seekbar;
		}
		@Override
		public void run() {
			int timeElapsed = 0;
			// With amoungToupdate 450 (a 45,000 ms clip), position 22,600 ms gives progress 50;
			// clips under 100 ms give amoungToupdate 0, and the guard keeps progress at 0 instead
			// of dividing by zero.
			if (mediaPlayer.getCurrentPosition() > 0 && amoungToupdate > 0) {
				timeElapsed = mediaPlayer.getCurrentPosition()/amoungToupdate;
			}
			// Capped at 100 because the integer step rounds down, so the position can run past 100
			// steps near the end.
			if (timeElapsed > 100) {
				timeElapsed = 100;
			}
			// Only while the bar's row still shows the playing file.
			if (seekbar.getTag().equals(filePlayingNow))
				seekbar.setProgress(timeElapsed);
			durationHandler.postDelayed(this, 20);
		}
	}
}
