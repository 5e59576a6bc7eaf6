package org.belriria.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String settings kept in the app's private preferences. getString gives "" for a key never saved.
 */
public class SettingsManager {
    private static volatile SettingsManager Instance;
    private final SharedPreferences preferences;

    private SettingsManager(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static SettingsManager getInstance(Context context) {
        SettingsManager manager = Instance;
        if (manager == null) {
            synchronized (SettingsManager.class) {
                if (Instance == null) {
                    Instance = new SettingsManager(context);
                }
                manager = Instance;
            }
        }
        return manager;
    }

    public void saveString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }
}
