/*
 * Supplies the tabs of a resource picker for the package ResSelector.PKG, one fragment per
 * resource type, each showing a fast-scroll RecyclerView backed by ResAdapter. Each fragment fills
 * its list from ResSelector.RESOURCES when it first builds its view, unless
 * ResSelector.SHOULD_WAIT is set; in that case the list starts empty and is filled when
 * onLoadFinished is called. ResAdapter colors each row label from MainFragment.appInfos and
 * previews the value, either as an image from the target package or as a solid color. Tapping a
 * row returns the type and name as the activity result and finishes the activity.
 */
package com.belledor.flipster.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belledor.flipster.EditFragment;
import com.belledor.flipster.MainFragment;
import com.belledor.flipster.R;
import com.belledor.flipster.ResSelector;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Supplies the resource-type tabs of the picker: colors, drawables and mipmaps, in that order.
 * Below API 18 the color tab is dropped, so the pages shift down by one.
 */
public class PagerAdapter extends FragmentPagerAdapter {

    Context context;
    /**
     * getItem returns null for positions outside 0 to 2, so the page count passed in is meant to
     * stay within three.
     */
    int tabCount;

    public PagerAdapter(Context context, FragmentManager fm, int tabCount) {
        super(fm);
        this.context = context;
        this.tabCount = tabCount;
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    /**
     * Titles follow the pages that getItem gives, so on older devices position 0 is titled
     * "drawable". Positions outside 0..2 get an empty title.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        String title = "";
        // Below API 18 the position is shifted up by one so titles line up with getItem's shifted
        // pages; for example, position 1 becomes case 2 and is titled "mipmap".
        switch (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? position + 1 : position) {
            case 0:
                title = "color";
                break;
            case 1:
                title = "drawable";
                break;
            case 2:
                title = "mipmap";
                break;
        }
        return title;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                // Below JELLY_BEAN_MR2 (API 18) the color tab does not exist, so position 0 is the
                // drawable tab.
                fragment = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? new DrawableFragment() : new ColorFragment();
                break;
            case 1:
                fragment = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? new MipmapFragment() : new DrawableFragment();
                break;
            case 2:
                // Mipmap is returned here at every API level; on older devices it already appears
                // at position 1 as well.
                fragment = new MipmapFragment();
                break;
        }

        return fragment;
    }

    /**
     * Binds one resource type's ResItem rows. The list object is shared with the owning fragment,
     * which adds entries, sorts them and then calls notifyDataSetChanged. Section names feed the
     * fast scroller's letter bubble.
     */
    public static class ResAdapter extends RecyclerView.Adapter<ResAdapter.ViewHolder>
            implements FastScrollRecyclerView.SectionedAdapter {

        Activity context;
        Resources resources;
        /**
         * One of "color", "drawable" or "mipmap" as passed by the fragments; it is used both as
         * the getIdentifier type and as the "res_type" result extra.
         */
        String type;
        List<ResItem> list;

        public ResAdapter(Activity context, String type, List<ResItem> list) {
            this.context = context;
            this.type = type;
            this.list = list;

            // The target package's Resources are looked up once per adapter; if the package is not
            // found, resources stays null and only the stack trace is printed.
            PackageManager packageManager = context.getPackageManager();
            try {
                resources = packageManager.getResourcesForApplication(ResSelector.PKG);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @NonNull
        @Override
        public String getSectionName(int position) {
            String section = list.get(position).name;
            // The section is the uppercased first character of the name, so "ic_launcher" gives
            // "I"; an empty name gives an empty section.
            return !section.isEmpty() ? section.substring(0, 1).toUpperCase() : "";
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.listitem_res, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final ResItem item = list.get(position);
            holder.textView.setText(item.name);

            // Index 1 of the package's entry in appInfos holds the resources already set and index
            // 0 the launchable ones. Each loop stops at its first match.
            boolean hasResource = false, launchable = false;
            if (MainFragment.appInfos.containsKey(ResSelector.PKG)) {
                for (EditFragment.ResData r : MainFragment.appInfos.get(ResSelector.PKG).get(1)) {
                    hasResource = r.resName.equals(item.name);
                    if (hasResource) break;
                }

                for (EditFragment.ResData r : MainFragment.appInfos.get(ResSelector.PKG).get(0)) {
                    // Null entries in the launchable list are skipped.
                    if(r != null) {
                        launchable = r.resName.equals(item.name);
                        if (launchable) break;
                    }
                }
            }

            // An already-set resource takes precedence, so a name found in both lists gets the
            // accent color.
            if (hasResource) {
                holder.textView.setTextColor(
                        ContextCompat.getColor(context, R.color.colorAccent));
            } else if (launchable) {
                holder.textView.setTextColor(0xFF00BCD4);
            } else {
                holder.textView.setTextColor(0xFF606060);
            }

            // The listener is rebuilt on every bind so that it captures this row's item, not the
            // item a recycled holder was showing before.
            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("res_type", type);
                    if(type.equals("color")) {
                        // For colors, the name and value are joined with "%$"; for example, name
                        // "primary" with value "FF3F51B5" is sent as "primary%$FF3F51B5".
                        intent.putExtra("res_name", item.name + "%$" + item.value);
                    } else {
                        intent.putExtra("res_name", item.name);
                    }
                    // The pick is handed back to the activity that started this one, and finishing
                    // closes the picker after a single tap.
                    context.setResult(Activity.RESULT_OK, intent);
                    context.finish();
                }
            });

            // File-backed values show a preview image loaded from the target package. A missing
            // identifier leaves the image empty rather than showing what the recycled holder
            // showed before.
            if (item.value.endsWith(".png") || item.value.endsWith(".PNG") || item.value.endsWith(".xml")) {
                holder.color.setVisibility(View.GONE);
                holder.drawable.setVisibility(View.VISIBLE);
                holder.drawable.setImageDrawable(null);

                try {
                    // getIdentifier returns 0 for an unknown name, and getDrawable(0) then throws
                    // NotFoundException, which the catch below swallows.
                    int resId = resources.getIdentifier(item.name, type, ResSelector.PKG);
                    holder.drawable.setImageDrawable(resources.getDrawable(resId));
                } catch (Resources.NotFoundException ignored) {}
            } else if (!item.value.contains(".")) {
                holder.drawable.setVisibility(View.GONE);
                holder.color.setVisibility(View.VISIBLE);
                holder.color.setBackgroundColor((int) Long.parseLong(item.value, 16));
            }
        }

        /**
         * name is the resource entry name; onBindViewHolder reads value either as a file name
         * ending in .png, .PNG or .xml, or as a dotless hex color string.
         */
        public static class ResItem {
            String name, value;

            public ResItem(String name, String value) {
                this.name = name;
                this.value = value;
            }
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {

            ImageView color, drawable;
            TextView textView;

            /**
             * The views are looked up once per holder, so each bind reuses them instead of
             * searching the layout again.
             */
            public ViewHolder(View itemView) {
                super(itemView);
                color = itemView.findViewById(R.id.color);
                drawable = itemView.findViewById(R.id.drawable);
                textView = itemView.findViewById(R.id.label);
            }
        }

    }

    /*
     * Tab Fragments
     */

    public static class ColorFragment extends Fragment implements ResSelector.OnLoadListener {

        ResAdapter adapter;
        RecyclerView recyclerView;
        List<ResAdapter.ResItem> list;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_tab_0, container, false);
            recyclerView = view.findViewById(R.id.recycler);

            // The fragment instance keeps its list across view recreation, so a later onCreateView
            // reuses the filled list instead of adding the entries a second time.
            if (list == null) {
                list = new ArrayList<>();
                // While SHOULD_WAIT is set, the list stays empty here and onLoadFinished fills it.
                if (!ResSelector.SHOULD_WAIT) {
                    for (Map.Entry<String, String> e : ResSelector.RESOURCES.COLORS.entrySet()) {
                        list.add(new ResAdapter.ResItem(e.getKey(), e.getValue()));
                    }
                    sort();
                }
            }

            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // Each new view gets a fresh adapter that wraps the same list object.
            adapter = new ResAdapter(getActivity(), "color", list);
            recyclerView.setAdapter(adapter);
            return view;
        }

