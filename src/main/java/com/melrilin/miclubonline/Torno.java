package com.melrilin.miclubonline;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

/**
 * One club door (turnstile) from the "Puertas" reply, with the grid cell that ImageAdapter builds
 * for it.
 */
public class Torno {
    public int code;
    public String value;
    public String door_num;
    /**
     * Metres from the door within which it can be opened.
     */
    public double distance;
    public String geolocation;
    public double latitude, longitude;
    public Bitmap image;
    /**
     * Set by checkCloseDistanceWithLatitudeLongitude. It stays false until the first fix.
     */
    public boolean bCloseDistance;
    //views
    public View view;
    public TextView titleCell;
    public ImageView imageCell;
    public CardView background;
    public ProgressBar loader;

    /**
     * Does nothing until ImageAdapter has built the cell.
     */
    public void showLoader(boolean bShow) {
        if (loader != null) loader.setVisibility(bShow ? View.VISIBLE : View.GONE);
    }

    public void setBackgroundColor(boolean bPressed, Context context) {
        if (background == null) return;
        // A pressed cell takes priority over distance. Otherwise the colour shows near or far
        // according to the last fix.
        int color = bPressed ? R.color.torno_pressed : (bCloseDistance ? R.color.torno_near : R.color.torno_far);
        background.setCardBackgroundColor(context.getResources().getColor(color));
    }

    public void checkCloseDistanceWithLatitudeLongitude(Location location) {
        float[] results = new float[1];
        // The result is in metres. For example, a fix at 40.4002,-3.7 is about 22 m from a door at
        // 40.4,-3.7.
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, results);
        // A fix exactly at distance counts as near. With distance 0, only a fix on the spot is
        // near.
        bCloseDistance = results[0] <= distance;
    }
}
