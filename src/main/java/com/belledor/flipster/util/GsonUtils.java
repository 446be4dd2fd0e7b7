/*
 * Converts the editor's data to and from JSON strings in SharedPreferences through one shared Gson
 * instance. Each load parses the string stored under its key. Each save only puts the string on
 * the editor it is given, so the caller must commit or apply that editor.
 */
package com.belledor.flipster.util;

import android.content.SharedPreferences;

import com.belledor.flipster.EditFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

/**
 * Keeps the editor's lists in the prefs as JSON: the resource map of each package (key 0: the
 * launcher slot, key 1: the other resources) and the custom titles.
 */
public class GsonUtils {

    private static final String KEY_INFOS = "infos";
    private static final String KEY_TITLES = "titles";
    private static final Gson GSON = new Gson();

    public static HashMap<String, HashMap<Integer, List<EditFragment.ResData>>> loadInfoList(SharedPreferences pref) {
        // When nothing is stored, the default "{}" parses to an empty map. The TypeToken keeps the
        // generic types, so Gson turns the JSON object's string keys back into Integer keys.
        return GSON.fromJson(pref.getString(KEY_INFOS, "{}"),
                new TypeToken<HashMap<String, HashMap<Integer, List<EditFragment.ResData>>>>() {}.getType());
    }

    public static void saveInfoList(SharedPreferences.Editor editor, HashMap<String, HashMap<Integer, List<EditFragment.ResData>>> infos) {
        editor.putString(KEY_INFOS, GSON.toJson(infos));
    }

    public static List<EditFragment.AppTitle> loadTitleList(SharedPreferences pref) {
        // When nothing is stored, the default "[]" gives an empty list.
        return GSON.fromJson(pref.getString(KEY_TITLES, "[]"),
                new TypeToken<List<EditFragment.AppTitle>>() {}.getType());
    }

    public static void saveTitleList(SharedPreferences.Editor editor, List<EditFragment.AppTitle> titles) {
        editor.putString(KEY_TITLES, GSON.toJson(titles));
    }
}
