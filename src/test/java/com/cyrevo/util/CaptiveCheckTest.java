package com.cyrevo.util;

import com.cyrevo.stub.PortalUpdateEndpoints;
import com.cyrevo.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The captive check the portal login and the row states rest on. */
@RunWith(RobolectricTestRunner.class)
public class CaptiveCheckTest {

    @Test
    public void portalThenLogin() throws Exception {
        StubServer stub = StubServer.start();
        int port = stub.getPort();
        try {
            // behind the portal the probe is redirected: answered, but not a success
            HttpResult probe = HttpClient.getStatus("http://captive.apple.com/", null);
            assertEquals(302, probe.getResponseCode());
            assertFalse(probe.isSuccessful());
            assertFalse(NetworkHandler.isNetworkUseful());

            // the user logs in on the portal's page
            HttpURLConnection login = (HttpURLConnection) new URL(PortalUpdateEndpoints.LOGIN_URL).openConnection();
            login.setDoOutput(true);
            OutputStream out = login.getOutputStream();
            out.write("phone=13812345678".getBytes("UTF-8"));
            out.close();
            assertEquals(200, login.getResponseCode());

            assertTrue(HttpClient.getStatus("http://captive.apple.com/", null).isSuccessful());
            assertTrue(NetworkHandler.isNetworkUseful());
        } finally {
            stub.stop();
        }
        // no network at all: no answer
        assertEquals(0, HttpClient.getStatus("http://127.0.0.1:" + port + "/", null).getResponseCode());
    }
}
