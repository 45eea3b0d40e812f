// Stand-in for the ads SDK's banner AdView (com.google.android.gms.ads): a plain grey placeholder box
// labelled "Ad"; no ad is ever fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
        setGravity(Gravity.CENTER);
        setText("Ad");
    }

    public void loadAd(AdRequest request) {
        Log.d("DEBUG", "AdView stand-in: placeholder banner, gender " + request.gender + ", birthday " + request.birthday);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
