/*
 * Wraps a private SharedPreferences file named after the static app name, with string save, read
 * and delete.
 */
package com.dalsalia.tangomobilecommon.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AxDefaults {

    private static String appName;
    private final Context context;
    private final SharedPreferences defaults;
    private final SharedPreferences.Editor editor;

    public AxDefaults(Context context) {
        this.context = context;
        // setAppName must run before any instance is built. Otherwise the concatenation uses
        // "null", and the file is named "null_defaults".
        this.defaults = context.getSharedPreferences(appName + "_defaults", Context.MODE_PRIVATE);
        this.editor = defaults.edit();
    }

    public static void setAppName(String appName) {
        AxDefaults.appName = appName;
    }

    public void saveString(String key, String value) {
        editor.putString(key, value);
        // commit writes synchronously, so a later getString or a new instance sees the value at
        // once.
        editor.commit();
    }

    public void saveString(int resId, String value) {
        saveString(context.getString(resId), value);
    }

    public String getString(String key) {
        // Returns null for a key that was never saved or has been deleted.
        return defaults.getString(key, null);
    }

    public String getString(int resId) {
        return getString(context.getString(resId));
    }

    public void deleteString(String key) {
        editor.remove(key);
        editor.commit();
    }

}
