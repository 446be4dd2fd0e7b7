/*
 * Edits, for one app package, a set of resource replacements (drawable, mipmap and color entries)
 * and a custom app title. The package and title come from the hosting activity's intent, and the
 * entries come from the static MainFragment.appInfos map. That map is keyed by package, and each
 * package maps key 0 to a one-element launcher slot and key 1 to the other entries. The fragment
 * mirrors that map into a local list whose index 0 is the launcher slot. edit() shows the dialog
 * for one entry, writes the replacement file under Util.PATH_FILES/pkg/type/name on a worker
 * thread, and updates the list and the map together. save() stores titles and the map in the
 * "list" preferences and then copies their XML file into Util.PATH_FILES; the snackbar's action
 * runs save() before a soft reboot.
 */
package com.belledor.flipster;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.ColorInt;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belledor.flipster.helper.IconPackManager;
import com.belledor.flipster.helper.recycler.RecyclerScroll;
import com.belledor.flipster.util.GsonUtils;
import com.belledor.flipster.util.RootUtil;
import com.belledor.flipster.util.Util;
import com.larswerkman.lobsterpicker.LobsterPicker;
import com.larswerkman.lobsterpicker.OnColorListener;
import com.larswerkman.lobsterpicker.sliders.LobsterOpacitySlider;
import com.larswerkman.lobsterpicker.sliders.LobsterShadeSlider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class EditFragment extends Fragment {
    /**
     * Request codes passed to startActivityForResult for ResSelector and FilePicker;
     * onActivityResult tells the two results apart by them.
     */
    public static final int RES_CODE = 2147;
    public static final int FILE_CODE = 2146;
    RecyclerView recyclerView;
    RecyclerAdapterEdit adapter;
    FloatingActionButton fab;
    Context context;
    CoordinatorLayout coordinatorLayout;
    PackageManager packageManager;
    SharedPreferences pref;
    /**
     * Preview image inside the edit dialog that is open now. Each edit() call reassigns it, and
     * both the file picker result and the icon-pack grid draw the chosen icon into it.
     */
    ImageView imageView;
    /**
     * Non-null only when the icon came from an icon pack; the worker in edit() then treats
     * pathNewIcon as a drawable name inside this pack instead of a file path.
     */
    IconPackManager.IconPack iconPack;
    /**
     * pathNewIcon is null until an icon is chosen, and it is reset on Cancel and after the worker
     * has written the file. title is the stored app title, and customTitle is the user's
     * replacement shown in editTitle.
     */
    String pathNewIcon, pkg, title, customTitle;
    EditText editTitle;
    /**
     * Index 0 is always the launcher slot, null when no entry holds it; the rest mirrors key 1 of
     * this package's map. The adapter is given this same list, so every change here must be
     * followed by a notify call or sort(true).
     */
    List<ResData> list;
    List<AppTitle> listTitle;
    AppTitle currentTitle;
    /**
     * Set by the clear button; the next save() then drops this package's title entry instead of
     * writing the edited text.
     */
    boolean clear;
    /**
     * Type chosen in selectAdvanced; edit() reads it only for entries that have no name yet.
     */
    boolean color;
    /**
     * True when the companion resource fetcher package is installed. It decides what a fab tap
     * does, and whether edit() shows the missing-fetcher notice.
     */
    boolean hasFetcher = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit, container, false);
        recyclerView = view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Shows the fab when the list scrolls one way and hides it the other way; RecyclerScroll
        // decides which callback fires.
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
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        pref = context.getSharedPreferences("list", Context.MODE_PRIVATE);
        packageManager = context.getPackageManager();
        // Walks every installed application once, only to find out whether the fetcher package is
        // present.
        List<ApplicationInfo> list = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo inf : list) {
            if (inf.packageName.equals("com.belledor.flipsterfetcher")) {
                hasFetcher = true;
            }
        }

        // The activity must be started with a "bundle" extra. A missing "pkg" or "title" key falls
        // back to an empty string.
        Bundle bundle = getActivity().getIntent().getBundleExtra("bundle");
        pkg = bundle.getString("pkg", "");
        title = customTitle = bundle.getString("title", "");
        // appInfos is static and shared with MainFragment, so it is loaded from preferences here
        // only when that fragment has not filled it yet.
        if (MainFragment.appInfos == null) {
            MainFragment.appInfos = GsonUtils.loadInfoList(pref);
        }
        this.list = new ArrayList<>();
        // Reserves index 0 for the launcher slot before any other entry is appended, so list index
        // 1 onward lines up with key 1 of the map.
        this.list.add(0, null);
        if (MainFragment.appInfos.containsKey(pkg)) {
            HashMap<Integer, List<ResData>> map = MainFragment.appInfos.get(pkg);
            // Key 0 can hold a single null, which leaves the slot empty here as well.
            if (map.containsKey(0)) {
                if (map.get(0).size() > 0)
                    this.list.set(0, MainFragment.appInfos.get(pkg).get(0).get(0));
            }
            if (map.containsKey(1)) {
                for (ResData info : map.get(1)) {
                    this.list.add(info);
                }
            }
            // No refresh here, because the adapter is only created further down in this method.
            sort(false);
        } else {
            // A package seen for the first time gets key 0 with one null slot and an empty key 1.
            // Later code calls get(0).set(0, …) and get(1).add(…) without checking, so both keys
            // must exist.
            HashMap<Integer, List<ResData>> map = new HashMap<>();
            List<ResData> launcher = new ArrayList<>();
            launcher.add(0, null);
            map.put(0, launcher);
            map.put(1, new ArrayList<ResData>());
            MainFragment.appInfos.put(pkg, map);
        }

        listTitle = GsonUtils.loadTitleList(pref);
        // When several stored titles share this package, the last match wins.
        for (AppTitle appTitle : listTitle) {
            if (appTitle.pkg.equals(pkg)) {
                currentTitle = appTitle;
                title = appTitle.title;
                customTitle = appTitle.customTitle;
            }
        }

        ImageView back = getActivity().findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving through the back arrow always persists the changes, even when no reboot
                // is requested.
                save();
                getActivity().finish();
            }
        });

        coordinatorLayout = getActivity().findViewById(R.id.coordinator);
        editTitle = getActivity().findViewById(R.id.edit);
        editTitle.setText(customTitle);
        // Puts the cursor after the loaded title so typing appends to it.
        editTitle.setSelection(customTitle.length());
        ImageView clear = getActivity().findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only flags the removal; the title entry is dropped on the next save(), which the
                // snackbar's YES action or the back arrow triggers.
                EditFragment.this.clear = true;
                Toast.makeText(context, "App name will be restored after a reboot", Toast.LENGTH_SHORT).show();
                showSnack();
            }
        });

        ImageView save = getActivity().findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does not save by itself; the snackbar's YES action saves and then reboots.
                showSnack();
            }
        });

        fab = getActivity().findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the fetcher installed, a tap opens ResSelector, which returns a name and
                // type. Without it, the user types the resource by hand in the advanced flow. A
                // long press always opens the advanced flow.
                if (hasFetcher) {
                    select();
                    hideFab();
                } else {
                    selectAdvanced();
                }
            }
        });
        fab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                selectAdvanced();
                return true;
            }
        });

        // Click callbacks receive the entry and its adapter position; edit() treats any position
        // other than -1 as an existing entry.
        adapter = new RecyclerAdapterEdit(context, this.list, new ClickListener() {
            @Override
            public void onClick(ResData info, int position) {
                try {
                    edit(info, position, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, new DeleteListener() {
            @Override
            public void onClick(final ResData info, final int position) {
                // Deletion runs only after the user confirms it in this dialog.
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setMessage("Delete this resource?");
                dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        delete(info, position);
                    }
                });
                dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fab may have been hidden by a scroll or by select() before another activity opened,
        // so it is shown again on return.
        showFab();
        File appFolder = new File(Util.PATH_FILES, pkg);
        // mkdir creates only this one level, so Util.PATH_FILES itself must already exist.
        if (!appFolder.exists()) {
            appFolder.mkdir();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RES_CODE:
                if (data != null) {
                    // The selector's name and type become a new entry, with advanced set to false
                    // so the name is shown but cannot be edited.
                    add(data.getStringExtra("res_name"), data.getStringExtra("res_type"), false);
                }
                break;
            case FILE_CODE:
                if (data != null) {
                    Uri selected = data.getData();
                    // The Uri's path is used directly as a file path and drawn into the dialog
                    // that is open now. Its parent folder is stored as "picker_path" so the next
                    // picker starts there; for example "/sdcard/icons/a.png" stores
                    // "/sdcard/icons".
                    pathNewIcon = selected.getPath();
                    imageView.setImageDrawable(Drawable.createFromPath(pathNewIcon));

                    pref.edit().putString("picker_path", pathNewIcon.substring(0, pathNewIcon.lastIndexOf(File.separator))).apply();
                }
                break;
        }
    }

    private void select() {
        Intent resource = new Intent(context, ResSelector.class);
        resource.putExtra("pkg", pkg);
        startActivityForResult(resource, RES_CODE);
    }

    private void selectAdvanced() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Item 0 is color and item 1 is drawable/mipmap, and -1 preselects neither. Both branches
        // add an entry with an empty name and type; edit() then shows the name field and takes the
        // type from the color flag set here.
        builder.setSingleChoiceItems(new CharSequence[]{"color", "drawable/mipmap"}, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        EditFragment.this.color = true;
                        add("", "", true);
                        break;
                    case 1:
                        EditFragment.this.color = false;
                        add("", "", true);
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void selectIcon() {
        IconPackManager manager = new IconPackManager(context);
        HashMap<String, IconPackManager.IconPack> packs = manager.getAvailableIconPacks(false);
        // With no icon packs installed, the chooser list is skipped. Otherwise "File" is row 0, so
        // a pack at row i is pkgList index i - 1.
        if (packs.isEmpty()) {
            selectFromIconFile();
        } else {
            final ArrayList<IconPackManager.IconPack> pkgList = new ArrayList<>(packs.values());
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
            adapter.add("File");
            for (IconPackManager.IconPack pack : pkgList) adapter.add(pack.name);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case 0:
                            selectFromIconFile();
                            break;

                        default:
                            iconPack = pkgList.get(i - 1);
                            selectFromIconPack(iconPack);
                    }
                }
            });
            builder.show();
        }
    }

    private void selectFromIconFile() {
        // Cleared so the worker copies pathNewIcon as a plain file instead of looking it up in a
        // pack left over from an earlier choice.
        iconPack = null;
        Intent intent = new Intent(context, FilePicker.class);
        intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
        intent.putExtra("nononsense.intent.MODE", FilePickerFragment.MODE_FILE);
        // Starts in the folder of the last picked file, or at the external storage root the first
        // time.
        intent.putExtra("nononsense.intent.START_PATH", pref.getString("picker_path", Environment.getExternalStorageDirectory().getPath()));
        startActivityForResult(intent, FILE_CODE);
    }

    private void selectFromIconPack(final IconPackManager.IconPack iconPack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        RecyclerView iconPicker = new RecyclerView(context);
        iconPicker.setPadding(Util.px(5.0, context), Util.px(5.0, context), 0, Util.px(5.0, context));
        builder.setView(iconPicker);
        final AlertDialog dialog = builder.create();
        // Shows every icon of the pack in five columns. A tap stores the drawable name in
        // pathNewIcon, where iconPack, already set by selectIcon, resolves it later.
        GridLayoutManager manager = new GridLayoutManager(context, 5);
        IconAdapter adapter = new IconAdapter(iconPack, new IconClickListener() {
            @Override
            public void onClick(String drawable, Bitmap icon) {
                pathNewIcon = drawable;
                imageView.setImageBitmap(icon);
                dialog.dismiss();
            }
        });
        iconPicker.setLayoutManager(manager);
        iconPicker.setAdapter(adapter);
        dialog.show();
    }

    private void add(String resName, String resType, boolean advanced) {
        // Position -1 tells edit() this is a new entry; the IOException that edit() declares comes
        // only from reading an existing color file.
        ResData info = new ResData(resType, resName);
        try {
            edit(info, -1, advanced);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and shows the dialog for one entry, where position -1 means a new entry and any other
     * value is the entry's adapter position. advanced means the user types the name and chooses
     * the type. The Done handler validates the input, then starts a worker to write the file, and
     * updates the list and the map at once without waiting for that worker.
     */
    private void edit(final ResData info, final int position, final boolean advanced) throws IOException {
        // isColor marks a color resource. For an entry with no name yet (advanced add), the
        // choice made in selectAdvanced decides it. Otherwise the resource type decides it.
        final boolean isColor = info.resName.isEmpty() ? color : info.resType.equals("color");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View alert = LayoutInflater.from(context).inflate(R.layout.dialog_edit, null);
        final TextView error = alert.findViewById(R.id.error);
        error.setMovementMethod(LinkMovementMethod.getInstance());
        final EditText editLabel = alert.findViewById(R.id.label_edit);
        final CheckedTextView radio1 = alert.findViewById(R.id.radio1);
        final CheckedTextView radio2 = alert.findViewById(R.id.radio2);

        if (!hasFetcher) {
            // The notice is only informational; the dialog still works without the fetcher.
            error.setVisibility(View.VISIBLE);
            error.setText(Html.fromHtml("Resource Fetcher missing. Get it <a " +
                    "href=\"https://downloads.example/fetcher/releases/\">here</a>"));
        }

        // a new color resource from the selector carries its value after "%$" in the name
        if (!advanced) {
            TextView label = alert.findViewById(R.id.label);
            // For example, "accent%$ff4081" from the selector is shown as "accent".
            label.setText(isColor && position == -1 ? info.resName.substring(0, info.resName.indexOf("%$")) : info.resName);
        } else {
            alert.findViewById(R.id.label).setVisibility(View.GONE);
            editLabel.setVisibility(View.VISIBLE);
            editLabel.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editLabel, InputMethodManager.SHOW_IMPLICIT);
            // Only drawable/mipmap adds show the radio pair that chooses between the two types.
            if (!isColor) {
                alert.findViewById(R.id.body_advanced).setVisibility(View.VISIBLE);
            }
        }

        // Stored in the field so that file-picker and icon-pack results land in this dialog's
        // preview.
        imageView = alert.findViewById(R.id.image);
        final CheckedTextView launcher = alert.findViewById(R.id.launcher);
        final EditText editText = alert.findViewById(R.id.color);
        if (isColor) {
            imageView.setVisibility(View.GONE);
            alert.findViewById(R.id.colorPicker).setVisibility(View.VISIBLE);
            // A color entry can never take the launcher slot, and with the checkbox disabled the
            // Done handler takes the plain update branch.
            launcher.setEnabled(false);
            launcher.setVisibility(View.GONE);
            LobsterPicker lp = alert.findViewById(R.id.lobster);
            LobsterShadeSlider ss = alert.findViewById(R.id.lobsterShade);
            LobsterOpacitySlider op = alert.findViewById(R.id.lobsterOpacity);
            lp.addDecorator(ss);
            lp.addDecorator(op);
            lp.addOnColorListener(new OnColorListener() {
                @Override
                public void onColorChanged(@ColorInt int i) {
                    // Writes the ARGB value as hex without leading zeros; for example, 0xff4081ff
                    // becomes "ff4081ff" and 0x0000ff00 becomes "ff00".
                    editText.setText(Integer.toHexString(i));
                }

                @Override
                public void onColorSelected(@ColorInt int i) {

                }
            });

            if (!advanced) {
                String s;
                // A new entry takes its value from after "%$" in the name. An existing entry reads
                // the first line of its file at PATH_FILES/pkg/type/name, which is where the
                // worker writes it.
                if (position == -1) {
                    s = info.resName.substring(info.resName.indexOf("%$") + 2);
                } else {
                    String path = Util.PATH_FILES + File.separator + pkg + File.separator + info.resType + File.separator + info.resName;
                    BufferedReader reader = null;
                    try {
                        reader = new BufferedReader(new FileReader(path));
                        s = reader.readLine();
                    } finally {
                        if (reader != null) {
                            reader.close();
                        }
                    }
                }
                editText.setText(s, TextView.BufferType.EDITABLE);
                editText.setSelection(s.length());
                // The hex is parsed as a long and then narrowed, because Integer.parseInt rejects
                // 8-digit values above 7fffffff. For example, "ff000000" gives 4278190080L, which
                // narrows to -16777216, opaque black.
                lp.setHistory((int) Long.parseLong(s, 16));
                lp.setColor((int) Long.parseLong(s, 16));
            }

        } else {
            // An existing entry previews its stored file; a new one has no file yet, so d is null
            // and the layout's default image stays.
            Drawable d = Drawable.createFromPath(Util.PATH_FILES + File.separator + pkg + File.separator + info.resType + File.separator + info.resName);
            if (d != null) {
                imageView.setImageDrawable(d);
            }
            imageView.setVisibility(View.VISIBLE);
            // While another entry holds the launcher slot, only the holder, at adapter position 0,
            // sees the box checked, and every other entry has it disabled. With the slot empty,
            // any image entry may claim it.
            if (list.size() > 0 && list.get(0) != null) {
                if (position == 0) {
                    launcher.setChecked(true);
                } else {
                    launcher.setEnabled(false);
                }
            }
            launcher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click toggles the check mark by hand on each tap.
                    launcher.setChecked(!launcher.isChecked());
                }
            });

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectIcon();
                }
            });

            if (advanced) {
                // The two radios act as one group; at Done, radio1 checked means "drawable", and
                // anything else, including neither checked, means "mipmap".
                radio1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        radio1.setChecked(true);
                        radio2.setChecked(false);
                    }
                });

                radio2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        radio1.setChecked(false);
                        radio2.setChecked(true);
                    }
                });
            }

        }
        builder.setView(alert);
        // No listener here, because AlertDialog closes itself after its own button handler. The
        // real handler is attached in onShow so that a failed check can return and keep the dialog
        // open.
        builder.setPositiveButton("Done", null);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // An icon picked in this dialog must not carry over into the next one.
                pathNewIcon = null;
                dialog.dismiss();
            }
        });
        // Back presses and outside touches are ignored, so the dialog ends only through Done or
        // Cancel, and Cancel resets pathNewIcon.
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface d) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final ResData newData;
                        // Only new entries build newData and require an icon; an existing image
                        // entry may be saved without a new icon, and then no file is touched.
                        if (position == -1) {
                            if (advanced) {
                                if (editLabel.getText().toString().equals("")) {
                                    error.setVisibility(View.VISIBLE);
                                    error.setText("Resource name not provided");
                                    return;
                                } else {
                                    // The typed name and chosen type are written into info itself,
                                    // and the worker reads them there to build the file path.
                                    info.resName = editLabel.getText().toString();
                                    info.resType = isColor ? "color" : radio1.isChecked() ? "drawable" : "mipmap";
                                    newData = new ResData(info.resType, info.resName);
                                }
                            } else {
                                // A color entry from the selector drops its "%$value" suffix, so
                                // "accent%$ff4081" is listed as "accent".
                                newData = new ResData(info.resType, isColor ? info.resName.substring(0, info.resName.indexOf("%$")) : info.resName);

                            }

                            if (!isColor && pathNewIcon == null) {
                                error.setVisibility(View.VISIBLE);
                                error.setTextColor(Color.RED);
                                error.setText("No icon provided");
                                return;
                            }
                        } else {
                            newData = null;
                        }
                        // The color is written as hex and parsed back as hex when the entry is
                        // opened again.
                        if (isColor && !editText.getText().toString().matches("[0-9a-fA-F]{1,8}")) {
                            error.setVisibility(View.VISIBLE);
                            error.setText("Color not provided");
                            return;
                        }
                        // The file work runs off the UI thread. The list and map updates below go
                        // ahead at once, so an entry can be listed before its file exists.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // An existing image entry with no new icon skips this block, which
                                // leaves its file as it was.
                                if (pathNewIcon != null || isColor) {
                                    // The old file of an existing entry is deleted before the new
                                    // content is written under the same type and name.
                                    if (position > -1) {
                                        File f = new File(Util.PATH_FILES + File.separator + pkg + File.separator + info.resType  + File.separator + info.resName);
                                        f.delete();
                                    }
                                    FileChannel source = null;
                                    FileChannel destination = null;
                                    InputStream inputStream = null;
                                    OutputStream outputStream = null;
                                    try {
                                        File appFolder = new File(Util.PATH_FILES, pkg);
                                        // Creates PATH_FILES/pkg and then the type folder one
                                        // level at a time, and gives each the permissions that
                                        // mkFile sets.
                                        mkFile(appFolder, true);

                                        File fResDir = new File(appFolder, info.resType);
                                        mkFile(fResDir, true);

                                        File to;
                                        if (isColor) {
                                            BufferedWriter osw = null;
                                            try {
                                                // The file is named after the resource name without
                                                // any "%$" suffix and holds only the hex text from
                                                // the field, for example "ff4081".
                                                to = new File(fResDir, (info.resName.contains("%$")) ? info.resName.substring(0, info.resName.indexOf("%$")) : info.resName);
                                                osw = new BufferedWriter(new FileWriter(to));
                                                osw.write(editText.getText().toString());
                                            } finally {
                                                try {
                                                    if (osw != null) {
                                                        osw.close();
                                                    }
                                                } catch (IOException e) {
                                                    //eh, it's ok
                                                }
                                            }
                                        } else {
                                            try {
                                                to = new File(fResDir, info.resName);
                                                if (iconPack != null) {
                                                    // A pack icon is read into a buffer sized by
                                                    // available() with a single read call; a file icon
                                                    // is copied whole through a channel transfer.
                                                    inputStream = iconPack.getIconStream(pathNewIcon);
                                                    byte[] buffer = new byte[inputStream.available()];
                                                    inputStream.read(buffer);
                                                    outputStream = new FileOutputStream(to);
                                                    outputStream.write(buffer);
                                                } else {
                                                    destination = new FileOutputStream(to).getChannel();
                                                    source = new FileInputStream(pathNewIcon).getChannel();
                                                    source.transferTo(0, source.size(), destination);
                                                }
                                            } finally {
                                                try {
                                                    if (source != null) {
                                                        source.close();
                                                    }

                                                    if (destination != null) {
                                                        destination.close();
                                                    }

                                                    if (inputStream != null) {
                                                        inputStream.close();
                                                    }

                                                    if (outputStream != null) {
                                                        outputStream.close();
                                                    }
                                                } catch (IOException e) {

                                                }
                                            }
                                        }

                                        // Gives the written file the same permissions as its
                                        // folders.
                                        mkFile(to, false);
                                    } catch (IOException e) {
                                        Log.e("Flip", e.toString());
                                    }
                                    // Reset here too, so the next dialog does not reuse this icon.
                                    pathNewIcon = null;
                                }
                            }
                        }).start();

                        if (position == -1) {
                            // An entry equal by type and name to one already listed is not added
                            // again. The launcher box can only be checked here when the slot is
                            // empty, so set(0, …) fills an empty slot; otherwise the entry is
                            // appended to key 1 of the list and the map.
                            if (!list.contains(newData)) {
                                if (launcher.isChecked()) {
                                    list.set(0, newData);
                                    MainFragment.appInfos.get(pkg).get(0).set(0, newData);
                                } else {
                                    list.add(newData);
                                    MainFragment.appInfos.get(pkg).get(1).add(newData);
                                }
                                sort(true);
                            }
                        } else {
                            int pos = list.indexOf(info);
                            // Enabled means this entry is the launcher, or the slot is empty.
                            if (launcher.isEnabled()) {
                                if (launcher.isChecked()) {
                                    // Compares by reference: an entry not yet in the slot moves
                                    // out of key 1 and into it, in both the list and the map.
                                    if (list.get(0) != info) {
                                        list.remove(info);
                                        MainFragment.appInfos.get(pkg).get(1).remove(info);
                                        list.set(0, info);
                                        MainFragment.appInfos.get(pkg).get(0).set(0, info);
                                    }
                                } else {
                                    // Unchecking empties the slot and makes sure the entry sits
                                    // among the regular ones; the contains checks keep it from
                                    // being listed twice.
                                    if (list.get(0) != null) {
                                        list.set(0, null);
                                        MainFragment.appInfos.get(pkg).get(0).set(0, null);
                                    }
                                    if (!list.contains(info)) {
                                        list.add(info);
                                    }
                                    if (!MainFragment.appInfos.get(pkg).get(1).contains(info)) {
                                        MainFragment.appInfos.get(pkg).get(1).add(info);
                                    }
                                }
                            } else {
                                // Disabled covers color entries and entries while another holds
                                // the slot; the entry is put back at its own index in the list and
                                // in key 1.
                                list.set(pos, info);
                                pos = MainFragment.appInfos.get(pkg).get(1).indexOf(info);
                                MainFragment.appInfos.get(pkg).get(1).set(pos, info);
                            }
                            sort(true);
                        }


                        d.dismiss();
                        // Offers the soft reboot right away, because changes take effect only
                        // after one.
                        showSnack();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * For folders, mkdir creates just this level. On both folders and files the permissions end up
     * readable and executable by everyone and writable by the owner only: write is cleared for all
     * first and then granted to the owner.
     */
    private void mkFile(File file, boolean isDirectory) {
        if (isDirectory) {
            file.mkdir();
        }
        file.setReadable(true, false);
        file.setWritable(false, false);
        file.setWritable(true, true);
        file.setExecutable(true, false);
    }

    private void sort(boolean refresh) {
        // An element found at index 0 compares as smaller than anything else, which keeps the
        // launcher slot first, including a null one. All other entries are ordered by type and
        // then by name, ignoring case.
        Collections.sort(list, new Comparator<ResData>() {
            @Override
            public int compare(ResData resData1, ResData resData2) {
                return list.indexOf(resData1) == 0 ? -1 : list.indexOf(resData2) == 0 ? 1 : (resData1.resType.compareToIgnoreCase(resData2.resType) == 0) ? resData1.resName.compareToIgnoreCase(resData2.resName) : (resData1.resType.compareToIgnoreCase(resData2.resType));
            }
        });
        // Pass false only before the adapter exists, as onActivityCreated does.
        if (refresh) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * pos is an adapter position. At 0, a filled launcher slot is emptied; with no launcher entry,
     * adapter position 0 is the first regular entry at list index 1. The map is updated by equals,
     * and the entry's file is deleted.
     */
    private void delete(ResData info, int pos) {
        if (pos == 0) {
            if (list.get(0) != null) {
                list.set(0, null);
                MainFragment.appInfos.get(pkg).get(0).set(0, null);
            } else {
                list.remove(1);
                MainFragment.appInfos.get(pkg).get(1).remove(info);
            }
        } else {
            // without a launcher entry, adapter positions are shifted by one against the list
            list.remove(list.get(0) != null ? pos : pos + 1);
            MainFragment.appInfos.get(pkg).get(1).remove(info);
        }
        // getItemCount skips a null slot, so the count drops by one either way; for example, [L,
        // a, b] becomes [null, a, b] and the count goes from 3 to 2.
        adapter.notifyItemRemoved(pos);
        File f = new File(Util.PATH_FILES + File.separator + pkg + File.separator + info.resType  + File.separator + info.resName);
        f.delete();
    }

    /**
     * Shows the shared list without the null launcher slot, shifting positions by one when the
     * slot is empty.
     */
    class RecyclerAdapterEdit extends RecyclerView.Adapter<RecyclerAdapterEdit.ViewHolder> {
        Context context;
        List<ResData> list;
        ClickListener clickListener;
        DeleteListener deleteListener;

        RecyclerAdapterEdit(Context context, List<ResData> list, ClickListener listener, EditFragment.DeleteListener deleteListener) {
            this.context = context;
            this.list = list;
            this.clickListener = listener;
            this.deleteListener = deleteListener;
        }

        @Override
        public int getItemCount() {
            // For example, [null, a, b] shows 2 rows, and [L, a, b] shows 3.
            return (list.size() > 0 && list.get(0) == null) ? list.size() - 1 : list.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.card_item_edit, parent, false));
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Shifts by one when the slot is empty, so adapter position 0 is list index 1.
            final ResData data = (list.get(0) != null) ? list.get(position) : list.get(position + 1);
            holder.resName.setText(data.resName);
            holder.resName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the click happens, not at bind time, so it stays
                    // correct after earlier rows have been removed.
                    clickListener.onClick(data, holder.getAdapterPosition());
                }
            });

            holder.resType.setText(data.resType);
            holder.resType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onClick(data, holder.getAdapterPosition());
                }
            });

            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteListener.onClick(data, holder.getAdapterPosition());
                }
            });
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView resName, resType;
            ImageView delete;
            LinearLayout cardView;

            ViewHolder(View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.card);
                resName = itemView.findViewById(R.id.item1);
                resType = itemView.findViewById(R.id.item2);
                delete = itemView.findViewById(R.id.handle);
            }

        }
    }

    /**
     * Grid of all icons in one pack; each bind decodes its bitmap on a new thread and hands it to
     * the UI thread.
     */
    class IconAdapter extends RecyclerView.Adapter<IconAdapter.ViewHolder> {
        IconPackManager.IconPack iconPack;
        ArrayList<String> icons;
        IconClickListener clickListener;

        IconAdapter(IconPackManager.IconPack iconPack, IconClickListener clickListener) {
            this.iconPack = iconPack;
            this.icons = iconPack.getAllIcons();
            this.clickListener = clickListener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_icon, parent, false));
        }

        @Override
        public int getItemCount() {
            return icons.size();
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Read on the worker; -1 means the holder is no longer bound to any row, and
                    // then nothing is loaded.
                    int index = holder.getAdapterPosition();
                    if (index >= 0) {
                        final String drawable = icons.get(index);
                        final Bitmap icon = iconPack.loadBitmap(drawable);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A holder recycled for another icon meanwhile is left to its own
                                // load.
                                if (holder.getAdapterPosition() != index) {
                                    return;
                                }
                                holder.imageView.setImageBitmap(icon);
                                holder.imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        clickListener.onClick(drawable, icon);
                                    }
                                });
                            }
                        });
                    }
                }
            }).start();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;

            ViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.icon);
            }
        }
    }

    /**
     * One resource entry, identified by type and name. Equality on both fields is what contains,
     * indexOf and remove rely on in the list and in the map.
     */
    public static class ResData {
        public String resType;
        public String resName;

        public ResData(String type, String name) {
            this.resType = type;
            this.resName = name;
        }

        @Override
        public int hashCode() {
            // A null field contributes 1 in place of its hash.
            final int prime = 11;
            int result = 1;
            result = prime * result + ((resName == null) ? 1 : resName.hashCode());
            result = prime * result + ((resType == null) ? 1 : resType.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object o) {
            boolean equals = false;
            if (o instanceof ResData) {
                ResData data = (ResData) o;
                if (data.resName.equals(resName) && data.resType.equals(resType)) {
                    equals = true;
                }
            }
            return equals;
        }
    }

    /**
     * One stored entry for a package, with a flag for the launcher slot; equals compares package,
     * name and type, and toString prints all four fields in brackets.
     */
    public static class AppInfoSaved {
        boolean isLauncher = false;
        String pkg;
        String resType;
        String resName;

        public AppInfoSaved(String pkg, String type, String name, boolean launcher) {
            this.pkg = pkg;
            this.resType = type;
            this.resName = name;
            this.isLauncher = launcher;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + pkg.hashCode();
            result = prime * result + resType.hashCode();
            result = prime * result + resName.hashCode();
            // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
            result = prime * result + (isLauncher ? 1231 : 1237);
            return result;
        }

        @Override
        public boolean equals(Object o) {
            boolean equals = false;
            if (o instanceof AppInfoSaved) {
                AppInfoSaved info = (AppInfoSaved) o;
                if (pkg.equals(info.pkg) && resName.equals(info.resName) && resType.equals(info.resType))
                    equals = true;
            }
            return equals;
        }

        @Override
        public String toString() {
            return "[" + pkg + ", " + resName + ", " + resType + ", " + isLauncher + "]";
        }
    }

    /**
     * Custom title record for a package: the original title and the user's replacement. save()
     * finds it for removal through equals on all three fields.
     */
    public static class AppTitle {
        String pkg;
        String title;
        String customTitle;

        public AppTitle(String pkg, String title, String customTitle) {
            this.pkg = pkg;
            this.title = title;
            this.customTitle = customTitle;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + pkg.hashCode();
            result = prime * result + title.hashCode();
            result = prime * result + customTitle.hashCode();
            return result;
        }

        @Override
        public boolean equals(Object o) {
            boolean equals = false;
            if (o instanceof AppTitle) {
                AppTitle appTitle = (AppTitle) o;
                if (appTitle.pkg.equals(pkg) && appTitle.title.equals(title) && appTitle.customTitle.equals(customTitle))
                    equals = true;
            }
            return equals;
        }
    }

    /**
     * Called when an entry's name or type is tapped, with the entry and its adapter position.
     */
    private interface ClickListener {
        void onClick(ResData info, int pos);
    }

    /**
     * Called when an entry's delete handle is tapped; the fragment asks for confirmation before
     * calling delete().
     */
    private interface DeleteListener {
        void onClick(ResData info, int pos);
    }

    /**
     * Called with the pack's drawable name and its decoded bitmap when an icon is tapped in the
     * grid.
     */
    private interface IconClickListener {
        void onClick(String drawable, Bitmap icon);
    }

    /**
     * When clear is not set, the title entry is replaced only if the edited text differs from the
     * stored title, and the new entry keeps the original title next to the new text.
     */
    public void save() {
        SharedPreferences.Editor edit = pref.edit();
        if (clear) {
            listTitle.remove(currentTitle);
            GsonUtils.saveTitleList(edit, listTitle);
        } else {
            if (!editTitle.getText().toString().equals(title)) {
                listTitle.remove(currentTitle);
                listTitle.add(new AppTitle(pkg, title, editTitle.getText().toString()));
                GsonUtils.saveTitleList(edit, listTitle);
            }
        }

        // A package left with no launcher entry and no resources is dropped, so no empty map is
        // persisted. The map is put back afterwards, as this screen goes on using it.
        HashMap<Integer, List<ResData>> map = MainFragment.appInfos.get(pkg);
        if (map.get(0).get(0) == null && map.get(1).size() == 0) {
            MainFragment.appInfos.remove(pkg);
        }

        GsonUtils.saveInfoList(edit, MainFragment.appInfos);
        MainFragment.appInfos.put(pkg, map);
        // commit() runs synchronously, so the preference file is written before the copy starts; a
        // failed commit skips the copy.
        if (edit.commit()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileChannel source = null;
                    FileChannel destination = null;
                    try {
                        File f = new File(Util.PATH_FILES, "list.xml");
                        // A newly created target gets the same permissions that mkFile sets.
                        if (!f.exists()) {
                            f.createNewFile();
                            f.setReadable(true, false);
                            f.setWritable(false, false);
                            f.setWritable(true, true);
                            f.setExecutable(true, false);
                        }
                        // Copies the "list" preferences file from Util.PATH_PREFS over the copy in
                        // Util.PATH_FILES; any failure is only logged.
                        source = new FileInputStream(new File(Util.PATH_PREFS, "list.xml")).getChannel();
                        destination = new FileOutputStream(f).getChannel();
                        source.transferTo(0, source.size(), destination);
                    } catch (IOException e) {
                        Log.e("TA", e.toString());
                    } finally {
                        try {
                            if (source != null) {
                                source.close();
                            }
                            if (destination != null) {
                                destination.close();
                            }
                        } catch (IOException e) {
                            Log.e("TA", e.toString());
                        }
                    }
                }
            }).start();
        }
    }

    private void showFab() {
        // Made visible before the grow animation starts, so the animation can be seen.
        fab.setVisibility(View.VISIBLE);
        Animation a = AnimationUtils.loadAnimation(context, R.anim.grow);
        fab.startAnimation(a);
    }

    private void hideFab() {
        Animation a = AnimationUtils.loadAnimation(context, R.anim.hide);
        // The hide animation is started before the view is set to GONE.
        fab.startAnimation(a);
        fab.setVisibility(View.GONE);
    }

    public void showSnack() {
        // Stays until the user acts. YES saves first, so the reboot picks up the latest state; any
        // failure of softReboot is printed and otherwise ignored.
        Snackbar snackbar = Snackbar.make(coordinatorLayout, "Soft reboot?", Snackbar.LENGTH_INDEFINITE).setAction("YES", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
                try {
                    MainFragment.softReboot(new RootUtil());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        snackbar.show();
    }

}
