/*
 * A Volley GET request that expects a JSON object in reply. Instead of Volley's default headers it
 * sends only the User-Agent header built by VolleyManager, and replies and failures go to the
 * listeners it is given.
 */
package com.elderex.obfuscated;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.Map;

public final class ConfigJsonRequest extends JsonObjectRequest {
    private VolleyManager manager;

    public ConfigJsonRequest(VolleyManager manager, String url, ResponseListener listener, ErrorListener errorListener) {
        super(Request.Method.GET, url, (JSONObject) null, listener, errorListener);
        this.manager = manager;
    }

    @Override
    public final Map<String, String> getHeaders() throws AuthFailureError {
        return VolleyManager.buildUserAgentHeaders();
    }
}
