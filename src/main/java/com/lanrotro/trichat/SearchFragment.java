/*
 * Shows one chat room of the search pager: its message list, a text and emoji input bar, a
 * slide-to-record voice button and a bar shown while searching. onCreate picks the room's
 * UsersItem from SearchActivity.chatRooms by the page position and loads stored messages in the
 * background into the list that the ChatAdapter shows. Outgoing text and voice messages are saved
 * through the database helper and handed to the connection service by row id. Typing-status
 * updates go to the same service, which is bound with a new ServiceConnection whenever
 * appContext.bound is false. SearchActivity calls addUser, delUser, addIncMessage, setTyping and
 * setDeliveredStatus to update this page as events arrive.
 */
package com.lanrotro.trichat;

import static com.lanrotro.trichat.SearchActivity.appContext;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.PermissionChecker;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment {


    /**
     * Peer of this room; null until a room exists at this position or addUser is called, and most
     * sending paths read user.id without checking it.
     */
    public UsersItem user;
    /**
     * Backing list shared with adapter, so every change to it is followed by
     * adapter.notifyDataSetChanged() to redraw the ListView.
     */
    public ArrayList<ChatMessage> messages;
    public ChatAdapter adapter;

    /**
     * Set in onAttach; hideInputPannel and showInputPannel call it to show or hide the ad.
     */
    private SearchActivity searchActivity;

    private Context mContext;

    /**
     * Page index from the "page_position" argument; used both to index SearchActivity.chatRooms
     * and customTabsLayouts and to compare with activeTabPosition.
     */
    private int position;

    private ListView myList;
    private LinearLayout searchLine;
    private RelativeLayout inputPannel;

    /**
     * Whether RECORD_AUDIO was held when the current slide gesture started; stopRecord makes a
     * voice message only when this is true.
     */
    boolean recordGranted = true;

    private EmojiconEditText emojiconEditText;
    private ImageView emojiButton;
    private ImageView addBtn;
    private ImageView sendBtn;
    private SlideButton slideButton;
    private LinearLayout garbage_line;
    private TextView timerText;
    private String audioFilePath;

    /**
     * Wall-clock time the current recording began, in milliseconds; timerRunnable subtracts it to
     * get the elapsed time.
     */
    private long startTime = 0L;
    Handler timerHandler = new Handler();
    /**
     * Shows elapsed recording time as mm:ss, for example 75300 ms gives 75 s, so 1 minute and 15
     * seconds, shown as "01:15".
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            long millis = System.currentTimeMillis() - startTime;
            int seconds = (int) (millis / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;

            timerText.setText(String.format("%02d:%02d", minutes, seconds));

            // Reposts itself with no delay, so the label keeps refreshing until stopRecord or
            // onPause removes the callback.
            timerHandler.postDelayed(this, 0);
        }
    };

    /**
     * Runnable that reports "not typing" to the peer; created by createTypingStatus only once user
     * is known.
     */
    private Runnable typingStatus;
    /**
     * True between the first edit that sent a typing-on status and the moment typingStatus runs or
     * a message is sent.
     */
    private boolean isTyping = false;
    Handler typingHandler = new Handler();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d("DEBUG", "onCreate SearchFragment");
        super.onCreate(savedInstanceState);


        // Loads the AsyncTask class here, on the thread running onCreate, so its static setup
        // happens before loadMessagesFromDatabase creates a task; any failure is ignored.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }

        mContext = getContext();

        messages = new ArrayList<>();

        // Throws if the fragment was created without arguments, because getArguments() would then
        // be null.
        position = getArguments().getInt("page_position");
        adapter = new ChatAdapter(mContext, messages);


        // A room still in the searching state has no stored messages to load, so only the adapter
        // is created for it.
        if (SearchActivity.chatRooms != null) {
            user = SearchActivity.chatRooms[position];

            if (user!= null && user.status != UsersItem.searching) {
                loadMessagesFromDatabase(0);
                adapter.setUser(user.gender, user.name);
            }
        }

        createTypingStatus();
    }

    /**
     * Builds the delayed typing-off task for the current user; addUser calls it again so the task
     * captures the right peer.
     */
    private void createTypingStatus () {
        if (user != null ) {
            typingStatus = new Runnable() {
                @Override
                public void run() {
                    isTyping = false;

                    // Sends at once when the service is already bound; otherwise binds and sends
                    // from onServiceConnected. Binding with flag 0 does not create the service, so
                    // the callback arrives only if the service is running or is started elsewhere.
                    if (appContext.bound) {
                        appContext.myService.sendTypingStatus(isTyping, user.id);
                    } else {
                        Intent intent = new Intent(SearchFragment.this.searchActivity, Connection_service.class);
                        appContext.serviceConnection = new ServiceConnection() {
                            @Override
                            public void onServiceConnected(ComponentName className, IBinder service) {
                                appContext.bound = true;
                                appContext.myService = ((Connection_service.MyBinder) service).getService();
                                appContext.myService.sendTypingStatus(isTyping, user.id);
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName arg0) {
                                Log.d("DEBUG", "SearchActivity onServiceDisconnected");
                                appContext.bound = false;
                            }
                        };

                        appContext.bindService(intent, appContext.serviceConnection, 0);
                    }
                }
            };

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("DEBUG", "onCreateView SearchFragment");
        // Reuses the chat activity layout; the adapter was created in onCreate, so messages
        // already loaded show as soon as it is attached.
        View fragmentView = inflater.inflate(R.layout.activity_chat, container, false);

        myList = (ListView) fragmentView.findViewById(R.id.listMessages);
        myList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        emojiconEditText = (EmojiconEditText) fragmentView.findViewById(R.id.emojicon_edit_text);
        emojiButton = (ImageView) fragmentView.findViewById(R.id.emoji_btn);
        searchLine = (LinearLayout) fragmentView.findViewById(R.id.searchLine);

        View rootView = fragmentView.findViewById(R.id.root_view);
        rootView.setBackgroundResource(R.drawable.backrepeat_online);

        // The emoji popup is anchored to the root view and sized from the soft keyboard height it
        // measures.
        final EmojiconsPopup popup = new EmojiconsPopup(rootView, mContext);
        popup.setSizeForSoftKeyboard();

        popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                emojiconEditText.append(emojicon.getEmoji());
            }
        });

        popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // Builds a synthetic soft-keyboard delete key event so the edit text deletes one
                // character or emoji, as the real backspace key would.
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                emojiconEditText.dispatchKeyEvent(event);
            }
        });

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Whenever the popup closes, by any path, the button goes back to the smile icon.
                ChatActivity.changeEmojiKeyboardIcon(emojiButton, R.drawable.btn_smile);
            }
        });

        popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

            @Override
            public void onKeyboardOpen(int keyBoardHeight) {

            }

            @Override
            public void onKeyboardClose() {
                // Closing the soft keyboard also closes the emoji popup, which is laid out in the
                // keyboard's place.
                if (popup.isShowing())
                    popup.dismiss();
            }
        });

        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the keyboard already open the popup is shown at once over it; otherwise the
                // edit text is focused, the popup is queued to appear once the keyboard opens, and
                // the keyboard is requested.
                if (!popup.isShowing()) {
                    if (popup.isKeyBoardOpen()) {
                        popup.showAtBottom();
                        ChatActivity.changeEmojiKeyboardIcon(emojiButton, R.drawable.ic_action_keyboard);
                    }
                    else {
                        emojiconEditText.setFocusableInTouchMode(true);
                        emojiconEditText.requestFocus();
                        popup.showAtBottomPending();
                        final InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(emojiconEditText, InputMethodManager.SHOW_IMPLICIT);
                        ChatActivity.changeEmojiKeyboardIcon(emojiButton, R.drawable.ic_action_keyboard);
                    }
                }
                else {
                    popup.dismiss();
                }
            }
        });


        addBtn=(ImageView)fragmentView.findViewById(R.id.add_btn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addChoice();
            }
        });

        emojiconEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable txt) {
                // An empty field shows the voice slider; any text shows the send button instead.
                if (txt.length() == 0) {
                    setBtnVoice();
                } else {
                    setBtnSMS();
                    // Only the first edit of a burst sends "typing"; later edits within the burst
                    // only move the timer.
                    if (!isTyping) {
                        isTyping = true;

                        if (appContext.bound) {
                            appContext.myService.sendTypingStatus(isTyping, user.id);
                        } else {
                            Intent intent = new Intent(SearchFragment.this.searchActivity, Connection_service.class);
                            appContext.serviceConnection = new ServiceConnection() {
                                @Override
                                public void onServiceConnected(ComponentName className, IBinder service) {
                                    appContext.bound = true;

                                    Log.d("DEBUG", "SearchActivity onServiceConnected");

                                    appContext.myService = ((Connection_service.MyBinder) service).getService();

                                    // The null check guards the case where the user is cleared
                                    // before the bind completes.
                                    if (user != null)
                                        appContext.myService.sendTypingStatus(isTyping, user.id);
                                }

                                @Override
                                public void onServiceDisconnected(ComponentName arg0) {

                                }
                            };

                            appContext.bindService(intent, appContext.serviceConnection, 0);
                        }
                    }

                    // Each edit cancels and reposts typingStatus, so "not typing" is sent
                    // TYPING_DELAY after the last keystroke; for example, keys pressed more often
                    // than that delay give one "typing" and one "not typing".
                    typingHandler.removeCallbacks(typingStatus);
                    typingHandler.postDelayed(typingStatus, ChatActivity.TYPING_DELAY);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
            }
        });

        sendBtn = (ImageView)fragmentView.findViewById(R.id.sendBTN);
        sendBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Whitespace-only input is not sent but the field is still cleared, which brings
                // back the voice slider through afterTextChanged.
                String newMessage = emojiconEditText.getText().toString().trim();
                if (newMessage.length() > 0)
                    sendText(newMessage);
                emojiconEditText.setText("");
            }
        });

        slideButton = (SlideButton) fragmentView.findViewById(R.id.slideButton);
        slideButton.setSlideButtonListener(new SlideButtonListener() {
            @Override
            public void handleSlide(int action) {
                // Each action first sets whether the pager may swipe; paging is turned off during
                // a recording so the slide gesture is not taken as a page swipe.
                switch (action) {
                    case SlideButton.ACTION_START_RECORD:
                        if (getActivity() != null)
                            (((SearchActivity) getActivity())).pager.setPagingEnabled(false);

                        // Without the permission, the request is shown and no recording starts;
                        // recordGranted false makes the matching stop action skip creating a
                        // message.
                        if (PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                                != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(getActivity(), new String[] {
                                    Manifest.permission.RECORD_AUDIO
                            }, ChatActivity.REQUEST_RECORD_AUDIO);

                            recordGranted = false;

                        } else {
                            recordGranted = true;
                            startRecord();
                        }

                        break;
                    // The stop path casts getActivity() without the null check the start path
                    // makes.
                    case SlideButton.ACTION_STOP_RECORD:
                        (((SearchActivity) getActivity())).pager.setPagingEnabled(true);
                        stopRecord(recordGranted);
                        break;
                    case SlideButton.ACTION_DELETE_RECORD:
                        (((SearchActivity) getActivity())).pager.setPagingEnabled(true);
                        deleteRecord();
                        break;
                    case SlideButton.ACTION_SHORT_PRESS:
                        (((SearchActivity) getActivity())).pager.setPagingEnabled(true);
                        shortPressAlert();
                        break;
                }
            }
        });

        // The input starts empty, so the slider is shown first.
        setBtnVoice();

        garbage_line = (LinearLayout)fragmentView.findViewById(R.id.garbage_line);
        timerText = (TextView) fragmentView.findViewById(R.id.timerText);

        inputPannel = (RelativeLayout)fragmentView.findViewById(R.id.inputPannel);

        // Only a known user whose status matches none of these cases keeps the input panel
        // visible; a searching room also shows the search line.
        if (user == null) {
            hideInputPannel();
        } else if (user.status == UsersItem.searching) {
            hideInputPannel();
            showSearchLine();
        } else if (user.status == UsersItem.disconnected) {
            hideInputPannel();
        } else if (user.status == UsersItem.blockedByFriend) {
            hideInputPannel();
        } else if (user.status == UsersItem.blockedByMe) {
            hideInputPannel();
        }
        return fragmentView;
    }

    /**
     * Loads stored online messages for user from startFromTime, where 0 means the first page and
     * scrolls to the unread marker, and puts them at the head of the list on the UI thread. The
     * block or disconnect notice is added before the loop, so the head insertions leave it after
     * all loaded messages.
     */
    public void loadMessagesFromDatabase (long startFromTime) {
        AsyncTask<String, Integer, List<ChatMessage>> loader = new AsyncTask<String, Integer, List<ChatMessage>>() {

            @Override
            protected List<ChatMessage> doInBackground(String... arg0) {
                // Runs off the main thread; user is read here without a null check, so callers
                // must have a user set.
                List<ChatMessage> items = appContext.mDatabaseHelper.getAllMessages(user.id, startFromTime, ChatMessage.onlineMessage, false);
                return items;
            }

            @Override
            protected void onPostExecute(List<ChatMessage> items) {
                ChatMessage startItem = null;

                int countUnreadedMessages = 0;

                if (user.status == UsersItem.blockedByMe || user.status == UsersItem.blockedByFriend) {
                    SearchFragment.this.messages.add(0, new ChatMessage(ChatMessage.type_blockUser, true, SearchFragment.this.user.id, "", ChatMessage.onlineMessage));
                    SearchFragment.this.adapter.notifyDataSetChanged();
                    hideInputPannel();
                } else if (user.status == UsersItem.disconnected) {
                    // delUser appends the disconnected notice and hides the input panel.
                    delUser();
                }

                // Each item is inserted at index 0, so the list ends in the reverse of the query's
                // order. Example with unReadedMessages 2 and results [c, b, a], where c and b are
                // unread: c gives [c], b gives [b, c] with count 2, so the separator is put first,
                // giving [S, b, c], and then a gives [a, S, b, c].
                for (ChatMessage item: items) {
                    messages.add(0, item);

                    // Unread means received from the peer and not yet marked delivered.
                    boolean isNewMessage = !item.isMine & item.delivered == 0;

                    if (isNewMessage) {
                        startItem = item;
                        countUnreadedMessages ++;

                        if (countUnreadedMessages == user.unReadedMessages) {

                            String newMessagesSeparatorText;

                            if (SearchFragment.this.user.unReadedMessages == 1) {
                                newMessagesSeparatorText = String.valueOf(SearchFragment.this.user.unReadedMessages) + " " + SearchFragment.this.mContext.getResources().getString(R.string.new_message);
                            } else {
                                newMessagesSeparatorText = String.valueOf(SearchFragment.this.user.unReadedMessages) + " " + SearchFragment.this.mContext.getResources().getString(R.string.new_messages);
                            }

                            // Separator timestamp is one less than the unread message it precedes,
                            // so it sorts just before it.
                            ChatMessage newMessagesSeparator =  new ChatMessage(true, ChatMessage.status_newMessagesSeparator, newMessagesSeparatorText, SearchFragment.this.user.id, true, item.time - 1);
                            startItem = newMessagesSeparator;
                            messages.add(0, newMessagesSeparator);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }

                // The first page scrolls to the separator, or to the last unread item seen if no
                // separator was made; otherwise, or when nothing was unread, it scrolls to the
                // first returned item.
                if (items.size() > 0) {
                    if (startFromTime == 0 && startItem != null) {
                        myList.setSelection(messages.indexOf(startItem));
                    } else {
                        myList.setSelection(messages.indexOf(items.get(0)));
                    }
                }
            }
        };
        loader.execute();

    }


    /**
     * Removes only the newest new-messages separator, scanning from the end, and clears the tab's
     * new-message count when this room is unblocked and the activity is attached.
     */
    public void deleteNewMessagesSeparator () {

        if (messages != null && messages.size() > 0) {
            for (int i = messages.size() -1; i >= 0; i--) {
                ChatMessage m = messages.get(i);
                if (m.status_type == ChatMessage.status_newMessagesSeparator) {
                    messages.remove(i);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }

        if (SearchActivity.chatRooms != null && SearchActivity.chatRooms[position] != null && SearchActivity.chatRooms[position].status == UsersItem.unblocked && getActivity() != null) {
            ((SearchActivity) getActivity()).customTabsLayouts[position].setNewMessages(getActivity(), 0);
        }
    }

    /**
     * The search line and the input panel share the area, so showing one hides the other.
     */
    public void showSearchLine() {
        searchLine.setVisibility(View.VISIBLE);
        hideInputPannel();
    }

    public void hideSearchLine() {
        searchLine.setVisibility(View.INVISIBLE);
        showInputPannel();
    }

    /**
     * Connects a found peer to this page: stores it, rebuilds the typing task for its id, sets the
     * adapter's name and gender, and switches from the search line to the input panel.
     */
    public void addUser(UsersItem user) {
        this.user = user;
        createTypingStatus();
        adapter.setUser(user.gender, user.name);
        hideSearchLine();
        showInputPannel();
    }

    /**
     * Marks the peer disconnected, appends a disconnect notice at the end of the list and hides
     * the input; it does nothing when no user is set.
     */
    public void delUser() {
        if (this.user != null) {
            this.user.status = UsersItem.disconnected;
            ChatMessage userDisconnected = new ChatMessage(true, ChatMessage.status_userDisconnected, "", user.id, false, ChatMessage.getCurrentTime());
            messages.add(userDisconnected);
            adapter.notifyDataSetChanged();
            hideInputPannel();
        }
    }

    /**
     * Swaps the text controls for the delete strip, locks orientation so a rotation does not stop
     * the recording, starts recording to a new voice file path and starts the timer.
     */
    private void startRecord () {
        Log.d("DEBUG", "startRecord ");

        hideTextPanel();
        ((SearchActivity) getActivity()).lockOrientation();

        audioFilePath = ChatActivity.getMediaFilePath(ChatMessage.type_voice);

        ChatActivity.recordStart(audioFilePath);
        startTime = System.currentTimeMillis();
        timerHandler.postDelayed(timerRunnable, 0);

    }

    /**
     * Stops the timer before resetting the label so a pending run cannot overwrite "00:00", then
     * restores the text controls and orientation. A message is built from audioFilePath only when
     * createMessage is true, so that path must come from a startRecord call.
     */
    private void stopRecord (Boolean createMessage) {
        Log.d("DEBUG", "stopRecord ");
        timerHandler.removeCallbacks(timerRunnable);
        timerText.setText("00:00");

        showTextPanel();
        ChatActivity.recordStop();
        ((SearchActivity) getActivity()).unlockOrientation();

        if (createMessage) {
            ChatMessage newMessage = new ChatMessage(ChatMessage.type_voice, Uri.fromFile(new File(audioFilePath)), true, user.id, ChatMessage.onlineMessage);
            addOutMessage(newMessage);
        }
    }

    /**
     * A discarded recording plays the trash sound, resets the slider and stops without creating a
     * message.
     */
    private void deleteRecord () {
        Log.d("DEBUG", "deleteRecord ");
        TriChat.playSound(TriChat.soundTrash);
        slideButton.setProgress(0);
        stopRecord(false);
    }

    private void shortPressAlert () {
        Toast.makeText(mContext, getResources().getString(R.string.recordPressHint), Toast.LENGTH_SHORT).show();
    }

    public void setBtnVoice () {
        sendBtn.setVisibility(View.INVISIBLE);
        slideButton.setVisibility(View.VISIBLE);
    }

    public void setBtnSMS () {
        sendBtn.setVisibility(View.VISIBLE);
        slideButton.setVisibility(View.INVISIBLE);
    }

    public static void changeEmojiKeyboardIcon(ImageView iconToBeChanged, int drawableResourceId){
        iconToBeChanged.setImageResource(drawableResourceId);
    }


    /**
     * Wraps the text as an outgoing online message stamped with the current time; the zeros and
     * nulls are passed as the other fields' initial values.
     */
    public void sendText(String newMessage) {
        ChatMessage m = new ChatMessage(newMessage, true, user.id, 0L, ChatMessage.type_message, null, null, ChatMessage.getCurrentTime(), 0, ChatMessage.onlineMessage, 0L);
        addOutMessage(m);
    }

    /**
     * Adds an outgoing message to the list, saves it and asks the service to send it by row id.
     * Typing state is reset first so no pending typing-off runs after the message.
     */
    void addOutMessage(ChatMessage m) {
        hideKeyboard();
        typingHandler.removeCallbacks(typingStatus);
        isTyping = false;

        boolean lastTypingMessage = false;
        // A typing indicator is kept as the last row by inserting the new message just before it.
        if (messages.size() > 0) {
            ChatMessage lastMessage = messages.get(messages.size() - 1);
            if (lastMessage.status_type == ChatMessage.status_userTyping) {
                lastTypingMessage = true;
            }
        }
        if (lastTypingMessage) {
            messages.add(messages.size() -1, m);
        } else {
            messages.add(m);
        }
        myList.setSelection(messages.size());
        adapter.notifyDataSetChanged();

        // Sending a message also removes the unread separator and clears the tab badge.
        deleteNewMessagesSeparator();

        // The database row id is the handle the service uses to find and send the message; it is
        // captured as final so the bind callback can use it.
        final long lastMessageId = appContext.mDatabaseHelper.addMessage(m);

        final SearchActivity searchActivity = (SearchActivity)getActivity();

        if (appContext.bound) {
            appContext.myService.sendMessage(lastMessageId);
        } else {
            Intent intent = new Intent(searchActivity, Connection_service.class);
            appContext.serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    appContext.bound = true;
                    appContext.myService = ((Connection_service.MyBinder) service).getService();
                    appContext.myService.sendMessage(lastMessageId);
                }
                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    Log.d("DEBUG", "SearchActivity onServiceDisconnected");
                    appContext.bound = false;
                }
            };
            appContext.bindService(intent, appContext.serviceConnection, 0);
        }

        // Block notices are sent like messages but without the outgoing sound.
        if (m.type != ChatMessage.type_blockUser && m.type != ChatMessage.type_blockUserAndClaim)
            TriChat.playSound(TriChat.soundOutMessage);
    }

    /**
     * Appends a received message, removing any typing indicator first, and keeps the unread
     * separator in line with user.unReadedMessages: a count of 1 appends a new separator, a count
     * above 1 rewrites the text of the newest separator, and any other count scrolls to the end.
     */
    public void addIncMessage(ChatMessage m) {
        Log.d("DEBUG", "addIncMessage ");

        setTyping(false);
        messages.add(m);
        TriChat.playSound(TriChat.soundIncMessage);

        if (user.unReadedMessages == 1) {
            String newMessagesSeparatorText = "1" + " " + mContext.getResources().getString(R.string.new_message);
            final ChatMessage newMessagesSeparator =  new ChatMessage(true, ChatMessage.status_newMessagesSeparator, newMessagesSeparatorText, m.user_id, true, m.time - 1);
            messages.add(newMessagesSeparator);
            Log.d("DEBUG", "setSelection: " + messages.indexOf(newMessagesSeparator));

            // Selection is posted so it runs after the list has taken the new rows.
            myList.post(new Runnable() {
                @Override
                public void run() {
                    myList.setSelection(messages.indexOf(newMessagesSeparator));
                }
            });

        } else if (user.unReadedMessages > 1) {
            final String newMessagesSeparatorText = String.valueOf(user.unReadedMessages) + " " + mContext.getResources().getString(R.string.new_messages);

            // Only the newest separator is relabelled, for example to "3 " plus the plural string
            // when the count is 3.
            for (int i = messages.size(); i > 0; i--) {
                final ChatMessage message = messages.get(i - 1);
                if (message.type == ChatMessage.type_status && message.status_type == ChatMessage.status_newMessagesSeparator) {
                    message.messageText = newMessagesSeparatorText;

                    myList.post(new Runnable() {
                        @Override
                        public void run() {
                            myList.setSelection(messages.indexOf(message));
                        }
                    });

                    break;
                }
            }
        } else {
            myList.setSelection(messages.size());
        }

        adapter.notifyDataSetChanged();
        Log.d("DEBUG", "addIncMessage OK");
    }


    /**
     * Removes the newest typing indicator, then appends a fresh one at the end when the peer is
     * typing, so calls through here leave at most one indicator.
     */
    public void setTyping(boolean isTyping) {
        Log.d("DEBUG", "setTyping: " + isTyping);
        for (int i = messages.size(); i > 0; i--) {
            ChatMessage message = messages.get(i - 1);
            if (message.status_type == ChatMessage.status_userTyping) {
                messages.remove(messages.get(i - 1));
                break;
            }
        }
        if (isTyping) {
            ChatMessage typing = new ChatMessage(true, ChatMessage.status_userTyping, "", user.id, false, ChatMessage.getCurrentTime());
            messages.add(typing);
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Marks the newest message with this id as delivered, scanning from the end because recent
     * messages are the most likely match.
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
     * Opens the attachment choice dialog; requires the fragment to be attached, as getActivity()
     * is used directly.
     */
    public void addChoice() {
        DialogFragment addChoiceScreen = new AddChoice();
        addChoiceScreen.show(getActivity().getSupportFragmentManager(), "Choice");
    }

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
     * inputPannel is null before onCreateView, since loadMessagesFromDatabase can call this first;
     * the ad is toggled only for the page that is currently shown.
     */
    public void hideInputPannel () {
        if (inputPannel != null)
            inputPannel.setVisibility(View.INVISIBLE);
        if (position == SearchActivity.activeTabPosition)
            searchActivity.showAd();

        Log.d("DEBUG", "hideInputPannel ");
    }

    public void showInputPannel () {
        if (inputPannel != null)
            inputPannel.setVisibility(View.VISIBLE);
        if (position == SearchActivity.activeTabPosition)
            searchActivity.hideAd();
        Log.d("DEBUG", "showInputPannel ");
    }

    /**
     * Hides the keyboard only when the edit text is attached to a window, since otherwise there is
     * no token to pass.
     */
    public void hideKeyboard () {
        if (mContext.getSystemService(Context.INPUT_METHOD_SERVICE) != null) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (emojiconEditText.getWindowToken() != null)
                imm.hideSoftInputFromWindow(emojiconEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        searchActivity = ((SearchActivity) getActivity());
    }


    /**
     * Stops timer updates while paused; the recording itself is not stopped here.
     */
    @Override
    public void onPause() {
        super.onPause();
        timerHandler.removeCallbacks(timerRunnable);
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        Log.d("DEBUG", "onDestroy SearchFragment");
    }

    /**
     * True when any message in the list came from the peer, skipping status rows such as
     * separators and typing indicators.
     */
    public Boolean isIncomingMessagesPresented() {
        Boolean incomingMessagesPresented = false;

        if (messages != null && messages.size() > 0) {
            for (int i = messages.size() -1; i >= 0; i--) {
                if (!messages.get(i).isMine() && messages.get(i).type != ChatMessage.type_status) {
                    incomingMessagesPresented = true;
                    break;
                }
            }
        }
        return incomingMessagesPresented;
    }
}
