/*
 * Handles a failed config request by reporting the failure through the held locator, clearing its
 * starting state and scheduling another start.
 */
package com.elderex.obfuscated;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class ErrorListener implements Response.ErrorListener {
    private LocatorHolder holder;
    private String url;
    private OneShotLatch latch;

    public ErrorListener(LocatorHolder holder, String url, OneShotLatch latch) {
        this.holder = holder;
        this.url = url;
        this.latch = latch;
    }

    public final void onErrorResponse(VolleyError error) {
        if (holder != null) {
            error.printStackTrace();
            holder.locator.delegate.startFailed();
            holder.locator.clearStarting();
            holder.locator.scheduleServiceStart();
        }
        // The latch is opened even when the holder is null, so a thread blocked in await is
        // released after a failed request.
        latch.open();
    }
}
