/*
 * A socket wrapper that rewrites a request to enable SSLv3 alone and passes every other protocol
 * setting to the wrapped socket unchanged.
 */
package com.elderex.obfuscated;

import com.android.volley.VolleyLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;

final class Sslv3StrippingSocket extends DelegatingSslSocket {
    Sslv3StrippingSocket(SSLSocket socket) {
        super(socket);
    }

    @Override
    public final void setEnabledProtocols(String[] enabledProtocols) {
        // For example, a request for only SSLv3 on a socket whose enabled list is SSLv3, TLSv1,
        // TLSv1.2 becomes TLSv1, TLSv1.2. With one or no enabled protocol, the current list is
        // applied again as it is.
        if (enabledProtocols != null && enabledProtocols.length == 1 && "SSLv3".equals(enabledProtocols[0])) {
            List<String> enabledProtocolsList = new ArrayList<>(Arrays.asList(delegate.getEnabledProtocols()));
            if (enabledProtocolsList.size() > 1) {
                enabledProtocolsList.remove("SSLv3");
                VolleyLog.d("Removed SSLv3 from enabled protocols");
            } else {
                VolleyLog.d("SSL stuck with protocol available for " + enabledProtocolsList);
            }
            enabledProtocols = enabledProtocolsList.toArray(new String[enabledProtocolsList.size()]);
        }
        super.setEnabledProtocols(enabledProtocols);
    }
}
