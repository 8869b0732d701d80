/*
 * Holds the app-wide Volley request queue, whose HTTPS connections go through
 * WrappingSslSocketFactory, and builds the User-Agent header for requests. The constructor writes
 * both static fields, so buildUserAgentHeaders includes the app version only after a VolleyManager
 * has been created.
 */
package com.elderex.obfuscated;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;

public final class VolleyManager {
    private static Context context;
    public static RequestQueue requestQueue;

    public VolleyManager(Context context) {
        // Each construction replaces the static queue with a new one.
        requestQueue = Volley.newRequestQueue(context,
                new HurlStack(null,
                        new WrappingSslSocketFactory()));
        VolleyManager.context = context;
    }

    /**
     * The result has the form Mobile SDK/<versionName> (Android; Android <release>). Without a
     * context, or when the package lookup fails, the /<versionName> part is left out.
     */
    public static HashMap buildUserAgentHeaders() {
        StringBuilder user = new StringBuilder();
        user.append("Mobile SDK");

        if(context != null) {
            try {
                String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                user.append("/" + versionName);
            } catch (PackageManager.NameNotFoundException e) {
                // do nothing
            }
        }

        user.append(" (");
        user.append("Android; ");
        user.append("Android " + Build.VERSION.RELEASE);
        user.append(")");
        HashMap headers = new HashMap<>();
        headers.put("User-Agent", user.toString());
        return headers;
    }

    public static final class NamedValue {
        public String value;

        public NamedValue(String value) {
            this.value = value;
        }

        public final String toString() {
            return value;
        }
    }
}
