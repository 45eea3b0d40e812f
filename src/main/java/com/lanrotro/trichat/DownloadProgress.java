/*
 * Shows a title-less dialog with a progress bar that fills as the remaining amount falls.
 * setMaxValue should run before the view is created, and setProgress only after it.
 */
package com.lanrotro.trichat;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

public class DownloadProgress extends DialogFragment {

    ProgressBar progBar;
    int maxValue;
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.download_progress, container);
        context = getActivity().getApplicationContext();
        progBar = (ProgressBar)v.findViewById(R.id.progressBar);
        // Zero or less keeps the layout's own maximum.
        if (maxValue > 0) {
            progBar.setMax(maxValue);
        }
        return v;
    }

    public void setMaxValue(int max) {
        this.maxValue = max;
    }

    public void setProgress(int left) {
        // Converts remaining to done: with max 10 and left 4, the bar shows 6.
        progBar.setProgress(maxValue - left);
    }
}
