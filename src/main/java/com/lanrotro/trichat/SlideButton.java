/*
 * A mirrored SeekBar that acts as a press-and-slide button and reports action codes to a
 * SlideButtonListener. Dragging stays disabled until a long press on the thumb, which enables it
 * and reports ACTION_START_RECORD. Releasing then reports ACTION_DELETE_RECORD or
 * ACTION_STOP_RECORD depending on how far the thumb was slid, while a quick tap reports
 * ACTION_SHORT_PRESS. Drawing and touch x are both flipped, so progress grows as the thumb moves
 * left.
 */
package com.lanrotro.trichat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.SeekBar;

public class SlideButton extends SeekBar {

    public final static int ACTION_START_RECORD = 1;
    public final static int ACTION_STOP_RECORD = 2;
    public final static int ACTION_DELETE_RECORD = 3;
    public final static int ACTION_SHORT_PRESS = 4;

    private SlideButtonListener listener;
    private Drawable thumb;
    /**
     * Set only by mLongPressed; on release it decides between the stop/delete report and the
     * short-press report.
     */
    private Boolean isLongPressed = false;
    final Handler handler = new Handler();


    /**
     * Posted on ACTION_DOWN after the system long-press timeout; enabling the bar lets later move
     * events drag the thumb.
     */
    Runnable mLongPressed = new Runnable() {
        @Override
        public void run() {
            isLongPressed = true;
            setEnabled(true);
            handleSlide(ACTION_START_RECORD);
        }
    };

    public SlideButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starting disabled keeps touches from moving progress until a long press has fired.
        setEnabled(false);
    }

    /**
     * The SeekBar constructor applies the thumb from the XML attributes through this override, so
     * the field is already set when onTouchEvent hit-tests against it.
     */
    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        this.thumb = thumb;
    }

    protected void onDraw (Canvas canvas) {
        float px = getWidth()/2.0f;
        float py = getHeight()/2.0f;

        // Flips the canvas horizontally around the view's centre, so the bar is drawn right to
        // left.
        canvas.scale(-1, 1, px, py);
        super.onDraw(canvas);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Mirrors x to match the flipped drawing; for example, on a view 300 px wide a touch at x
        // 50 is handled as x 250.
        event.setLocation(getWidth()-event.getX(), event.getY());

        if(event.getAction() == MotionEvent.ACTION_DOWN){
            if (!thumb.getBounds().contains((int)event.getX(), (int)event.getY())) {
                // Returning false on ACTION_DOWN means this view receives no further events for
                // the gesture, so no long press is posted for it.
                return false;
            }
            handler.postDelayed(mLongPressed, ViewConfiguration.getLongPressTimeout());
            super.onTouchEvent(event);
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){

            if(isLongPressed){
                // A slide past progress 70 reports a delete, and anything up to and including 70
                // reports a stop; either way the thumb is put back to 0.
                if (getProgress() > 70) {
                    handleSlide(ACTION_DELETE_RECORD);
                }
                else {
                    handleSlide(ACTION_STOP_RECORD);
                }
                setProgress(0);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                handleSlide(ACTION_SHORT_PRESS); // simple click
                setProgress(0);
            }

            // Every release, or cancel of the gesture (a parent taking it), resets state, cancels
            // a pending long press and disables dragging again.
            isLongPressed = false;
            handler.removeCallbacks(mLongPressed);
            setEnabled(false);
        }
        else {
            // Moves are passed on to the SeekBar, but they only change progress while the bar is
            // enabled.
            super.onTouchEvent(event);
        }

        return true;
    }

    private void handleSlide(int action) {
        // A listener must have been set before the first touch that reports an action.
        listener.handleSlide(action);
    }

    public void setSlideButtonListener(SlideButtonListener listener) {
        this.listener = listener;
    }

}