        @Override
        public void onLoadFinished() {
            // Entries are appended without clearing, and list and adapter are used directly, so
            // this must run after onCreateView and only once.
            for(Map.Entry<String, String> e : ResSelector.RESOURCES.COLORS.entrySet()) {
                list.add(new ResAdapter.ResItem(e.getKey(), e.getValue()));
            }
            sort();
            adapter.notifyDataSetChanged();
        }

        private void sort() {
            // Sorting ignores case, so names are grouped by first letter and the fast-scroll
            // sections come out in order.
            Collections.sort(list, new Comparator<ResAdapter.ResItem>() {
                @Override
                public int compare(ResAdapter.ResItem o1, ResAdapter.ResItem o2) {
                    return o1.name.compareToIgnoreCase(o2.name);
                }
            });
        }

    }

    public static class DrawableFragment extends Fragment implements ResSelector.OnLoadListener {

        ResAdapter adapter;
        RecyclerView recyclerView;
        List<ResAdapter.ResItem> list;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_tab_0, container, false);
            recyclerView = view.findViewById(R.id.recycler);

            if(list == null) {
                list = new ArrayList<>();
                if (!ResSelector.SHOULD_WAIT) {
                    for(Map.Entry<String, String> e : ResSelector.RESOURCES.DRAWABLES.entrySet()) {
                        list.add(new ResAdapter.ResItem(e.getKey(), e.getValue()));
                    }
                    sort();
                }
            }

            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter = new ResAdapter(getActivity(),"drawable", list);
            recyclerView.setAdapter(adapter);
            return view;
        }

        @Override
        public void onLoadFinished() {
            for(Map.Entry<String, String> e : ResSelector.RESOURCES.DRAWABLES.entrySet()) {
                list.add(new ResAdapter.ResItem(e.getKey(), e.getValue()));
            }
            sort();
            adapter.notifyDataSetChanged();
            // Only the drawable tab hides the activity's shared progress view once loading ends.
            getActivity().findViewById(R.id.progress).setVisibility(View.GONE);
        }

        private void sort() {
            Collections.sort(list, new Comparator<ResAdapter.ResItem>() {
                @Override
                public int compare(ResAdapter.ResItem o1, ResAdapter.ResItem o2) {
                    return o1.name.compareToIgnoreCase(o2.name);
                }
            });
        }

    }

    /**
     * Works like the other tabs but reads ResSelector.RESOURCES.MIPMAPS; unlike DrawableFragment,
     * its onLoadFinished leaves the progress view as it is.
     */
    public static class MipmapFragment extends Fragment implements ResSelector.OnLoadListener {

        ResAdapter adapter;
        RecyclerView recyclerView;
        List<ResAdapter.ResItem> list;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_tab_0, container, false);
            recyclerView = view.findViewById(R.id.recycler);

            if (list == null) {
                list = new ArrayList<>();
                if (!ResSelector.SHOULD_WAIT) {
                    for (Map.Entry<String, String> e : ResSelector.RESOURCES.MIPMAPS.entrySet()) {
                        list.add(new ResAdapter.ResItem(e.getKey(), e.getValue()));
                    }
                    sort();
                }
            }

            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter = new ResAdapter(getActivity(),"mipmap", list);
            recyclerView.setAdapter(adapter);
            return view;
        }

        @Override
        public void onLoadFinished() {
            for(Map.Entry<String, String> e : ResSelector.RESOURCES.MIPMAPS.entrySet()) {
                list.add(new ResAdapter.ResItem(e.getKey(), e.getValue()));
            }
            sort();
            // Refreshes the rows after the appended entries have been sorted in place.
            adapter.notifyDataSetChanged();
        }

        private void sort() {
            Collections.sort(list, new Comparator<ResAdapter.ResItem>() {
                @Override
                public int compare(ResAdapter.ResItem o1, ResAdapter.ResItem o2) {
                    return o1.name.compareToIgnoreCase(o2.name);
                }
            });
        }

    }
}
