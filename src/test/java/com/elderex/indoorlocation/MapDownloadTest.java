/*
 * Starts a loopback HTTP server, points the floor-map base URL property at it and checks how the
 * location manager downloads a map, what it sends and what it does when the download fails. The
 * server handler records every request URI and User-Agent, so tests can assert on the exact query
 * the SDK built. Singletons are cleared before the host and SDK are made, so each test gets a
 * fresh manager tied to its own application. tearDown removes the property and stops the server.
 */
package com.elderex.indoorlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elderex.example.AndroidHost;
import com.elderex.obfuscated.IndoorLocationManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Maps loaded over HTTP from a server on this machine, which serves the test map as
 * /maps/floor1.json and answers 404 to anything else.
 */
@RunWith(RobolectricTestRunner.class)
public class MapDownloadTest {

    HttpServer server;
    String base;
    /**
     * The HttpServer handler runs on the server's own threads while the test thread reads these
     * lists, hence the concurrent list type.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    final List<String> userAgents = new CopyOnWriteArrayList<>();
    AndroidHost host;
    ElderexIndoorLocationManager manager;
    RecordingDelegate delegate = new RecordingDelegate();

    @Before
    public void setUp() throws Exception {
        byte[] map;
        // Must come before getSharedInstance below, or the SDK from an earlier test's application
        // would be returned.
        Singletons.clear();
        host = new AndroidHost();
        try (InputStream in = host.app.getAssets().open("test_map.json")) {
            map = in.readAllBytes();
        }
        // Port 0 lets the system pick a free port; the real one is read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            requests.add(exchange.getRequestURI().toString());
            userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            // Only the path is compared, so "/maps/floor1.json?api_version=3" still gets the map,
            // and any other path, such as missing.json, gets the 404.
            boolean found = exchange.getRequestURI().getPath().equals("/maps/floor1.json");
            byte[] body = found ? map : "no such map".getBytes();
            // The body length is known, so it is sent as a fixed length rather than chunked.
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/";
        // loadMapWithKey resolves keys under this base, as the second test expects.
        System.setProperty("elderex.floorMapBaseUrl", base);

        manager = ElderexIndoorLocationSDK.getSharedInstance(host.app).getIndoorLocationManager();
        manager.setIndoorLocationDelegate(delegate);
    }

    @After
    public void tearDown() {
        System.clearProperty("elderex.floorMapBaseUrl");
        server.stop(0);
    }

    @Test
    public void loadFromUrlSendsApiVersionAndUserAgent() throws Exception {
        manager.loadMapFromUrl(base + "floor1.json");
        manager.start();

        assertTrue(host.runUntil(() -> delegate.succeeded == 1));
        assertEquals(LocationManagerTest.UUID, manager.map().proximityUUID());
        // The SDK appends api_version=3 as the only query parameter when the URL has none.
        assertEquals("/maps/floor1.json?api_version=3", requests.get(0));
        assertTrue(userAgents.get(0).startsWith("Mobile SDK"));
    }

    @Test
    public void loadWithKeyAsksForTheKeysFileUnderTheBaseUrl() throws Exception {
        manager.loadMapWithKey("floor1");
        manager.start();

        assertTrue(host.runUntil(() -> delegate.succeeded == 1));
        // The key "floor1" becomes base + "floor1.json", with the same query added.
        assertEquals("/maps/floor1.json?api_version=3", requests.get(0));
        assertEquals("Hall", manager.map().getZoneByID(1).name());
    }

    @Test
    public void failedDownloadReportsAndStartsAgain30SecondsLater() throws Exception {
        manager.loadMapFromUrl(base + "missing.json?v=2");
        manager.start();

        assertTrue(host.runUntil(() -> delegate.failed == 1));
        // The existing query is kept and api_version is joined with "&".
        assertEquals("/maps/missing.json?v=2&api_version=3", requests.get(0));
        host.advance(29000);
        // At 29 s after the failure nothing has been started yet.
        assertNull(shadowOf(host.app).getNextStartedService());
        host.advance(1000);
        // The retry is the start action sent to the service exactly 30 s after the failure.
        Intent again = shadowOf(host.app).getNextStartedService();
        assertEquals(IndoorLocationManager.getStartAction(), again.getAction());
    }
}
