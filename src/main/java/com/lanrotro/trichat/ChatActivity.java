/*
 * Runs a one-to-one chat screen for the peer whose id, name, gender, unread count, block status
 * and avatar path arrive as intent extras. On start it loads stored messages on a background task
 * into the messages list that ChatAdapter shows. Outgoing text, voice, image, video and block
 * messages are appended to that list, stored through mDatabaseHelper.addMessage, and handed by id
 * to the bound Connection_service. Local broadcasts feed incoming messages, delivery receipts,
 * online status, typing and block changes back into the same list. Service calls share one
 * pattern: use appContext.myService when appContext.bound is set, otherwise bind and make the call
 * in onServiceConnected. onResume starts polling the peer's status every 20 seconds; onPause stops
 * it, reports the last message id and marks the chat read.
 */
package com.lanrotro.trichat;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import eu.janmuller.android.simplecropimage.CropImage;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ChatActivity extends AppCompatActivity implements AddChoice.AddChoiceListener {
    /**
     * These request codes serve both startActivityForResult and requestPermissions.
     * PICK_PHOTO_FROM_CAMERA and PICK_VIDEO_FROM_CAMERA are used for both kinds of request, so a
     * granted camera permission in onRequestPermissionsResult can go straight on to the capture.
     */
    public static final int PICK_PHOTO_FROM_GALLARY = 1;
    public static final int PICK_PHOTO_FROM_CAMERA = 2;
    public static final int PICK_VIDEO_FROM_GALLARY = 4;
    public static final int PICK_VIDEO_FROM_CAMERA = 3;
    public static final int REQUEST_ACCOUNT_MANAGER = 6;
    public static final int REQUEST_CODE_CROP_IMAGE = 5;
    public static final int PERMISSION_REQUEST_CODE = 7;
    public static final int REQUEST_RECORD_AUDIO = 8;
    /**
     * Bounding size in pixels for sampling and resizing images before they are sent or cropped; it
     * is passed as both the width and height limit.
     */
    static final int imgSize = 1024;
    /**
     * A gallery video longer than this many bytes is refused with a toast; 20480000 / 1024 = 20000
     * KiB.
     */
    static final int max_file_size = 20480000;

    private RelativeLayout inputPannel;

    private ImageView sendBtn;
    private ImageView addBtn;
    private SlideButton slideButton;
    private LinearLayout garbage_line;
    private TextView timerText;

    /**
     * Set by the text watcher when it sends typing true. typingStatus clears it after
     * TYPING_DELAY, and addOutMessage clears it without sending.
     */
    private boolean isTyping = false;
    /**
     * Milliseconds without an edit before typing false is sent to the peer.
     */
    public static int TYPING_DELAY = 3000;
    Handler typingHandler = new Handler();
    private Runnable typingStatus;


    Intent intent;
    TriChat appContext;

    private ListView myList;
    private ArrayList<ChatMessage> messages;
    private ChatAdapter adapter;
    private EmojiconEditText emojiconEditText;
    private ImageView emojiButton;
    /**
     * Holds the database id of the latest outgoing message, or the id of the latest incoming one
     * from the receiver. A deferred sendMessage in onServiceConnected reads this field at connect
     * time, not at the time of the call.
     */
    private long lastMessageId;
    private TextView statusText;
    private int user_id;
    private String user_name;
    private int user_gender;
    /**
     * Starts from the "unreaded_Messages" extra and sets the size of the "N new messages"
     * separator; it drops to 0 once that separator is removed.
     */
    private int unreadedMessages = 0;
    private String avatarPath;
    private String audioFilePath;
    private String mCurrentPhotoPath;
    private File mCurrentPhotoFile = null;
    private String tempAvatarPath;
    /**
     * Item id of the "set avatar" context entry. It equals the number of standard entries, so it
     * never collides with their ids 0..n-1.
     */
    private int avatarMenuIndex;
    /**
     * Created anew by each startGetUserInfo call and shut down in onPause.
     */
    private ScheduledExecutorService statusScheduler;
    /**
     * Set only when onResume had to bind the service itself, so onPause unbinds only that binding.
     */
    private ServiceConnection statusConnection;

    Bitmap newbitmap;
    ByteArrayOutputStream baos;
    byte[] imageInByte;
    Bitmap bitmap;
    /**
     * Static so the static recordStart, recordStop and releaseRecorder can share one recorder
     * across instances.
     */
    public static MediaRecorder mediaRecorder = null;
    public static MediaPlayer mediaPlayer = null;
    ChatMessage newMessage;
    /**
     * Becomes false when the record press had to ask for the microphone permission; the stop that
     * follows then creates no voice message.
     */
    boolean recordGranted = true;
    private long startTime = 0L;
    Handler timerHandler = new Handler();
    /**
     * Shows the time elapsed since startTime as mm:ss, for example 75300 ms gives 75 s, so minutes
     * 1 and seconds 15, shown as "01:15". It posts itself again until stopRecord or onPause
     * removes it.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            long millis = System.currentTimeMillis() - startTime;
            int seconds = (int) (millis / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;

            timerText.setText(String.format("%02d:%02d", minutes, seconds));

            timerHandler.postDelayed(this, 0);
        }
    };

    /**
     * One receiver is registered for five actions. Each branch acts only when the broadcast's peer
     * id equals user_id, so events for other chats are logged or ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(PacketDecoder.INTENT_NEW_INC_MESSAGE)) {
                long message_id = intent.getLongExtra("message_id", 0);
                int from_id = intent.getIntExtra("from_id", 0);
                if (from_id == user_id) {
                    // The broadcast carries only the id, so the full message is read back from the
                    // database.
                    addIncMessage(Connection_service.appContext.mDatabaseHelper.getMessage(message_id));
                    lastMessageId = message_id;
                } else {
                    Log.d("DEBUG", "from_id= " + from_id);
                    Log.d("DEBUG", "user_id= " + user_id);
                }
            } else if (intent.getAction().equals(PacketDecoder.INTENT_MESSAGE_DELIVERED)) {
                int to_id = intent.getIntExtra("to_id", 0);
                long message_id = intent.getLongExtra("message_id", 0);
                if (user_id == to_id) {
                    setDeliveredStatus(message_id);
                }
            } else if (intent.getAction().equals(PacketDecoder.INTENT_SET_USER_STATUS)) {
                long userID = intent.getLongExtra("user_id", 0);
                int isOnline = intent.getIntExtra("isOnline", 0);
                long lastVisitDate = intent.getLongExtra("lastVisitDate", 0);
                Log.d("DEBUG", "INTENT_SET_USER_STATUS= " + userID);
                if (userID == user_id) {
                    setUserStatus(isOnline, lastVisitDate);
                }
            } else if (intent.getAction().equals(PacketDecoder.INTENT_INC_BLOCK_USER)) {
                int userID = intent.getIntExtra("userID", 0);
                int blockType = intent.getIntExtra("blockType", 0);
                if (userID == user_id) {
                    // The peer-side block notice is added only on a change away from unblocked, so
                    // repeated block broadcasts do not stack notices.
                    if (blockType != UsersItem.unblocked && userBlockStatus == UsersItem.unblocked) {
                        Log.d("DEBUG", "add block message ");
                        messages.add(new ChatMessage(ChatMessage.type_blockUser, false, user_id, "", ChatMessage.offlineMessage));
                        adapter.notifyDataSetChanged();
                    }
                    // Runs even when the status is unchanged; it also shows or hides the input
                    // panel to match.
                    changeUserBlockStatus(blockType);
                }
            } else if (intent.getAction().equals(PacketDecoder.INTENT_USER_TYPING)) {
                int from_id = intent.getIntExtra("from_id", 0);
                boolean isTyping = intent.getBooleanExtra("isTyping", false);
                if (from_id == user_id) {
                    setTyping(isTyping);
                }
            } else {
                Log.d("DEBUG", "chat BroadcastReceiver ");
            }
        }
    };
    /**
     * Holds a UsersItem block constant. It starts from the intent, is written back into the intent
     * in onSaveInstanceState, and is reread in onResume.
     */
    private int userBlockStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the AsyncTask class on the main thread before loadMessagesFromDatabase uses it;
        // any error is swallowed.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }
        appContext = (TriChat) getApplicationContext();
        // This explicit intent is reused by every bindService call here. It is bound with flags 0,
        // so binding does not create the service if it is not running.
        intent = new Intent(appContext, Connection_service.class);
        setContentView(R.layout.activity_chat);

        user_id = getIntent().getIntExtra("user_id", 0);
        user_name = getIntent().getStringExtra("user_name");
        user_gender = getIntent().getIntExtra("user_gender", 0);
        unreadedMessages = getIntent().getIntExtra("unreaded_Messages", 0);
        userBlockStatus = getIntent().getIntExtra("user_block_status", 0);
        avatarPath = getIntent().getStringExtra("user_avatar_path");
        Log.d("DEBUG", "oncreate chat user_id=" + user_id);
        Log.d("DEBUG", "oncreate chat user_name=" + user_name);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar);
        // The custom view's Toolbar parent gets zero insets so the custom bar spans the full
        // width.
        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setContentInsetsAbsolute(0, 0);
        TextView textViewTitle = (TextView) findViewById(R.id.title);
        textViewTitle.setText(user_name);
        statusText = (TextView) findViewById(R.id.title_small);
        RelativeLayout actionBarLayout = (RelativeLayout) findViewById(R.id.action_bar_layout);
        // Tapping the title bar closes the chat.
        actionBarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        messages = new ArrayList<ChatMessage>();
        // "0" and "1" are treated as no custom avatar. avatarPath must be non-null here, or equals
        // throws.
        if (!avatarPath.equals("0") && !avatarPath.equals("1")) {
            addUserAvatar(avatarPath);
        }
        // The adapter wraps this same list, so every change to messages below is followed by
        // notifyDataSetChanged.
        adapter = new ChatAdapter(this, messages);
        adapter.setUser(user_gender, user_name);
        myList = (ListView) findViewById(R.id.listMessages);
        myList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // A long press on a row builds its menu in onCreateContextMenu.
        registerForContextMenu(myList);
        // Each call adds one action to the same receiver object; onDestroy removes all five with a
        // single unregisterReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(PacketDecoder.INTENT_NEW_INC_MESSAGE));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(PacketDecoder.INTENT_USER_TYPING));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(PacketDecoder.INTENT_MESSAGE_DELIVERED));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(PacketDecoder.INTENT_SET_USER_STATUS));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(PacketDecoder.INTENT_INC_BLOCK_USER));
        // A start time of 0 marks the first load, which makes onPostExecute scroll to the unread
        // separator instead of the first loaded item.
        loadMessagesFromDatabase(0);
        addBtn = (ImageView) findViewById(R.id.add_btn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addChoice();
            }
        });
        emojiconEditText = (EmojiconEditText) findViewById(R.id.emojicon_edit_text);
        // Fires TYPING_DELAY after the last edit, clears isTyping and sends typing false, binding
        // first if the service is not bound.
        typingStatus = new Runnable() {
            @Override
            public void run() {
                isTyping = false;
                if (appContext.bound) {
                    appContext.myService.sendTypingStatus(isTyping, user_id);
                } else {
                    // appContext.serviceConnection is application-wide, so this assignment
                    // replaces whatever connection was stored there last.
                    appContext.serviceConnection = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName className, IBinder binder) {
                            appContext.bound = true;
                            appContext.myService = ((Connection_service.MyBinder) binder).getService();
                            appContext.myService.sendTypingStatus(isTyping, user_id);
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName className) {
                            appContext.bound = false;
                        }
                    };
                    appContext.bindService(intent, appContext.serviceConnection, 0);
                }
            }
        };
        View rootView = findViewById(R.id.root_view);
        rootView.setBackgroundResource(R.drawable.backrepeat_offline);
        emojiButton = (ImageView) findViewById(R.id.emoji_btn);

        // The popup is anchored to rootView; the listeners below keep the emoji button icon and
        // the soft keyboard in step with it.
        final EmojiconsPopup popup = new EmojiconsPopup(rootView, this);

        //Will automatically set size according to the soft keyboard size
        popup.setSizeForSoftKeyboard();

        //On emoji clicked, add it to edittext
        popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                // Appends at the end of the text, not at the cursor.
                emojiconEditText.append(emojicon.getEmoji());
            }
        });
        //On backspace clicked, emulate the KEYCODE_DEL key event
        popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // A single ACTION_DOWN of KEYCODE_DEL deletes one character before the cursor, as
                // the soft keyboard's backspace does.
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                emojiconEditText.dispatchKeyEvent(event);
            }
        });
        //If the emoji popup is dismissed, change emojiButton to smiley icon
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                changeEmojiKeyboardIcon(emojiButton, R.drawable.btn_smile);
            }
        });

        //If the text keyboard closes, also dismiss the emoji popup
        popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

            @Override
            public void onKeyboardOpen(int keyBoardHeight) {

            }

            @Override
            public void onKeyboardClose() {
                if (popup.isShowing())
                    popup.dismiss();
            }
        });

        //Toggle the emoji popup
        emojiButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A tap opens the popup and shows the keyboard icon; a tap while it is open
                // dismisses it, and the dismiss listener restores the smiley icon.
                if (!popup.isShowing()) {

                    //If keyboard is visible, simply show the emoji popup
                    if (popup.isKeyBoardOpen()) {
                        popup.showAtBottom();
                        changeEmojiKeyboardIcon(emojiButton, R.drawable.ic_action_keyboard);
                    }

                    //else, open the text keyboard first and immediately after that show the emoji popup
                    else {
                        emojiconEditText.setFocusableInTouchMode(true);
                        emojiconEditText.requestFocus();
                        popup.showAtBottomPending();
                        final InputMethodManager inputMethodManager = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(emojiconEditText, InputMethodManager.SHOW_IMPLICIT);
                        changeEmojiKeyboardIcon(emojiButton, R.drawable.ic_action_keyboard);
                    }
                } else {
                    popup.dismiss();
                }
            }
        });
        // Empty text swaps in the voice slide button and non-empty text the send button. The first
        // edit of a burst sends typing true once, and every edit restarts the countdown of
        // typingStatus.
        emojiconEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable txt) {
                if (txt.length() == 0) {
                    setBtnVoice();
                } else {
                    setBtnSMS();
                    if (!isTyping) {
                        isTyping = true;
                        if (appContext.bound) {
                            appContext.myService.sendTypingStatus(isTyping, user_id);
                        } else {
                            appContext.serviceConnection = new ServiceConnection() {
                                @Override
                                public void onServiceConnected(ComponentName className, IBinder binder) {
                                    appContext.bound = true;
                                    appContext.myService = ((Connection_service.MyBinder) binder).getService();
                                    appContext.myService.sendTypingStatus(isTyping, user_id);
                                }

                                @Override
                                public void onServiceDisconnected(ComponentName className) {
                                    Log.d("DEBUG", "SearchActivity onServiceDisconnected");
                                    appContext.bound = false;
                                }
                            };
                            appContext.bindService(intent, appContext.serviceConnection, 0);
                        }
                    }
                    // Removing before posting makes a debounce: edits at 0 ms and 2000 ms send
                    // typing false at 5000 ms, not at 3000 ms.
                    typingHandler.removeCallbacks(typingStatus);
                    typingHandler.postDelayed(typingStatus, TYPING_DELAY);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        sendBtn = (ImageView) findViewById(R.id.sendBTN);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed text is sent only when non-empty, but the field is cleared either way,
                // so whitespace-only input just vanishes.
                String newMessage = emojiconEditText.getText().toString().trim();
                if (newMessage.length() > 0) {
                    sendText(newMessage);
                }
                emojiconEditText.setText("");
            }
        });
        slideButton = (SlideButton) findViewById(R.id.slideButton);
        // SlideButton reports gestures as actions; start and stop come as a pair around one press.
        slideButton.setSlideButtonListener(new SlideButtonListener() {
            @Override
            public void handleSlide(int action) {
                switch (action) {
                    case SlideButton.ACTION_START_RECORD:
                        // Without the permission this press only asks for it and records nothing.
                        // recordGranted stays false so the matching stop makes no message, and the
                        // user has to press again after granting.
                        if (PermissionChecker.checkSelfPermission(ChatActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            recordGranted = false;
                            ActivityCompat.requestPermissions(ChatActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
                        } else {
                            recordGranted = true;
                            startRecord();
                        }
                        break;
                    case SlideButton.ACTION_STOP_RECORD:
                        stopRecord(recordGranted);
                        break;
                    case SlideButton.ACTION_DELETE_RECORD:
                        deleteRecord();
                        break;
                    case SlideButton.ACTION_SHORT_PRESS:
                        shortPressAlert();
                        break;
                }
            }
        });
        // The field starts empty, so the voice button is shown first.
        setBtnVoice();
        garbage_line = (LinearLayout) findViewById(R.id.garbage_line);
        timerText = (TextView) findViewById(R.id.timerText);
        inputPannel = (RelativeLayout) findViewById(R.id.inputPannel);
        Log.d("DEBUG", "oncreate userBlockStatus=" + userBlockStatus);
        // Any block status other than unblocked, in either direction, hides the whole input panel.
        if (userBlockStatus != UsersItem.unblocked) {
            hideInputPannel();
        }

    }

    /**
     * Creates a single-thread scheduler that asks the service for the peer's status at once and
     * then every 20 seconds. It dereferences appContext.myService, so callers start it only after
     * the service is bound.
     */
    private void startGetUserInfo() {

        statusScheduler = Executors.newSingleThreadScheduledExecutor();
        statusScheduler.scheduleAtFixedRate
                (new Runnable() {
                    public void run() {
                        appContext.myService.getStatusFromServer(user_id);
                    }
                }, 0, 20, TimeUnit.SECONDS);
    }


    /**
     * The database read runs in doInBackground, while the list is built in onPostExecute on the
     * main thread. Each item is inserted at index 0, so messages ends up in the reverse of the
     * items order: items [C, B, A] become [A, B, C].
     */
    public void loadMessagesFromDatabase(final long startFromTime) {
        AsyncTask<String, Integer, List<ChatMessage>> loader = new AsyncTask<String, Integer, List<ChatMessage>>() {
            @Override
            protected List<ChatMessage> doInBackground(String... params) {
                List<ChatMessage> items = appContext.mDatabaseHelper.getAllMessages(user_id, startFromTime, ChatMessage.offlineMessage, true);
                return items;
            }

            @Override
            protected void onPostExecute(List<ChatMessage> items) {
                // Stays true only while no loaded item is a text, image, video or voice message.
                boolean getOldMessages = true;
                ChatMessage first_message = null;
                int countUnreadedMessages = 0;
                Log.d("DEBUG", "onPostExecute userBlockStatus=" + userBlockStatus);
                // A block notice goes in at index 0 before the items. Since every item is then
                // also inserted at 0, the notice ends up as the last row, which is where
                // changeUserBlockStatus looks for it.
                if (userBlockStatus == UsersItem.blockedByMe) {
                    messages.add(0, new ChatMessage(ChatMessage.type_blockUser, true, user_id, "", ChatMessage.offlineMessage));
                    adapter.notifyDataSetChanged();
                } else if (userBlockStatus == UsersItem.blockedByMeAndClaim) {
                    messages.add(0, new ChatMessage(ChatMessage.type_blockUserAndClaim, true, user_id, "", ChatMessage.offlineMessage));
                    adapter.notifyDataSetChanged();
                } else if (userBlockStatus == UsersItem.blockedByFriend) {
                    messages.add(0, new ChatMessage(ChatMessage.type_blockUser, false, user_id, "", ChatMessage.offlineMessage));
                    adapter.notifyDataSetChanged();
                }

                // Old messages are requested only when the chat has no real messages yet
                for (ChatMessage item : items) {
                    if (item.type == ChatMessage.type_message || item.type == ChatMessage.type_image
                            || item.type == ChatMessage.type_video || item.type == ChatMessage.type_voice) {
                        getOldMessages = false;
                        break;
                    }
                }
                // Within this branch getOldMessages is true, so the download marker decides. A
                // non-zero marker keeps the status row, while zero drops the row and asks the
                // service for the old messages instead.
                for (ChatMessage item : items) {
                    if (item.type == ChatMessage.type_status && item.status_type == ChatMessage.status_downloadPrevMessages && getOldMessages) {
                        if (!getOldMessages
                                || Connection_service.appContext.mDatabaseHelper.getOldMessagesDownloadedMarker(user_id) != 0) {
                            messages.add(0, item);
                        } else {
                            if (appContext.bound) {
                                appContext.myService.getOldMessagesFromServer(user_id);
                            } else {
                                appContext.serviceConnection = new ServiceConnection() {
                                    @Override
                                    public void onServiceConnected(ComponentName className, IBinder binder) {
                                        appContext.bound = true;
                                        appContext.myService = ((Connection_service.MyBinder) binder).getService();
                                        appContext.myService.getOldMessagesFromServer(user_id);
                                    }

                                    @Override
                                    public void onServiceDisconnected(ComponentName className) {
                                        appContext.bound = false;
                                    }
                                };
                                appContext.bindService(intent, appContext.serviceConnection, 0);
                            }
                        }
                    } else {
                        // Every other item, including status rows once real messages exist, is
                        // shown as is.
                        messages.add(0, item);
                    }
                    adapter.notifyDataSetChanged();
                    // Date separators are worked out for every item except the old-messages status
                    // row.
                    if (item.status_type != ChatMessage.status_downloadPrevMessages) {
                        setDateSeparator(item);
                    }
                    // An incoming item with delivered == 0 counts as unread. When the count
                    // reaches unreadedMessages, for example the third such item with
                    // unreadedMessages 3, the separator text becomes "3" plus the plural string; a
                    // count of 1 uses the singular.
                    if (!item.isMine & item.delivered == 0) {
                        first_message = item;
                        countUnreadedMessages++;
                        if (countUnreadedMessages == unreadedMessages) {
                            String newMessagesSeparatorText;
                            if (unreadedMessages == 1) {
                                newMessagesSeparatorText = unreadedMessages + " " + getResources().getString(R.string.new_message);
                            } else {
                                newMessagesSeparatorText = unreadedMessages + " " + getResources().getString(R.string.new_messages);
                            }
                            // The separator takes item.time - 1 and is appended at the end of
                            // messages, not at index 0 like the items.
                            ChatMessage newMessagesSeparator = new ChatMessage(true, ChatMessage.status_newMessagesSeparator, newMessagesSeparatorText, user_id, true, item.time - 1);
                            // first_message is the target of the first scroll: the separator if
                            // one was made, otherwise the last unread item met.
                            first_message = newMessagesSeparator;
                            messages.add(newMessagesSeparator);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                // On the first load with an unread target, the list scrolls there; otherwise it
                // scrolls to where items.get(0) landed. Nothing scrolls when the query returned no
                // rows.
                if (items.size() > 0) {
                    if (startFromTime == 0 && first_message != null) {
                        myList.setSelection(messages.indexOf(first_message));
                    } else {
                        myList.setSelection(messages.indexOf(items.get(0)));
                    }
                }

            }
        };
        loader.execute();

    }


    /**
     * Pins the current orientation so a rotation during recording or camera capture does not
     * recreate the activity; unlockOrientation hands control back to the sensor and user settings.
     */
    private void lockOrientation() {
        if (super.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void unlockOrientation() {
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * The order matters: the text panel gives way to the trash line, the path is built from the
     * current second, and startTime is set before the timer's first run so it shows 00:00.
     */
    private void startRecord() {
        Log.d("DEBUG", "startRecord ");
        hideTextPanel();
        lockOrientation();
        audioFilePath = getMediaFilePath(ChatMessage.type_voice);
        ChatActivity.recordStart(audioFilePath);
        startTime = System.currentTimeMillis();
        timerHandler.postDelayed(timerRunnable, 0);

    }

    /**
     * The panel, timer and orientation are restored on every stop. A voice message is made only
     * when the recorder stopped cleanly and createMessage is true.
     */
    private void stopRecord(boolean createMessage) {
        Log.d("DEBUG", "stopRecord: " + createMessage);
        showTextPanel();
        timerHandler.removeCallbacks(timerRunnable);
        timerText.setText("00:00");
        unlockOrientation();
        if (ChatActivity.recordStop() && createMessage) {
            // The voice message points at the file recordStart wrote.
            newMessage = new ChatMessage(ChatMessage.type_voice, Uri.fromFile(new File(audioFilePath)), true, user_id, ChatMessage.offlineMessage);
            addOutMessage(newMessage);
        }

    }

    /**
     * Plays the trash sound, resets the slider, and stops without making a message.
     */
    private void deleteRecord() {
        Log.d("DEBUG", "deleteRecord ");
        TriChat.playSound(TriChat.soundTrash);
        slideButton.setProgress(0);
        stopRecord(false);
    }

    private void shortPressAlert() {
        Toast.makeText(this, getResources().getString(R.string.recordPressHint), Toast.LENGTH_SHORT).show();
    }

    /**
     * Swaps the text controls for the garbage line while recording; showTextPanel undoes exactly
     * these four changes.
     */
    private void hideTextPanel() {
        emojiconEditText.setVisibility(View.INVISIBLE);
        emojiButton.setVisibility(View.INVISIBLE);
        addBtn.setVisibility(View.INVISIBLE);
        garbage_line.setVisibility(View.VISIBLE);
    }

    private void showTextPanel() {
        emojiconEditText.setVisibility(View.VISIBLE);
        emojiButton.setVisibility(View.VISIBLE);
        addBtn.setVisibility(View.VISIBLE);
        garbage_line.setVisibility(View.INVISIBLE);
    }

    /**
     * setBtnVoice and setBtnSMS are exact opposites, so one of the send button and the slide
     * button is visible at a time.
     */
    public void setBtnVoice() {
        sendBtn.setVisibility(View.INVISIBLE);
        slideButton.setVisibility(View.VISIBLE);
    }

    public void setBtnSMS() {
        sendBtn.setVisibility(View.VISIBLE);
        slideButton.setVisibility(View.INVISIBLE);
    }

    public static void changeEmojiKeyboardIcon(ImageView iconToBeChanged, int drawableResourceId) {
        iconToBeChanged.setImageResource(drawableResourceId);
    }

    /**
     * Wraps the text as a type_message ChatMessage stamped with ChatMessage.getCurrentTime() and
     * sends it through addOutMessage.
     */
    public void sendText(String newMessage) {
        addOutMessage(new ChatMessage(newMessage, true, user_id, 0L, ChatMessage.type_message, null, null, ChatMessage.getCurrentTime(), 0, ChatMessage.offlineMessage, 0L));
    }

    /**
     * Ends any typing state locally, without sending false. It shows the message unless it is an
     * unblock type, removes the unread separator, stores the message to get its id, and sends that
     * id through the service.
     */
    void addOutMessage(ChatMessage m) {
        hideKeyboard();
        typingHandler.removeCallbacks(typingStatus);
        isTyping = false;
        boolean lastTypingMessage = false;
        if (messages.size() > 0) {
            ChatMessage lastMessage = messages.get(messages.size() - 1);
            if (lastMessage.status_type == ChatMessage.status_userTyping) {
                lastTypingMessage = true;
            }
        }
        if (m.type != ChatMessage.type_unBlockUser && m.type != ChatMessage.type_unBlockUserAndClaim) {
            // When the last row is the peer's typing row, the new message goes just before it so
            // the typing row stays at the bottom.
            if (lastTypingMessage) {
                messages.add(messages.size() - 1, m);
            } else {
                messages.add(m);
            }
            myList.setSelection(messages.size());
            adapter.notifyDataSetChanged();
            // The message must already be in messages here, because setDateSeparator finds it with
            // indexOf.
            setDateSeparator(m);
        }
        deleteNewMessagesSeparator();
        // The id comes from the database insert, so the message is stored before the service is
        // asked to send it.
        lastMessageId = appContext.mDatabaseHelper.addMessage(m);
        Log.d("DEBUG", "lastMessageId= " + lastMessageId);
        if (appContext.bound) {
            appContext.myService.sendMessage(lastMessageId);
        } else {
            appContext.serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    Log.d("DEBUG", "addOutMessage onServiceConnected");
                    appContext.bound = true;
                    appContext.myService = ((Connection_service.MyBinder) binder).getService();
                    appContext.myService.sendMessage(lastMessageId);
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    Log.d("DEBUG", "addOutMessage onServiceDisconnected");
                    appContext.bound = false;
                }
            };
            appContext.bindService(intent, appContext.serviceConnection, 0);
        }
        TriChat.playSound(TriChat.soundOutMessage);

    }

    /**
     * Drops the peer's typing row first, then appends and scrolls. Status and unblock rows get no
     * date separator, and an open unread separator is removed since the chat is being read live.
     */
    void addIncMessage(ChatMessage m) {
        Log.d("DEBUG", "addIncMessage ");
        setTyping(false);
        messages.add(m);
        myList.setSelection(messages.size());
        adapter.notifyDataSetChanged();
        if (m.type != ChatMessage.type_status && m.type != ChatMessage.type_unBlockUser && m.type != ChatMessage.type_unBlockUserAndClaim) {
            setDateSeparator(m);
        }
        if (unreadedMessages > 0) {
            deleteNewMessagesSeparator();
        }
        TriChat.playSound(TriChat.soundIncMessage);
    }

    /**
     * Inserts or adjusts a date separator around m, which must already be in messages; if it is
     * absent, indexOf gives -1 and the else branch reads index -2. Days are compared with
     * getDateFromTimestamp, one value per calendar day. A new separator is appended to
     * the end of the list with time m.time - 1, for example 5000 becomes 4999, so its time sorts
     * just before its message.
     */
    private void setDateSeparator(ChatMessage m) {
        int index = messages.indexOf(m);
        // A first row gets a separator if it is the only row. Otherwise the row after it decides:
        // a same-day separator there just has its time moved to m.time - 1, and anything else adds
        // a new one.
        if (index == 0) {
            if (messages.size() == 1) {
                String dateSeparator = getDateSeparator(m.time);
                messages.add(new ChatMessage(true, ChatMessage.status_dateSeparator, dateSeparator.toUpperCase(Locale.getDefault()), 0, true, m.time - 1));
            } else if (messages.size() > 1) {
                ChatMessage nextMessage = messages.get(index + 1);
                if (getDateFromTimestamp(m.time) == getDateFromTimestamp(nextMessage.time) && nextMessage.status_type == ChatMessage.status_dateSeparator) {
                    nextMessage.time = m.time - 1;
                } else {
                    String dateSeparator = getDateSeparator(m.time);
                    messages.add(new ChatMessage(true, ChatMessage.status_dateSeparator, dateSeparator.toUpperCase(Locale.getDefault()), 0, true, m.time - 1));
                }
            }
        } else if (index == messages.size() - 1) {
            ChatMessage prevMessage = messages.get(index - 1);
            if (getDateFromTimestamp(m.time) != getDateFromTimestamp(prevMessage.time)) {
                String dateSeparator = getDateSeparator(m.time);
                messages.add(new ChatMessage(true, ChatMessage.status_dateSeparator, dateSeparator.toUpperCase(Locale.getDefault()), 0, true, m.time - 1));
            }
        } else {
            ChatMessage prevMessage = messages.get(index - 1);
            if (getDateFromTimestamp(m.time) != getDateFromTimestamp(prevMessage.time)) {
                String dateSeparator = getDateSeparator(m.time);
                messages.add(new ChatMessage(true, ChatMessage.status_dateSeparator, dateSeparator.toUpperCase(Locale.getDefault()), 0, true, m.time - 1));
            }
            ChatMessage nextMessage = messages.get(index + 1);
            if (getDateFromTimestamp(m.time) == getDateFromTimestamp(nextMessage.time) && nextMessage.status_type == ChatMessage.status_dateSeparator) {
                nextMessage.time = m.time - 1;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the day as year * 1000 + day of the year, read in the device's default time zone;
     * Locale.US affects week rules, not the time zone.
     */
    public static long getDateFromTimestamp(Long time) {
        Calendar smsTime = Calendar.getInstance(Locale.US);
        smsTime.setTimeInMillis(time);
        return smsTime.get(Calendar.YEAR) * 1000L + smsTime.get(Calendar.DAY_OF_YEAR);

    }

    /**
     * Names the day relative to now. The same year and month with an equal day of month gives the
     * "today" string and a day of month one less gives "yesterday"; the rest of the current year
     * uses "d MMMM", and earlier years "dd MMMM yyyy".
     */
    public String getDateSeparator(long dateLong) {
        Calendar smsTime = Calendar.getInstance(Locale.US);
        smsTime.setTimeInMillis(dateLong);
        Calendar now = Calendar.getInstance(Locale.US);
        if (now.get(Calendar.YEAR) == smsTime.get(Calendar.YEAR)) {
            if (now.get(Calendar.MONTH) == smsTime.get(Calendar.MONTH)) {
                if (now.get(Calendar.DATE) == smsTime.get(Calendar.DATE)) {
                    return getResources().getString(R.string.today);
                } else if (now.get(Calendar.DATE) - smsTime.get(Calendar.DATE) == 1) {
                    return getResources().getString(R.string.yesterday);
                } else {
                    return DateFormat.format("d MMMM", smsTime).toString();
                }
            } else {
                return DateFormat.format("d MMMM", smsTime).toString();
            }
        } else {
            return DateFormat.format("dd MMMM yyyy", smsTime).toString();
        }
    }

    /**
     * Scans from the newest row back and marks the first row with that id as delivered. If no row
     * matches, the list is left as is.
     */
    void setDeliveredStatus(long message_id) {
        for (int i = messages.size(); i > 0; i--) {
            ChatMessage item = messages.get(i - 1);
            if (item.messageId == message_id) {
                item.delivered = 1;
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * INVISIBLE, not GONE, so the panel keeps its space in the layout.
     */
    public void hideInputPannel() {
        inputPannel.setVisibility(RelativeLayout.INVISIBLE);
    }

    public void showInputPannel() {
        inputPannel.setVisibility(RelativeLayout.VISIBLE);
    }

    /**
     * Hiding needs a window token, which the field has only once it is attached to a window;
     * before that nothing happens.
     */
    public void hideKeyboard() {
        if (this.getSystemService(Context.INPUT_METHOD_SERVICE) != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (emojiconEditText.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(emojiconEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Removes the typing row nearest the end, if any, and appends a fresh one stamped with the
     * current time when isTyping is true.
     */
    public void setTyping(boolean isTyping) {
        Log.d("DEBUG", "setTyping: " + isTyping);
        for (int i = messages.size(); i > 0; i--) {
            if (messages.get(i - 1).status_type == ChatMessage.status_userTyping) {
                messages.remove(messages.get(i - 1));
                break;
            }
        }
        if (isTyping) {
            ChatMessage typing = new ChatMessage(true, ChatMessage.status_userTyping, "", user_id, false, ChatMessage.getCurrentTime());
            messages.add(typing);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Online status 1 shows the online string; any other value shows a "was ... at ..." line built
     * from lastVisitDate.
     */
    private void setUserStatus(int isOnline, long lastVisitDate) {
        String statusMessage;
        if (isOnline == 1) {
            statusMessage = getResources().getString(R.string.online);
        } else {
            statusMessage = getStatusText(lastVisitDate);
        }
        statusText.setText(statusMessage);
    }

    /**
     * Builds the was-string, a day part and the at-string with the 1-24 hour "kk:mm". Today and
     * yesterday need the same year and month; otherwise the current year shows "dd MMMM" and
     * earlier years "dd MMMM yyyy".
     */
    private String getStatusText(long lastVisitDate) {

        String statusText = getResources().getString(R.string.was);
        Calendar statusTime = Calendar.getInstance(Locale.US);
        statusTime.setTimeInMillis(lastVisitDate);
        Calendar now = Calendar.getInstance(Locale.US);
        boolean sameMonth = now.get(Calendar.YEAR) == statusTime.get(Calendar.YEAR)
                && now.get(Calendar.MONTH) == statusTime.get(Calendar.MONTH);
        if (sameMonth && now.get(Calendar.DATE) == statusTime.get(Calendar.DATE)) {
            statusText += " " + getResources().getString(R.string.today);
        } else if (sameMonth && now.get(Calendar.DATE) - statusTime.get(Calendar.DATE) == 1) {
            statusText += " " + getString(R.string.yesterday);
        } else if (now.get(Calendar.YEAR) == statusTime.get(Calendar.YEAR)) {
            statusText += " " + DateFormat.format("dd MMMM", statusTime).toString();
        } else {
            statusText += " " + DateFormat.format("dd MMMM yyyy", statusTime).toString();
        }
        statusText += " " + getResources().getString(R.string.at) + " " + DateFormat.format("kk:mm", statusTime).toString();

        return statusText;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_actions, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Block is offered only while unblocked, and unblock only while blocked by this user with
        // or without the claim. When the peer blocked this user, both items are hidden.
        MenuItem block_item = menu.findItem(R.id.action_block_dialog);
        MenuItem unblock_item = menu.findItem(R.id.action_unblock_dialog);
        if (userBlockStatus == UsersItem.blockedByMe | userBlockStatus == UsersItem.blockedByMeAndClaim) {
            block_item.setVisible(false);
            unblock_item.setVisible(true);
        } else if (userBlockStatus == UsersItem.unblocked) {
            block_item.setVisible(true);
            unblock_item.setVisible(false);
        } else {
            block_item.setVisible(false);
            unblock_item.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_block_dialog:
                blockDialog();
                return true;
            case R.id.action_unblock_dialog:
                unBlockDialog();
                return true;
            case R.id.action_settings:
                openSettings();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Announces the new block status for this peer as a local broadcast with extras "userID" and
     * "blockType".
     */
    private void intent_setBlockUser(int blockType) {
        Intent intent = new Intent(PacketDecoder.INTENT_OUT_BLOCK_USER);
        intent.putExtra("userID", user_id);
        intent.putExtra("blockType", blockType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * On unblock, a trailing block notice (type 5 or 8) is removed; an empty list has none.
     */
    private void changeUserBlockStatus(int status) {
        userBlockStatus = status;
        Log.d("DEBUG", "==changeUserBlockStatus= " + userBlockStatus);
        if (userBlockStatus == UsersItem.unblocked) {
            showInputPannel();
            int lastMessageType = messages.isEmpty() ? 0 : messages.get(messages.size() - 1).type;
            if (lastMessageType == ChatMessage.type_blockUser || lastMessageType == ChatMessage.type_blockUserAndClaim) {
                messages.remove(messages.size() - 1);
                adapter.notifyDataSetChanged();
            }
        } else {
            hideInputPannel();
        }
    }

    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * The plain checkbox of the shared layout is always hidden here. The claim checkbox shows only
     * when an incoming non-status row exists.
     */
    public void blockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View checkBoxView = View.inflate(this, R.layout.alert_dialog_block_checkbox, null);
        CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
        final CheckBox checkBoxClaim = (CheckBox) checkBoxView.findViewById(R.id.checkboxClaim);
        checkBox.setVisibility(View.GONE);

        if (!isIncomingMessagesPresented()) {
            checkBoxClaim.setVisibility(View.GONE);
        }
        builder.setView(checkBoxView);
        builder.setTitle(String.format(getString(R.string.blockDialogTitle), user_name));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                int messageType = ChatMessage.type_blockUser;
                int newUserStatus = UsersItem.blockedByMe;
                if (checkBoxClaim.isChecked()) {
                    messageType = ChatMessage.type_blockUserAndClaim;
                    newUserStatus = UsersItem.blockedByMeAndClaim;
                }
                // The status is changed in memory, then saved to the database, then broadcast, and
                // then the block notice is sent as a message.
                changeUserBlockStatus(newUserStatus);
                appContext.mDatabaseHelper.setUserStatus(user_id, userBlockStatus);
                intent_setBlockUser(userBlockStatus);
                // A block type is not one of the excluded unblock types, so addOutMessage also
                // shows it as the last row.
                addOutMessage(new ChatMessage(messageType, true, user_id, "", ChatMessage.offlineMessage));
                // User clicked OK button
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // User cancelled the dialog
            }
        });
        builder.show();
    }

    /**
     * Expects a non-empty messages list, since it reads the last row.
     */
    public void unBlockDialog() {
        // Read before changeUserBlockStatus removes the trailing block notice: a notice made with
        // the claim leads to the claim form of the unblock message.
        int lastMessageType = messages.get(messages.size() - 1).type;
        int outMessageType = ChatMessage.type_unBlockUser;
        if (lastMessageType == ChatMessage.type_blockUserAndClaim) {
            outMessageType = ChatMessage.type_unBlockUserAndClaim;
        }
        Log.d("DEBUG", "outMessageType= " + outMessageType);
        // addOutMessage stores and sends the unblock message without adding it to the list.
        addOutMessage(new ChatMessage(outMessageType, true, user_id, null, ChatMessage.offlineMessage));
        changeUserBlockStatus(UsersItem.unblocked);
        appContext.mDatabaseHelper.setUserStatus(user_id, userBlockStatus);
        intent_setBlockUser(userBlockStatus);
    }

    /**
     * The choice made in the AddChoice dialog comes back through onAddChoice.
     */
    public void addChoice() {
        DialogFragment addChoiceScreen = new AddChoice();
        addChoiceScreen.show(getSupportFragmentManager(), "Choice");
    }

    /**
     * Photo item 0 picks from the gallery and item 1 uses the camera after the camera permission.
     * Video item 1 needs both camera and microphone. After the microphone request,
     * onRequestPermissionsResult starts no capture, so the user picks again.
     */
    @Override
    public void onAddChoice(String choice) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (choice) {
            case AddChoice.ButtonPhoto:
                Log.d("DEBUG", "AddChoice.ButtonPhoto ");
                builder.setTitle(R.string.button_photo)
                        .setItems(R.array.photoOpt, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    Intent intent = new Intent(Intent.ACTION_PICK);
                                    intent.setType("image/*");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivityForResult(intent, PICK_PHOTO_FROM_GALLARY);
                                } else if (which == 1) {
                                    if (PermissionChecker.checkSelfPermission(ChatActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(ChatActivity.this, new String[]{Manifest.permission.CAMERA}, PICK_PHOTO_FROM_CAMERA);
                                    } else {
                                        Capture_image();
                                    }
                                }
                            }
                        });
                builder.show();
                break;
            case AddChoice.ButtonVideo:
                Log.d("DEBUG", "AddChoice.ButtonVideo ");
                builder.setTitle(R.string.button_video)
                        .setItems(R.array.videoOpt, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    Intent intent = new Intent(Intent.ACTION_PICK);
                                    intent.setType("video/*");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivityForResult(intent, PICK_VIDEO_FROM_GALLARY);
                                } else if (which == 1) {
                                    if (PermissionChecker.checkSelfPermission(ChatActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(ChatActivity.this, new String[]{Manifest.permission.CAMERA}, PICK_VIDEO_FROM_CAMERA);


                                    } else if (PermissionChecker.checkSelfPermission(ChatActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(ChatActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);


                                    } else {
                                        Capture_video();
                                    }
                                }
                            }
                        });
                builder.show();
                break;
        }
    }

    /**
     * Does nothing when no app can handle ACTION_IMAGE_CAPTURE. Otherwise the camera writes into a
     * new file in imageFolder given as EXTRA_OUTPUT, and the orientation stays locked until
     * onActivityResult.
     */
    private void Capture_image() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            try {
                mCurrentPhotoFile = createImageFile();
                mCurrentPhotoPath = mCurrentPhotoFile.getAbsolutePath();

            } catch (IOException e) {
                // Error occurred while creating the File
                e.printStackTrace();
            }
            // Continue only if the File was successfully created
            Log.d("DEBUG", "mCurrentPhotoFile: " + mCurrentPhotoFile);
            if (mCurrentPhotoPath != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurrentPhotoFile));
                lockOrientation();
                startActivityForResult(intent, PICK_PHOTO_FROM_CAMERA);
            }
        }
    }

    /**
     * The in-app capture screen returns the recorded file's path in the "video_path" extra.
     */
    private void Capture_video() {
        Intent intent = new Intent(this, VideoCaptureActivity.class);
        startActivityForResult(intent, PICK_VIDEO_FROM_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        Uri selectedImageUri;
        long size;
        // Only RESULT_OK and RESULT_CANCELED are handled; a result from the settings screen
        // matches no case and does nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICK_PHOTO_FROM_GALLARY:
                    selectedImageUri = returnedIntent.getData();
                    Log.d("DEBUG", "selectedImageUri: " + selectedImageUri);
                    // A Uri whose path is a real file is sent as is. Any other Uri, such as a
                    // content Uri, is first copied into imageFolder as a resized JPEG.
                    File file = new File(selectedImageUri.getPath());
                    if (!file.exists()) {
                        Log.d("DEBUG", "selectedImageUri startWith: " + selectedImageUri);
                        // getMediaFilePath returns only the bare "IMG_" name for images, so the
                        // folder and ".jpg" are added here.
                        String path = appContext.imageFolder.toString() + File.separator + getMediaFilePath(ChatMessage.type_image) + ".jpg";
                        try {
                            Bitmap bitmap = ChatMessage.getSampledBitmap(this, selectedImageUri, imgSize);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap = getResizedBitmap(bitmap, imgSize);
                            // The bitmap is sampled and then resized to at most imgSize on its
                            // longer side before JPEG quality 75 is written.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                            FileOutputStream fos = new FileOutputStream(path);
                            fos.write(stream.toByteArray());
                            bitmap.recycle();
                            fos.close();
                            selectedImageUri = Uri.fromFile(new File(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed copy leaves a null Uri, so no message is sent.
                            selectedImageUri = null;
                        }
                    }
                    if (selectedImageUri != null) {
                        ChatMessage newMessage = new ChatMessage(ChatMessage.type_image, selectedImageUri, true, user_id, ChatMessage.offlineMessage);
                        newMessage.getThumbnail(this);
                        addOutMessage(newMessage);
                    }
                    break;
                case PICK_PHOTO_FROM_CAMERA:
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    AssetFileDescriptor fileDescriptor = null;
                    try {
                        // The file made for EXTRA_OUTPUT is preferred; onRestoreInstanceState
                        // rebuilds it if the activity was recreated while the camera ran.
                        if (mCurrentPhotoFile != null) {
                            Log.d("DEBUG", "****mCurrentPhotoFile!=null");
                            fileDescriptor = this.getContentResolver().openAssetFileDescriptor(Uri.fromFile(mCurrentPhotoFile), "r");
                        } else {
                            Uri picUri = returnedIntent.getData();
                            if (picUri != null) {
                                fileDescriptor = this.getContentResolver().openAssetFileDescriptor(picUri, "r");
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Nothing to open: no photo is sent.
                    if (fileDescriptor == null) {
                        unlockOrientation();
                        break;
                    }
                    // The first decode reads only the bounds into options, so
                    // calculateInSampleSize can choose a sample size before the real decode.
                    BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
                    options.inSampleSize = calculateInSampleSize(options, imgSize, imgSize);
                    options.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
                    try {
                        fileDescriptor.close();
                        // The sampled JPEG overwrites the camera's full-size file, so the message
                        // and the gallery scan both see the smaller image.
                        FileOutputStream fOut = new FileOutputStream(mCurrentPhotoFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fOut);
                        fOut.flush();
                        fOut.close();
                        bitmap.recycle();
                        newMessage = new ChatMessage(ChatMessage.type_image, Uri.fromFile(mCurrentPhotoFile), true, user_id, ChatMessage.offlineMessage);
                        newMessage.getThumbnail(this);
                        addOutMessage(newMessage);
                        scanFileInGallery(mCurrentPhotoPath, false, this);
                        unlockOrientation();
                    } catch (Exception e) {
                        e.printStackTrace();
                        unlockOrientation();
                    }
                    break;
                case PICK_VIDEO_FROM_CAMERA:
                    // Uses the file path from VideoCaptureActivity and scans it into the gallery.
                    String video_path = returnedIntent.getStringExtra("video_path");
                    newMessage = new ChatMessage(ChatMessage.type_video, Uri.fromFile(new File(video_path)), true, user_id, ChatMessage.offlineMessage);
                    newMessage.getThumbnail(this);
                    addOutMessage(newMessage);
                    scanFileInGallery(video_path, false, this);
                    break;

                case PICK_VIDEO_FROM_GALLARY:
                    selectedImageUri = returnedIntent.getData();
                    size = 0;
                    try {
                        AssetFileDescriptor video = this.getContentResolver().openAssetFileDescriptor(selectedImageUri, "r");
                        // The length is in bytes and stays 0 when the descriptor cannot be opened.
                        size = video.getLength();
                        video.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Log.d("DEBUG", "size: " + size);
                    // For example, 20480001 bytes is refused, while exactly 20480000 passes.
                    if (size <= max_file_size) {
                        newMessage = new ChatMessage(ChatMessage.type_video, selectedImageUri, true, user_id, ChatMessage.offlineMessage);
                        newMessage.getThumbnail(this);
                        addOutMessage(newMessage);
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.toBigVideoFile), Toast.LENGTH_SHORT).show();
                    }

                    break;
                case REQUEST_CODE_CROP_IMAGE:
                    Log.d("DEBUG", "REQUEST_CODE_CROP_IMAGE=");
                    try {
                        // startCropImage set tempAvatarPath and avatarPath; the cropped temp file
                        // is copied over this peer's avatar file, shown, and saved as its path.
                        InputStream is = new FileInputStream(tempAvatarPath);
                        FileOutputStream fos = new FileOutputStream(avatarPath);
                        copyStream(is, fos);
                        is.close();
                        fos.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    addUserAvatar(avatarPath);
                    appContext.mDatabaseHelper.setUserAvatarPath(user_id, avatarPath);
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            switch (requestCode) {
                case PICK_PHOTO_FROM_CAMERA:
                    // Deletes the empty file that was created for EXTRA_OUTPUT before the camera
                    // was cancelled, and lets the screen turn again.
                    if (mCurrentPhotoPath != null) {
                        File f = new File(mCurrentPhotoPath);
                        if (f.exists()) {
                            f.delete();
                        }
                        unlockOrientation();
                        break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For the two camera codes the permission is checked again, and the capture proceeds on a
        // grant. For the microphone a grant only closes the flow, and a refusal shows the settings
        // dialog.
        switch (requestCode) {
            case PICK_PHOTO_FROM_CAMERA:
                Log.d("DEBUG", "REQUEST_CAMERA_PHOTO");
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("DEBUG", "PERMISSION_GRANTED: " + grantResults[0]);
                    if (PermissionChecker.checkSelfPermission(ChatActivity.this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                        Capture_image();
                    } else {
                        Log.d("DEBUG", "oh no not granded");
                        alertNoPermission(PICK_PHOTO_FROM_CAMERA);
                    }
                } else {
                    Log.d("DEBUG", "PERMISSION_NOT_GRANTED");
                    alertNoPermission(PICK_PHOTO_FROM_CAMERA);
                }
                break;
            case PICK_VIDEO_FROM_CAMERA:
                Log.d("DEBUG", "REQUEST_CAMERA_VIDEO");
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("DEBUG", "PERMISSION_GRANTED: " + grantResults[0]);
                    if (PermissionChecker.checkSelfPermission(ChatActivity.this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                        Capture_video();
                    } else {
                        Log.d("DEBUG", "oh no not granded");
                        alertNoPermission(PICK_VIDEO_FROM_CAMERA);
                    }
                } else {
                    Log.d("DEBUG", "PERMISSION_NOT_GRANTED");
                    alertNoPermission(PICK_VIDEO_FROM_CAMERA);
                }
                break;
            case REQUEST_RECORD_AUDIO:
                Log.d("DEBUG", "REQUEST_RECORD_AUDIO");
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("DEBUG", "PERMISSION_GRANTED: " + grantResults[0]);
                    if (PermissionChecker.checkSelfPermission(ChatActivity.this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                        alertNoPermission(REQUEST_RECORD_AUDIO);
                    }
                } else {
                    Log.d("DEBUG", "PERMISSION_NOT_GRANTED");
                    alertNoPermission(REQUEST_RECORD_AUDIO);
                }
                break;
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside; OK opens the app settings and Cancel just
     * closes it. The microphone code picks the audio text, and any other code the camera text.
     */
    public void alertNoPermission(int requestCode) {
        AlertDialog.Builder permissionDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setTitle(R.string.noPermissionsDialogTitle)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openApplicationSettings();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        if (requestCode == REQUEST_RECORD_AUDIO) {
            permissionDialog.setMessage(R.string.noPermissionsRecordAudioDialogText);
        } else {
            permissionDialog.setMessage(R.string.noPermissionsCameraDialogText);
        }
        permissionDialog.show();
    }

    /**
     * Opens the system details screen for this package. onActivityResult has no case for
     * PERMISSION_REQUEST_CODE, so returning does nothing more.
     */
    public void openApplicationSettings() {
        Intent appSettingsIntent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(appSettingsIntent, PERMISSION_REQUEST_CODE);
    }

    /**
     * A path that does not decode leaves the avatar view unchanged. The size is 43 dp in pixels,
     * for example 43 * 2.0 + 0.5 = 86.5, which becomes 86 at density 2.0.
     */
    private void addUserAvatar(String avatarPath) {
        bitmap = BitmapFactory.decodeFile(avatarPath);
        if (bitmap != null) {

            ImageView image = (ImageView) findViewById(R.id.avatar);
            ViewGroup.LayoutParams params = image.getLayoutParams();
            final float scale = this.getResources().getDisplayMetrics().density;
            int pixels = (int) (43 * scale + 0.5f);
            params.width = pixels;
            params.height = pixels;
            image.setLayoutParams(params);
            image.setImageBitmap(UsersItemsListAdapter.getRoundedBitmap(bitmap));

        }
    }

    /**
     * File.createTempFile puts a unique number between the "IMG_" prefix and ".jpg", so two
     * captures in the same second still get separate files. It throws IOException if imageFolder
     * cannot take the file.
     */
    public static File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = getMediaFilePath(ChatMessage.type_image);
        File storageDir = Connection_service.appContext.imageFolder;
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    /**
     * Names carry a "yyyyMMdd_HHmmss" stamp in the default locale. Voice and video return full
     * paths in their folders, image returns only the bare name, and any other type returns "".
     */
    public static String getMediaFilePath(int type) {
        String filePath = "";
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        switch (type) {
            case ChatMessage.type_image:
                filePath = "IMG_" + timeStamp;
                break;
            case ChatMessage.type_voice:
                filePath = Connection_service.appContext.voiseFolder.toString() + File.separator + "AUD_" + timeStamp + ".3gpp";
                break;
            case ChatMessage.type_video:
                filePath = Connection_service.appContext.videoFolder.toString() + File.separator + "VID_" + timeStamp + ".mp4";
                break;
        }
        return filePath;
    }

    /**
     * Keeps the aspect ratio while fitting the longer side to maxSize. For example 3000x2000 gives
     * ratio 1.5, so 1024x682, and 2000x3000 gives 682x1024. A smaller image keeps its size but
     * still goes through createScaledBitmap.
     */
    public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (width > maxSize || height > maxSize) {
            float bitmapRatio = (float) width / (float) height;
            if (bitmapRatio > 1) {
                width = maxSize;
                height = (int) (width / bitmapRatio);
            } else {
                height = maxSize;
                width = (int) (height * bitmapRatio);
            }
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Needs options already filled by a bounds-only decode. For example 4000x3000 with 1024 limits
     * halves to 2000 and 1500; both exceed 1024 at sample 1, which doubles to 2, and at 2 the
     * height gives 750, so the result is 2. An image of 1000x800 stays at 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = height / 2;
            final int widthRatio = width / 2;

            // Calculate the largest power of 2 that keeps both halved
            // dimensions larger than the requested height and width.

            while (heightRatio / inSampleSize > reqHeight && widthRatio / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /***
     * Context menu on messages list items
     *****************************************************************/
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Status rows get no menu. Other rows get the array's entries with ids 0..n-1, and image
        // rows also get set-avatar with id n.
        ListView list = (ListView) v;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        final ChatMessage message = (ChatMessage) list.getItemAtPosition(position);
        if (message.type != ChatMessage.type_status) {
            String[] menuItems = getResources().getStringArray(R.array.context_menu_chat);
            for (int i = 0; i < menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
            avatarMenuIndex = menuItems.length;
            if (message.type == ChatMessage.type_image) {
                menu.add(Menu.NONE, avatarMenuIndex, avatarMenuIndex, R.string.setAvatar);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int position = info.position;
        int menuItemIndex = item.getItemId();
        // Id 0 is delete; the checkbox asking whether to delete the media file is added only for
        // image, video and voice rows.
        if (menuItemIndex == 0) {
            int messageType = messages.get(position).type;
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            View checkBoxView = View.inflate(this, R.layout.alert_dialog_checkbox, null);
            final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
            if (messageType == ChatMessage.type_image
                    || messageType == ChatMessage.type_video
                    || messageType == ChatMessage.type_voice) {
                adb.setView(checkBoxView);
            }
            adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    deleteMessage(position, checkBox.isChecked());
                    // User clicked OK button
                }
            });
            adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // User cancelled the dialog
                }
            });
            adb.setMessage(this.getString(R.string.deleteMessageDialog));
            adb.show();
        } else if (menuItemIndex == avatarMenuIndex) {
            // Cropping starts only if the image file is still on disk.
            File file = new File(messages.get(position).filePath.getPath());
            if (file.exists()) {
                startCropImage(messages.get(position).filePath);
            }
        }
        return true;
    }

    /**
     * Only sets the two paths and creates no files: a per-peer "Avatar_<id>.jpg" and one temp file
     * name shared by all peers, both in incImageFolder.
     */
    private void createTempAvatarFile(int user_id) throws IOException {
        String avatarFileName = "Avatar_" + user_id + ".jpg";
        String tempAvatarFileName = "Avatar_tmp.jpg";
        File storageDir = Connection_service.appContext.incImageFolder;
        avatarPath = storageDir.toString() + File.separator + avatarFileName;
        tempAvatarPath = storageDir.toString() + File.separator + tempAvatarFileName;
    }

    /**
     * Writes a downsampled JPEG of the image to the temp path and opens the crop screen on it with
     * a 2:2, that is square, aspect. The crop screen is opened even when writing failed.
     */
    private void startCropImage(Uri imageUri) {
        try {
            createTempAvatarFile(user_id);
            Bitmap bitmap = ChatMessage.getSampledBitmap(this, imageUri, imgSize);
            bitmap = getResizedBitmap(bitmap, imgSize);
            FileOutputStream fos = new FileOutputStream(tempAvatarPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(ChatActivity.this, CropImage.class);
        intent.putExtra("image-path", tempAvatarPath);
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 2);
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; it does not close either stream, so the
     * caller has to.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    public void deleteMessage(int position, boolean deleteMediaFiles) {
        // The file is removed from disk and from the media store only when the row has a path and
        // the user ticked the checkbox.
        if (messages.get(position).filePath != null & deleteMediaFiles) {
            String filePath = messages.get(position).filePath.getPath();
            File file = new File(filePath);
            scanFileInGallery(filePath, true, this);
            file.delete();
        }
        long mesID = messages.get(position).messageId;
        // When the row being deleted holds lastMessageId, the id moves to the row above; this does
        // not happen for positions 0 and 1.
        if (mesID == lastMessageId && position > 1) {
            lastMessageId = messages.get(position - 1).messageId;
        }
        Connection_service.appContext.mDatabaseHelper.deleteMessage(mesID);
        messages.remove(position);
        adapter.notifyDataSetChanged();
    }

    /**
     * scanFile works asynchronously. With isDelete set, the callback deletes the media store entry
     * it found; a null Uri means no entry and nothing is deleted.
     */
    public static void scanFileInGallery(String path, final boolean isDelete, Context context) {
        final Context cont = context;
        try {
            MediaScannerConnection.scanFile(context, new String[]{path}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            if (isDelete && uri != null) {
                                cont.getApplicationContext().getContentResolver().delete(uri, null, null);
                            }
                        }
                    });

        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    /**
     * Reports this chat's last message id as a local broadcast with extras "userID" and
     * "lastMessageID".
     */
    private void intent_setLastMessageID(long lastMessageID) {
        Intent intent = new Intent(PacketDecoder.INTENT_SET_LAST_MESSAGE_ID);
        intent.putExtra("userID", user_id);
        intent.putExtra("lastMessageID", lastMessageID);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Removes the separator nearest the end and sets unreadedMessages to 0, so addIncMessage stops
     * trying to remove it.
     */
    private void deleteNewMessagesSeparator() {
        if (messages.size() > 0) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).status_type == ChatMessage.status_newMessagesSeparator) {
                    messages.remove(i);
                    adapter.notifyDataSetChanged();
                    unreadedMessages = 0;
                    break;
                }
            }

        }
    }

    /**
     * The parameter counts down and the field supplies the text. Scanning from the end, each
     * incoming type_message row lowers the count; for 2 unread, the second such row found at index
     * i gets the separator inserted at i, just above it, with that row's time minus 1.
     */
    private void setNewMessagesSeparator(int unreadedMessages) {
        String newMessagesSeparatorText;
        for (int i = (messages.size() - 1); i >= 0; i--) {
            boolean isMessage = messages.get(i).type == ChatMessage.type_message;
            boolean isIncMessage = !messages.get(i).isMine;
            if (isMessage & isIncMessage) {
                unreadedMessages--;
                if (unreadedMessages == 0) {
                    if (this.unreadedMessages == 1) {
                        newMessagesSeparatorText = this.unreadedMessages + " " + getResources().getString(R.string.new_message);
                    } else {
                        newMessagesSeparatorText = this.unreadedMessages + " " + getResources().getString(R.string.new_messages);
                    }
                    messages.add(i, new ChatMessage(true, ChatMessage.status_newMessagesSeparator, newMessagesSeparatorText, user_id, true, messages.get(i).time - 1));
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Releases any earlier recorder and deletes an existing file at the path before recording MIC
     * audio as MPEG_4 with AAC. Failures are only printed, so the press still goes ahead in the
     * UI.
     */
    public static void recordStart(String outputFilePath) {
        try {
            releaseRecorder();
            File outFile = new File(outputFilePath);
            if (outFile.exists()) {
                outFile.delete();
            }
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(outputFilePath);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when stop() returns normally; MediaRecorder.stop throws if no valid audio
     * was recorded. The recorder is not released here, and the next recordStart releases it.
     */
    public static boolean recordStop() {
        boolean isSuccess = false;
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
                isSuccess = true;
            } catch (Exception e) {

            }
        }
        return isSuccess;
    }

    private static void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets onResume read the new unread count and block status when the
        // chat is reopened.
        this.setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tells the service which chat is on screen; onPause sets it back to 0.
        Connection_service.activeChatID = user_id;
        unreadedMessages = getIntent().getIntExtra("unreaded_Messages", 0);
        userBlockStatus = getIntent().getIntExtra("user_block_status", 0);
        Log.d("DEBUG", "chat unReadedMessages=" + unreadedMessages);
        // The unread separator is rebuilt for the count from the current intent, replacing any old
        // one first.
        if (unreadedMessages > 0) {
            deleteNewMessagesSeparator();
            setNewMessagesSeparator(unreadedMessages);
        }
        if (appContext.bound) {
            startGetUserInfo();
        } else {
            appContext.serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    Log.d("DEBUG", "onResume onServiceConnected");
                    appContext.bound = true;
                    appContext.myService = ((Connection_service.MyBinder) binder).getService();
                    startGetUserInfo();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    Log.d("DEBUG", "onResume onServiceDisconnected");
                    appContext.bound = false;
                }
            };
            appContext.bindService(intent, appContext.serviceConnection, 0);
            // Stored so onPause can unbind this connection; no connection is stored when the
            // service was already bound.
            statusConnection = appContext.serviceConnection;
        }
        TriChat.loadUserSettings(this);
    }

    /**
     * Scans from the newest row for a row that is not this user's and not a status row.
     */
    public Boolean isIncomingMessagesPresented() {
        Boolean incomingMessagesPresented = false;
        if (messages != null && messages.size() > 0) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (!messages.get(i).isMine() && messages.get(i).type != ChatMessage.type_status) {
                    incomingMessagesPresented = true;
                    break;
                }
            }
        }
        return incomingMessagesPresented;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCurrentPhotoPath != null) {
            outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
        }
        // The current block status is written into the intent, since onResume reads it from there
        // after a recreate.
        this.getIntent().putExtra("user_block_status", userBlockStatus);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only mCurrentPhotoFile is rebuilt, which is what the camera branch of onActivityResult
        // opens.
        String path = savedInstanceState.getString("mCurrentPhotoPath");
        Log.d("DEBUG", "onRestoreInstanceState path: " + path);
        if (path != null) {
            mCurrentPhotoFile = new File(path);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        timerHandler.removeCallbacks(timerRunnable);
        // Scanning from the newest row, the first row that is neither a status row nor either kind
        // of block notice supplies the reported id.
        if (messages.size() > 0) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                boolean isNoType = (messages.get(i).type != ChatMessage.type_status)
                        & (messages.get(i).type != ChatMessage.type_blockUser);
                boolean isMessage = (messages.get(i).type != ChatMessage.type_blockUserAndClaim) & isNoType;
                if (isMessage) {
                    intent_setLastMessageID(messages.get(i).messageId);
                    break;
                }
            }
        }
        // Leaving the chat marks this peer's messages read and closes the keyboard.
        appContext.mDatabaseHelper.setReadedStatus(user_id);
        hideKeyboard();
        if (statusScheduler != null) {
            statusScheduler.shutdown();
        }
        // A binding onResume made goes too, so no late connection polls; onResume binds again.
        if (statusConnection != null) {
            appContext.unbindService(statusConnection);
            statusConnection = null;
        }
        // Turns the service's notifications back on and clears the open chat id; both are skipped
        // when the service was never obtained.
        if (appContext.myService != null) {
            appContext.myService.setNotificateNow(true);
            Connection_service.activeChatID = 0;
        }
    }

    @Override
    public void onDestroy() {
        // Removes the receiver for all five actions registered in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }
}
