/*
 * Row model holding a title, an optional subtitle and an icon given either as a Bitmap or as a
 * drawable resource id, which it writes into the card_list_item layout. getView inflates a fresh
 * row and fills it. fillView rewrites every field of an existing row, so a reused row never keeps
 * another item's text or icon. Setters change only the model; a row that is already shown reflects
 * them only after fillView runs again.
 */
package com.selvevo.vpn.list;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevo.vpn.R;

// ListItem with icon and two text fields
public class ServerIconListItem implements ListItem {

    private String title;
    /**
     * Set only through setSubtitle; both constructors leave it null, which fillView shows as an
     * empty description.
     */
    private String subtitle;
    private Bitmap iconBitmap;
    /**
     * Zero means no resource icon; the Bitmap constructor leaves it at zero.
     */
    private int iconId;

    private LayoutInflater inflater;

    public ServerIconListItem(String title, Bitmap icon, LayoutInflater inflater) {
        this.inflater = inflater;
        this.title = title;
        this.iconBitmap = icon;
    }

    public ServerIconListItem(String title, int iconId, LayoutInflater inflater) {
        this.inflater = inflater;
        this.title = title;
        this.iconId = iconId;
    }

    /**
     * The passed view is ignored; a new card_list_item is inflated without a parent and filled at
     * once.
     */
    public View getView(View v) {
        View newView = inflater.inflate(R.layout.card_list_item, null);
        fillView(newView);
        return newView;
    }

    public void fillView(View v) {
        TextView titleTV = v.findViewById(R.id.list_item_title);
        titleTV.setText(title);
        TextView subtitleTV = v.findViewById(R.id.list_item_description);
        if (!TextUtils.isEmpty(subtitle)) {
            subtitleTV.setText(subtitle);
        } else {
            subtitleTV.setText(null);
        }

        ImageView iconIV = v.findViewById(R.id.list_item_icon);
        // A recycled row may have been hidden for an item without an icon.
        iconIV.setVisibility(View.VISIBLE);
        // A bitmap wins over a resource id when both are set, and with neither the icon is hidden;
        // for example, a null bitmap with a nonzero iconId shows the resource.
        if (iconBitmap != null) {
            iconIV.setImageBitmap(iconBitmap);
        } else if (iconId != 0) {
            iconIV.setImageResource(iconId);
        } else {
            iconIV.setVisibility(View.GONE);
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }
}
