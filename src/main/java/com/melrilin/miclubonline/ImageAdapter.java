/*
 * Supplies grid cells for the Torno list held by AppDelegate, one view per item. Each Torno keeps
 * the view inflated for it and its child views, so getView hands back that cached view instead of
 * rebinding a recycled one. Giving every position its own view type keeps the grid from offering
 * one item's view to another. The count is read live from AppDelegate.arrayTornos.
 */
package com.melrilin.miclubonline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class ImageAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater inflater;
    private AppDelegate appDelegate;

    public ImageAdapter(Context c, AppDelegate appDelegate) {
        mContext = c;
        this.appDelegate = appDelegate;
        // Get LayoutInflater object.
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // A null list counts as empty, so the grid shows nothing until arrayTornos is set.
        if (appDelegate.arrayTornos != null) return appDelegate.arrayTornos.size();
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // A distinct type per position stops the grid from passing one item's view as convertView
        // for a different item.
        return position;
    }

    /**
     * Must match getItemViewType, and be at least 1 as the grid requires; it changes with list
     * size, which only takes effect on a new adapter.
     */
    @Override
    public int getViewTypeCount() {
        return Math.max(1, getCount());
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View item;
        // arrayTornos is non-null here, since getView is only asked for positions below getCount.
        Torno torno = appDelegate.arrayTornos.get(position);
        //check exist
        if (torno.view!=null) {
            item = torno.view;
        } else {
            // When the torno has no view yet but a convertView is given, that view is returned as
            // it is, without being filled or stored on the torno.
            item = convertView;
            //init object
            if(item == null) {
                item = inflater.inflate(R.layout.item_grid, parent, false);
                //save to torno
                torno.view = item;
                torno.titleCell = item.findViewById(R.id.titleCell);
                torno.imageCell = item.findViewById(R.id.imageCell);
                torno.background = item.findViewById(R.id.background);
                torno.loader = item.findViewById(R.id.loader);
                // Cells start with the loader hidden; the torno's showLoader can show it later.
                torno.showLoader(false);//hide loader
                //set content
                torno.imageCell.setImageBitmap(torno.image);
                torno.titleCell.setText(torno.value);
                // With more than six items each title gets two lines.
                if(getCount()>6) torno.titleCell.setLines(2);//two lines
                //background color
                torno.setBackgroundColor(false, mContext);
            }
        }
        return item;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }
}
