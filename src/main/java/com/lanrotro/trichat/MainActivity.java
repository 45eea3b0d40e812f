/*
 * Shows the list of chat partners stored in the local database and keeps it current from local
 * broadcasts sent by PacketDecoder. onCreate builds the adapter over mSocialItems, registers one
 * receiver for all broadcast actions, and either binds to Connection_service or, if the TriChat
 * application already holds a binding, loads the list at once. The binding flag, the service
 * reference and the connection object live on the shared TriChat application object, so later
 * instances of this activity reuse them. Receiver branches add, refresh or block users, count
 * unread messages, and drive the old-message and old-version dialogs through the static counters
 * of Connection_service.
 */
package com.lanrotro.trichat;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.lanrotro.trichat.Connection_service.lastOldMessageID;
import static com.lanrotro.trichat.Connection_service.oldMessagesNum;
import static com.lanrotro.trichat.PacketDecoder.INTENT_DOWNLOADING_OLD_MESSAGES;
import static com.lanrotro.trichat.PacketDecoder.INTENT_INC_BLOCK_USER;
import static com.lanrotro.trichat.PacketDecoder.INTENT_NEW_INC_MESSAGE;
import static com.lanrotro.trichat.PacketDecoder.INTENT_NEW_USER;
import static com.lanrotro.trichat.PacketDecoder.INTENT_OLD_APP_VERSION;
import static com.lanrotro.trichat.PacketDecoder.INTENT_OUT_BLOCK_USER;
import static com.lanrotro.trichat.PacketDecoder.INTENT_SET_LAST_MESSAGE_ID;
import static com.lanrotro.trichat.PacketDecoder.INTENT_USER_HAVE_OLD_MESSAGES;
import static com.lanrotro.trichat.TriChat.loadUserSettings;
import static com.lanrotro.trichat.TriChat.playSound;
import static com.lanrotro.trichat.TriChat.soundIncMessage;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    ListView messagesList;
    RelativeLayout emptyLayout;
    TextView usersHint;
    TextView newSearchHint;
    /**
     * Static application object that holds the database helper, the service reference and the
     * binding flag that every method here reads.
     */
    private static TriChat appContext;
    private UsersItemsListAdapter mAdapter;
    /**
     * Backing list of the adapter; every change to it is followed by notifyDataSetChanged so the
     * ListView redraws.
     */
    public List<UsersItem> mSocialItems;
    public SharedPreferences sharedPreferences;
    /**
     * Stays null until the first back press shows the rating dialog; once it is set, the next back
     * press stops the service and finishes.
     */
    DialogFragment ratingScreen;
    TextView numNewMessages;
    /**
     * Cached builder: while it is non-null, later old-version broadcasts show nothing, so the
     * dialog appears once per activity instance.
     */
    AlertDialog.Builder alertOldVersion;
    /**
     * Same once-only rule as alertOldVersion, for the prompt about messages waiting on the server.
     */
    AlertDialog.Builder alertOldMessages;
    Intent intent;
    /**
     * Set by showDownloadOldMessagesProgress; the receiver updates it during the download and
     * dismisses it at the end.
     */
    DialogFragment downloadProgress;
    private AdView mAdView;
    /**
     * Set only when this instance created the binding, so onDestroy unbinds only a binding it
     * made.
     */
    ServiceConnection serviceConnection;

    @Override
        protected void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            appContext = (TriChat) getApplicationContext();

            // Bound later with flags 0, without BIND_AUTO_CREATE, so binding does not create the
            // service; the connection callback fires only when the service exists.
            intent = new Intent(appContext, Connection_service.class);
            Log.d("DEBUG", "onCreate MAinActivity ");
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            setContentView(R.layout.activity_offline);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.main_icon);

            // Gender constants map to list icons, and the adapter picks each row's icon from this
            // map.
            Map<Integer, Drawable> iconsMap = new HashMap<Integer, Drawable>();
            iconsMap.put(UsersItem.female, ContextCompat.getDrawable(this, R.drawable.main_female));
            iconsMap.put(UsersItem.male, ContextCompat.getDrawable(this, R.drawable.main_male));
            mSocialItems = new ArrayList<UsersItem>();


            mAdapter = new UsersItemsListAdapter(this, mSocialItems, iconsMap);

            messagesList = (ListView) findViewById(R.id.listMessages);
            messagesList.setAdapter(mAdapter);
            messagesList.setOnItemClickListener(this);
            usersHint = (TextView) findViewById(R.id.emptyUsersListHint);
            // Loading text stays until the database load finishes, then is replaced by the
            // empty-list text.
            usersHint.setText(getResources().getString(R.string.loadingUsersList));
            newSearchHint = (TextView) findViewById(R.id.newSearchHint);
            emptyLayout = (RelativeLayout) findViewById(android.R.id.empty);
            // The empty layout shows whenever mSocialItems has no entries, including while the
            // load is still running.
            messagesList.setEmptyView(emptyLayout);


            // With false, default preference values are written only the first time and never
            // overwrite values the user has changed.
            PreferenceManager.setDefaultValues(this, R.xml.pref, false);
