package com.belledor.flipster.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.belledor.flipster.MainFragment.AppInfo;
import com.belledor.flipster.MainFragment.AppInfoSaved;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

/**
 * Keeps the list of apps with a custom title or icon in the "list" prefs, copies their icons
 * under PATH_FILES, and exports the prefs file there too, where the module reads them.
 */
public class Util {

    public static String PATH_FILES;
    public static String PATH_PREFS;

    private static final String KEY_APPS = "apps";
    private static final String ICON = "icon";
    private static final Gson GSON = new Gson();

    private final SharedPreferences pref;
    private final List<AppInfoSaved> saved;

    public Util(Context context, SharedPreferences pref) {
        this.pref = pref;
        File files = context.getFilesDir();
        makeReadable(files);
        PATH_FILES = files.getPath();
        PATH_PREFS = new File(context.getApplicationInfo().dataDir, "shared_prefs").getPath();
        saved = GSON.fromJson(pref.getString(KEY_APPS, "[]"), new TypeToken<List<AppInfoSaved>>() {}.getType());
    }

    public static int px(double dp, Context context) {
        return (int) Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Index 0: the app is in the saved list.
     */
    public boolean[] isListed(AppInfo app) {
        return new boolean[]{find(app.pkg) != null};
    }

    /**
     * The saved title, the custom icon (null when none), whether the icon is a mipmap, and the icon
     * name (null when none) of a listed app.
     */
    public Object[] getData(String pkg) {
        AppInfoSaved app = find(pkg);
        Drawable icon = app.enabledIcon ? Drawable.createFromPath(iconFile(pkg).getPath()) : null;
        return new Object[]{app.title, icon, app.mipmap, app.iconName.isEmpty() ? null : app.iconName};
    }

    /**
     * Puts newItem in the saved list in place of oldItem, with a copy of the icon it names, if any.
     */
    public void add(AppInfo newItem, AppInfo oldItem) {
        if (newItem.iconPath != null) {
            try {
                File icon = iconFile(newItem.pkg);
                makeReadable(icon.getParentFile());
                copy(new File(newItem.iconPath), icon);
            } catch (IOException e) {
                Log.e("Util", e.toString());
            }
        }
        saved.remove(find(oldItem.pkg));
        saved.add(toSaved(newItem));
        store().apply();
    }

    /**
     * Takes the app off the saved list; its icon file goes too when deleteIcon is set.
     */
    public void remove(AppInfo app, boolean deleteIcon) {
        saved.remove(find(app.pkg));
        store().apply();
        if (deleteIcon) {
            iconFile(app.pkg).delete();
        }
    }

    /**
     * Saves the enabled apps as the list, then copies the prefs file to PATH_FILES.
     */
    public void save(List<AppInfo> apps) {
        saved.clear();
        for (AppInfo app : apps) {
            if (app.enabled) {
                saved.add(toSaved(app));
            }
        }
        if (store().commit()) {
            try {
                copy(new File(PATH_PREFS, "list.xml"), new File(PATH_FILES, "list.xml"));
            } catch (IOException e) {
                Log.e("Util", e.toString());
            }
        }
    }

    private AppInfoSaved find(String pkg) {
        for (AppInfoSaved app : saved) {
            if (app.pkg.equals(pkg)) {
                return app;
            }
        }
        return null;
    }

    private AppInfoSaved toSaved(AppInfo app) {
        AppInfoSaved item = new AppInfoSaved();
        item.title = app.title;
        item.pkg = app.pkg;
        item.mipmap = app.mipmap;
        item.iconName = app.iconName == null ? "" : app.iconName;
        item.enabledIcon = iconFile(app.pkg).exists();
        return item;
    }

    private SharedPreferences.Editor store() {
        return pref.edit().putString(KEY_APPS, GSON.toJson(saved));
    }

    private static File iconFile(String pkg) {
        return new File(PATH_FILES + File.separator + pkg, ICON);
    }

    /**
     * Copies from to to, both left readable by other apps as the module needs.
     */
    private static void copy(File from, File to) throws IOException {
        FileChannel source = new FileInputStream(from).getChannel();
        FileChannel destination = new FileOutputStream(to).getChannel();
        try {
            source.transferTo(0, source.size(), destination);
        } finally {
            source.close();
            destination.close();
        }
        to.setReadable(true, false);
    }

    private static void makeReadable(File dir) {
        dir.mkdirs();
        dir.setReadable(true, false);
        dir.setExecutable(true, false);
    }
}
