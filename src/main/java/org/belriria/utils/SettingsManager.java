package org.belriria.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String settings kept in the app's private preferences. getString gives "" for a key never saved.
 */
public class SettingsManager {
    private static volatile SettingsManager Instance;
    private final Context context;
    private final SharedPreferences preferences;

    private SettingsManager(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * One instance for the running application; a new application gets a new one.
     */
    public static SettingsManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        SettingsManager manager = Instance;
        if (manager == null || manager.context != application) {
            manager = new SettingsManager(application);
            Instance = manager;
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
