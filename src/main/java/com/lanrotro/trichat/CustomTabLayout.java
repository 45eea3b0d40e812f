/*
 * Binds one tab's view and switches it between an empty placeholder and a user line with name,
 * age, gender icon and an unread badge. Child views are looked up once in the constructor and
 * reused by every call. setUser always hides the badge, so setNewMessages must follow it to show a
 * count, and it tints the badge background cached at construction.
 */
package com.lanrotro.trichat;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomTabLayout {
    TextView name;
    ImageView gender_icon;
    TextView age;
    TextView new_messages_num;
    TextView empty;
    LinearLayout userLine;

    Drawable newMessagesBackground;

    public CustomTabLayout(View v){
        name = (TextView)v.findViewById(R.id.name);
        gender_icon = (ImageView)v.findViewById(R.id.gender_icon);
        age = (TextView)v.findViewById(R.id.age);
        new_messages_num = (TextView)v.findViewById(R.id.new_messages_num);
        // Cached so setNewMessages can tint the badge background without fetching it again.
        newMessagesBackground = new_messages_num.getBackground();
        empty = (TextView)v.findViewById(R.id.empty);
        userLine = (LinearLayout)v.findViewById(R.id.userLine);
    }
    public void setEmpty(){
        // INVISIBLE rather than GONE, so the tab keeps its size while empty.
        userLine.setVisibility(View.INVISIBLE);
        empty.setVisibility(View.VISIBLE);
    }

    public void setUser(UsersItem user){
        userLine.setVisibility(View.VISIBLE);
        empty.setVisibility(View.INVISIBLE);
        new_messages_num.setVisibility(View.INVISIBLE);
        Log.d("DEBUG", "name.setText:"+user.name);

        name.setText(user.name);
        age.setText(Integer.toString(user.age));
        // Any other gender value leaves the previously set icon unchanged.
        if (user.gender == UsersItem.male) {
            gender_icon.setImageResource(R.drawable.male_big);
        } else if(user.gender == UsersItem.female) {
            gender_icon.setImageResource(R.drawable.female_big);
        }
    }

    public void setNewMessages(Context context, int new_messages){
        // Zero hides the badge but still falls through to the default styling below.
        if (new_messages == 0){
            new_messages_num.setVisibility(View.INVISIBLE);
        } else {
            new_messages_num.setVisibility(View.VISIBLE);
        }
        switch (new_messages) {
            // -1 marks a special state: a red badge showing a bold "!".
            case -1:
                newMessagesBackground.setColorFilter(ContextCompat.getColor(context, R.color.red), PorterDuff.Mode.SRC_IN);
                new_messages_num.setTextColor(ContextCompat.getColor(context, R.color.white));
                new_messages_num.setTypeface(null, Typeface.BOLD);
                new_messages_num.setText("!");
                break;

            // Any other value, for example 3, shows "3" in normal weight on a gray badge.
            default:
                newMessagesBackground.setColorFilter(ContextCompat.getColor(context, R.color.gray_line), PorterDuff.Mode.SRC_IN);
                new_messages_num.setTextColor(ContextCompat.getColor(context, R.color.tab_background));
                new_messages_num.setTypeface(null, Typeface.NORMAL);
                new_messages_num.setText(Integer.toString(new_messages));
                break;
        }

    }
}
