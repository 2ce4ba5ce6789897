/*
 * Adapts a table of strings to a list widget: the view at each position is one inflated layout
 * whose text views are filled from that row.
 */
package com.melrilin.miclubonline.gpatime;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per rows[i], whose TextView viewIds[j] shows rows[i][j]; row 0 is the header, in bold.
 * type names the list ("MARCAJES" or "HISTORICO").
 */
public class MarkingListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private int layout;
    private int[] viewIds;
    private String[][] rows;

    public MarkingListAdapter(Context context, int layout, int[] viewIds, String[][] rows, String type) {
        inflater = LayoutInflater.from(context);
        this.layout = layout;
        this.viewIds = viewIds;
        this.rows = rows;
    }

    @Override
    public int getCount() {
        return rows.length;
    }

    @Override
    public Object getItem(int position) {
        return rows[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is. Every text view and its typeface are set again on
        // each call, so a recycled header row doesn't stay bold.
        View view = convertView != null ? convertView : inflater.inflate(layout, parent, false);
        for (int j = 0; j < viewIds.length; j++) {
            TextView textView = view.findViewById(viewIds[j]);
            // Each row must have at least viewIds.length cells, or this throws
            // ArrayIndexOutOfBoundsException; null cells show as empty text.
            textView.setText(rows[position][j] != null ? rows[position][j] : "");
            textView.setTypeface(null, position == 0 ? Typeface.BOLD : Typeface.NORMAL);
        }
        return view;
    }
}
