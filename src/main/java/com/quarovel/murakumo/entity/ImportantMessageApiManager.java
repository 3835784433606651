/*
 * Fetches one JSON message from a fixed HTTPS endpoint and passes its status, title, body and URL
 * to ImportantMessageManager for storage. The request blocks, so it must run off the main thread.
 * A non-200 response is only logged, and I/O or JSON errors are printed and swallowed, so nothing
 * is stored in those cases.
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

public class ImportantMessageApiManager implements Constants {

    public static void getImportantMessage(Context context) {
        Logger.d("request: " + "https://www.app-developer.example/android/murakumo/json/important_message.json");
        URL url;
        HttpURLConnection connection = null;
        try {
            url = new URL("https://www.app-developer.example/android/murakumo/json/important_message.json");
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
                    builder.append(line);
                }
                JSONObject object = new JSONObject(builder.toString());
                JSONArray array = object.getJSONArray("important_message");
                // Only the first element of "important_message" is used; an empty array makes
                // getJSONObject(0) throw JSONException, which is caught below, and nothing is
                // stored.
                JSONObject obj = array.getJSONObject(0);
                // All four fields must be present, otherwise getString throws before
                // putImportantMessageScript is reached.
                String messageStatus = obj.getString("status");
                String title = obj.getString("title");
                String body = obj.getString("body");
                String messageUrl = obj.getString("url");
                Logger.d("status: " + messageStatus);
                Logger.d("title: " + title);
                Logger.d("body: " + body);
                Logger.d("url: " + messageUrl);
                ImportantMessageManager.putImportantMessageScript(context, messageStatus, title, body, messageUrl);
            } else {
                // Any status other than 200 is logged, and no message is stored.
                Logger.d("status code: " + connection.getResponseCode());
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            // Releases the connection whether the request succeeded or failed; it is null only if
            // the URL or openConnection failed.
            if (connection != null) connection.disconnect();
        }
    }

}
