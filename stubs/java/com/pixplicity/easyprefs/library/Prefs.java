// Stand-in for EasyPrefs (com.pixplicity.easyprefs.library.Prefs), written from the app's
// callers: the Builder, string/boolean/ordered-set getters and putters, and clear().
package com.pixplicity.easyprefs.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.LinkedHashSet;
import java.util.Set;

public final class Prefs {
    private static SharedPreferences prefs;

    public static String getString(String key, String defValue) {
        // Until a build() with a context has run, prefs is null, so every getter and putter here
        // fails with a NullPointerException. The library instead throws its own RuntimeException
        // telling the caller to build Prefs first.
        return prefs.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /** Stored as key#LENGTH plus key[i] entries, so the insertion order is kept. */
    public static Set<String> getOrderedStringSet(String key, Set<String> defValue) {
        if (!prefs.contains(key + "#LENGTH")) return defValue;
        Set<String> set = new LinkedHashSet<>();
        int n = prefs.getInt(key + "#LENGTH", 0);
        for (int i = 0; i < n; i++) set.add(prefs.getString(key + "[" + i + "]", null));
        return set;
    }

    public static void putOrderedStringSet(String key, Set<String> value) {
        SharedPreferences.Editor editor = prefs.edit();
        int i = 0;
        for (String s : value) editor.putString(key + "[" + i++ + "]", s);
        editor.putInt(key + "#LENGTH", i).apply();
    }

    public static SharedPreferences.Editor clear() {
        SharedPreferences.Editor editor = prefs.edit().clear();
        editor.apply();
        return editor;
    }

    public static class Builder {
        private Context context;
        private int mode = Context.MODE_PRIVATE;
        private String name;
        private boolean useDefault;

        /** May be null (fragments pass their activity); build() then keeps the current prefs. */
        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setPrefsName(String name) {
            this.name = name;
            return this;
        }

        public Builder setUseDefaultSharedPreference(boolean useDefault) {
            this.useDefault = useDefault;
            return this;
        }

        public void build() {
            if (context == null) return;
            if (useDefault) prefs = PreferenceManager.getDefaultSharedPreferences(context);
            else prefs = context.getSharedPreferences(name != null ? name : context.getPackageName(), mode);
        }
    }
}
