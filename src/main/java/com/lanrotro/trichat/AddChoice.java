/*
 * Shows a small dialog anchored at the lower left of the screen with a photo row and a video row.
 * A tap on either row is mapped by its view id to one of two constant strings, which goes to the
 * host activity through AddChoiceListener before the dialog closes itself. The window is
 * configured in onCreateView before the inflated layout is returned.
 */
package com.lanrotro.trichat;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

// class for bottom menu on the chat page (adding photo or video)
public class AddChoice extends DialogFragment implements View.OnClickListener {

	/**
	 * These two constants are the only non-empty values onAddChoice can receive; compare against
	 * them rather than literal strings.
	 */
	public static final String ButtonPhoto = "Button_photo";
	public static final String ButtonVideo = "Button_video";
	
	public interface AddChoiceListener {
    void onAddChoice(String choice);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

		// The title feature is requested before the dialog gets its content view, because Android
		// rejects feature requests made after content is added.
		Window window = getDialog().getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        
		View v = inflater.inflate(R.layout.add_choice, container);
		WindowManager.LayoutParams p = window.getAttributes();
		// With bottom-left gravity these offsets count from that corner, so the dialog sits flush
		// left and 80 pixels above the bottom edge.
		p.x = 0;
		p.y = 80;
		window.setAttributes(p);

			LinearLayout photo_line = (LinearLayout) v.findViewById(R.id.photo_line);
				photo_line.setOnClickListener(this);
		
			LinearLayout video_line = (LinearLayout) v.findViewById(R.id.video_line);
				video_line.setOnClickListener(this);
		
        return v;
    }
    
	public void onClick(View v) {
		// Starts empty, so a click from a view matching neither row still reaches the listener,
		// with an empty choice.
		String button = "";
		switch(v.getId()) {
		case R.id.photo_line:
			button = ButtonPhoto;
			break;
		case R.id.video_line:
			button = ButtonVideo;
			break;
		}
		// The host activity must implement AddChoiceListener, or this cast throws
		// ClassCastException.
		AddChoiceListener activity = (AddChoiceListener) getActivity();
		activity.onAddChoice(button);
		this.dismiss();
	}
}
