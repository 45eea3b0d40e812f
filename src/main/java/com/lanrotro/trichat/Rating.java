/*
 * Shows a dialog without a title that holds a rating bar. The first rating change, from the user
 * or from code, clears the needShowRating preference and dismisses the dialog. A rating above 3
 * first tries to open the app's store page: the market address, then the web page, then a toast if
 * neither opens. Any dismissal then calls stopAndFinish on the host, which must be a MainActivity.
 */
package com.lanrotro.trichat;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.Toast;

public class Rating extends DialogFragment implements
		RatingBar.OnRatingBarChangeListener {

	public Rating() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The window feature must be requested before the dialog's content is set, and that
		// content is attached only after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View v = inflater.inflate(R.layout.rating, null);
		RatingBar ratingBar = (RatingBar) v.findViewById(R.id.ratingBar);
		ratingBar.setOnRatingBarChangeListener(this);
		return v;
	}

	// Starts the activity; returns false if no activity can handle the intent
	private boolean MyStartActivity(Intent aIntent) {
		try {
			startActivity(aIntent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (getActivity() != null) {
			((MainActivity) getActivity()).stopAndFinish();
		}
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {
		// The test is strictly above 3, so a rating of exactly 3 only closes the dialog.
		if (rating > 3) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri
					.parse("market://details?id=com.lanrotro.trichat"));
			if (MyStartActivity(intent) == false) {
				// if Market failed (unavailable?), open in browser
				intent.setData(Uri
						.parse("https://play.google.com/store/apps/details?id=com.lanrotro.trichat"));
				if (MyStartActivity(intent) == false) {
					// if failed to open in browser, show toast error
					Toast.makeText(getActivity(),
							"Could not open Android market, please install the market app.",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		// The flag is cleared whatever the rating was, and apply saves it in the background.
		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("needShowRating", false);
		editor.apply();

		dismiss();
	}
}
