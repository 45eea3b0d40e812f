/*
 * Robolectric tests that drive the app's screens against an in-process ChatServer, with Peer
 * connections acting as the other users. setUp starts the server and a device with one Google
 * account, and tearDown shuts both down again. Helpers write a finished profile into the default
 * preferences, build JSON packets, and make peers that register, search or are saved as contacts.
 * Because replies from the server arrive asynchronously, the tests wait with AndroidHost.until on
 * static app state such as Connection_service.my_id and SearchActivity.getUserRoom. startSearch
 * and partner need the start dialog and the registered id that registered() waits for.
 */
package com.lanrotro.trichat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanrotro.chatserver.ChatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import eu.janmuller.android.simplecropimage.CropImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Profile, search settings, leaving the search, saved dialogs, app settings and location, then the profile and
 * age-range checks and the saved-partner choice, with the chat-server stand-in and peers as the other users.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidHost.Services.class, AndroidHost.Sounds.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileAndSettingsTest {

    // Command 2 with to_id 0 is the search request that peers send once registered.
    static final String SEARCH = "{\"packet_type\":1,\"command\":2,\"to_id\":0,\"online\":0,\"myID\":0}";
    ChatServer server;
    TriChat app;
    int port;

    @Before
    public void setUp() throws Exception {
        // The server runs before any activity starts, so the app's service has something to
        // connect to.
        server = AndroidHost.server();
        AndroidHost.device("user@gmail.com");
        app = (TriChat) RuntimeEnvironment.getApplication();
        // Peers connect to the port named in the app's own resources.
        port = app.getResources().getInteger(R.integer.server_port);
    }

    @After
    public void tearDown() {
        // The app side is shut down before the server stops.
        AndroidHost.shutdown();
        server.stop();
    }

    // The same preferences the app writes, read back by the assertions.
    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** A user who made his profile earlier: the launcher start, the service registers him, the start dialog shows. */
    SearchActivity registered() throws Exception {
        // commit writes synchronously, so the profile is in place before the activity reads it on
        // setup.
        prefs().edit().putString("login", "user@gmail.com").putString("MyName", "Anna").putInt("MyAge", 25)
                .putInt("myGender", 0).putString("MyLang", "en").putBoolean("registrationComplete", true).commit();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, launcher()).setup().get();
        // my_id is static and 0 until the server's reply arrives, so waiting on it makes sure the
        // app user exists on the server.
        AndroidHost.until(() -> Connection_service.my_id != 0);
        return search;
    }

    static void startSearch() {
        // Needs the start dialog that registered() leaves showing.
        ShadowDialog.getLatestDialog().findViewById(R.id.startSearch).performClick();
    }

    /** A peer that registers and searches (no settings of its own: anyone fits it). */
    Peer searching(String name, int age, int gender, String lang) throws Exception {
        Peer peer = Peer.registered(port, name + "@gmail.com", name, age, gender, lang);
        // Sent only after Peer.registered has already received its id, so the server knows the
        // sender.
        peer.send(SEARCH);
        return peer;
    }

    Peer partner(String name) throws Exception {
        // A 25-year-old female English speaker, who fits the app user's default search settings
        // (18-35, English).
        Peer peer = searching(name, 25, 1, "en");
        // A room index of 0 or more means the app has given this peer a tab.
        AndroidHost.until(() -> SearchActivity.getUserRoom(peer.id) >= 0);
        return peer;
    }

    // Tests pass online 1 for partners met in the search and 0 for saved contacts.
    static String text(int to, String text, int online) {
        return "{\"packet_type\":2,\"message_type\":0,\"message_id\":1,\"to_id\":" + to + ",\"message\":\"" + text
                + "\",\"online\":" + online + "}";
    }

    /** What the server tells a peer about a user (command 6, answered by 7). */
    static Map<String, String> info(Peer peer, int id) throws Exception {
        peer.send("{\"packet_type\":1,\"command\":6,\"to_id\":" + id + "}");
        // Any other packets that reach the peer meanwhile are discarded by next.
        return peer.next("command", "7", "user_id", String.valueOf(id));
    }

    static byte[] jpeg(int width, int height) {
        // A solid blue bitmap saved as JPEG at quality 90; only its pixel size matters to the
        // tests.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A contact saved from an earlier search (as SearchActivity saves one), registered with an 80x60 avatar. */
    Peer contact(String name) throws Exception {
        Peer peer = new Peer(port);
        // Registers with a base64 JPEG avatar so the server holds a picture for this user, then
        // saves the user straight into the app's database.
        peer.send("{\"packet_type\":1,\"command\":1,\"myID\":0,\"login\":\"" + name + "@gmail.com\",\"gender\":0,"
                + "\"name\":\"" + name + "\",\"age\":30,\"lang\":\"en\",\"appVersion\":1,\"media_file\":\""
                + Base64.getEncoder().encodeToString(jpeg(80, 60)) + "\"}");
        peer.id = Integer.parseInt(peer.next("command", "1").get("user_id"));
        app.mDatabaseHelper.addUser(new UsersItem(peer.id, name, 30, 0, null, "1", 0, 0, 0));
        return peer;
    }

    static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter rather than reading the one on screen, so it
        // reflects the current data.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        TextView text = view.findViewById(id);
        // A hidden field reads as "", so expecting "" covers both a hidden field and an empty one.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /** The width of the row's picture: 48 for the gender icon, 60 for a contact's (round) avatar. */
    static int picture(View row) {
        Object picture = ((ImageView) row.findViewById(R.id.avatar)).getDrawable();
        // Returns 0 when the drawable is not a bitmap.
        return picture instanceof BitmapDrawable ? ((BitmapDrawable) picture).getBitmap().getWidth() : 0;
    }

    /** The dialog's positive button; its listener runs from the main looper, as on a device. */
    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks that the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pickAges(Activity params, int from, int to) {
        // The age dialog opens from the from-value field and sets both ends of the range together.
        params.findViewById(R.id.searchAgeFromValue).performClick();
        Dialog ages = ShadowDialog.getLatestDialog();
        ((NumberPicker) ages.findViewById(R.id.numberPicker1)).setValue(from);
        ((NumberPicker) ages.findViewById(R.id.numberPicker2)).setValue(to);
        ages.findViewById(R.id.buttonYes).performClick();
    }

    @Test
    public void firstRunMakesProfileThenRegistersWithServer() throws Exception {
        // With no saved profile, the launcher start goes on to MyAccountActivity instead of
        // showing the start dialog.
        Robolectric.buildActivity(SearchActivity.class, launcher()).setup();
        // the finished search screen goes no further: no start dialog
        assertNull(ShadowDialog.getLatestDialog());
        MyAccountActivity account = (MyAccountActivity) AndroidHost.nextActivity();
        // avatar: a 300x200 picture from the gallery, then the crop screen's square
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] picture = jpeg(300, 200);
        // Makes the gallery URI resolve to the 300x200 JPEG when the app opens it.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(picture));
        account.findViewById(R.id.avatar).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(account).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(account).getNextStartedActivityForResult();
        // The crop screen is run as a real activity, and its result is handed back to the account
        // screen by hand.
        ActivityController<CropImage> cropScreen = Robolectric.buildActivity(CropImage.class, crop.intent).setup();
        ShadowActivity cropShadow = shadowOf(cropScreen.get());
        ArrayList<View> save = new ArrayList<>();
        cropScreen.get().getWindow().getDecorView().findViewsWithText(save, "Save", View.FIND_VIEWS_WITH_TEXT);
        save.get(0).performClick();
        shadowOf(account).receiveResult(crop.intent, cropShadow.getResultCode(), cropShadow.getResultIntent());
        Bitmap avatar = BitmapFactory.decodeFile(new File(app.imageFolder, "myAvatar.jpg").getPath());
        // The square takes the shorter side: 300x200 crops to 200x200.
        assertEquals(200, avatar.getWidth());
        assertEquals(200, avatar.getHeight());
        // name, age through its picker, gender; the login is the device's one Google account
        ((EditText) account.findViewById(R.id.myName)).setText("Anna");
        account.findViewById(R.id.myAge).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPicker1)).setValue(27);
        picker.findViewById(R.id.button1).performClick();
        account.findViewById(R.id.radioMale).performClick();
        // the picked avatar stays on screen instead of the gender's icon
        assertNotEquals(R.drawable.male_big, shadowOf(((ImageView) account.findViewById(R.id.avatar)).getDrawable()).getCreatedFromResId());
        account.findViewById(R.id.nextButtonText).performClick();
        assertEquals("user@gmail.com", prefs().getString("login", ""));
        // The screen after the account one is passed with its own next button; SearchActivity
        // should follow.
        AndroidHost.nextActivity().findViewById(R.id.nextButtonText).performClick();
        assertTrue(AndroidHost.nextActivity() instanceof SearchActivity);
        // MyId appears in the preferences only after the server has answered the registration.
        AndroidHost.until(() -> prefs().getInt("MyId", 0) != 0);
        try (Peer peer = Peer.registered(port, "peer@gmail.com", "Peer", 30, 0, "en")) {
            Map<String, String> me = info(peer, prefs().getInt("MyId", 0));
            // Gender "1" comes from the male radio button, and hasAvatar "1" from the cropped
            // picture.
            assertEquals(Arrays.asList("Anna", "27", "1", "1"), Arrays.asList(me.get("user_name"),
                    me.get("user_age"), me.get("user_gender"), me.get("user_hasAvatar")));
        }
    }

    @Test
    public void editedProfileIsSavedAndSentToServerAgain() throws Exception {
        registered();
        // The update extra opens the screen for editing, with the stored profile filled in.
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class,
                new Intent().putExtra("update", true)).setup().get();
        EditText name = account.findViewById(R.id.myName);
        assertEquals("Anna", name.getText().toString());
        name.setText("Boris");
        account.findViewById(R.id.nextButtonText).performClick();
        assertEquals("Boris", prefs().getString("MyName", ""));
        try (Peer peer = Peer.registered(port, "peer@gmail.com", "Peer", 30, 0, "en")) {
            // Retried until the changed name reaches the server, sending a fresh info request on
            // each attempt.
            AndroidHost.until(() -> "Boris".equals(info(peer, Connection_service.my_id).get("user_name")));
        }
    }

    @Test
    public void searchSettingsAreSavedAndRuleTheRunningSearch() throws Exception {
        SearchActivity search = registered();
        startSearch();
        partner("Ann");
        LocationManager location = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Starts with the network provider off, so location is not yet offered.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(search).clickMenuItem(R.id.action_search_params);
        SearchParamsActivity params = (SearchParamsActivity) AndroidHost.nextActivity();
        // location: offered only once the network provider is on (the notice leads to the location settings)
        assertEquals(View.INVISIBLE, params.findViewById(R.id.useGeoLocation).getVisibility());
        params.findViewById(R.id.noGPSNotification).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(params).getNextStartedActivityForResult();
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The settings screen comes back cancelled, but the provider is now on, so the check must
        // be made again on return.
        shadowOf(params).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        params.findViewById(R.id.useGeoLocation).performClick();
        params.findViewById(R.id.radioMale).performClick();
        pickAges(params, 40, 50);
        ((Spinner) params.findViewById(R.id.langSpinner)).setSelection(4);
        params.findViewById(R.id.nextButtonText).performClick();
        assertEquals(Arrays.asList(1, 40, 50, true, "de"), Arrays.asList(prefs().getInt("searchGender", -1),
                prefs().getInt("searchAgeFromValue", 0), prefs().getInt("searchAgeToValue", 0),
                prefs().getBoolean("useGeoLocation", false), prefs().getString("MyLang", "")));
        // Otto fits only the new settings (the old ones ask for 18-35 and English); a new search in
        // Ann's tab, sent after the settings, lets the server pair him
        Peer otto = searching("Otto", 45, 1, "de");
        shadowOf(search).clickMenuItem(R.id.action_search);
        // Confirms the dialog that the search menu item opens.
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // The tab must exist and also show Otto's name.
        AndroidHost.until(() -> SearchActivity.getUserRoom(otto.id) >= 0 && "Otto".equals(
                search.customTabsLayouts[SearchActivity.getUserRoom(otto.id)].name.getText().toString()));
    }

    @Test
    public void leavingSearchSavesPickedPartnerToSavedDialogs() throws Exception {
        SearchActivity search = registered();
        startSearch();
        Peer ann = partner("Ann");
        // A message from Ann, so she counts among the partners offered on leaving.
        ann.send(text(Connection_service.my_id, "hi", 1));
        SearchFragment tab = search.titleAdapter.getFragment(SearchActivity.getUserRoom(ann.id));
        AndroidHost.until(tab::isIncomingMessagesPresented);
        // Going back from the search asks which partners to keep.
        search.onBackPressed();
        AlertDialog keep = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ann", shadowOf(keep).getItems()[0].toString());
        shadowOf(keep).clickOnItem(0);
        ok(keep);
        // Confirming opens the saved dialogs screen.
        MainActivity main = (MainActivity) AndroidHost.nextActivity();
        ListView list = main.findViewById(R.id.listMessages);
        AndroidHost.until(() -> list.getAdapter().getCount() == 1);
        assertEquals("Ann", text(row(list, 0), R.id.name));
    }

    @Test
    public void savedDialogsShowContactsAndLeadOnward() throws Exception {
        registered();
        Peer vera = contact("Vera");
        Peer oleg = contact("Oleg");
        // Sent with online 0, as to a saved contact, so it counts as unread.
        vera.send(text(Connection_service.my_id, "hello", 0));
        AndroidHost.until(() -> app.mDatabaseHelper.getNumUnreadedMessages(vera.id) == 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.savedDialogs).performClick();
        MainActivity main = (MainActivity) AndroidHost.nextActivity();
        ListView list = main.findViewById(R.id.listMessages);
        // the avatars come from the server (the contacts were saved with "has avatar")
        AndroidHost.until(() -> list.getAdapter().getCount() == 2 && picture(row(list, 0)) == 60
                && picture(row(list, 1)) == 60);
        View veraRow = row(list, 0);
        // Vera's row carries her message and one unread count; Oleg's has neither.
        assertEquals(Arrays.asList("Vera", "hello", "1", "Oleg", "", ""), Arrays.asList(text(veraRow, R.id.name),
                text(veraRow, R.id.message_text), text(veraRow, R.id.new_messages_num), text(row(list, 1), R.id.name),
                text(row(list, 1), R.id.message_text), text(row(list, 1), R.id.new_messages_num)));
        // delete Oleg through the context menu
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.getChildAt(1).performLongClick();
        // The first context-menu item deletes the contact, which also removes him from the
        // database.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, list.getAdapter().getCount());
        assertNull(app.mDatabaseHelper.getUser(oleg.id));
        // open Vera's chat, then the menu's screens
        list.performItemClick(null, 0, 0);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(vera.id, chat.getIntExtra("user_id", 0));
        // Each menu item is paired with the screen it should open.
        int[] items = {R.id.action_settings, R.id.action_myAccount, R.id.action_search_params, R.id.action_search};
        Class<?>[] screens = {SettingsActivity.class, MyAccountActivity.class, SearchParamsActivity.class,
                SearchActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Only the settings screen opens without the update extra.
            assertEquals(i > 0, next.getBooleanExtra("update", false));
        }
        // Leaving for another screen through the menu finishes the saved dialogs screen.
        assertTrue(main.isFinishing());
        // back: the rating dialog, then the app closes
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Rating rating = (Rating) again.getFragmentManager().findFragmentByTag("Rating");
        ((RatingBar) rating.getView().findViewById(R.id.ratingBar)).setRating(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
        assertFalse(prefs().getBoolean("needShowRating", true));
        assertFalse(Connection_service.service_started);
    }

    @Test
    public void soundAndVibrationSwitchesSilenceIncomingMessages() throws Exception {
        registered();
        Peer vera = contact("Vera");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = main.get().findViewById(R.id.listMessages);
        AndroidHost.until(() -> list.getAdapter().getCount() == 1);
        vera.send(text(Connection_service.my_id, "one", 0));
        AndroidHost.until(() -> "1".equals(text(row(list, 0), R.id.new_messages_num)));
        // played counts the sound's plays so far, so one message means one play.
        assertEquals(1, AndroidHost.played("inc_message.mp3"));
        assertEquals(100, shadowOf(app.getSystemService(android.os.Vibrator.class)).getMilliseconds());
        // Clears the recorded vibration, so the check at the end sees only new vibrations.
        ShadowVibrator.reset();
        // both switches off in the settings screen
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        // Paused as if the settings screen covered it; resume then makes it pick up the changed
        // switches.
        main.pause();
        Activity settings = AndroidHost.nextActivity();
        ListView switches = settings.findViewById(android.R.id.list);
        // Positions 0 and 1 are the two switches that this test turns off.
        switches.performItemClick(null, 0, 0);
        switches.performItemClick(null, 1, 1);
        settings.finish();
        main.resume();
        vera.send(text(Connection_service.my_id, "two", 0));
        AndroidHost.until(() -> "2".equals(text(row(list, 0), R.id.new_messages_num)));
        // Still one play, so the second message made no sound.
        assertEquals(1, AndroidHost.played("inc_message.mp3"));
        assertFalse(shadowOf(app.getSystemService(android.os.Vibrator.class)).isVibrating());
    }

    @Test
    public void lastKnownLocationIsSavedAndSentWithSearchSettings() throws Exception {
        // Denied at first, so the connected location client has to ask for the permission.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        SearchActivity search = registered();
        // Google's location client connects (under Robolectric it reports a failure), then asks for permission
        search.onConnected(null);
        ShadowActivity.PermissionsRequest asked = shadowOf(search).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // Grants the permission, then reports the grant the way the system would.
        search.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        Location here = new Location("fused");
        here.setLatitude(55.75);
        here.setLongitude(37.62);
        search.onLocationChanged(here);
        // The coordinates are stored as the raw long bits of the double; decoding must give the
        // exact value, hence delta 0.
        assertEquals(55.75, Double.longBitsToDouble(prefs().getLong("latitude", 0)), 0);
        assertEquals(37.62, Double.longBitsToDouble(prefs().getLong("longitude", 0)), 0);
        startSearch();
        // Long.valueOf boxes the stored bits so they can be compared with the Object read from the
        // server.
        AndroidHost.until(() -> Long.valueOf(prefs().getLong("latitude", 0)).equals(searchSettingOnServer("latitude")));
        assertEquals(prefs().getLong("longitude", 0), searchSettingOnServer("longitude"));
    }

    /** The search settings the server keeps for the app's user (the stand-in has no packet that tells them). */
    Object searchSettingOnServer(String key) throws Exception {
        // Reads the server's private users map through reflection; the user is looked up by the
        // app's id.
        Field users = ChatServer.class.getDeclaredField("users");
        users.setAccessible(true);
        Object user = ((Map<?, ?>) users.get(server)).get(Connection_service.my_id);
        Field search = user.getClass().getDeclaredField("search");
        search.setAccessible(true);
        Map<?, ?> settings = (Map<?, ?>) search.get(user);
        // Null until the user has searched and so has no search settings.
        return settings == null ? null : settings.get(key);
    }

    @Test
    public void profileAndAgeRangeChecksRefuseBadInput() throws Exception {
        // Opened without the update extra, so there is no profile yet.
        MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        EditText name = account.findViewById(R.id.myName);
        EditText age = account.findViewById(R.id.myAge);
        // Each case gives a name, an age and the toast it must raise: a blank name, an empty age,
        // and a name with an underscore.
        String[][] refused = {{" ", "30", app.getString(R.string.empty_name)},
                {"Ann", "", app.getString(R.string.empty_age)}, {"Ann_Lee", "30", app.getString(R.string.wrong_name)}};
        for (String[] input : refused) {
            name.setText(input[0]);
            age.setText(input[1]);
            account.findViewById(R.id.nextButtonText).performClick();
            assertEquals(input[2], ShadowToast.getTextOfLatestToast());
            // A refused input keeps the screen open.
            assertFalse(account.isFinishing());
        }
        // The age is still "30" from the last case; the surrounding spaces must be trimmed from
        // the saved name.
        name.setText(" Ann Lee ");
        account.findViewById(R.id.nextButtonText).performClick();
        assertTrue(account.isFinishing());
        assertEquals("Ann Lee", prefs().getString("MyName", ""));

        SearchParamsActivity params = Robolectric.buildActivity(SearchParamsActivity.class).setup().get();
        // A range from 50 down to 40 is refused, and the dialog stays open for correction.
        pickAges(params, 50, 40);
        assertEquals(app.getString(R.string.wrong_age), ShadowToast.getTextOfLatestToast());
        Dialog ages = ShadowDialog.getLatestDialog();
        assertTrue(ages.isShowing());
        ((NumberPicker) ages.findViewById(R.id.numberPicker2)).setValue(60);
        ages.findViewById(R.id.buttonYes).performClick();
        assertFalse(ages.isShowing());
        assertEquals("60", ((TextView) params.findViewById(R.id.searchAgeToValue)).getText().toString());
    }

    @Test
    public void leavingSearchOffersPartnersWhoWroteAndSavesOnlyTheChecked() throws Exception {
        SearchActivity search = registered();
        startSearch();
        Peer ann = partner("Ann");
        Peer bob = partner("Bob");
        // Cat never writes, so she is not among those offered.
        partner("Cat");
        for (Peer peer : new Peer[]{ann, bob}) {
            peer.send(text(Connection_service.my_id, "hi", 1));
            SearchFragment tab = search.titleAdapter.getFragment(SearchActivity.getUserRoom(peer.id));
            AndroidHost.until(tab::isIncomingMessagesPresented);
        }
        search.onBackPressed();
        AlertDialog keep = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[Ann, Bob]", Arrays.toString(shadowOf(keep).getItems()));
        shadowOf(keep).clickOnItem(0);
        shadowOf(keep).clickOnItem(1);
        // A second click on Bob unchecks him, so only Ann is checked when the dialog is confirmed.
        shadowOf(keep).clickOnItem(1);
        ok(keep);
        // Only Ann's id is saved to the database.
        assertEquals(Arrays.asList(ann.id), app.mDatabaseHelper.getAllUsersList());
    }
}
