/*
 * Callback pair for JSON requests; the identifier tells the caller which request answered or
 * failed.
 */
package com.melrilin.miclubonline;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface CustomJSONListener {
    // Define the interface methods
    void onResponse(String identifier, JSONObject response);
    void onErrorResponse(String identifier, VolleyError error);
}
