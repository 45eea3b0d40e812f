/*
 * This activity shows three chat tabs. Each tab holds one partner found by the background
 * Connection_service, and the partners are kept in the static chatRooms array, indexed like the
 * tabs. onCreate decides the path. If chatRooms survives from an earlier instance, it rebuilds the
 * tab headers from it; otherwise it starts and binds the service, connects a location client and
 * shows a start, old-version or blocked-account dialog. Service events arrive as local broadcasts
 * from PacketDecoder, are mapped to a tab with getUserRoom, and update that tab's SearchFragment
 * and header. Leaving runs through exit and closeActivity, which can save partners to the
 * database. In-app billing through IabHelper buys and consumes an unblock item for a blocked
 * account.
 */
package com.lanrotro.trichat;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.lanrotro.billing.util.IabHelper;
import com.lanrotro.billing.util.IabResult;
import com.lanrotro.billing.util.Inventory;
import com.lanrotro.billing.util.Purchase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * The activity is its own listener for tab changes, AddChoice picks, GoogleApiClient connection
 * callbacks and fused location updates, so `this` is handed to each of those APIs.
 */
public class SearchActivity extends AppCompatActivity
        implements TabLayout.OnTabSelectedListener,
        AddChoice.AddChoiceListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    /**
     * Service Intent built once in onCreate. Every later startService and bindService call in
     * setupSearch, closeActivity and clearUserFromTab reuses it, so it must be set before any of
     * them run.
     */
    Intent intent;
    /**
     * Target file for the camera app. Capture_image sets it, and the PICK_PHOTO_FROM_CAMERA branch
     * of onActivityResult overwrites it with the compressed photo.
     */
    private File mCurrentPhotoFile = null;
    /**
     * Static, so one client is shared by every instance of the activity. It is built only when
     * null and is disconnected and cleared in onDestroy when the activity is finishing.
     */
    static GoogleApiClient googleClient;
    /**
     * Application object that holds the service binding state (bound, myService,
     * serviceConnection) and the database helper. Static methods and the anonymous callbacks reach
     * it through this field.
     */
    public static TriChat appContext;
    /**
     * Absolute path of mCurrentPhotoFile. A non-null value is what lets Capture_image launch the
     * camera and lets a cancelled capture delete the file.
     */
    private String mCurrentPhotoPath;
    /**
     * Permission and activity request codes. Each one must differ from the others handled by the
     * same callback, because onRequestPermissionsResult and onActivityResult tell requests apart
     * only by this number.
     */
    private static final int REQUEST_COARSE_LOCATION = 100;
    private static final int REQUEST_CAMERA_PHOTO = 2;
    private static final int REQUEST_CAMERA_VIDEO = 3;
    private static final int REQUEST_RECORD_AUDIO = 8;
    private static final int OPEN_APPLICATION_SETTINGS = 7;
    public CustomViewPager pager;
    TabLayout tabLayout;
    public SharedPreferences sharedPreferences;
    private Dialog startDialog;
    /**
     * Static, so it outlives any single activity instance. Null means no search session, which
     * onCreate uses to tell a fresh start from a recreation. When set, it holds three slots, and a
     * slot with status searching is free for addUserToChatRooms.
     */
    public static UsersItem[] chatRooms = null;
    private AdView mAdView;
    public TitleAdapter titleAdapter;
    /**
     * Read from the launching intent. True skips the start dialog and begins searching at once.
     */
    Boolean update;
    /**
     * One header view wrapper per tab, filled in the onCreate loop and updated whenever a slot's
     * user or unread count changes.
     */
    public CustomTabLayout[] customTabsLayouts;
    /**
     * Index of the selected tab. Static, like chatRooms, and used to pick the slot and fragment
     * for menu actions, media results and the banner.
     */
    public static int activeTabPosition = 0;
    private InterstitialAd interstitial;
    /**
     * Last online count received through INTENT_SET_ONLINE_USERS. It is saved in the instance
     * state so the title can be rebuilt after recreation.
     */
    int onlineUsers;
    /**
     * Stays non-null once built, so alertOldAppVersion shows its dialog at most once per activity
     * instance.
     */
    private AlertDialog.Builder alertOldVersion;
    /**
     * Static guard so at most one blocked-account dialog is shown. It is reset to null on unblock,
     * on consume success and in onDestroy so the dialog can appear again.
     */
    private static AlertDialog alertAccountBlockedDialog;


    /**
     * Billing helper, created once by createIabHelper. onDestroy disposes it and sets it to null,
     * which async callbacks check before using it.
     */
    IabHelper mHelper;
    /**
     * Product id that is bought, looked up in the inventory and compared with purchase.getSku()
     * before the purchase is consumed.
     */
    static final String ITEM_SKU = "com.lanrotro.trichat.unblock_account1";
    static final int UNBLOCK_REQUEST = 10001;
    /**
     * Becomes true only after billing setup reports success; unblockAccount refuses to start a
     * purchase flow until then.
     */
    private boolean IabHelperAvailable = false;


    /**
     * Builds the pager and tabs, then either restores the headers from chatRooms or runs the
     * fresh-start path. Receivers are registered last, so the early return for an unregistered
     * user skips them.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = ((TriChat) getApplicationContext());
        intent = new Intent(appContext, Connection_service.class);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Log.d("DEBUG", "onCreate SearchActivity ");
        setContentView(R.layout.activity_search);

        pager = (CustomViewPager) findViewById(R.id.pager);
        // A limit of 3 keeps every page of the three-tab pager attached when it is off screen, so
        // off-screen tabs keep their fragments while messages arrive.
        pager.setOffscreenPageLimit(3);
        titleAdapter = new TitleAdapter(getSupportFragmentManager());
        pager.setAdapter(titleAdapter);
        titleAdapter.notifyDataSetChanged();

        // The extra defaults to false, so a plain launch shows the start dialog instead of
        // searching immediately.
        update = getIntent().getBooleanExtra("update", false);
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(pager);
        tabLayout.setOnTabSelectedListener(this);

        // The array holds three headers while the loop runs to titleAdapter.getCount(), so the
        // adapter count must not exceed 3.
        customTabsLayouts = new CustomTabLayout[3];

        for (int i = 0; i < titleAdapter.getCount(); i++) {
            //custom tabs layouts
            View custom_tab = LayoutInflater.from(this).inflate(R.layout.custom_tab_search, null);
            // Each header wraps its own inflated view. The view is then set on the matching tab,
            // so customTabsLayouts[i] and tab i share the same view.
            customTabsLayouts[i] = new CustomTabLayout(custom_tab);
            tabLayout.getTabAt(i).setCustomView(custom_tab);
        }

        // chatRooms survives only as a static field, so a non-null value means an earlier instance
        // left a session running. The service and search are not restarted here; only the headers
        // are rebuilt.
        if (chatRooms != null) {
            createIabHelper();
            createAds();
            for (int i = 0; i < chatRooms.length; i++) {
                if (chatRooms[i] != null) {
                    // A searching slot shows an empty header. A disconnected or blocked slot
                    // passes -1 instead of a count, while a live conversation shows its unread
                    // count, e.g. 4 unread gives setNewMessages(this, 4).
                    if (chatRooms[i].status == UsersItem.searching) {
                        customTabsLayouts[i].setEmpty();
                    } else {
                        customTabsLayouts[i].setUser(chatRooms[i]);
                        if (chatRooms[i].status == UsersItem.disconnected || chatRooms[i].status == UsersItem.blockedByFriend || chatRooms[i].status == UsersItem.blockedByMe) {
                            customTabsLayouts[i].setNewMessages(this, -1);
                        } else {
                            customTabsLayouts[i].setNewMessages(this, chatRooms[i].unReadedMessages);
                        }
                    }
                }
            }
            // A positive blockedToDate or price marks the account as blocked, and the dialog then
            // covers the restored tabs.
            if (Connection_service.blockedToDate > 0 || Connection_service.price > 0) {
                alertAccountBlocked();
            }

        } else {
            Log.d("DEBUG", "chatRooms == null ");
            // Without a finished registration the user goes to MyAccountActivity. The return skips
            // the rest of onCreate, including receiver registration.
            Boolean registrationComplete = sharedPreferences.getBoolean("registrationComplete", false);
            if (!registrationComplete) {
                Intent intent = new Intent(this, MyAccountActivity.class);
                startActivity(intent);
                finish();
                return;
            } else {
                // Clears online messages left from a previous session, the same call closeActivity
                // makes on the way out.
                appContext.mDatabaseHelper.deleteOnlineMessages(0);
                createIabHelper();
                createAds();
                // Both checks must hold to skip startService: the service is listed as running and
                // its static service_started flag is set.
                if (isMyServiceRunning(Connection_service.class) && Connection_service.service_started) {
                    Log.d("DEBUG", "!!! MyServiceRunning already running");
                } else {
                    Log.d("DEBUG", "startService ");
                    appContext.startService(intent);
                }
                // Binding uses flags 0, which does not create the service. That is why
                // startService runs first. The callback fills appContext so later code can call
                // myService directly.
                if (!appContext.bound) {
                    appContext.serviceConnection = new ServiceConnection() {
                        public void onServiceConnected(ComponentName className, IBinder service) {
                            Log.d("DEBUG", "MainActivity onServiceConnected");
                            appContext.myService = ((Connection_service.MyBinder) service).getService();
                            appContext.bound = true;
                        }

                        public void onServiceDisconnected(ComponentName arg0) {
                            Log.d("DEBUG", "searchActivity onServiceDisconnected");
                            appContext.bound = false;
                        }
                    };
                    appContext.bindService(intent, appContext.serviceConnection, 0);
                } else {
                    Log.d("DEBUG", "MyServiceRunning already bound");
                }
            }

            // Without external storage permission the account screen opens on top of this one.
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED) {
                openAccountActivity();
            }
            // check google location play services
            if (googleClient == null) {
                // A new client reaches location through onConnected. An existing client from an
                // earlier instance goes straight to the location permission check. Errors while
                // building the client are swallowed, so location is then never fetched.
                try {
                    googleClient = new GoogleApiClient.Builder(this)
                            .addApi(LocationServices.API)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build();
                    googleClient.connect();
                    Log.d("DEBUG", "connect google client");
                } catch (Exception e) {
                }
            } else {
                loadPermissions(REQUEST_COARSE_LOCATION);
            }

            // Order of precedence: the old-version alert hides everything else, then the
            // blocked-account alert, then either an immediate search (update true) or the start
            // dialog.
            if(Connection_service.oldAppVersion){
                alertOldAppVersion(Connection_service.updateAdress);
            }else {
                if (Connection_service.blockedToDate > 0 || Connection_service.price > 0) {
                    alertAccountBlocked();
                } else {
                    if (update) {
                        setupSearch();
                    } else {
                        createStartDialog();
                    }
                }
            }
        }

        // One receiver is registered for ten actions and onReceive dispatches on the action
        // string; onDestroy unregisters it once for all of them.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(PacketDecoder.INTENT_NEW_INC_MESSAGE));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(PacketDecoder.INTENT_ADD_USER_TO_ROOM));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(PacketDecoder.INTENT_USER_TYPING));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(PacketDecoder.INTENT_MESSAGE_DELIVERED));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(PacketDecoder.INTENT_DEL_USER_FROM_ROOM));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(PacketDecoder.INTENT_INC_BLOCK_USER));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(PacketDecoder.INTENT_SET_ONLINE_USERS));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(PacketDecoder.INTENT_OLD_APP_VERSION));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(PacketDecoder.INTENT_ACCOUNT_BLOCKED));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(PacketDecoder.INTENT_UNBLOCK_ACCOUNT));
    }


    /**
     * Builds an approximate birthday by subtracting the stored age from today, e.g. MyAge 25 gives
     * the current date 25 years back; an unset age of 0 gives today. The interstitial loaded here
     * is shown later in closeActivity. The banner's visibility is set at once by checkAds.
     */
    private void createAds() {
        int myAge = sharedPreferences.getInt("MyAge", 0);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, -myAge);
        Date myBirthday = cal.getTime();

        int myGender = sharedPreferences.getInt("myGender", 0);
        // A stored gender of 1 is passed as 1; every other value, including the default 0, is
        // passed as 2.
        if (myGender == 1) {
            myGender = 1;
        } else {
            myGender = 2;
        }

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getResources().getString(R.string.ADMOB_FullScreen_ID));
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adRequestBuilder.setGender(myGender);
        adRequestBuilder.setBirthday(myBirthday);
        interstitial.loadAd(adRequestBuilder.build());

        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest.Builder bannerBuilder = new AdRequest.Builder();
        bannerBuilder.setGender(myGender);
        bannerBuilder.setBirthday(myBirthday);
        mAdView.loadAd(bannerBuilder.build());
        checkAds();
    }


    /**
     * Runs only while mHelper is null, so repeated calls from both onCreate paths create one
     * helper. Setup is asynchronous and its result arrives in the listener below.
     */
    private void createIabHelper() {
        if (mHelper == null) {
            Log.d("DEBUG", "createIabHelper");
            String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
            // compute your public key and store it in base64EncodedPublicKey
            mHelper = new IabHelper(this, base64EncodedPublicKey);
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Log.d("DEBUG", "In-app Billing setup failed: " + result);
                    } else if (mHelper != null) {
                        Log.d("DEBUG", "In-app Billing is set up OK");
                        IabHelperAvailable = true;
                        try {
                            mHelper.queryInventoryAsync(mReceivedInventoryListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

    }

    /**
     * Replaces every slot with a fresh searching item, which drops any earlier partners. Existing
     * fragments show their search line, and then the service gets the search parameters and one
     * search request per slot.
     */
    private void setupSearch() {
        Log.d("DEBUG", "setupSearch");
        chatRooms = new UsersItem[3];
        for (int i = 0; i < chatRooms.length; i++) {
            chatRooms[i] = new UsersItem(UsersItem.searching);
            SearchFragment frag = titleAdapter.getFragment(i);
            if (frag != null) {
                frag.showSearchLine();
            }
        }

        if (!appContext.bound) {
            appContext.serviceConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    appContext.bound = true;
                    Log.d("DEBUG", "SearchActivity onServiceConnected");
                    appContext.myService = ((Connection_service.MyBinder) service).getService();
                    appContext.myService.setSearchParams();

                    // chatRooms is checked again because binding is asynchronous and closeActivity
                    // may have set it to null before the connection arrived.
                    if (chatRooms != null) {
                        for (int i = 0; i < chatRooms.length; i++) {
                            // The second argument is the same flag clearUserFromTab passes as
                            // addToBlackList; a first search passes 0.
                            appContext.myService.search(i, 0);
                        }
                    }
                }

                public void onServiceDisconnected(ComponentName arg0) {
                    Log.d("DEBUG", "SearchActivity onServiceDisconnected");
                    appContext.bound = false;
                }
            };
            appContext.bindService(intent, appContext.serviceConnection, 0);
        } else {
            // Already bound, so the service is called directly with the same sequence as the bind
            // callback: parameters first, then one search per room.
            appContext.myService.setSearchParams();
            for (int i = 0; i < chatRooms.length; i++) {
                appContext.myService.search(i, 0);
            }
        }
    }


    /**
     * Every way out of this dialog leads somewhere. Start or cancel begins the search, and saved
     * dialogs opens MainActivity and finishes. The params button leaves the dialog open behind
     * SearchParamsActivity.
     */
    private void createStartDialog() {
        startDialog = new Dialog(this);
        startDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        startDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                setupSearch();
            }
        });
        startDialog.setContentView(R.layout.search_start_dialog);
        TextView startSearch = (TextView) startDialog.findViewById(R.id.startSearch);
        startSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupSearch();
                startDialog.dismiss();
            }
        });

        TextView changeParams = (TextView) startDialog.findViewById(R.id.changeParams);
        changeParams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchActivity.this, SearchParamsActivity.class);
                intent.putExtra("update", true);
                startActivity(intent);
            }
        });

        TextView savedDialogs = (TextView) startDialog.findViewById(R.id.savedDialogs);
        savedDialogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSavedDialogs();
                startDialog.dismiss();
                finish();
            }
        });
        startDialog.show();
    }

    /**
     * Pausing the banner together with hiding it stops its refresh while it is invisible; showAd
     * reverses both steps.
     */
    public void hideAd() {
        if (mAdView != null) {
            mAdView.setVisibility(View.INVISIBLE);
            mAdView.pause();
        }
    }

    public void showAd() {
        if (mAdView != null) {
            mAdView.setVisibility(View.VISIBLE);
            mAdView.resume();
        }
    }

    /**
     * Static so the service side can fill a slot without an activity instance. The user goes into
     * the first slot whose status is searching, and null slots are skipped. Example: statuses
     * [live, searching, searching] put the user in slot 1 and return 1. With no session or no free
     * slot it returns -1.
     */
    public static int addUserToChatRooms(UsersItem user) {
        Log.d("DEBUG", "addUserToChatRooms");
        if (chatRooms != null) {
            for (int i = 0; i < chatRooms.length; i++) {
                if (chatRooms[i] != null) {
                    if (chatRooms[i].status == UsersItem.searching) {
                        Log.d("DEBUG", "SearchActivity.chatRooms[i]=" + i);
                        chatRooms[i] = user;
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Linear scan by user id that returns the first matching slot, or -1 when there is no session
     * or no match. Broadcast handlers treat a negative result as "not in any tab" and ignore the
     * event.
     */
    public static int getUserRoom(int user_id) {
        if (chatRooms != null) {
            for (int i = 0; i < chatRooms.length; i++) {
                if (chatRooms[i] != null) {
                    if (chatRooms[i].id == user_id) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Shows the banner when the selected tab has no live conversation (searching, blocked either
     * way, disconnected) or when there is no session; a live chat hides it. It reads the active
     * slot's status directly, so it relies on setupSearch having filled every slot.
     */
    private void checkAds() {
        if (chatRooms != null) {
            if (chatRooms[activeTabPosition].status == UsersItem.searching || chatRooms[activeTabPosition].status == UsersItem.blockedByFriend || chatRooms[activeTabPosition].status == UsersItem.blockedByMe || chatRooms[activeTabPosition].status == UsersItem.disconnected) {
                Log.d("DEBUG", "showAd()");
                showAd();
            } else {
                hideAd();
                Log.d("DEBUG", "showAd()");
            }
        } else {
            Log.d("DEBUG", "showAd()");
            showAd();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Selecting a tab zeroes that slot's unread count in the data only. The header keeps its
        // old number until the next setNewMessages call.
        activeTabPosition = tab.getPosition();
        pager.setCurrentItem(activeTabPosition);
        if (chatRooms != null) {
            if (chatRooms[activeTabPosition] != null) {
                chatRooms[activeTabPosition].unReadedMessages = 0;
            }
        }
        checkAds();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Before another tab takes focus, the unread separator is removed and the partner's stored
        // messages are marked read in the database.
        int position = tab.getPosition();
        SearchFragment frag = titleAdapter.getFragment(position);
        if (frag != null) {
            frag.deleteNewMessagesSeparator();
            if (frag.user != null) {
                appContext.mDatabaseHelper.setReadedStatus(frag.user.id);
            }
        }
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    /**
     * Collects the partners worth saving: slots that are neither searching nor blockedByFriend and
     * whose fragment holds incoming messages. If there are any, a multi-choice dialog asks which
     * ones to keep; if there are none, or there is no session, the activity closes directly.
     */
    private void exit() {
        Log.d("DEBUG", "**exit ");
        // Declared final because the dialog listeners below add to and read from them after exit
        // has returned.
        final ArrayList<UsersItem> mSelectedUsers = new ArrayList<>();
        final ArrayList<UsersItem> usersSequences = new ArrayList<>();
        int i;

        if (chatRooms != null) {
            for (i = 0; i < chatRooms.length; i++) {
                if (chatRooms[i] != null) {
                    if (chatRooms[i].status != UsersItem.searching && chatRooms[i].status != UsersItem.blockedByFriend) {
                        SearchFragment frag = titleAdapter.getFragment(i);
                        // The fragment is used without a null check, so every non-searching slot
                        // is expected to have its fragment attached.
                        if (frag.isIncomingMessagesPresented()) {
                            usersSequences.add(chatRooms[i]);
                        }
                    }
                }
            }

            if (usersSequences.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
                builder.setTitle(getString(R.string.addDeleteUsers));
                List<CharSequence> namesSequences = new ArrayList<>();
                for (i = 0; i < usersSequences.size(); i++) {
                    namesSequences.add(usersSequences.get(i).name);
                }
                CharSequence[] names = namesSequences.toArray(new CharSequence[namesSequences.size()]);

                // A null checked-array starts every name unchecked. `which` indexes usersSequences
                // because the names were built from it in the same order.
                builder.setMultiChoiceItems(names, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Get the current focused item
                        UsersItem user = usersSequences.get(which);
                        // Toggling an item adds or removes that user, so mSelectedUsers ends up
                        // with exactly the names checked when OK is pressed.
                        if (isChecked) {
                            // If the user checked the item, add it to the selected items
                            mSelectedUsers.add(user);
                        } else if (mSelectedUsers.contains(user)) {
                            // else, if the item is already in the array, remove it
                            mSelectedUsers.remove(user);
                        }
                    }
                });

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Each chosen partner is stored, their messages are moved from online to
                        // offline, and INTENT_NEW_USER is broadcast with the id. Only then does
                        // the activity close, so Cancel leaves everything as it was.
                        for (int i = 0; i < mSelectedUsers.size(); i++) {
                            Log.d("DEBUG", "save user: " + mSelectedUsers.get(i));
                            Log.d("DEBUG", "avatar: " + mSelectedUsers.get(i).avatar_path);
                            UsersItem user = mSelectedUsers.get(i);
                            appContext.mDatabaseHelper.addUser(user);
                            appContext.mDatabaseHelper.switchMessagesToOffline(user.id);
                            Intent intent = new Intent(PacketDecoder.INTENT_NEW_USER);
                            intent.putExtra("user_id", user.id);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }
                        closeActivity();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            } else {
                closeActivity();
            }
        } else {
            closeActivity();
        }
    }

    /**
     * Clears online messages, then tells the service to exit and sets chatRooms to null. The next
     * onCreate therefore takes the fresh-start path. When not bound, these steps run in the bind
     * callback instead.
     */
    private void closeActivity() {
        appContext.mDatabaseHelper.deleteOnlineMessages(0);
        if (appContext.bound) {
            appContext.myService.exit();
            chatRooms = null;
        } else {
            appContext.serviceConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    appContext.bound = true;
                    appContext.myService = ((Connection_service.MyBinder) service).getService();
                    appContext.myService.exit();
                    chatRooms = null;
                    // Inside the callback the block is checked with != 0 rather than > 0 as
                    // elsewhere, so any non-zero value stops the service here.
                    if (Connection_service.blockedToDate != 0 || Connection_service.price != 0) {
                        appContext.myService.stop();
                    }
                }

                public void onServiceDisconnected(ComponentName arg0) {
                    Log.d("DEBUG", "SearchActivity onServiceDisconnected");
                    appContext.bound = false;
                }
            };
            appContext.bindService(intent, appContext.serviceConnection, 0);
        }

        // A blocked account stops the service instead of opening the saved dialogs; when not
        // bound, the stop waits for the binding as the exit does.
        if (Connection_service.blockedToDate == 0 && Connection_service.price == 0) {
            openSavedDialogs();
        } else if (appContext.bound) {
            appContext.myService.stop();
        }
        finish();
        // The interstitial is shown after finish(); if it has not loaded yet, nothing is shown and
        // the screen just closes.
        if (interstitial.isLoaded()) {
            Log.d("DEBUG", "*** interstitial.show");
            interstitial.show();
        } else {
            Log.d("DEBUG", "*** interstitial not loaded");
        }
    }


    /**
     * Builds and shows the dialog only on the first call. It cannot be cancelled, so the only way
     * out is Download, which tries the market scheme, then the web store page, then shows a toast,
     * and finishes the activity in every case.
     */
    public void alertOldAppVersion(final String downloadUrl) {
        if (alertOldVersion == null) {
            alertOldVersion = new AlertDialog.Builder(SearchActivity.this);
            alertOldVersion.setCancelable(false);
            alertOldVersion.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    intent.setData(Uri.parse("market://details?id=" + downloadUrl));
                    if (!MyStartActivity(intent)) {
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + downloadUrl));
                        if (!MyStartActivity(intent)) {
                            Toast.makeText(getApplicationContext(),
                                    "Could not open Android market, please install the market app.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    finish();
                }
            });
            alertOldVersion.setMessage(R.string.oldVersionFound);
            alertOldVersion.setTitle(R.string.oldVersionFoundTitle);
            alertOldVersion.show();
        }
    }


    /**
     * Does nothing while a billing operation is running or a blocked dialog already exists, and it
     * checks the block again itself. A price below 100 offers a purchase button and shows the
     * block end date, e.g. price 50. A price of 100 or more, e.g. 150, offers only Close plus a
     * text whose e-mail addresses become links.
     */
    public void alertAccountBlocked() {
        if (alertAccountBlockedDialog == null && mHelper.mAsyncInProgress==false) {
            if (Connection_service.blockedToDate > 0 || Connection_service.price > 0) {
                Log.d("DEBUG", "alertAccountBlockedDialog");
                // The start dialog is dismissed so it cannot sit under the blocked alert and start
                // a search.
                if (startDialog != null) {
                    startDialog.dismiss();
                }
                AlertDialog.Builder alertAccountBlocked = new AlertDialog.Builder(this);
                alertAccountBlocked.setCancelable(false);
                alertAccountBlocked.setTitle(R.string.accountBlockedTitle);
                if (Connection_service.price < 100) {
                    alertAccountBlocked.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            exit();
                        }
                    });
                    alertAccountBlocked.setNegativeButton(R.string.unblockAccount, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            unblockAccount();
                            // Clearing the guard lets a later failure path, such as a failed
                            // purchase or an unverified purchase, show the dialog again.
                            alertAccountBlockedDialog=null;
                        }
                    });
                    // blockedToDate is passed to DateFormat.format as epoch milliseconds and
                    // rendered in the given pattern, then inserted into the localized message.
                    String blockToDate = (String) DateFormat.format("yyyy/MM/dd kk:mm:ss", Connection_service.blockedToDate);
                    alertAccountBlocked.setMessage(String.format(getResources().getString(R.string.accountBlockedMessage), blockToDate));
                } else {

                    alertAccountBlocked.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            exit();
                        }
                    });
                    TextView emailLink = new TextView(this);
                    emailLink.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
                    emailLink.setTextSize(18);
                    emailLink.setPadding(15, 15, 15, 15);
                    emailLink.setText(getText(R.string.accountBlockedTotalMessage));
                    alertAccountBlocked.setView(emailLink);

                }
                alertAccountBlockedDialog=alertAccountBlocked.create();
                alertAccountBlockedDialog.show();
            }
        } else {
            Log.d("DEBUG", "alertAccountBlockedDialog !=null or mAsyncInProgress");
        }
    }

    /**
     * Returns true when an activity accepted the intent and false when none can handle it, letting
     * alertOldAppVersion fall back to the next address.
     */
    private boolean MyStartActivity(Intent targetIntent) {
        try {
            startActivity(targetIntent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_actions, menu);
        return true;
    }

    /**
     * The block action is visible only for a live (unblocked) or disconnected partner in the
     * active tab, the same statuses blockDialogAlert accepts; every other case hides it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem block_item = menu.findItem(R.id.action_block_dialog);
        if (chatRooms != null) {
            if (chatRooms[activeTabPosition] != null) {
                Log.d("DEBUG", "chatRooms[activeTabPosition].status= " + chatRooms[activeTabPosition].status);
                if (chatRooms[activeTabPosition].status == UsersItem.unblocked || chatRooms[activeTabPosition].status == UsersItem.disconnected) {
                    block_item.setVisible(true);
                } else {
                    block_item.setVisible(false);
                }
            } else {
                block_item.setVisible(false);
            }
        } else {
            block_item.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Removes the partner's online messages from the database, empties the header and the
     * fragment's list, shows the search line and asks the service to search this slot again.
     * addToBlackList is 1 after a confirmed new search or block, and 0 after a disconnect or an
     * empty or blockedByFriend slot.
     */
    private void clearUserFromTab(final int position, final int addToBlackList) {
        SearchFragment frag = titleAdapter.getFragment(position);
        if (chatRooms != null) {
            if (chatRooms[position] != null) {
                appContext.mDatabaseHelper.deleteOnlineMessages(chatRooms[position].id);
            }
        }
        customTabsLayouts[position].setEmpty();
        // The fragment is used without a null check, so callers only pass positions whose fragment
        // exists.
        frag.messages.clear();
        frag.adapter.notifyDataSetChanged();
        frag.showSearchLine();
        if (appContext.bound) {
            appContext.myService.search(position, addToBlackList);
        } else {
            // Not bound: the search request is sent from the connection callback after binding,
            // replacing appContext.serviceConnection.
            appContext.serviceConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    appContext.bound = true;
                    appContext.myService = ((Connection_service.MyBinder) service).getService();
                    appContext.myService.search(position, addToBlackList);
                }

                public void onServiceDisconnected(ComponentName arg0) {
                    Log.d("DEBUG", "SearchActivity onServiceDisconnected");
                    appContext.bound = false;
                }
            };
            appContext.bindService(intent, appContext.serviceConnection, 0);
        }
    }

    /**
     * The decision depends on the slot. A partner with incoming messages gets a save dialog. A
     * disconnected partner without messages is cleared at once with flag 0, and any other partner
     * without messages needs a yes first. An empty or blockedByFriend slot is cleared with 0, and
     * a searching slot is left alone.
     */
    private void startNewSearch(final int position) {
        if (chatRooms != null) {
            if (chatRooms[position] != null && chatRooms[position].status != UsersItem.searching && chatRooms[position].status != UsersItem.blockedByFriend) {
                SearchFragment frag = titleAdapter.getFragment(position);
                if (frag.isIncomingMessagesPresented()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.newSearch));
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes saves the partner exactly as exit does (store, move messages
                            // offline, broadcast INTENT_NEW_USER) before clearing the tab with
                            // flag 1.
                            appContext.mDatabaseHelper.addUser(chatRooms[position]);
                            appContext.mDatabaseHelper.switchMessagesToOffline(chatRooms[position].id);

                            Intent intent = new Intent(PacketDecoder.INTENT_NEW_USER);
                            intent.putExtra("user_id", chatRooms[position].id);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                            clearUserFromTab(position, 1);
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining to save still starts a new search. The flag is 0 for a
                            // partner who already disconnected and 1 otherwise.
                            if (chatRooms[position].status == UsersItem.disconnected) {
                                clearUserFromTab(position, 0);
                            } else {
                                clearUserFromTab(position, 1);
                            }
                        }

                    });
                    builder.setMessage(String.format(getString(R.string.addDeleteUser), chatRooms[position].name));
                    builder.show();
                } else {
                    if (chatRooms[position].status == UsersItem.disconnected) {
                        clearUserFromTab(position, 0);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.newSearch));
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                clearUserFromTab(position, 1);
                            }
                        });
                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }

                        });
                        builder.show();
                    }
                }
            } else {
                // This branch also catches searching slots, which fail both tests here and so are
                // left unchanged.
                if (chatRooms[position] == null || chatRooms[position].status == UsersItem.blockedByFriend) {
                    SearchFragment frag = titleAdapter.getFragment(position);
                    frag.showSearchLine();
                    clearUserFromTab(position, 0);
                }
            }
        }
    }

    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Acts only on a disconnected or live partner. The claim checkbox is hidden when the fragment
     * has no incoming messages or the partner has disconnected. Confirming sends a block message
     * (or block-and-claim), locks the input and marks the slot blockedByMe. When the other
     * checkbox is ticked it also clears the tab and searches with flag 1.
     */
    private void blockDialogAlert(final int position) {
        if (chatRooms[position].status == UsersItem.disconnected || chatRooms[position].status == UsersItem.unblocked) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View checkBoxView = View.inflate(this, R.layout.alert_dialog_block_checkbox, null);
            final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
            final CheckBox checkBoxClaim = (CheckBox) checkBoxView.findViewById(R.id.checkboxClaim);
            SearchFragment frag = titleAdapter.getFragment(position);
            if (!frag.isIncomingMessagesPresented() || chatRooms[position].status == UsersItem.disconnected) {
                checkBoxClaim.setVisibility(View.GONE);
            }
            builder.setView(checkBoxView);
            builder.setTitle(String.format(getString(R.string.blockDialogTitle), chatRooms[position].name));
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SearchFragment frag = titleAdapter.getFragment(position);
                    int messageType = ChatMessage.type_blockUser;
                    if (checkBoxClaim.isChecked()) {
                        messageType = ChatMessage.type_blockUserAndClaim;
                    }
                    // The block is delivered as an outgoing online message to the partner's id
                    // with empty text; the claim option only changes its type.
                    ChatMessage m = new ChatMessage(messageType, true, chatRooms[position].id, "", ChatMessage.onlineMessage);
                    frag.addOutMessage(m);

                    frag.hideInputPannel();
                    chatRooms[position].status = UsersItem.blockedByMe;
                    customTabsLayouts[position].setNewMessages(getApplicationContext(), -1);
                    if (checkBox.isChecked()) {
                        int addToBlockList = 1;
                        clearUserFromTab(position, addToBlockList);
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }

            });
            builder.setMessage(getString(R.string.blockDialogMessage));
            builder.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow goes through onBackPressed, so it gets the same save-and-close flow as
        // the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_block_dialog:
                blockDialogAlert(activeTabPosition);
                return true;
            case R.id.action_settings:
                openSettings();
                return true;

            case R.id.action_search:
                startNewSearch(activeTabPosition);
                return true;

            case R.id.action_myAccount:
                openAccountActivity();
                return true;

            case R.id.action_search_params:
                Intent intent = new Intent(this, SearchParamsActivity.class);
                intent.putExtra("update", true);
                startActivity(intent);
                return true;


        }
        return super.onOptionsItemSelected(item);
    }

    private void openAccountActivity() {
        Intent intent = new Intent(this, MyAccountActivity.class);
        intent.putExtra("update", true);
        startActivity(intent);
    }

    private void openSavedDialogs() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Photo and video each offer two items from a string array. Index 0 opens a gallery pick and
     * index 1 the camera, so the array order must match these branches.
     */
    @Override
    public void onAddChoice(String selected) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
        switch (selected) {
            case AddChoice.ButtonPhoto:
                Log.d("DEBUG", "AddChoice.ButtonPhoto ");
                builder.setTitle(R.string.button_photo)
                        .setItems(R.array.photoOpt, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    Intent i = new Intent(Intent.ACTION_PICK);
                                    i.setType("image/*");
                                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivityForResult(i, ChatActivity.PICK_PHOTO_FROM_GALLARY);
                                } else if (which == 1) {
                                    // Without camera permission the request goes out and
                                    // onRequestPermissionsResult calls Capture_image once it is
                                    // granted.
                                    if (PermissionChecker.checkSelfPermission(SearchActivity.this,
                                            Manifest.permission.CAMERA)
                                            != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(SearchActivity.this,
                                                new String[]{Manifest.permission.CAMERA},
                                                REQUEST_CAMERA_PHOTO);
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
                                    Intent i = new Intent(Intent.ACTION_PICK);
                                    i.setType("video/*");
                                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivityForResult(i, ChatActivity.PICK_VIDEO_FROM_GALLARY);
                                } else if (which == 1) {
                                    if (PermissionChecker.checkSelfPermission(SearchActivity.this,
                                            Manifest.permission.CAMERA)
                                            != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(SearchActivity.this,
                                                new String[]{Manifest.permission.CAMERA},
                                                REQUEST_CAMERA_VIDEO);
                                    } else if (PermissionChecker.checkSelfPermission(SearchActivity.this,
                                            Manifest.permission.RECORD_AUDIO)
                                            != PackageManager.PERMISSION_GRANTED) {
                                        // Video capture needs camera and microphone, asked one at
                                        // a time. Granting the microphone only dismisses the
                                        // request; the user then picks camera again to record.
                                        ActivityCompat.requestPermissions(SearchActivity.this,
                                                new String[]{Manifest.permission.RECORD_AUDIO},
                                                REQUEST_RECORD_AUDIO);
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
     * Does nothing when no app handles ACTION_IMAGE_CAPTURE. Otherwise the camera writes into a
     * new file from ChatActivity.createImageFile, which onActivityResult then reads back and
     * overwrites.
     */
    private void Capture_image() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            try {
                mCurrentPhotoFile = ChatActivity.createImageFile();
                mCurrentPhotoPath = mCurrentPhotoFile.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d("DEBUG", "mCurrentPhotoFile: " + mCurrentPhotoFile);
            // Continue only if the File was successfully created
            if (mCurrentPhotoPath != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurrentPhotoFile));
                // The photo target lives only in mCurrentPhotoFile and mCurrentPhotoPath, which
                // onSaveInstanceState does not store. Locking the orientation avoids a rotation
                // recreating the activity while the camera is open. unlockOrientation runs after
                // the photo is processed or the camera is cancelled.
                lockOrientation();
                startActivityForResult(takePictureIntent, ChatActivity.PICK_PHOTO_FROM_CAMERA);
            }
        }
    }

    /**
     * VideoCaptureActivity reports the recorded file through the "video_path" extra that
     * onActivityResult reads.
     */
    private void Capture_video() {
        Intent intent = new Intent(this, VideoCaptureActivity.class);
        startActivityForResult(intent, ChatActivity.PICK_VIDEO_FROM_CAMERA);
    }


    /**
     * The billing request is handled first and handed to mHelper, which fires
     * mPurchaseFinishedListener. Media results are handled only for RESULT_OK, and a cancelled
     * camera photo is cleaned up separately.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, responseCode, returnedIntent);
        Uri selectedVideoUri;
        Uri selectedImageUri;
        Log.d("DEBUG", "onActivityResult: " + requestCode);

        if (requestCode == UNBLOCK_REQUEST) {
            if (responseCode == Activity.RESULT_OK) {
                Log.d("DEBUG", "UNBLOCK_REQUEST OK");
            } else {
                // A purchase that did not return OK shows the blocked dialog again, so the user
                // can retry or close.
                alertAccountBlocked();
                Log.d("DEBUG", "UNBLOCK_REQUEST FAIL");
            }
            mHelper.handleActivityResult(requestCode, responseCode, returnedIntent);
        }


        if (responseCode == RESULT_OK) {
            ChatMessage newMessage;
            String video_path;
            switch (requestCode) {
                case ChatActivity.PICK_PHOTO_FROM_GALLARY:
                    selectedImageUri = returnedIntent.getData();
                    // A gallery URI whose path is not an existing file (such as a content URI) is
                    // copied. The image is decoded sampled, resized to imgSize, written as JPEG
                    // quality 75 into imageFolder under a "g"-prefixed name, and its file URI is
                    // sent. If decoding or writing fails the URI becomes null and nothing is sent.
                    File f = new File(selectedImageUri.getPath());

                    if (!f.exists()) {
                        Log.d("DEBUG", "selectedImageUri startWith: " + selectedImageUri);
                        String path = appContext.imageFolder.toString() + File.separator + "g" + ChatActivity.getMediaFilePath(ChatMessage.type_image) + ".jpg";
                        try {
                            Bitmap bitmap = ChatMessage.getSampledBitmap(this, selectedImageUri, ChatActivity.imgSize);
                            if (bitmap != null) {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                bitmap = ChatActivity.getResizedBitmap(bitmap, ChatActivity.imgSize);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                                FileOutputStream fos = new FileOutputStream(path);
                                fos.write(stream.toByteArray());
                                bitmap.recycle();
                                fos.close();
                                selectedImageUri = Uri.fromFile(new File(path));
                            } else {
                                selectedImageUri = null;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            selectedImageUri = null;
                        }
                    }
                    if (selectedImageUri != null) {
                        if (chatRooms != null) {
                            if (chatRooms[activeTabPosition] != null) {
                                if (titleAdapter.getFragment(activeTabPosition) != null) {
                                    Log.d("DEBUG", "selectedImageUri  " + selectedImageUri);
                                    // The message is added only when a session, the active slot
                                    // and its fragment all exist; otherwise the picked image is
                                    // ignored.
                                    newMessage = new ChatMessage(ChatMessage.type_image, selectedImageUri, true, chatRooms[activeTabPosition].id, ChatMessage.onlineMessage);

                                    newMessage.getThumbnail(this);
                                    titleAdapter.getFragment(activeTabPosition).addOutMessage(newMessage);
                                }
                            }
                        }
                    }
                    break;
                case ChatActivity.PICK_PHOTO_FROM_CAMERA:

                    // Decodes in two passes. The first pass reads only the dimensions to compute
                    // inSampleSize for imgSize, and the second decodes the reduced bitmap. The
                    // result then replaces the camera file as JPEG quality 75 before being sent.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    AssetFileDescriptor fileDescriptor = null;
                    Bitmap bitmap;
                    try {
                        if (mCurrentPhotoFile != null) {
                            Log.d("DEBUG", "****mCurrentPhotoFile!=null");
                            // Prefers the file handed to the camera app and falls back to a URI in
                            // the returned intent.
                            fileDescriptor = getContentResolver().openAssetFileDescriptor(Uri.fromFile(mCurrentPhotoFile), "r");
                        } else {
                            if (returnedIntent != null) {
                                Uri picUri = returnedIntent.getData();
                                if (picUri != null) {
                                    fileDescriptor = getContentResolver().openAssetFileDescriptor(picUri, "r");
                                }
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (fileDescriptor != null) {
                        BitmapFactory.decodeFileDescriptor(
                                fileDescriptor.getFileDescriptor(), null, options);
                        options.inSampleSize = ChatActivity.calculateInSampleSize(options, ChatActivity.imgSize, ChatActivity.imgSize);
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFileDescriptor(
                                fileDescriptor.getFileDescriptor(), null, options);
                        // rewrite bitmap
                        try {
                            fileDescriptor.close();
                            FileOutputStream fOut = new FileOutputStream(mCurrentPhotoFile);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fOut);
                            fOut.flush();
                            fOut.close();
                            bitmap.recycle();
                            newMessage = new ChatMessage(ChatMessage.type_image, Uri.fromFile(mCurrentPhotoFile), true, chatRooms[activeTabPosition].id, ChatMessage.onlineMessage);
                            newMessage.getThumbnail(this);
                            titleAdapter.getFragment(activeTabPosition).addOutMessage(newMessage);
                            // Scanning registers the rewritten photo with the media store so other
                            // gallery apps can see it.
                            ChatActivity.scanFileInGallery(mCurrentPhotoPath, false, this);
                            // The orientation locked in Capture_image is released here on success
                            // and in the catch block on failure.
                            unlockOrientation();

                        } catch (Exception e) {
                            e.printStackTrace();
                            unlockOrientation();
                        }
                    }
                    break;

                case ChatActivity.PICK_VIDEO_FROM_CAMERA:
                    // The recorded file is sent as is, with no size check, and then registered
                    // with the media store.
                    video_path = returnedIntent.getStringExtra("video_path");
                    newMessage = new ChatMessage(ChatMessage.type_video, Uri.fromFile(new File(video_path)), true, chatRooms[activeTabPosition].id, ChatMessage.onlineMessage);
                    newMessage.getThumbnail(this);
                    titleAdapter.getFragment(activeTabPosition).addOutMessage(newMessage);
                    ChatActivity.scanFileInGallery(video_path, false, this);
                    break;

                case ChatActivity.PICK_VIDEO_FROM_GALLARY:
                    // The file size is read through an AssetFileDescriptor before sending. A video
                    // larger than ChatActivity.max_file_size gets a toast and is not sent; a size
                    // exactly at the limit is allowed.
                    selectedVideoUri = returnedIntent.getData();

                    long size = 0;
                    try {
                        AssetFileDescriptor video = getContentResolver().openAssetFileDescriptor(selectedVideoUri, "r");
                        size = video.getLength();
                        video.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Log.d("DEBUG", "size: " + size);
                    if (size <= ChatActivity.max_file_size) {
                        newMessage = new ChatMessage(ChatMessage.type_video, selectedVideoUri, true, chatRooms[activeTabPosition].id, ChatMessage.onlineMessage);
                        newMessage.getThumbnail(this);
                        titleAdapter.getFragment(activeTabPosition).addOutMessage(newMessage);
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.toBigVideoFile), Toast.LENGTH_SHORT).show();
                    }
                    break;

                default:
                    break;
            }

        } else if (responseCode == RESULT_CANCELED && requestCode == ChatActivity.PICK_PHOTO_FROM_CAMERA && mCurrentPhotoPath != null) {
            // The camera created the target file before being cancelled, so the empty file is
            // deleted and the orientation unlocked.
            File f = new File(mCurrentPhotoPath);
            if (f.exists()) {
                f.delete();
            }
            unlockOrientation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Each case checks that the first result is a grant and then confirms with
        // checkSelfPermission before acting. A camera grant resumes the pending capture, and a
        // denial shows alertNoPermission. A location denial is only logged.
        switch (requestCode) {
            case REQUEST_COARSE_LOCATION: {
                Log.d("DEBUG", "REQUEST_COARSE_LOCATION");
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Log.d("DEBUG", "PERMISSION_GRANTED: " + grantResults[0]);
                    if (PermissionChecker.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                        getLocation();
                    } else {
                        Log.d("DEBUG", "oh no not granded");
                    }
                } else {
                    Log.d("DEBUG", "PERMISSION_NOT_GRANTED");
                }
                return;
            }
            case REQUEST_CAMERA_PHOTO: {
                Log.d("DEBUG", "REQUEST_CAMERA_PHOTO");
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Log.d("DEBUG", "PERMISSION_GRANTED: " + grantResults[0]);
                    if (PermissionChecker.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                        Capture_image();
                    } else {
                        Log.d("DEBUG", "oh no not granded");
                        alertNoPermission(REQUEST_CAMERA_PHOTO);
                    }
                } else {
                    Log.d("DEBUG", "PERMISSION_NOT_GRANTED");
                    alertNoPermission(REQUEST_CAMERA_PHOTO);
                }
                break;
            }
            case REQUEST_CAMERA_VIDEO: {
                Log.d("DEBUG", "REQUEST_CAMERA_VIDEO");
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Log.d("DEBUG", "PERMISSION_GRANTED: " + grantResults[0]);
                    if (PermissionChecker.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                        Capture_video();
                    } else {
                        Log.d("DEBUG", "oh no not granded");
                        alertNoPermission(REQUEST_CAMERA_VIDEO);
                    }
                } else {
                    Log.d("DEBUG", "PERMISSION_NOT_GRANTED");
                    alertNoPermission(REQUEST_CAMERA_VIDEO);
                }
                break;
            }

            case REQUEST_RECORD_AUDIO: {
                Log.d("DEBUG", "REQUEST_RECORD_AUDIO");
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Log.d("DEBUG", "PERMISSION_GRANTED: " + grantResults[0]);
                    // A granted microphone permission starts nothing; only a failed check shows
                    // the settings dialog.
                    if (PermissionChecker.checkSelfPermission(this, permissions[0]) != PermissionChecker.PERMISSION_GRANTED) {
                        alertNoPermission(REQUEST_RECORD_AUDIO);
                    }
                } else {
                    Log.d("DEBUG", "PERMISSION_NOT_GRANTED");
                    alertNoPermission(REQUEST_RECORD_AUDIO);
                }
                break;
            }

        }
    }

    /**
     * Record-audio codes get the microphone text and every other code the camera text. OK leads to
     * this app's system settings page, and Cancel just closes.
     */
    public void alertNoPermission(int requestCode) {
        AlertDialog.Builder permissionDialog = new AlertDialog.Builder(SearchActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setTitle(R.string.noPermissionsDialogTitle)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openApplicationSettings();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        if (requestCode == REQUEST_RECORD_AUDIO) {
            permissionDialog.setMessage(R.string.noPermissionsRecordAudioDialogText);
        } else {
            permissionDialog.setMessage(R.string.noPermissionsCameraDialogText);
        }
        permissionDialog.show();
    }

    public void openApplicationSettings() {
        Intent appSettingsIntent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        // onActivityResult has no case for OPEN_APPLICATION_SETTINGS, so coming back from settings
        // does nothing further.
        startActivityForResult(appSettingsIntent, OPEN_APPLICATION_SETTINGS);
    }

    /**
     * Fixes the screen to its current orientation; any configuration other than portrait,
     * including undefined, locks landscape.
     */
    public void lockOrientation() {
        if (super.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public void unlockOrientation() {
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the tab index and online count go into the bundle; chatRooms survives as a static
        // field instead.
        savedInstanceState.putInt("activeTabPosition", activeTabPosition);
        savedInstanceState.putInt("onlineUsers", onlineUsers);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the tab and rebuilds the title from the saved count, because the title is
        // otherwise set only by INTENT_SET_ONLINE_USERS.
        activeTabPosition = savedInstanceState.getInt("activeTabPosition");
        pager.setCurrentItem(activeTabPosition);
        onlineUsers = savedInstanceState.getInt("onlineUsers");
        setTitle(String.format(getResources().getString(R.string.onlineUsers), onlineUsers));
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
        // User settings are reloaded on every resume, including the return from SettingsActivity.
        TriChat.loadUserSettings(this);
        Log.d("DEBUG", "onResume SearchActivity");
    }

    @Override
    protected void onPause() {
        // The banner is paused before super.onPause() and resumed after super.onResume(), matching
        // the pair of calls.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
        Log.d("DEBUG", "onPause SearchActivity");
    }


    @Override
    protected void onDestroy() {
        // Releases everything the activity owns: the receiver, the billing helper (nulled so late
        // callbacks skip it), the banner and open dialogs. The static blocked-dialog guard is
        // reset so the next instance can show it.
        super.onDestroy();
        Log.d("DEBUG", "onDestroy SearchActivity");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
        }
        mHelper = null;
        if (mAdView != null) {
            mAdView.destroy();
        }
        if (startDialog != null) {
            startDialog.dismiss();
        }
        if (alertAccountBlockedDialog != null) {
            alertAccountBlockedDialog.dismiss();
            alertAccountBlockedDialog=null;
        }
        // A finished screen lets go of the location client; the next fresh start builds its own.
        if (isFinishing() && googleClient != null) {
            googleClient.disconnect();
            googleClient = null;
        }
    }

    /**
     * SharedPreferences cannot store a double, so each coordinate is stored as its raw IEEE bit
     * pattern in a long; a reader needs Double.longBitsToDouble to get it back. One fix is enough,
     * so location updates are removed once it is saved.
     */
    private void setMyLocation(Location mylocation) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Log.d("DEBUG", "setMyLocation");
        double newLatitude = mylocation.getLatitude();
        double newLongitude = mylocation.getLongitude();
        long longLatitude = Double.doubleToRawLongBits(newLatitude);
        long longLongitude = Double.doubleToRawLongBits(newLongitude);
        editor.putLong("latitude", longLatitude);
        editor.putLong("longitude", longLongitude);
        editor.apply();
        if (googleClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleClient, this);
        }
    }

    /**
     * Location: with permission it fetches at once; without, it requests permission and
     * onRequestPermissionsResult continues. Record audio: it only requests when missing.
     */
    private synchronized void loadPermissions(int requestCode) {
        if (requestCode == REQUEST_COARSE_LOCATION) {
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED) {
                getLocation();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        requestCode);
            }
        } else if (requestCode == REQUEST_RECORD_AUDIO) {
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PermissionChecker.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        requestCode);
            }
        }
    }

    /**
     * Uses the last known location when there is one. Otherwise, on a connected client, it asks
     * for balanced-power updates every 10 seconds (10 * 1000 ms), accepting them as fast as every
     * second. The first update reaches setMyLocation through onLocationChanged, which stops
     * further updates.
     */
    private void getLocation() {
        Location mylocation = LocationServices.FusedLocationApi.getLastLocation(googleClient);
        if (mylocation != null) {
            setMyLocation(mylocation);
        } else {
            if (googleClient.isConnected()) {
                //mylocation not found!
                Log.d("DEBUG", "mylocation not found!");
                LocationRequest mLocationRequest = LocationRequest.create()
                        .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                        .setInterval(10 * 1000)
                        .setFastestInterval(1000);
                LocationServices.FusedLocationApi.requestLocationUpdates(googleClient, mLocationRequest, this);
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A failed connection is only logged, so no location is stored on this run.
        Log.d("DEBUG", "google client connect failed!= " + result);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("DEBUG", "google client connected!");
        // Connection is the point where getLastLocation can work, so the permission check and
        // fetch start here.
        loadPermissions(REQUEST_COARSE_LOCATION);
    }

    @Override
    public void onLocationChanged(Location location) {
        setMyLocation(location);
    }

    /**
     * Dispatches on the action string. Events about a partner find the tab with getUserRoom, or
     * take room_id from the extras, and update that tab's fragment and header.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(PacketDecoder.INTENT_NEW_INC_MESSAGE)) {
                long message_id = intent.getLongExtra("message_id", 0);
                int from_id = intent.getIntExtra("from_id", 0);
                int online = intent.getIntExtra("online", 0);
                Log.d("DEBUG", "INTENT_NEW_INC_MESSAGE: ");
                // Only online messages are handled here; others are ignored. Example: tab 0
                // active, a message for tab 1 with 2 unread raises the count to 3 and the header
                // shows 3. A message for the active tab resets the count and removes the separator
                // instead.
                if (online == ChatMessage.onlineMessage) {
                    int roomID = getUserRoom(from_id);
                    Log.d("DEBUG", "roomID: " + roomID);

                    if (roomID >= 0) {
                        ChatMessage message = appContext.mDatabaseHelper.getMessage(message_id);
                        SearchFragment frag = titleAdapter.getFragment(roomID);
                        if (roomID != activeTabPosition) {
                            chatRooms[roomID].unReadedMessages++;

                            customTabsLayouts[roomID].setNewMessages(context, chatRooms[roomID].unReadedMessages);
                        } else {
                            chatRooms[roomID].unReadedMessages = 0;
                            frag.deleteNewMessagesSeparator();
                        }
                        // The message is shown only while the conversation is live; for a blocked
                        // or disconnected partner it only affects the unread count.
                        if (chatRooms[roomID].status == UsersItem.unblocked) {
                            frag.addIncMessage(message);
                        }
                    }
                }
            } else if (intent.getAction().equals(PacketDecoder.INTENT_ADD_USER_TO_ROOM)) {
                if (chatRooms != null) {
                    // The slot is expected to already hold the new user, e.g. placed by
                    // addUserToChatRooms. The header is set from it, and the fragment and the
                    // sound follow only when the fragment exists.
                    final int room_id = intent.getIntExtra("room_id", 0);
                    UsersItem user = chatRooms[room_id];
                    customTabsLayouts[room_id].setUser(user);
                    SearchFragment fragment = titleAdapter.getFragment(room_id);
                    if (fragment != null) {
                        fragment.addUser(chatRooms[room_id]);
                        TriChat.playSound(TriChat.soundNewUser);
                    }
                    System.out.println("INTENT_ADD_USER_TO_ROOM: " + room_id);
                }
            } else if (intent.getAction().equals(PacketDecoder.INTENT_USER_TYPING)) {
                int from_id = intent.getIntExtra("from_id", 0);
                boolean isTyping = intent.getBooleanExtra("isTyping", false);
                int roomID = getUserRoom(from_id);

                if (roomID >= 0) {
                    SearchFragment frag = titleAdapter.getFragment(roomID);
                    if (frag != null && frag.user != null) {
                        // Typing is shown only for a live partner, so a blocked or disconnected
                        // tab stays quiet.
                        if (frag.user.status == UsersItem.unblocked) {
                            frag.setTyping(isTyping);
                        }
                    }
                }
            } else if (intent.getAction().equals(PacketDecoder.INTENT_MESSAGE_DELIVERED)) {
                int to_id = intent.getIntExtra("to_id", 0);
                long message_id = intent.getLongExtra("message_id", 0);
                int roomID = getUserRoom(to_id);

                if (roomID >= 0) {
                    SearchFragment frag = titleAdapter.getFragment(roomID);
                    if (frag != null) {
                        // Marks a sent message as delivered by its id in the tab of the receiving
                        // partner.
                        frag.setDeliveredStatus(message_id);
                    }
                }
            } else if (intent.getAction().equals(PacketDecoder.INTENT_DEL_USER_FROM_ROOM)) {
                final int room_id = intent.getIntExtra("room_id", 0);
                SearchFragment fragment = titleAdapter.getFragment(room_id);
                if (fragment != null && chatRooms != null) {
                    // The fragment's leave handling and sound run only for a live partner. The
                    // header gets -1 in every case, even when there is no session.
                    if (chatRooms[room_id].status == UsersItem.unblocked) {
                        fragment.delUser();
                        TriChat.playSound(TriChat.soundDelUser);
                    }
                }
                customTabsLayouts[room_id].setNewMessages(context, -1);
                System.out.println("INTENT_DEL_USER_FROM_ROOM: " + room_id);
            } else if (intent.getAction().equals(PacketDecoder.INTENT_INC_BLOCK_USER)) {
                int userID = intent.getIntExtra("userID", 0);
                int room_id = getUserRoom(userID);
                if (room_id >= 0) {
                    SearchFragment frag = titleAdapter.getFragment(room_id);
                    if (frag != null) {
                        // An incoming block is added as a received block message. The input is
                        // locked and the slot becomes blockedByFriend, which exit, startNewSearch
                        // and checkAds treat as ended.
                        ChatMessage m = new ChatMessage(ChatMessage.type_blockUser, false, chatRooms[room_id].id, "", ChatMessage.onlineMessage);
                        frag.addIncMessage(m);
                        frag.hideInputPannel();
                        chatRooms[room_id].status = UsersItem.blockedByFriend;            //user blocked you state

                        TriChat.playSound(TriChat.soundDelUser);
                    }
                    customTabsLayouts[room_id].setNewMessages(context, -1);
                }

            } else if (intent.getAction().equals(PacketDecoder.INTENT_SET_ONLINE_USERS)) {
                onlineUsers = intent.getIntExtra("onlineUsers", 0);
                // The title shows the online count through a format string; the count is kept for
                // onSaveInstanceState.
                setTitle(String.format(getResources().getString(R.string.onlineUsers), onlineUsers));


            } else if (intent.getAction().equals(PacketDecoder.INTENT_OLD_APP_VERSION)) {
                String updateAdress = intent.getStringExtra("updateAdress");
                alertOldAppVersion(updateAdress);
            } else if (intent.getAction().equals(PacketDecoder.INTENT_ACCOUNT_BLOCKED)) {
                alertAccountBlocked();
            } else if (intent.getAction().equals(PacketDecoder.INTENT_UNBLOCK_ACCOUNT)) {
                // Status 1 means the purchase was verified and is completed locally. Status 2
                // shows the blocked dialog again. Any other value is ignored.
                int status = intent.getIntExtra("status", 0);
                if (status == 1) {
                    Log.d("DEBUG", "Purchase veryficate OK");
                    //Purchase veryficate OK. Unblock account.
                    String purchasingItemType = intent.getStringExtra("purchasingItemType");
                    String purchaseData = intent.getStringExtra("purchaseData");
                    String dataSignature = intent.getStringExtra("dataSignature");
                    // Rebuilds the purchase from the verified data and feeds it to the same finish
                    // listener the purchase flow uses.
                    completePurchase(purchasingItemType, purchaseData, dataSignature);
                } else if (status == 2) {
                    alertAccountBlocked();
                    Log.d("DEBUG", "Purchase veryficate Error");
                }
            } else {
                Log.d("DEBUG", "chat BroadcastReceiver ");
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // A failure, including a parse failure from completePurchase that passes a null
            // purchase, brings the blocked dialog back and returns before the purchase is touched.
            if (result.isFailure()) {
                Log.d("DEBUG", "====onIabPurchaseFinished result.isFailure ");
                alertAccountBlocked();
                // Handle error
                return;
            } else if (purchase.getSku().equals(ITEM_SKU)) {
                // Only the unblock item is consumed, which lets it be bought again and leads to
                // mConsumeFinishedListener.
                Log.d("DEBUG", "====onIabPurchaseFinished consumeItem ");
                consumeItem(purchase);
            }
        }
    };


    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Run once after billing setup. An unblock item that is still owned is consumed, so the
        // blocked dialog is closed even when an earlier consume never finished.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                Log.d("DEBUG", "====QueryInventory result.isFailure ");
            }
            Log.d("DEBUG", "====inventory.getPurchase: " + ITEM_SKU);
            Purchase unblockPurchase = inventory.getPurchase(ITEM_SKU);

            if (unblockPurchase != null) {
                Log.d("DEBUG", "We have unblockPurchase. Consuming it.");
                try {
                    mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU), mConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            } else {
                Log.d("DEBUG", "unblockPurchase we own NOT found on server. ");
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                // A successful consume closes the blocked dialog and clears its guard. With no
                // session running, the start dialog is shown so a search can begin. A failed
                // consume is only logged.
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    Log.d("DEBUG", "====OnConsumeFinishedListener ");
                    if (result.isSuccess()) {
                        Log.d("DEBUG", "====result.isSuccess ");
                        if (alertAccountBlockedDialog != null) {
                            Log.d("DEBUG", "====alertAccountBlockedDialog.dismiss ");
                            alertAccountBlockedDialog.dismiss();
                            alertAccountBlockedDialog=null;
                        } else {
                            Log.d("DEBUG", "====alertAccountBlockedDialog==null ");
                        }
                        if (chatRooms == null) {
                            createStartDialog();
                        }

                    } else {
                        Log.d("DEBUG", "====result.Error ");
                    }
                }
            };


    /**
     * Starts the purchase only when billing setup succeeded and the user id is non-zero; the id
     * goes along as the purchase payload string. Otherwise an error dialog is shown, and the
     * blocked dialog stays closed because its guard was already cleared.
     */
    private void unblockAccount() {
        Log.d("DEBUG", "====unblockAccount: " + Connection_service.my_id);
        if (IabHelperAvailable && Connection_service.my_id != 0) {
            Log.d("DEBUG", "==ITEM_SKU: " + ITEM_SKU);
            try {
                mHelper.launchPurchaseFlow(this, ITEM_SKU, UNBLOCK_REQUEST,
                        mPurchaseFinishedListener, String.valueOf(Connection_service.my_id));
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        } else {

            AlertDialog.Builder errorUnblockAccount = new AlertDialog.Builder(this);
            errorUnblockAccount.setCancelable(false);
            errorUnblockAccount.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            errorUnblockAccount.setTitle(R.string.errorUnblockAccountTitle);
            errorUnblockAccount.setMessage(R.string.errorUnblockAccountText);
            errorUnblockAccount.show();
        }
    }

    /**
     * Wraps the verified purchase data in a Purchase. On a JSON error it reports a failure with
     * code -1002; otherwise it passes code 0, labelled "Success", to mPurchaseFinishedListener.
     */
    private void completePurchase(String purchasingItemType, String purchaseData, String dataSignature) {
        Log.d("DEBUG", "===completePurchase");
        Purchase purchase = null;
        try {
            purchase = new Purchase(purchasingItemType, purchaseData, dataSignature);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("DEBUG", "===Failed to parse purchase data.");
            IabResult result = new IabResult(-1002, "Failed to parse purchase data.");
            if (mPurchaseFinishedListener != null) {
                mPurchaseFinishedListener.onIabPurchaseFinished(result, null);
            }
            return;
        }
        if (mPurchaseFinishedListener != null) {
            Log.d("DEBUG", "====onIabPurchaseFinished ");
            mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success"),
                    purchase);

        } else {
            Log.d("DEBUG", "===mHelper.mPurchaseListener null");
        }
    }

    private void consumeItem(Purchase purchase) {
        Log.d("DEBUG", "====consumeItem ");
        try {
            // Consumption is asynchronous and reports to mConsumeFinishedListener; if another
            // billing operation is running, the exception is only printed and nothing is consumed.
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }


    /**
     * Scans the running services for one whose class name matches and returns true on the first
     * match. onCreate combines it with the static service_started flag.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
