/*
 * Finds installed icon packs by querying activities that handle the "org.adw.launcher.THEMES"
 * intent, and caches them in a map keyed by package name. Each IconPack reads its list of drawable
 * names lazily on the first getAllIcons call, either from an xml resource or from an asset file.
 * It then resolves a name to an identifier in the pack's Resources to return a Bitmap, a Drawable
 * or a raw stream. Because the pack's Resources are assigned only by load, getAllIcons must run
 * before getId and the loaders.
 */
package com.belledor.flipster.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class IconPackManager {

    private Context context;
    private HashMap<String, IconPack> iconPacks = null;

    public IconPackManager(Context context){
        this.context = context;
    }

    public void setContext(Context c){
        context = c;
    }

    /**
     * The scan reruns only when nothing is cached or forceReload is true, and it replaces the map
     * rather than clearing it. Packages whose info cannot be found are left out. Several matching
     * activities in one package collapse into a single entry, with the last put winning.
     */
    public HashMap<String, IconPack> getAvailableIconPacks(boolean forceReload){

        if(iconPacks==null || forceReload){
            iconPacks = new HashMap<>();

            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> adw = pm.queryIntentActivities(new Intent("org.adw.launcher.THEMES"), PackageManager.GET_META_DATA );

            for(ResolveInfo ri: adw){

                IconPack ip = new IconPack();
                ip.packageName = ri.activityInfo.packageName;
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(ip.packageName, PackageManager.GET_META_DATA);
                    ip.name = context.getPackageManager().getApplicationLabel(ai).toString();
                    iconPacks.put(ip.packageName, ip);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return iconPacks;
    }

    public class IconPack{

        public String packageName;
        public String name;
        Resources resources;

        private ArrayList<String> drawables = null;
        /**
         * Counts every item tag read, including those without a drawable attribute, so after
         * loading it equals the list size; before getAllIcons it is 0.
         */
        private int total;
        private boolean loaded = false;

        /**
         * Reads the pack's item list from the xml resource named "drawable", falling back to
         * drawable.xml in its assets. An item without a drawable attribute adds null. If neither
         * source exists, loaded is still set and the list stays empty; a malformed list keeps the
         * items read before the error.
         */
        private void load(){
            PackageManager pm = context.getPackageManager();
            if(drawables==null)
                drawables = new ArrayList<>();

            XmlPullParser xpp = null;
            InputStream drawableXmlStream = null;
            try {
                resources = pm.getResourcesForApplication(packageName);
                // getIdentifier returns 0 when there is no such resource, so the test below
                // chooses between the resource and the asset file.
                int drawableXmlId = resources.getIdentifier("drawable", "xml", packageName);

                if (drawableXmlId>0) {
                    xpp = resources.getXml(drawableXmlId);
                }
                else {
                    // no resource found, try to open it from asset folder
                    try {
                        drawableXmlStream = resources.getAssets().open("drawable.xml");
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        xpp = factory.newPullParser();
                        xpp.setInput(drawableXmlStream, "utf-8");
                    } catch (IOException e1) {}

                }

                if (xpp!=null){

                    int eventType = xpp.getEventType();
                    // Walks the parse events to the end; only start tags named "item" add an
                    // entry, and all other tags are skipped.
                    while (eventType != XmlPullParser.END_DOCUMENT){

                        if(eventType == XmlPullParser.START_TAG)
                        {
                            String name = xpp.getName();
                            if (name.equals("item"))
                            {
                                String drawable = null;
                                // If a tag repeats the drawable attribute, the last value wins.
                                for(int i=0;i<xpp.getAttributeCount();i++)
                                {
                                    String attributeName = xpp.getAttributeName(i);
                                    if (attributeName.equals("drawable")){
                                        drawable = xpp.getAttributeValue(i);
                                    }
                                }

                                drawables.add(drawable);
                                total++;
                            }
                        }
                        eventType = xpp.next();
                    }
                }

            } catch (PackageManager.NameNotFoundException |
                    XmlPullParserException ignored) {
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // loaded is set even after a failure, so later getAllIcons calls return the
                // partial or empty list instead of retrying.
                loaded=true;
                // Only a resource-backed parser is closed here; the asset parser is released by
                // closing its stream below.
                if (xpp instanceof XmlResourceParser) ((XmlResourceParser) xpp).close();
                try {
                    if (drawableXmlStream != null) drawableXmlStream.close();
                } catch (IOException ignored) {}
            }
        }

        public int getTotalIcons(){
            return total;
        }

        public ArrayList<String> getAllIcons(){
            if(!loaded)load();

            return drawables;
        }

        public int getId(String drawable){
            // resources is null until load has run, so this depends on getAllIcons having been
            // called; an unknown name yields 0.
            return resources.getIdentifier(drawable, "drawable", packageName);
        }

        public Bitmap loadBitmap(String drawable){

            int id = getId(drawable);
            if(id>0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 decodes at half the width and half the height; for example, a
                // 192x192 icon comes back as 96x96.
                options.inSampleSize = 2;
                return BitmapFactory.decodeResource(resources, id, options);
            }
            else{
                return null;}
        }

        public Drawable loadDrawable(String drawable){

            int id = getId(drawable);
            if(id>0) {
                return resources.getDrawable(id);
            }
            else{
                return null;}
        }

        public InputStream getIconStream(String drawable){

            int id = getId(drawable);
            if(id>0) {
                // The caller owns the returned stream and must close it.
                return resources.openRawResource(id);
            }
            else{
                return null;}
        }

    }
}
