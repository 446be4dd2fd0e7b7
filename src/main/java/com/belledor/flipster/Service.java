/*
 * Loads one app's resources on a background worker, either from a serialized cache file or by
 * parsing the APK through AndroidPackage, and puts the result in ResSelector.RESOURCES. The cache
 * file sits in the cache directory under the name package_version, and isCached deletes it when
 * the stored version differs from the current one. A "RES" local broadcast follows each load
 * attempt, and RUNNING tells ResSelector whether a load is still pending.
 */
package com.belledor.flipster;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;

public class Service extends IntentService{

    public static boolean RUNNING=false;
    String PKG,PKG_VERSION;
    /**
     * Created along with the service instance on the main thread, so toasts posted from the worker
     * run on the main looper.
     */
    Handler handler = new Handler();

    public Service(){
        super("service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Set before the null check, so RUNNING stays true until onDestroy even when no intent is
        // handled.
        RUNNING = true;

        if(intent == null)
            return;

        // Missing extras leave the values from an earlier intent in place.
        if(intent.getStringExtra("pkg") != null) {

            PKG = intent.getStringExtra("pkg");

        }

        if(intent.getStringExtra("pkg_version") != null) {

            PKG_VERSION = intent.getStringExtra("pkg_version");

        }

        cacheResources();

    }

    private void cacheResources(){

        if(isCached()){

            ObjectInputStream input = null;

            try {
                // On a read or class error the stack trace is printed, and the file is deleted so
                // that the package is parsed again.
                input = new ObjectInputStream(new BufferedInputStream(new FileInputStream(new File(getCacheDir(),PKG + "_" + PKG_VERSION))));
                ResSelector.RESOURCES = (AndroidPackage.Resources) input.readObject();
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                if (new File(getCacheDir(),PKG + "_" + PKG_VERSION).delete()) {
                    cacheResources();
                    return;
                }
            }finally {
                if (input != null)
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }

        }
        else{

            try {

                AndroidPackage androidPackage = new AndroidPackage(this,PKG);

                // RESOURCES is set before the cache write, so a failed write is only logged and
                // the parsed result is still used.
                ResSelector.RESOURCES = androidPackage.getResources();

                //Caching resources for later use
                ObjectOutputStream output = null;

                try{
                    output = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(new File(getCacheDir(),PKG + "_" + PKG_VERSION))));
                    output.writeObject(ResSelector.RESOURCES);
                }finally {
                    if(output!=null)
                        output.close();
                }

            } catch (IOException | InstantiationException | InvocationTargetException | NoSuchMethodException | IllegalAccessException | ClassNotFoundException e) {
                Log.e("FlipLog",e.toString());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }

        // Sent after success and after caught failures alike, so listeners get onLoadFinished
        // either way. The package name lets a screen opened for another package skip it.
        Intent resIntent = new Intent("RES");
        resIntent.putExtra("pkg", PKG);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resIntent);

    }

    private boolean isCached(){

        // Only the first file starting with the package name and an underscore is checked: for
        // package com.x at version 1.2, com.x_1.2 counts as cached, while com.x_1.1 is deleted and
        // false is returned so a fresh parse writes a new file.
        for(File cache : getCacheDir().listFiles()){

            //cache files are named <package>_<version>
            if(!cache.getName().startsWith(PKG + "_"))
                continue;

            if(!cache.getName().substring(PKG.length()+1).equals(PKG_VERSION)) {
                toast("App has been updated. Caching resources again");
                cache.delete();
                return false;
            }
            return true;
        }
        toast("Caching resources");
        return false;
    }

    private void toast(String text){
        handler.post(new DisplayToast(this,text));
    }

    public class DisplayToast implements Runnable {
        private final Context context;
        String text;

        public DisplayToast(Context context,String text){
            this.context = context;
            this.text = text;
        }

        @Override
        public void run(){
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RUNNING = false;
    }

}
