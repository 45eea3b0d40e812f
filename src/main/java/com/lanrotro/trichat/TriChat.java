/*
 * Process-wide setup that runs once when the app starts. It turns on crash reporting, creates the
 * database helper and the media folders, builds a SoundPool and loads five sound assets into it,
 * and reads the sound and vibration switches. Sound ids, switches, the pool and the vibrator are
 * static, so any code can call playSound without an instance. loadUserSettings has to be called
 * again for changed preferences to take effect.
 */
package com.lanrotro.trichat;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;

public class TriChat extends Application {

    private static AssetManager       mAssetManager;
    private static SoundPool          mSoundPool;
    private static int                mStreamID;

    public static int     soundIncMessage;
    public static int     soundOutMessage;
    public static int     soundTrash;
    public static int     soundNewUser;
    public static int     soundDelUser;
    public static boolean soundEnabled;
    public static boolean vibroEnabled;

    static Vibrator vibrator;

    public DatabaseHelper mDatabaseHelper;
    public String appName;
    public File cacheFolder, imageFolder, videoFolder, appFolder, voiseFolder, incImageFolder,
            incVideoFolder;
    public Connection_service myService;
    public Boolean bound = false;
    public ServiceConnection serviceConnection;

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        Log.d("DEBUG","*** onCreate MyApplication");

        mDatabaseHelper = new DatabaseHelper (getApplicationContext());

        appName = getString(R.string.app_name);
        // Shared folders sit under the external storage root, named after app_name, for example
        // "<root>/<app name>/<app name> images"; only the image and video folders are created
        // below.
        String appFolderName = Environment.getExternalStorageDirectory() + "/" + appName;
        imageFolder = new File (appFolderName + "/" + appName + " images");
        cacheFolder = this.getCacheDir();
        appFolder = new File (appFolderName);
        videoFolder = new File (appFolderName + "/" + appName + " video");
        // getExternalFilesDir returns null when external storage is unavailable, so each such
        // folder falls back to a private internal directory.
        incImageFolder = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (incImageFolder == null){
            incImageFolder = this.getDir("Images", Context.MODE_PRIVATE);
        }
        voiseFolder = this.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        Log.d("DEBUG", "voiseFolder:"+voiseFolder);
        if (voiseFolder == null){
            voiseFolder = this.getDir("Voise", Context.MODE_PRIVATE);
        }
        incVideoFolder = this.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (incVideoFolder == null){
            incVideoFolder = this.getDir("Video", Context.MODE_PRIVATE);
        }

        if (!videoFolder.exists()){
            videoFolder.mkdirs();
        }
        if (!imageFolder.exists()){
            imageFolder.mkdirs();
        }

        // AudioAttributes and SoundPool.Builder exist from Lollipop on; older devices use the
        // deprecated constructor, limited to one stream on the alarm stream.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            createOldSoundPool();
        } else {
            createNewSoundPool();
        }

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Must be set before the loadSound calls below, which open files through it.
        mAssetManager = getAssets();

        // Each id is a SoundPool id, or -1 when the asset could not be opened; playSound skips ids
        // that are not positive.
        soundIncMessage = loadSound("inc_message.mp3");
        soundOutMessage = loadSound("out_message.mp3");
        soundTrash      = loadSound("trash.mp3");
        soundNewUser    = loadSound("new_user.mp3");
        soundDelUser    = loadSound("del_user.mp3");

        loadUserSettings(this);

    }

    /**
     * Both switches default to true when no preference is stored.
     */
    public static void  loadUserSettings(Context cont) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cont);

        soundEnabled = pref.getBoolean("soundEnabled",true);
        vibroEnabled = pref.getBoolean("vibroEnabled",true);
    }

    @SuppressWarnings("deprecation")
    private void createOldSoundPool() {
        mSoundPool = new SoundPool (1, AudioManager.STREAM_ALARM, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createNewSoundPool(){
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        mSoundPool = new SoundPool.Builder().setAudioAttributes(attributes).build();
    }

    /**
     * Sound depends on soundEnabled and a positive id, while vibration depends only on
     * vibroEnabled and is used for the new-user and incoming-message sounds. The returned stream
     * id is from the most recent play, which may be from an earlier call if this one played
     * nothing.
     */
    public static int playSound(int sound) {
        if (soundEnabled) {
            if (sound > 0) {
                mStreamID = mSoundPool.play(sound, 1, 1, 1, 0, 1f); // properties: soundID, leftVolume, rightVolume, priority, loop, rate
            }
        }
        if (vibroEnabled && vibrator.hasVibrator()) {
            if(sound == TriChat.soundNewUser) {
                // Starts at once, then three 200 ms pulses separated by 50 ms pauses; -1 means no
                // repeat.
                long[] pattern = {0, 200, 50, 200, 50, 200};
                vibrator.vibrate(pattern,-1);
            }
            else if(sound == TriChat.soundIncMessage){
                long milliseconds = 100;
                vibrator.vibrate(milliseconds);
            }
        }
        return mStreamID;
    }

    private int loadSound(String fileName) {
        AssetFileDescriptor afd;

        try {
            afd = mAssetManager.openFd(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            // -1 marks a failed load, and playSound skips it.
            return -1;
        }

        // The pool keeps its own copy of the descriptor, so this one is closed once loaded.
        int soundId = mSoundPool.load(afd, 1);
        try {
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return soundId;
    }

}
