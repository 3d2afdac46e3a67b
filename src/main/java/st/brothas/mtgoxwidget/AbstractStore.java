/*
 * Reads and writes single values in named SharedPreferences files for the store subclasses, which
 * pass the file name as key and the entry name as param. Every call opens the file by name in
 * private mode, so the subclasses hold no state of their own. Writes go through apply(), which
 * updates the in-memory copy at once and saves to disk in the background.
 */
package st.brothas.mtgoxwidget;

import android.content.Context;
import android.content.SharedPreferences;

public class AbstractStore {

    protected static String getString(Context context, String key, String param, String defVal) {
        SharedPreferences sharedPreference = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        return sharedPreference.getString(param, defVal);
    }

    protected static void putString(Context context, String key, String param, String val) {
        SharedPreferences sharedPreference = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        // apply() returns without waiting for the disk write, but a read on the same preferences
        // right after it already sees the new value.
        sharedPreference.edit().putString(param, val).apply();
    }

    protected static void putDouble(Context context, String key, String param, Double d)
    {
        // Passing null on to putString makes the editor remove the entry, so a null Double clears
        // the value. It does not store the text "null".
        String val = d != null ? String.valueOf(d.doubleValue()) : null;
        putString(context, key, param, val);
    }

    /**
     * Doubles are kept as their decimal text. The result is null when the entry is absent. A
     * stored value that is not a number makes Double.parseDouble throw NumberFormatException.
     */
    protected static Double getDouble(Context context, String key, String param)
    {
        Double d = null;
        String val = getString(context, key, param, null);
        if (val != null) {
            d = Double.parseDouble(val);
        }

        return d;
    }

    protected static long getLong(Context context, String key, String param) {
        SharedPreferences sharedPreference = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        // Long.MIN_VALUE is the "never stored" marker. Callers must compare against it rather than
        // against zero.
        return sharedPreference.getLong(param, Long.MIN_VALUE);
    }

    protected static void putLong(Context context, String key, String param, long val) {
        SharedPreferences sharedPreference = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        sharedPreference.edit().putLong(param, val).apply();
    }

    protected static int getInt(Context context, String key, String param, int defVal) {
        SharedPreferences sharedPreference = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        return sharedPreference.getInt(param, defVal);
    }

    protected static void putInt(Context context, String key, String param, int val) {
        SharedPreferences sharedPreference = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        sharedPreference.edit().putInt(param, val).apply();
    }

}
