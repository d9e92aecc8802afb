package com.garvitra.android.GarviTra;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import server.StandInServer;

/** What the tests share: the stand-in server (API and portals), the default prefs, and a browser's HTTP. */
public final class TestSupport {
    private static StandInServer server;

    private TestSupport() {
    }

    /** Starts the stand-in once and points the app's API at it; returns its base URL. */
    public static synchronized String server() throws Exception {
        if (server == null) {
            server = StandInServer.start(new File(System.getProperty("stubs.dir", "../stubs"), "data"));
            CookieHandler.setDefault(new CookieManager());
        }
        System.setProperty("crewapp.api.base", server.baseUrl());
        return server.baseUrl();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** GETs a page (form == null) or POSTs a form, as the WebView would, keeping the session cookie. */
    public static String http(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        in.close();
        return body.toString("UTF-8");
    }
}
