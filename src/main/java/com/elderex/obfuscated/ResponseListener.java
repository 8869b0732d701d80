/*
 * Volley success callback for the config request: it passes the JSON to the locator's
 * ConfigParseTask and then opens the latch.
 */
package com.elderex.obfuscated;

import com.android.volley.Response;

import org.json.JSONObject;

public final class ResponseListener implements Response.Listener<JSONObject> {
    private LocatorHolder holder;
    private OneShotLatch latch;

    public ResponseListener(LocatorHolder holder, OneShotLatch latch) {
        this.holder = holder;
        this.latch = latch;
    }

    public final void onResponse(JSONObject response) {
        if (holder != null) {
            try {
                // Any exception from starting the task is dropped, so the latch below still opens.
                holder.locator.new ConfigParseTask().execute(response);
            } catch (Exception e) {
                // do nothing
            }
        }
        latch.open();
    }
}
