/*
 * Reads downloader.json from the app assets and exposes two settings from it: whether the OBB
 * downloader is enabled, and a service key. Each has a default when the file is missing or can't
 * be parsed. Each getter reloads and reparses the asset on every call; nothing is cached. The
 * public view fields are plain holders with no logic here.
 */
package com.my.ifly.appservicesinterfaces;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class ObbDownloaderSettings {
    private static final String SettingsFilename = "downloader.json";
    public Button CellButton;
    public View CellMessage;
    public TextView MobileInfo;
    public Button PauseButton;
    public ProgressBar ProgressBar;
    public TextView StatusText;
    public Button WifiButton;

    public static Boolean GetEnableObbDownloader(Context context) {
        JSONObject js = Load(context);
        // A missing file, bad JSON or an absent key all yield false.
        return Boolean.valueOf(js == null ? false : js.optBoolean("enableObbDownloader"));
    }

    public static String GetServiceKey(Context context) {
        JSONObject js = Load(context);
        // A missing file or bad JSON gives an empty string, as does an absent key through
        // optString.
        return js != null ? js.optString("serviceKey") : "";
    }

    // Reads the settings asset as JSON; returns null if it is missing or malformed.
    private static JSONObject Load(Context context) {
        AssetManager assets = context.getAssets();
        InputStream stream = null;
        InputStreamReader reader = null;
        BufferedReader bufferedReader = null;
        try {
            stream = assets.open(SettingsFilename, AssetManager.ACCESS_BUFFER);
            reader = new InputStreamReader(stream);
            bufferedReader = new BufferedReader(reader);
            StringBuilder builder = new StringBuilder();
            String line;
            // Lines are joined without separators; JSON needs no whitespace between tokens, so
            // parsing still works.
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
            return new JSONObject(builder.toString());
        } catch (Exception e) {
            return null;
        } finally {
            // Closes in reverse order of opening and ignores failures, so a close error never
            // replaces the returned value.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    e.getMessage();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.getMessage();
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }
    }
}
