/*
 * Downloads a JSON list of per-host scripts from a fixed HTTPS endpoint and saves each host's
 * title script and URL script through ScriptManager. The call blocks while connecting and reading,
 * so it must run off the main thread, where Android forbids network access. Only a 200 response is
 * parsed, and other statuses are just logged. I/O and JSON errors are printed and swallowed.
 */
package com.quarovel.murakumo.entity;

import android.content.Context;

import com.quarovel.murakumo.util.Constants;
import com.quarovel.murakumo.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadApiManager implements Constants {

    public static void getDownloadScripts(Context context) {
        Logger.d("request: " + "https://www.app-developer.example/android/murakumo/json/download.json");
        URL url;
        HttpURLConnection connection = null;
        try {
            url = new URL("https://www.app-developer.example/android/murakumo/json/download.json");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                StringBuilder builder = new StringBuilder();
                InputStreamReader reader = new InputStreamReader(connection.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(reader);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // readLine strips line breaks, so the lines are joined without them; the JSON
                    // parser does not need them.
                    builder.append(line);
                }
                JSONObject object = new JSONObject(builder.toString());
                // Expects a top-level object with a "scripts" array whose elements carry host,
                // title_script and url_script strings; getString throws JSONException if one is
                // missing.
                JSONArray array = object.getJSONArray("scripts");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    String host = obj.getString("host");
                    String titleScript = obj.getString("title_script");
                    String urlScript = obj.getString("url_script");
                    Logger.d("host: " + host);
                    Logger.d("title_script: " + titleScript);
                    Logger.d("url_script: " + urlScript);
                    // Each element is passed on as soon as it is read, so if element 3 is
                    // malformed, elements 0 to 2 have already been handed to ScriptManager when
                    // the exception ends the loop.
                    ScriptManager.putTitleScript(context, host, titleScript);
                    ScriptManager.putUrlScript(context, host, urlScript);
                }
            } else {
                Logger.d("status code: " + connection.getResponseCode());
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure; connection is still null only if building the URL or
            // opening the connection failed.
            if (connection != null) connection.disconnect();
        }
    }

}
