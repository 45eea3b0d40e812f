/*
 * Holder for one list row: icon, title, description and avatar path, each set once in the
 * constructor and final after that.
 */
package com.lanrotro.trichat;

import android.graphics.drawable.Drawable;

public class UsersListViewItem {

    public final String title;
    public final String description;
    public final String user_avatar_path;
    public final Drawable icon;

    public UsersListViewItem(Drawable icon, String title, String description, String user_avatar_path) {
        super();
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.user_avatar_path = user_avatar_path;
    }
}
