/*
 * Runs the app's start once under Robolectric and saves what it shows. A local chat server and a
 * device with an account come first. SearchActivity is then built from a launcher intent, and each
 * screen it goes on to start is followed until none is left. The last screen's window is drawn
 * into a PNG and its class and title are printed. The host is shut down before the server stops.
 */
package com.lanrotro.trichat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lanrotro.chatserver.ChatServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): the chat-server stand-in on this machine, then TriChat and SearchActivity as the
 * launcher icon starts them, following each screen the app opens; prints the screen showing and saves
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.Services.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ChatServer server = AndroidHost.server();
        // Without an account system property, the fixed default account is used.
        AndroidHost.device(System.getProperty("account", "user@gmail.com"));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.lanrotro.trichat", SearchActivity.class.getName());
        Activity screen = Robolectric.buildActivity(SearchActivity.class, launcher).setup().get();
        // nextActivity hands back the screens the app asked to start, one per call and null at the
        // end, so screen ends as the last of the chain.
        for (Activity next; (next = AndroidHost.nextActivity()) != null; ) {
            screen = next;
        }
        // Pending layout and UI work runs first; a decor view still at zero width or height would
        // make createBitmap throw.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen showing: " + screen.getClass().getSimpleName() + " (" + screen.getTitle()
                + "), screenshot: " + file.getAbsolutePath());
        AndroidHost.shutdown();
        server.stop();
    }
}
