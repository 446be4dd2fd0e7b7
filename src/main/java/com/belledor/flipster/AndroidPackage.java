/*
 * Reads an installed app's compiled resource table and collects its PNG drawables, PNG mipmaps and
 * colors into sorted maps. The constructor resolves the app's APK path once. getResources then
 * loads parser classes by reflection from a separate package through getClass, which keeps that
 * package's context and class loader after the first use. The parser is given the APK path, and
 * its packages, types and entries are walked in three nested loops. The result is wrapped in the
 * serializable Resources holder so it can be written to a file and read back.
 */
package com.belledor.flipster;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

//This class fetches resources from the installed app
public class AndroidPackage {

    Context context,remoteContext;
    ClassLoader classloader;
    public final String source;

    /**
     * The ApplicationInfo is fetched with no extra flags only to read sourceDir, the single value
     * that later parsing needs. A package that is not installed is reported to the caller.
     */
    public AndroidPackage(Context context, String package_name) throws PackageManager.NameNotFoundException{
        this.context = context;
        PackageManager pm = context.getPackageManager();

        ApplicationInfo info = null;
        try {
            info = pm.getApplicationInfo(package_name,0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw e;
        }
        source = info.sourceDir;
        //source is the path of the APK file
    }

    //will fetch all drawables, mipmaps and colors and returns them as a Resources object
    public Resources getResources() throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, PackageManager.NameNotFoundException{

        // TreeMaps keep entries sorted by resource name; when a name appears again, from another
        // package or another entry of the same type, the later value replaces the earlier one.
        TreeMap<String,String> drawables = new TreeMap<>();
        TreeMap<String,String> mipmaps = new TreeMap<>();
        TreeMap<String,String> colors = new TreeMap<>();

        String PKG = "com.belledor.flipsterfetcher"; //Package name of Flipsterfetcher library project
        Class arscclass = getClass(context,PKG, PKG + ".ARSCFileParser");
        Class packageclass = getClass(context,PKG, PKG + ".ARSCFileParser$ResPackage");
        Class typeclass = getClass(context,PKG, PKG + ".ARSCFileParser$ResType");
        Class stringclass = getClass(context,PKG, PKG + ".ARSCFileParser$StringResource");
        Class colorclass = getClass(context,PKG, PKG + ".ARSCFileParser$ColorResource");

        // The parser class needs a public no-argument constructor, and parse must run before
        // getPackages, which returns what parsing found.
        Object arscobject = arscclass.newInstance();

        Method parsemethod = arscclass.getMethod("parse",String.class);

        parsemethod.invoke(arscobject,source);

        Method packagemethod = arscclass.getMethod("getPackages");
        List packages = (List)packagemethod.invoke(arscobject);

        //Packages
        for(int i=0;i<packages.size();i++){
            Method typesmethod = packageclass.getMethod("getDeclaredTypes");
            List types = (List) typesmethod.invoke(packages.get(i));

            //Types
            for(int j=0;j<types.size();j++){
                Object object = types.get(j);

                Method allValuesMethod = typeclass.getMethod("getAllResources");
                ArrayList allValues = (ArrayList)allValuesMethod.invoke(object);

                Method typeNameMethod = typeclass.getMethod("getTypeName");
                Method resNameMethod = stringclass.getMethod("getResourceName");
                Method valueMethod = stringclass.getMethod("getValue");

                //For Drawables
                if(typeNameMethod.invoke(object).equals("drawable")){
                    for(int k=0;k<allValues.size();k++){
                        Object drawable = allValues.get(k);

                        // Entries that are not string resources are skipped; only string values
                        // ending in .png or .PNG are kept, so a value ending in .xml or .webp is
                        // dropped.
                        if(!stringclass.isInstance(drawable))
                            continue;

                        String res_name = (String)resNameMethod.invoke(drawable);
                        String value = (String)valueMethod.invoke(drawable);

                        if(value.endsWith(".png") || value.endsWith(".PNG"))
                            drawables.put(res_name,value);
                    }
                }

                //For Mipmaps
                if(typeNameMethod.invoke(object).equals("mipmap")){
                    for(int k=0;k<allValues.size();k++){
                        Object mipmap = allValues.get(k);

                        // Same filter as for drawables, applied to the mipmap type.
                        if(!stringclass.isInstance(mipmap))
                            continue;

                        String res_name = (String)resNameMethod.invoke(mipmap);
                        String value = (String)valueMethod.invoke(mipmap);

                        if(value.endsWith(".png") || value.endsWith(".PNG"))
                            mipmaps.put(res_name,value);
                    }
                }
                //For Colors
                if(typeNameMethod.invoke(object).equals("color")){
                    for(int k=0;k<allValues.size();k++) {
                        Object color = allValues.get(k);

                        // Only color resource objects count; the int from getA is stored as
                        // lowercase hex without leading zeros, so 0xFF3F51B5 becomes ff3f51b5 and
                        // 0x0000FF becomes ff.
                        if(!colorclass.isInstance(color))
                            continue;

                        Method resname = colorclass.getMethod("getResourceName");
                        Method a_value = colorclass.getMethod("getA");
                        String res_name = (String)resname.invoke(color);
                        int value = (int)a_value.invoke(color);
                        colors.put(res_name,Integer.toHexString(value));
                    }
                }
            }
        }
        return new Resources(drawables,mipmaps,colors);
    }
    //returns Class object loaded from the external package
    public Class<?> getClass(Context context, String packageName, String className) throws PackageManager.NameNotFoundException, ClassNotFoundException {
        // The first successful call fixes the remote context and class loader; later calls reuse
        // them and ignore the context and packageName arguments, so every class comes from the
        // first package given.
        if (remoteContext == null) {                                       // save package context
            // Code from the other package is loaded only if it is signed with the same certificate
            // as this app; otherwise NameNotFoundException is thrown and nothing is kept, so the
            // next call checks again.
            if (context.getPackageManager().checkSignatures(context.getPackageName(), packageName) != PackageManager.SIGNATURE_MATCH)
                throw new PackageManager.NameNotFoundException("Package signature does not match: " + packageName);
            // CONTEXT_INCLUDE_CODE is needed for this context to hand back a class loader that can
            // load the package's classes.
            remoteContext = context.createPackageContext(packageName,Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        }
        if (classloader == null) {
            classloader = remoteContext.getClassLoader();           // save class loader
        }
        return classloader.loadClass(className);
    }

    //This class is used to store the resources of the apk
    public static class Resources implements Serializable {

        /**
         * Serializable so all three maps can be written as one object by ObjectOutputStream;
         * TreeMap and String are serializable too.
         */
        public final TreeMap<String,String> DRAWABLES,MIPMAPS,COLORS;

        public Resources(TreeMap<String,String> drawable_list, TreeMap<String,String> mipmap_list, TreeMap<String,String> color_list){

            // The maps are stored as passed, not copied, so changes the caller makes later show
            // through these final fields.
            this.DRAWABLES=drawable_list;this.MIPMAPS=mipmap_list;this.COLORS=color_list;

        }
    }

}
