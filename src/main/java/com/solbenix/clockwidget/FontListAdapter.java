/*
 * Extends the stock array adapter: the superclass inflates or reuses the one-line row and fills in
 * the font name, and the override only replaces that row's typeface.
 */
package com.solbenix.clockwidget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * The font dialog's list: each font's name, shown in its own typeface from assets ("<name>.ttf").
 */
public class FontListAdapter extends ArrayAdapter<String> {

    public FontListAdapter(Context context, String[] fonts) {
        super(context, android.R.layout.simple_list_item_1, fonts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // A new typeface is created from assets on every bind, recycled rows included, so each
        // list entry must match an asset file name exactly.
        view.setTypeface(Typeface.createFromAsset(getContext().getAssets(), getItem(position) + ".ttf"));
        return view;
    }
}
