package com.calteto.m8e658e005;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Reads the station's web API.
 */
public class APIManager {

    /**
     * GETs the API's base URL followed by the given name; the JSON object, or null on any failure.
     */
    public static JSONObject getDataFromServer(String name) {
        try {
            String base = ConfigSingleton.getInstance().parentContext.getString(R.string.api_url);

            try (InputStream input = new URL(base + name).openStream()) {
                // The \A delimiter reads the whole body as one token. An empty body makes next()
                // throw, so the method returns null.
                return new JSONObject(new Scanner(input, "UTF-8").useDelimiter("\\A").next());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
