/*
 * Lists the device's launchable apps and lets the user switch each one on with a custom title,
 * icon file, icon name and icon-kind choice, then save the list and soft-reboot. `onCreateView`
 * sets up the list and, if `isModuleActive` allows it, `LoadAppsInfoTask` builds `apps` off the UI
 * thread through `loadApps`, merging saved values from `Util`, before `RecyclerAdapter` is
 * attached. Turning a row's switch on, or tapping an enabled row's icon or title, opens the `edit`
 * dialog, whose Done button replaces that row and hands old and new data to `util.add`. The fields
 * `pathNewIcon` and `imageView` link that dialog to the file picker's result in
 * `onActivityResult`. A local "notify" broadcast resets one row to its defaults, and the floating
 * button saves `apps` and offers a reboot.
 */
package com.belledor.flipster;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belledor.flipster.helper.recycler.RecyclerScroll;
import com.belledor.flipster.util.RootUtil;
import com.belledor.flipster.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class MainFragment extends Fragment {

    public static MainFragment instance;
    public static int FILE_CODE = 894;
    public static HashMap<String, HashMap<Integer, List<EditFragment.ResData>>> appInfos;

    RecyclerAdapter adapter;
    RecyclerView recyclerView;
    SharedPreferences pref;
    List<AppInfo> apps;
    FloatingActionButton fab;

    Context context;

    PackageManager packageManager;
    CoordinatorLayout coordinatorLayout;
    /**
     * Path of the icon chosen in the file picker. It is set by `onActivityResult` and read and
     * then cleared by the Done and Cancel buttons of the open edit dialog.
     */
    String pathNewIcon;
    /**
     * Preview image of the edit dialog that is currently open. `onActivityResult` draws the picked
     * file into it, so `edit` must have run before the picker returns.
     */
    ImageView imageView;

    /**
     * Static so the static `RecyclerAdapter` can reach it; it is rebuilt on each `onCreateView`.
     */
    private static Util util;

    private RootUtil mRootUtil = new RootUtil();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        context = getActivity();
        pref = context.getSharedPreferences("list", 5);
        packageManager = context.getPackageManager();

        // The receiver is registered every time the view is created and unregistered when the
        // view is destroyed. It handles only the "notify" action.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("notify"));

        // Built before the load task starts, since `loadApps` reads saved entries through it.
        util = new Util(context, pref);

        View view = inflater.inflate(R.layout.fragment_main, container, false);

        recyclerView = view.findViewById(R.id.recycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Scrolling in one direction shows the save button and the other hides it.
        recyclerView.addOnScrollListener(new RecyclerScroll() {
            @Override
            public void show() {
                showFab();
            }

            @Override
            public void hide() {
                hideFab();
            }
        });

        // The apps are loaded only when the module check passes. As written, `isModuleActive`
        // returns false, so the non-cancellable dialog is shown and its only button finishes the
        // activity.
        if (isModuleActive()) {
            new LoadAppsInfoTask().execute();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Xposed framework not detected");
            builder.setCancelable(false);
            builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
            builder.show();
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both views belong to the activity's layout rather than this fragment's view, so they are
        // looked up here instead of in `onCreateView`.
        coordinatorLayout = getActivity().findViewById(R.id.coordinator);
        fab = getActivity().findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The save runs off the UI thread, and the snackbar is posted back to the UI
                // thread. The activity is taken now, as the fragment may detach before the save
                // finishes.
                final Activity activity = getActivity();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        util.save(apps);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showSnack();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the context kept in `onCreateView`, pairing this with that registration.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A returned intent with data is read as the icon picked from the picker started in
        // `edit`.
        if (data != null) {
            Uri uri = data.getData();
            pathNewIcon = uri.getPath();

            imageView.setImageDrawable(Drawable.createFromPath(pathNewIcon));

            //Save last opened path
            pref.edit().putString("picker_path", pathNewIcon.substring(0, pathNewIcon.lastIndexOf(File.separator))).apply();
        }
    }

    /**
     * Opens the edit dialog for one row. `v` is the switch that opened it, or null. `_switch` says
     * whether Cancel must turn that switch back off.
     */
    private void edit(final View v, final AppInfo info, final int position, final boolean _switch) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_app, null);

        final EditText editText1 = view.findViewById(R.id.edit1);
        editText1.setText(info.title);
        // Puts the cursor at the end of the current text.
        editText1.setSelection(info.title.length());
        final EditText editText2 = view.findViewById(R.id.edit2);
        if (info.iconName != null) {
            editText2.setText(info.iconName);
            editText2.setSelection(info.iconName.length());
        }
        imageView = view.findViewById(R.id.image);
        imageView.setImageDrawable(info.icon);

        // Tapping the preview starts the picker in file mode at the last used folder. The choice
        // arrives in `onActivityResult`.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(context, FilePicker.class);
                intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
                intent.putExtra("nononsense.intent.MODE", FilePickerFragment.MODE_FILE);
                intent.putExtra("nononsense.intent.START_PATH", pref.getString("picker_path",
                        Environment.getExternalStorageDirectory().getPath()));
                startActivityForResult(intent, FILE_CODE);
            }
        });

        final RadioButton radio1 = view.findViewById(R.id.radio1);
        final RadioButton radio2 = view.findViewById(R.id.radio2);

        // The second radio stands for `mipmap`, which defaults to true for a new `AppInfo`.
        if (info.mipmap) {
            radio1.setChecked(false);
            radio2.setChecked(true);
        } else {
            radio1.setChecked(true);
            radio2.setChecked(false);
        }

        // Each listener unchecks the other button, so only one of the pair stays checked.
        radio1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    radio2.setChecked(false);
                }
            }
        });

        radio2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    radio1.setChecked(false);
                }
            }
        });

        builder.setView(view);
        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Builds a fresh item instead of changing `info`, so `util.add` receives both the
                // new values and the old ones.
                AppInfo item = new AppInfo();
                item.enabled = true;
                item.title = editText1.getText().toString();
                item.pkg = info.pkg;
                item.icon = imageView.getDrawable();

                // The old icon path is kept only when nothing new was picked. With an old path
                // "/a.png" and no pick it stays "/a.png"; a pick of "/b.png" wins either way.
                if (pathNewIcon == null && info.iconPath != null) {
                    item.iconPath = info.iconPath;
                } else {
                    item.iconPath = pathNewIcon;
                }
                item.mipmap = radio2.isChecked();
                item.iconName = editText2.getText().toString();

                // Replaces the row in place at the position the adapter captured when it bound the
                // row.
                apps.remove(position);
                apps.add(position, item);

                adapter.notifyItemChanged(position);

                util.add(item, info);

                // Cleared so the next dialog does not reuse this pick.
                pathNewIcon = null;

            }
        });

        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // An icon picked in this dialog must not carry over into the next one.
                pathNewIcon = null;
                // When the dialog was opened by switching a row on, cancelling turns that switch
                // back off, because the row was never saved as enabled.
                if (_switch) {
                    ((SwitchCompat) v).setChecked(false);
                }
            }
        });

        final RelativeLayout foot = view.findViewById(R.id.foot);
        ImageView close = view.findViewById(R.id.close);
        TextView infoText = view.findViewById(R.id.info);

        // The help footer stays hidden once the user has closed it, since the flag is kept in
        // preferences.
        if (!pref.getBoolean("dialog_info", true)) {
            foot.setVisibility(View.GONE);
        }

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                foot.setVisibility(View.GONE);
                pref.edit().putBoolean("dialog_info", false).apply();
            }
        });

        String html = "For icon name, 'ic_launcher' should work in most cases. If not, you would need to extract the apk and find the name of the file. You can also check the list on <a href = \"https://icons.example/list\">icons.example/list</a> and contribute.";
        infoText.setText(Html.fromHtml(html));
        infoText.setMovementMethod(LinkMovementMethod.getInstance());

        // The dialog cannot be dismissed by back or an outside tap, so one of its buttons always
        // runs and clears `pathNewIcon`.
        builder.setCancelable(false);
        builder.show();
    }


    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The "notify" intent is expected to carry a "bundle" extra holding "position",
            // "title" and "pkg".
            if (action != null && action.equals("notify")) {
                try {
                    final Bundle bundle = intent.getBundleExtra("bundle");
                    notifyAdapter(bundle);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e("receiver", e.toString());
                }
            }
        }
    };

    public static MainFragment getInstance() {
        return instance;
    }

    private void notifyAdapter(Bundle bundle) throws PackageManager.NameNotFoundException {
        // `getInt` gives 0 when "position" is missing, which would reset the first row.
        int position = bundle.getInt("position");

        // Rebuilds the row with defaults: disabled, `mipmap` true, no icon path, the bundle's
        // title and the package's own icon.
        AppInfo item = new AppInfo();
        item.title = bundle.getString("title");
        item.pkg = bundle.getString("pkg");
        item.icon = packageManager.getApplicationIcon(bundle.getString("pkg"));
        item.enabled = false;
        item.mipmap = true;
        item.iconPath = null;

        // The row is removed only once the icon lookup has passed, so a failed lookup changes
        // nothing.
        apps.remove(position);
        apps.add(position, item);

        adapter.notifyItemChanged(position);
    }

    /**
     * Snackbar to notify user after applying changes
     */
    public void showSnack() {
        // The bar stays until the user dismisses it or taps Reboot.
        Snackbar snackbar = Snackbar.make(coordinatorLayout, "List updated", Snackbar.LENGTH_INDEFINITE)
                .setAction("Reboot", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            softReboot(mRootUtil);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
        snackbar.show();
    }

    private void showFab() {
        fab.setVisibility(View.VISIBLE);
        final Animation animation = AnimationUtils.loadAnimation(context, R.anim.grow);
        fab.startAnimation(animation);
    }

    /**
     * The view is hidden as soon as the animation starts.
     */
    private void hideFab() {
        final Animation animation = AnimationUtils.loadAnimation(context, R.anim.hide);
        fab.startAnimation(animation);
        fab.setVisibility(View.GONE);
    }

    /**
     * Reboots through shell
     */
    public static void softReboot(RootUtil mRootUtil) {
        // Runs only when a root shell can be started. The two commands ask init to restart the
        // display compositor and zygote, which restarts the app framework without rebooting the
        // kernel. Output collected in `messages` is not read.
        if (mRootUtil.startShell()) {
            // Soft-reboot
            final List<String> messages = new LinkedList<>();
            final String cmd = "setprop ctl.restart surfaceflinger; setprop ctl.restart zygote";
            mRootUtil.execute(cmd, messages);
        }
    }

    // Returns true only when hooked by the Xposed module
    public Boolean isModuleActive() {
        return false;
    }

    /**
     * Looks up the activities preferred for the HOME action. If there is none, no dialog is shown.
     */
    private void checkLauncher() {
        boolean show = false;

        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);

        List<IntentFilter> filters = new ArrayList<>();
        filters.add(filter);

        List<ComponentName> activities = new ArrayList<>();
        packageManager.getPreferredActivities(filters, activities, null);

        // Any preferred home activity outside the two listed launcher packages sets `show`, and
        // nothing clears it again.
        for(ComponentName activity : activities) {
            if(activity.getPackageName().equals("com.android.launcher2") || activity.getPackageName().equals("com.android.launcher3")) {
                continue;
            }
            show = true;
        }

        if (show) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("Looks like you're not using the stock Android launcher" + ". Some things may not work.\r\n\r\nSystem-wide changes won't be affected though!");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Pressing Ok turns off the launcher check for later loads.
                    pref.edit().putBoolean("check_launcher", false).apply();
                }
            });
            builder.show();
        }
    }

    /**
     * Loads package list
     */
    private List<AppInfo> loadApps(ProgressDialog dialog) {
        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> packages = packageManager.queryIntentActivities(main, 0);
        List<AppInfo> data = new ArrayList<>();

        int progress = 1;
        dialog.setMax(packages.size());

        for (ResolveInfo p : packages) {
            AppInfo app = new AppInfo();
            app.title = (String) p.loadLabel(packageManager);
            app.icon = p.loadIcon(packageManager);
            app.pkg = p.activityInfo.packageName;

            // Index 0 of the result tells whether the package is already listed.
            boolean[] isAdded = util.isListed(app);

            app.enabled = isAdded[0];
            if (!isAdded[0]) {
                data.add(app);
            } else {
                //If listed, use the saved title/icon
                Object[] objects = util.getData(p.activityInfo.packageName);

                // For a listed package, the saved values replace the loaded ones: index 0 is the
                // title, 1 the icon, 2 the `mipmap` flag and 3 the icon name. A null icon or icon
                // name keeps the loaded value.
                app.title = (String) objects[0];
                if (objects[1] != null) {
                    app.icon = (Drawable) objects[1];
                }
                app.mipmap = (Boolean) objects[2];
                if (objects[3] != null) {
                    app.iconName = (String) objects[3];
                }
                data.add(app);
            }

            dialog.setProgress(progress++);
        }

        //SORT ARRAY
        Collections.sort(data, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo appInfo, AppInfo t1) {
                // Sorts by the title shown in the row, saved or loaded, ignoring case, so "alarm"
                // comes before "Browser".
                return appInfo.title.compareToIgnoreCase(t1.title);
            }
        });

        return data;
    }

    /**
     * Binds `AppInfo` rows to card views. Switch and tap actions go to the listeners passed in,
     * and the switch-off path uses the outer static `util`.
     */
    public static class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {

        Context context;
        List<AppInfo> data;
        SwitchListener switchListener;
        ImageClickListener imageClickListener;
        TextClickListener textClickListener;

        public static class ViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout cardView;
            ImageView imageView;
            TextView textView;
            TextView textView2;
            SwitchCompat switchCompat;

            public ViewHolder(View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.card);
                imageView = itemView.findViewById(R.id.image);
                textView = itemView.findViewById(R.id.text);
                textView2 = itemView.findViewById(R.id.text2);
                switchCompat = itemView.findViewById(R.id.switche);
            }
        }

        public RecyclerAdapter(Context context, List<AppInfo> data, SwitchListener switchListener, ImageClickListener imageClickListener, TextClickListener textClickListener) {
            this.context = context;
            this.data = data;
            this.switchListener = switchListener;
            this.imageClickListener = imageClickListener;
            this.textClickListener = textClickListener;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(context);
            View itemView = inflater.inflate(R.layout.card_item, parent, false);

            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            // The click listeners below capture this position when the row is bound.
            final AppInfo appInfo = data.get(position);
            holder.imageView.setImageDrawable(appInfo.icon);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    imageClickListener.onClick(appInfo, position, appInfo.enabled);
                }
            });
            holder.textView.setText(appInfo.title);
            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    textClickListener.onClick(appInfo, position, appInfo.enabled);
                }
            });
            holder.switchCompat.setChecked(appInfo.enabled);
            // Tapping the card opens `EditActivity` with the package and title inside a "bundle"
            // extra.
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("pkg", appInfo.pkg);
                    bundle.putString("title", appInfo.title);
                    context.startActivity(new Intent(context, EditActivity.class).putExtra("bundle", bundle));
                }
            });

            holder.switchCompat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // After the click, `isChecked` already holds the new state. Turning a row off
                    // disables it and removes it at once. Turning it on does not set `enabled`;
                    // the dialog's Done does that, and Cancel unchecks the switch again.
                    if (!holder.switchCompat.isChecked()) {
                        appInfo.enabled = false;
                        util.remove(data.get(position), false);
                    } else {
                        switchListener.onEnabled(view, appInfo, position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    /**
     * Equality and hash use the same five fields, so equal objects hash alike. `title`, `pkg` and
     * `iconName` must be non-null, or both methods throw.
     */
    public static class AppInfoSaved {
        public String title;
        public boolean enabledIcon;
        public boolean mipmap;
        public String pkg;
        public String iconName;

        @Override
        public int hashCode() {
            int hashCode = 1;
            hashCode = 31 * hashCode + title.hashCode();
            hashCode = 31 * hashCode + pkg.hashCode();
            // 1231 and 1237 are the values `Boolean.hashCode` gives for true and false.
            hashCode = 31 * hashCode + (enabledIcon ? 1231 : 1237);
            hashCode = 31 * hashCode + (mipmap ? 971 : 977);
            hashCode = 31 * hashCode + iconName.hashCode();
            return hashCode;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof AppInfoSaved) {
                if (title.equals(((AppInfoSaved) obj).title) && pkg.equals(((AppInfoSaved) obj).pkg) && enabledIcon == ((AppInfoSaved) obj).enabledIcon &&
                        mipmap == ((AppInfoSaved) obj).mipmap && iconName.equals(((AppInfoSaved) obj).iconName)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Row model for the list; `mipmap` starts true for a new row.
     */
    public static class AppInfo {
        public String title;
        public Drawable icon;
        public String pkg;
        public boolean enabled;
        public String iconPath;
        public boolean mipmap = true;
        public String iconName;
    }

    private class LoadAppsInfoTask extends AsyncTask<Void, Void, Void> {

        /**
         * Created on the UI thread in `onPreExecute`, then advanced from the background step by
         * `loadApps`.
         */
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(context);
            dialog.setMessage("Loading apps");
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // `apps` is assigned here off the UI thread and first used by the adapter in
            // `onPostExecute`.
            apps = loadApps(dialog);
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            adapter = new RecyclerAdapter(context, apps, new SwitchListener() {
                @Override
                public void onEnabled(View v, AppInfo appInfo, int position) {
                    edit(v, appInfo, position, true);
                }
            }, new ImageClickListener() {
                @Override
                public void onClick(AppInfo appInfo, int position, boolean enabled) {
                    // Icon and title taps edit only enabled rows, passing no switch, so Cancel
                    // leaves every switch alone.
                    if (enabled) {
                        edit(null, appInfo, position, false);
                    }
                }
            }, new TextClickListener() {
                @Override
                public void onClick(AppInfo appInfo, int position, boolean enabled) {
                    if(enabled) {
                        edit(null, appInfo, position, false);
                    }
                }
            });

            recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);
            dialog.dismiss();

            // The launcher check runs after the list is shown, until the user has once pressed Ok.
            if (pref.getBoolean("check_launcher", true)) {
                checkLauncher();
            }
        }
    }

    /**
     * Does the same save as the floating button, but shows a progress dialog that blocks the UI
     * until the snackbar appears.
     */
    private class SaveTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle("Please wait");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            util.save(apps);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            showSnack();
        }
    }

    public interface SnackbarListener {
        void onChange();
    }

    /**
     * Called when a row's switch is turned on, with the switch view, row and position.
     */
    public interface SwitchListener {
        void onEnabled(View v, AppInfo appInfo, int position);
    }

    public interface ImageClickListener {
        void onClick(AppInfo appInfo, int position, boolean isEnabled);
    }

    public interface TextClickListener {
        void onClick(AppInfo appInfo, int position, boolean isEnabled);
    }
}
