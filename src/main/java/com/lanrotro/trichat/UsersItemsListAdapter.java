/*
 * getView fills one contact row from a UsersItem: a round avatar decoded from its file or the
 * gender icon, name and age, a preview of the last message, an unread badge and a blocked note.
 * Rows are recycled through a ViewHolder kept in the view's tag, so every field and visibility is
 * set again on each bind. getRoundedBitmap is static and is also used outside the list.
 */
package com.lanrotro.trichat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Rows of MainActivity's saved contacts. A contact without an avatar file (avatar_path "0" or
 * "1", or a file that does not decode) shows the icon of its gender instead.
 */
public class UsersItemsListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Held as passed, not copied; the adapter reads it on each call, so the caller changes it and
     * then notifies the adapter.
     */
    private List<UsersItem> mItems;
    /**
     * Keyed by UsersItem.gender.
     */
    private Map<Integer, Drawable> mGenderIcons;

    public UsersItemsListAdapter(Context context, List<UsersItem> items, Map<Integer, Drawable> genderIcons) {
        mContext = context;
        mItems = items;
        mGenderIcons = genderIcons;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the contact's id, so list click callbacks receive the contact id rather
        // than the position.
        return mItems.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A view is inflated only when the list has none to reuse; the holder then spares
        // findViewById calls on later binds.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.users_list_row, parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.age = (TextView) convertView.findViewById(R.id.age);
            holder.lastMessage = (TextView) convertView.findViewById(R.id.message_text);
            holder.newMessages = (TextView) convertView.findViewById(R.id.new_messages_num);
            holder.blocked = (TextView) convertView.findViewById(R.id.statusText);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        UsersItem item = mItems.get(position);
        holder.name.setText(item.name);
        holder.age.setText(Integer.toString(item.age));

        Bitmap avatar = null;
        // "0" and "1" skip the file read; decodeFile returns null for a missing or unreadable
        // file, which also falls through to the gender icon.
        if (item.avatar_path != null && !item.avatar_path.equals("0") && !item.avatar_path.equals("1")) {
            avatar = BitmapFactory.decodeFile(item.avatar_path);
        }
        if (avatar != null) {
            holder.avatar.setImageBitmap(getRoundedBitmap(avatar));
        } else {
            // A gender with no entry in the map gives null, which clears the image left by a
            // recycled row.
            holder.avatar.setImageDrawable(mGenderIcons.get(item.gender));
        }

        // types: 0 text, 1 image, 2 voice, 3 video
        String text = "";
        // The text starts empty so a contact without a last message shows nothing, not the preview
        // of the row this view held before.
        if (item.lastMessage != null) {
            switch (item.lastMessage.type) {
                case ChatMessage.type_image:
                    text = mContext.getString(R.string.type_image);
                    break;
                case ChatMessage.type_voice:
                    text = mContext.getString(R.string.type_voice);
                    break;
                case ChatMessage.type_video:
                    text = mContext.getString(R.string.type_video);
                    break;
                default:
                    if (item.lastMessage.messageText != null) {
                        text = item.lastMessage.messageText;
                    }
            }
        }
        holder.lastMessage.setText(text);

        // Both branches set visibility because a reused row may still show the previous contact's
        // badge.
        if (item.unReadedMessages > 0) {
            holder.newMessages.setText(Integer.toString(item.unReadedMessages));
            holder.newMessages.setVisibility(View.VISIBLE);
        } else {
            holder.newMessages.setVisibility(View.GONE);
        }

        if (item.status == UsersItem.blockedByMe || item.status == UsersItem.blockedByMeAndClaim) {
            holder.blocked.setText(R.string.dialog_blocked_by_me);
            holder.blocked.setVisibility(View.VISIBLE);
        } else if (item.status == UsersItem.blockedByFriend) {
            // The blocking contact's name is put into the string's format placeholder.
            holder.blocked.setText(String.format(mContext.getString(R.string.dialog_blocked_by_friend), item.name));
            holder.blocked.setVisibility(View.VISIBLE);
        } else {
            holder.blocked.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Returns a new bitmap: the largest centred circle of the source, transparent outside it.
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap) {
        // For a 200 by 300 source, size is 200: the circle has radius 100 and centre (100, 100),
        // and the source is drawn at (0, -50), so its middle 200 rows fill the square.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps source pixels only where the circle was painted; outside it the output
        // stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }

    private static class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView age;
        TextView lastMessage;
        TextView newMessages;
        TextView blocked;
    }
}
