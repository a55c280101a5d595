package com.normetix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * The SIP settings, kept in the app's preferences for the SIP engine that reads them.
 */
public class PreferencesWrapper {
    private static final String STUN_SERVER = "stun_server";

    private final SharedPreferences prefs;

    public PreferencesWrapper(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setPreferenceBooleanValue(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    /** Adds a server to the comma separated list of STUN servers, once. */
    public void addStunServer(String server) {
        String servers = prefs.getString(STUN_SERVER, "");
        if (!Arrays.asList(servers.split(",")).contains(server)) {
            prefs.edit().putString(STUN_SERVER,
                    TextUtils.isEmpty(servers) ? server : servers + "," + server).commit();
        }
    }

    /**
     * Sets a codec's priority for a band, "wb" (wide) or "nb" (narrow); "0" turns it off.
     */
    public void setCodecPriority(String codec, String band, String priority) {
        prefs.edit().putString("codec_" + band + "_" + codec, priority).commit();
    }
}