/**
 *  Register to receive messages.
 *  We are registering an observer (mMessageReceiver) to receive Intents with the PacketDecoder action names.
 *  once intent received, do the correct action.
 * */
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                    new IntentFilter(PacketDecoder.INTENT_NEW_USER));
            // One receiver serves every action; onReceive tells them apart by the action string,
            // so each action needs its own filter here.
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                    new IntentFilter(PacketDecoder.INTENT_NEW_INC_MESSAGE));
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                    new IntentFilter(PacketDecoder.INTENT_SET_LAST_MESSAGE_ID));
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                    new IntentFilter(PacketDecoder.INTENT_OUT_BLOCK_USER));
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                    new IntentFilter(PacketDecoder.INTENT_INC_BLOCK_USER));
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                    new IntentFilter(PacketDecoder.INTENT_OLD_APP_VERSION));
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                    new IntentFilter(PacketDecoder.INTENT_USER_HAVE_OLD_MESSAGES));
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                    new IntentFilter(PacketDecoder.INTENT_DOWNLOADING_OLD_MESSAGES));

            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                    new IntentFilter(PacketDecoder.INTENT_NETWORK_STATE));

            // A long press on a row opens the menu built in onCreateContextMenu.
            registerForContextMenu(messagesList);

            // oldMessagesNum is static in the service, so a count set before this receiver existed
            // still leads to a prompt when the activity is created.
            if (Connection_service.oldMessagesNum > 0) {
                alertUserHaveOldMessages(Connection_service.oldMessagesNum);
            }

            // The flag lives on the application, so a recreated activity skips binding and loads
            // the list right away from the service already held.
            if (!appContext.bound) {
                appContext.serviceConnection = new ServiceConnection() {

                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        Log.d("DEBUG", "MainActivity onServiceConnected");
                        // Storing the service on the application lets the other methods and the
                        // dialogs reach it through appContext.myService.
                        appContext.myService = ((Connection_service.MyBinder) binder).getService();
                        appContext.bound = true;
                        // Loading waits for the connection because onPostExecute may call
                        // myService.getUserInfoFromServer.
                        loadListMessages();
                    }

                    public void onServiceDisconnected(ComponentName name) {
                        Log.d("DEBUG", "MainActivity onServiceDisconnected");
                        // Clearing the flag makes the next onCreate bind again instead of using
                        // the stale service reference.
                        appContext.bound = false;
                    }
                };
                appContext.bindService(intent, appContext.serviceConnection, 0);
                // Kept so onDestroy can unbind this exact connection.
                serviceConnection = appContext.serviceConnection;
            } else {
                loadListMessages();
            }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each handled menu id opens its screen and returns true; any other id goes to the
        // superclass.
        if (id == R.id.action_settings) {
            openSettings();
        } else if (id == R.id.action_search) {
            openSearch();
        } else if (id == R.id.action_myAccount) {
            openAccountActivity();
        } else if (id == R.id.action_search_params) {
            openSearchParamsActivity();
        }else
            return super.onOptionsItemSelected(item);

        return true;
    }
    private void openSearchParamsActivity() {
        Intent intent = new Intent(this, SearchParamsActivity.class);
        intent.putExtra("update", true);
        startActivity(intent);
    }

    private void openAccountActivity() {
        Intent intent = new Intent(this, MyAccountActivity.class);
        intent.putExtra("update", true);
        startActivity(intent);
    }

    private void openSearch() {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("update", true);
        startActivity(intent);
        // The main screen finishes after opening search, so going back from search does not return
        // to this instance, and onDestroy unbinds.
        finish();
    }


    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);

    }


    /**
     * *****************************************************************
     * <p/>
     * get user list from DB when onCreate
     *
     ********************************************************************/
    public void loadListMessages() {

        // Cleared before reloading so that repeated calls do not list a user twice.
        if (mSocialItems != null) {
            mSocialItems.clear();
        }

        AsyncTask<String, Integer, List<UsersItem>> loader = new AsyncTask<String, Integer, List<UsersItem>>() {

            protected List<UsersItem> doInBackground(String... params) {

                // The database query runs on the background thread.
                List<UsersItem> items = appContext.mDatabaseHelper.getAllUsers();
                return items;
            }


            @Override
            protected void onPostExecute(List<UsersItem> items) {
                // Runs on the main thread, so the list and adapter are changed there.
                for (UsersItem item : items) {
                    mSocialItems.add(item);
                    // An avatar_path equal to "1" is the only case that triggers a server info
                    // request for that user.
                    if (item.avatar_path.equals("1")) {
                        appContext.myService.getUserInfoFromServer(item.id);
                    }
                    mAdapter.notifyDataSetChanged();
                }
                // Shown only while the list is empty, because it sits in the empty view.
                usersHint.setText(getResources().getString(R.string.emptyUsersList));

                // The new-search hint appears only when the database held no users at all.
                if (mSocialItems.size() == 0) {
                    newSearchHint.setVisibility(View.VISIBLE);
                }

            }
        };
        loader.execute();
    }

    /**
     * *****************************************************************
     * Find UserItem in the List
     *******************************************************************/
    private UsersItem getUserFromList(int user_id) {
        // Linear scan that returns the first entry with a matching id, or null; the receiver uses
        // null to choose between adding and refreshing.
        UsersItem userItem = null;
        for (int i = 0; i < mSocialItems.size(); i++) {
            if (mSocialItems.get(i).id == user_id) {
                userItem = mSocialItems.get(i);
                break;
            }
        }
        return userItem;
    }

    /**
     * *****************************************************************
     * Add one new User to the List from DB
     *******************************************************************/
    public void addNewUser(int user_id) {
        AsyncTask<Integer, Void, UsersItem> loader = new AsyncTask<Integer, Void, UsersItem>() {

            protected UsersItem doInBackground(Integer... param) {

                // Unlike loadListMessages, this makes the server request from the background
                // thread, before the item is returned.
                UsersItem item = appContext.mDatabaseHelper.getUser(param[0]);
                if (item.avatar_path.equals("1")) {
                    appContext.myService.getUserInfoFromServer(item.id);
                }
                return item;
            }


            @Override
            protected void onPostExecute(UsersItem item) {

                mSocialItems.add(item);
                // The list now has at least one entry, so the new-search hint is hidden.
                newSearchHint.setVisibility(View.INVISIBLE);
                mAdapter.notifyDataSetChanged();

            }
        };
        loader.execute(user_id);
    }

    public void updateUser(UsersItem userItem) {
        AsyncTask<UsersItem, Void, Void> loader = new AsyncTask<UsersItem, Void, Void>() {

            protected Void doInBackground(UsersItem... param) {

                // Fields are copied into the object already in the list, so no list change is
                // needed, only a redraw.
                UsersItem item = appContext.mDatabaseHelper.getUser(param[0].id);
                param[0].lastMessage = item.lastMessage;
                param[0].name = item.name;
                param[0].age = item.age;
                param[0].gender = item.gender;
                // When the stored path is "1", the old avatar path is kept and fresh info is
                // requested from the server; otherwise the stored path is copied.
                if(item.avatar_path.equals("1")){
                    appContext.myService.getUserInfoFromServer(item.id);
                }else {
                    param[0].avatar_path = item.avatar_path;
                }
               return null;
            }

            @Override
            protected void onPostExecute(Void item){
                // Redraws after the background refresh has changed the item in place.
                mAdapter.notifyDataSetChanged();
            }
        };
        loader.execute(userItem);
    }

    /**
     * Called when the Activity recieve intent
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch reads its extras with a default of 0, so a missing id becomes 0 and
            // matches no listed user.
            if (intent.getAction().equals(INTENT_NEW_USER)) {
                int user_id = intent.getIntExtra("user_id", 0);
                Log.d("DEBUG", "INTENT_NEW_USER: " + user_id);
                // A known user is refreshed from the database; an unknown one is loaded and
                // appended.
                UsersItem userItem = getUserFromList(user_id);
                if (userItem == null) {
                    addNewUser(user_id);
                }else {
                    updateUser(userItem);
                }
            } else if (intent.getAction().equals(INTENT_NEW_INC_MESSAGE)) {
                long message_id = intent.getLongExtra("message_id", 0);
                int from_id = intent.getIntExtra("from_id", 0);
                int online = intent.getIntExtra("online", 0);

                // Only messages flagged as offline change the list; for other values, or a sender
                // not in the list, the broadcast has no effect.
                if (online == ChatMessage.offlineMessage) {
                    UsersItem userItem = getUserFromList(from_id);
                    if (userItem != null) {
                        userItem.unReadedMessages++;
                        // The message text is read from the database on the main thread so the row
                        // can show it as the latest message.
                        userItem.lastMessage = appContext.mDatabaseHelper.getMessage(message_id);
                        mAdapter.notifyDataSetChanged();
                        playSound(soundIncMessage);
                    }
                }
            } else if (intent.getAction().equals(INTENT_SET_LAST_MESSAGE_ID)) {
                // This action uses the key "userID", not "user_id" as in the new-user branch.
                int user_id = intent.getIntExtra("userID", 0);
                long last_message_id = intent.getLongExtra("lastMessageID", 0);

                setLastMessageID(user_id, last_message_id);

            } else if (intent.getAction().equals(INTENT_OUT_BLOCK_USER) ||
                    intent.getAction().equals(INTENT_INC_BLOCK_USER)) {
                // Outgoing and incoming blocks share one handler; blockType is stored as the
                // user's status.
                int user_id = intent.getIntExtra("userID", 0);
                int blockType = intent.getIntExtra("blockType", 0);

                blockUser(user_id, blockType);
            } else if (intent.getAction().equals(INTENT_OLD_APP_VERSION)) {
                // The extra holds an id that alertOldAppVersion appends to the store URLs.
                String updateAdress = intent.getStringExtra("updateAdress");
                alertOldAppVersion(updateAdress);
            } else if (intent.getAction().equals(INTENT_USER_HAVE_OLD_MESSAGES)) {
                final int numOldMessages = intent.getIntExtra("numOldMessages", 0);
                alertUserHaveOldMessages(numOldMessages);
            } else if (intent.getAction().equals(INTENT_DOWNLOADING_OLD_MESSAGES)) {
                // Progress is read from the static service counter, not from the intent; zero ends
                // the download, and any other value is passed to the dialog as its current
                // progress.
                if (oldMessagesNum == 0) {//end of download old messages
                    if (downloadProgress != null) {
                        downloadProgress.dismissAllowingStateLoss();
                        // Releases the orientation lock set when the download began.
                        unlockOrientation();
                    }
                } else {//download progress
                    if (downloadProgress != null) {
                        ((DownloadProgress) downloadProgress).setProgress(oldMessagesNum);
                    }
                }
            }
        }
    };

    private void blockUser(int user_id, int blockType) {

        // Only the first entry with the id changes; the new status reaches ChatActivity as
        // user_block_status on the next click.
        for (UsersItem item : mSocialItems) {
            if (item.id == user_id) {
                item.status = blockType;
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    private void setLastMessageID(int user_id, long last_message_id) {

        for (UsersItem item : mSocialItems) {
            if (item.id == user_id) {
                // Opening the chat marks everything read: a row showing 3 unread drops to 0, and
                // the last-read id and preview message are both taken from last_message_id.
                item.unReadedMessages = 0;
                item.lastReadedMessageId = last_message_id;
                item.lastMessage = appContext.mDatabaseHelper.getMessage(last_message_id);
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }


    private void alertUserHaveOldMessages(final int numOldMessages) {
        Log.d("DEBUG", "alertUserHaveOldMessages");
        // The builder is made only once per instance, so a second call with another count is
        // ignored; if the activity was finishing, the builder exists but was never shown, and
        // later calls still skip.
        if (alertOldMessages == null) {
            alertOldMessages = new AlertDialog.Builder(this);
            alertOldMessages.setCancelable(false);
            alertOldMessages.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Accepting starts the progress dialog and the server download.
                    showDownloadOldMessagesProgress(numOldMessages);
                }
            });
            alertOldMessages.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("DEBUG", "lastOldMessageID= " + lastOldMessageID);
                    // Declining reports 0 to the service together with the static
                    // lastOldMessageID.
                    appContext.myService.setOldMessagesFound(0, lastOldMessageID);
                }
            });
            // The count fills the format placeholder, for example 5 fills the number in the
            // oldMessagesFound text.
            String text = String.format(getString(R.string.oldMessagesFound), numOldMessages);
            alertOldMessages.setMessage(text);
            // A dialog shown on a finishing activity has no window to attach to, so nothing is
            // shown then.
            if (!isFinishing()) {
                alertOldMessages.show();
            }
        }
    }

    public void showDownloadOldMessagesProgress(final int numOldMessages) {
        // A new fragment on each call; its maximum is the announced count, so with 40 messages the
        // receiver's progress values are measured against 40.
        downloadProgress = new DownloadProgress();
        downloadProgress.setCancelable(false);
        ((DownloadProgress) downloadProgress).setMaxValue(numOldMessages);
        downloadProgress.show(getFragmentManager(), getResources().getString(R.string.download));
        appContext.myService.getAllMessagesFromServer();
        // Locking to the current orientation avoids a rotation recreating the activity during the
        // download and leaving the receiver without the downloadProgress reference.
        lockOrientation();
    }

    public void alertOldAppVersion(final String downloadUrl) {
        // Shown only once per instance; the dialog cannot be cancelled, and its only button opens
        // the store and finishes the activity.
        if (alertOldVersion == null) {
            alertOldVersion = new AlertDialog.Builder(this);
            alertOldVersion.setCancelable(false);
            alertOldVersion.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The market scheme is tried first, then the web store page, then a toast if
                    // no app can open either.
                    intent.setData(Uri.parse("market://details?id=" + downloadUrl));
                    if (!MyStartActivity(intent)) { //if Market is not installed, open details page in browser
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + downloadUrl));
                        if (!MyStartActivity(intent)) { //if Market and Browser are both not available
                            Toast.makeText(getApplicationContext(),
                                    "Could not open Android market, please install the market app.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Finishes even when no store could be opened.
                    finish();
                }
            });
            alertOldVersion.setMessage(R.string.oldVersionFound);
            alertOldVersion.setTitle(R.string.oldVersionFoundTitle);
            alertOldVersion.show();
        }
    }


    /**
     * Turns ActivityNotFoundException into false so the caller can try the next URI.
     */
    private boolean MyStartActivity(Intent aIntent) {
        try {
            startActivity(aIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Each item's id equals its array index; onContextItemSelected acts only on id 0,
        // deletion.
        String[] menuItems = getResources().getStringArray(R.array.context_menu_chat);
        for (int i = 0; i < menuItems.length; i++) {
            menu.add(Menu.NONE, i, i, menuItems[i]);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Log.d("DEBUG", "onContextItemSelected");
        // The long-pressed row's position indexes mSocialItems directly, because the adapter shows
        // that list in order.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int position = info.position;
        UsersItem user_item = mSocialItems.get(position);

        String user_name = user_item.name;
        int menuItemIndex = item.getItemId();

        switch (menuItemIndex) {
            case 0:
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirmation deletes the user together with their media files.
                        deleteUser(position, true);
                    }
                });
                adb.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                String text = String.format(getString(R.string.deleteUserDialog), user_name);
                adb.setMessage(text);
                adb.show();
                break;
        }
        return true;
    }

    public void deleteUser(int position, Boolean deleteMediaFiles) {
        UsersItem item = mSocialItems.get(position);
        int user_id = item.id;
        // The database row goes first, then the list entry is removed by object and the view
        // redrawn.
        appContext.mDatabaseHelper.deleteUser(user_id, deleteMediaFiles);

        mSocialItems.remove(item);
        mAdapter.notifyDataSetChanged();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // ChatActivity gets every field it needs as extras, so it does not need to reload this
        // user.
        UsersItem item = mSocialItems.get(position);
        int user_id = item.id;
        String user_name = item.name;
        int user_age = item.age;
        int user_gender = item.gender;
        int unReadedMessages = item.unReadedMessages;
        String user_avatar_path = item.avatar_path;
        int userBlocked = item.status;

        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("user_id", user_id);
        intent.putExtra("user_name", user_name);
        intent.putExtra("user_age", user_age);
        intent.putExtra("user_gender", user_gender);
        intent.putExtra("unreaded_Messages", unReadedMessages);
        intent.putExtra("user_avatar_path", user_avatar_path);
        intent.putExtra("user_block_status", userBlocked);
        startActivity(intent);
    }


    private void lockOrientation() {

        // Keeps the current orientation: portrait locks to portrait, and every other value locks
        // to landscape.
        if (super.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT)
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private void unlockOrientation() {
        // Unspecified returns orientation control to the system.
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    protected void onResume() {
        // Settings are reloaded on every resume, so changes made in SettingsActivity apply on
        // return.
        loadUserSettings(this);
        super.onResume();
        // The ad view is null-checked before each lifecycle call that mirrors the activity's own.
        if (mAdView != null) {
             mAdView.resume();
        }
    }

    @Override
    protected void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // One call removes the receiver from every action it was registered for.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        if (mAdView != null) {
            mAdView.destroy();
        }
        // Only the instance that bound unbinds; clearing bound makes the next onCreate bind again.
        if (serviceConnection != null) {
            appContext.unbindService(serviceConnection);
            appContext.bound = false;
        }
        Log.d("DEBUG", "onDestroy MainActivity");
           super.onDestroy();
    }

    /**
     * Stops the service before finishing, if a reference to it is held.
     */
    public void stopAndFinish() {
        if(appContext.myService!= null) {
            appContext.myService.stop();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // needShowRating defaults to true: the first back press shows the rating dialog, and the
        // next press, with ratingScreen already set, stops the service and finishes.
        Boolean showRating = sharedPreferences.getBoolean("needShowRating", true);
        if (showRating && (ratingScreen==null)) {
            Log.d("DEBUG", "show rating");
            ratingScreen = new Rating();
            ratingScreen.show(this.getFragmentManager(), "Rating");
        } else {
            stopAndFinish();
        }
    }
}
