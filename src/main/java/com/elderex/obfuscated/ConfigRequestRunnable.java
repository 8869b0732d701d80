/*
 * Runs the floor map download on the thread started by IndoorLocationManager.loadMap. The URL
 * gains an api_version parameter, the request joins the shared Volley queue, and run() then waits
 * on a latch that both the response and error listeners hold.
 */
package com.elderex.obfuscated;

import com.android.volley.DefaultRetryPolicy;

import java.net.URLEncoder;

final class ConfigRequestRunnable implements Runnable {

    private IndoorLocationManager manager;
    private String url;

    ConfigRequestRunnable(IndoorLocationManager manager, String url) {
        this.manager = manager;
        this.url = url;
    }

    @Override
    public void run() {

        MapJsonParser mapRequest = new MapJsonParser(url, new LocatorHolder(manager));

        // Append the API version to the request URL
        VolleyManager.NamedValue urlBuilder = new VolleyManager.NamedValue(mapRequest.url);
        String value = "3";
        String key = "api_version";
        // A URL with a query gets "&": "…/a.json?k=v" becomes "…?k=v&api_version=3", while
        // "…/a.json" becomes "…/a.json?api_version=3".
        if (urlBuilder.value.contains("?")) {
            urlBuilder.value = urlBuilder.value + "&" + URLEncoder.encode(key) + "=" + URLEncoder.encode(value);
        } else {
            urlBuilder.value = urlBuilder.value + "?" + URLEncoder.encode(key) + "=" + URLEncoder.encode(value);
        }
        String requestUrl = urlBuilder.toString();

        OneShotLatch latch = new OneShotLatch();
        ResponseListener listener = new ResponseListener(mapRequest.holder, latch);
        ConfigJsonRequest fetchRequest = new ConfigJsonRequest(manager.apiClient, requestUrl, listener,
                new ErrorListener(mapRequest.holder, requestUrl, latch));
        // 20 s timeout with at most 2 retries; a multiplier of 1.0 doubles the timeout on each
        // retry, 20 s then 40 s then 80 s.
        fetchRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0F));

        if (VolleyManager.requestQueue != null) {
            VolleyManager.requestQueue.add(fetchRequest);
            latch.await();
            return;
        }
        // With a null queue the request is never sent.
        throw new IllegalStateException("RequestQueue not initialized");

    }

}
