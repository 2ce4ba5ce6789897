package com.melrilin.miclubonline;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * JsonObjectRequest that hands its reply or error to a CustomJSONListener with the caller's
 * identifier, and is tagged with it so that the queue can cancel it by that name.
 */
public class CustomJSONObjectRequest extends JsonObjectRequest {

    /**
     * The identifier reaches both callbacks and the tag, so one listener can serve several
     * requests and still tell their replies apart.
     */
    public CustomJSONObjectRequest(int method, String url, JSONObject jsonRequest,
                                   final CustomJSONListener listener, final String identifier) {
        super(method, url, jsonRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onResponse(identifier, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onErrorResponse(identifier, error);
            }
        });
        // With this tag, RequestQueue.cancelAll(identifier) drops the request. A cancelled request
        // calls neither callback.
        setTag(identifier);
    }
}
