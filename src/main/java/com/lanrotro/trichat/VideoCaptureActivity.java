/*
 * onCreate opens the camera or finishes at once, and surfaceCreated starts the preview on it. The
 * button toggles between startRecording and stopRecording, with a null mediaRecorder meaning that
 * nothing is recording. Every exit goes through release, which frees the recorder and then the
 * camera.
 */
package com.lanrotro.trichat;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import java.io.File;

/**
 * Records a video from the back camera into ChatActivity.getMediaFilePath(3). Stop returns
 * RESULT_OK with the path in the "video_path" extra; back, leaving the screen or any camera or
 * recorder error returns RESULT_CANCELED and no file.
 */
public class VideoCaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    private Camera camera;
    private MediaRecorder mediaRecorder;
    private SurfaceView preview;
    private Button recordButton;
    private String videoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.video_capture);
        // Set before anything can fail, so any finish other than a successful stop reports a
        // cancel.
        setResult(RESULT_CANCELED);
        preview = (SurfaceView) findViewById(R.id.videoPreview);
        recordButton = (Button) findViewById(R.id.recordButton);
        try {
            // Camera.open() gives null when there is no back-facing camera; the next call then
            // throws, and the catch ends the screen.
            camera = Camera.open();
            // Rotates the preview to match the fixed portrait orientation.
            camera.setDisplayOrientation(90);
        } catch (Exception e) {
            Log.d("DEBUG", "VideoCapture camera: " + e);
            finish();
            return;
        }
        preview.getHolder().addCallback(this);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaRecorder == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        });
    }

    private void startRecording() {
        videoPath = ChatActivity.getMediaFilePath(ChatMessage.type_video);
        try {
            // The camera must be unlocked before MediaRecorder.setCamera can use it.
            camera.unlock();
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setCamera(camera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // The sources are set before the profile or output format, and prepare comes after the
            // output file and surface, as MediaRecorder requires.
            if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
                mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
            } else {
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            }
            mediaRecorder.setOutputFile(videoPath);
            mediaRecorder.setPreviewDisplay(preview.getHolder().getSurface());
            // Marks the file so that players show it in portrait.
            mediaRecorder.setOrientationHint(90);
            mediaRecorder.prepare();
            mediaRecorder.start();
            recordButton.setText(R.string.video_stop);
        } catch (Exception e) {
            Log.d("DEBUG", "VideoCapture start: " + e);
            cancel();
        }
    }

    private void stopRecording() {
        try {
            mediaRecorder.stop();
            Intent result = new Intent();
            result.putExtra("video_path", videoPath);
            setResult(RESULT_OK, result);
            // false keeps the recorded file that the result points to.
            release(false);
            finish();
        } catch (Exception e) {
            // stop() throws when nothing valid was recorded.
            Log.d("DEBUG", "VideoCapture stop: " + e);
            cancel();
        }
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        release(true);
        finish();
    }

    /**
     * Frees the recorder and the camera; deleteFile drops a file that was being recorded.
     */
    private void release(boolean deleteFile) {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            // The file is deleted only when a recorder existed, so after a stop has released it,
            // the later release(true) in onDestroy leaves the kept video alone.
            if (deleteFile && videoPath != null) {
                new File(videoPath).delete();
            }
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (Exception e) {
            Log.d("DEBUG", "VideoCapture preview: " + e);
            cancel();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is given up when the screen is left, so the capture ends without a video.
        if (!isFinishing()) {
            cancel();
        }
    }

    @Override
    protected void onDestroy() {
        // When release has already run, both fields are null and this call does nothing.
        release(true);
        super.onDestroy();
    }
}
