/*
 * Wraps the default shared preferences with typed getters and setters keyed by string. The setters
 * use apply, so a value read back right away already returns the new value while the disk write
 * finishes later.
 */
package app.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default shared preferences that AdActivity also uses. Unset
 * values read as null, false and 0.
 */
public class Preference {
    private final SharedPreferences preferences;

    public Preference(Context context) {
        // Holds the application context, so a Preference kept around does not keep an activity
        // alive.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void setString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInteger(String key) {
        return preferences.getInt(key, 0);
    }

    public void setInteger(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
