package com.lanrotro.trichat;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrotro.chatserver.ChatServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part for the start and the tests: a device with a Google account and granted permissions, a
 * service created and started when startService is called (then bound by bindService), and the chat-server
 * stand-in on this machine. Tests use it with @Config(shadows = AndroidHost.Services.class).
 */
public class AndroidHost {

    static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    static final List<ServiceController<? extends Service>> running = new ArrayList<>();
    static Application servicesApp;

    /** Creates and starts the service on startService, as the system does, and lets bindService reach it. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Services extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(final Intent intent) {
            ComponentName name = super.startService(intent);
            Application app = RuntimeEnvironment.getApplication();
            if (servicesApp != app) {
                services.clear();
                running.clear();
                servicesApp = app;
            }
            ComponentName component = intent.getComponent();
            ServiceController<? extends Service> controller = services.get(component);
            final boolean create = controller == null;
            if (create) {
                try {
                    controller = Robolectric.buildService(
                            Class.forName(component.getClassName()).asSubclass(Service.class), intent);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(component, controller);
                shadowOf(app).setComponentNameAndServiceForBindService(component,
                        controller.get().onBind(intent));
            }
            // The system creates and starts the service on the main thread after the caller's turn.
            final ServiceController<? extends Service> started = controller;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (create) {
                        started.create();
                        running.add(started);
                    }
                    started.withIntent(intent).startCommand(0, running.size());
                }
            });
            return name;
        }
    }

    /** SoundPool as on a device: loading an asset gives a sound id (Robolectric gives 0), named by its offset. */
    @Implements(SoundPool.class)
    public static class Sounds extends ShadowSoundPool {
        @Implementation
        protected int load(AssetFileDescriptor afd, int priority) {
            return load("asset@" + afd.getStartOffset(), priority);
        }
    }

    /** How often the app's sound pool played this asset (with @Config(shadows = AndroidHost.Sounds.class)). */
    public static int played(String asset) throws Exception {
        SoundPool pool = ReflectionHelpers.getStaticField(TriChat.class, "mSoundPool");
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(asset)) {
            return shadowOf(pool).getPathPlaybacks("asset@" + afd.getStartOffset()).size();
        }
    }

    /** A phone with a Google account and every permission the app asks for granted. */
    public static void device(String googleAccount) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(new Account(googleAccount, "com.google"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
    }

    /** A gallery's content address for this file, read through the content resolver as the media store serves it. */
    public static Uri mediaStore(int id, File file) {
        Uri uri = Uri.parse("content://media/external/video/media/" + id);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    /** The chat-server stand-in on the port the app's setting names. */
    public static ChatServer server() throws Exception {
        return ChatServer.start(RuntimeEnvironment.getApplication().getResources()
                .getInteger(R.integer.server_port));
    }

    /**
     * Ends a run as the system would end the app's process: the services are destroyed and the app's static
     * state, which lives as long as the process, starts again from its defaults.
     */
    public static void shutdown() {
        for (ServiceController<? extends Service> controller : running) controller.destroy();
        running.clear();
        services.clear();
        Connection_service.my_id = 0;
        Connection_service.activeChatID = 0;
        Connection_service.oldMessagesNum = 0;
        Connection_service.lastOldMessageID = 0;
        Connection_service.blockedToDate = 0;
        Connection_service.price = 0;
        Connection_service.updateAdress = "";
        Connection_service.oldAppVersion = false;
        Connection_service.service_started = false;
        SearchActivity.chatRooms = null;
        SearchActivity.googleClient = null;
        SearchActivity.activeTabPosition = 0;
        ReflectionHelpers.setStaticField(SearchActivity.class, "alertAccountBlockedDialog", null);
        // Receivers of screens a test left open go with the process.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Runs the main looper until the condition holds (10 s at most); background threads post to it. */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            Thread.sleep(10);
        }
    }

    /** Starts the activity that the app asked the system to start last, as the system does. */
    public static Activity nextActivity() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) return null;
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        return controller.setup().get();
    }
}
