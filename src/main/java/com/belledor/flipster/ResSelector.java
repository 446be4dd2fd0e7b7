/*
 * Shows a three-page tabbed screen for one app's resources and starts Service to load them in the
 * background. The package name comes from the launching intent and, like the loaded Resources,
 * sits in static fields that the fragments and Service share. When Service broadcasts "RES" for
 * that package, every attached fragment is told through OnLoadListener, and SHOULD_WAIT goes back
 * to false.
 */
package com.belledor.flipster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

public class ResSelector extends AppCompatActivity{

    public static AndroidPackage.Resources RESOURCES;
    public static boolean SHOULD_WAIT;
    public static String PKG;
    OnLoadListener onLoadListener;

    //When the service has loaded the resources, onLoadFinished runs in every fragment
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(!PKG.equals(intent.getStringExtra("pkg")))
                return;

            // Every fragment in the manager must implement OnLoadListener, or this cast throws.
            for(Fragment fragment : getSupportFragmentManager().getFragments()){

                onLoadListener = (OnLoadListener) fragment;
                onLoadListener.onLoadFinished();

            }

            SHOULD_WAIT = false;

        }
    };

    public interface OnLoadListener {
        void onLoadFinished();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left);
        setContentView(R.layout.activity_res_selector);

        // Below API 18 there is no color page, so the pager has two pages.
        PagerAdapter adapter = new com.belledor.flipster.adapter.PagerAdapter(this,getSupportFragmentManager(),Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? 2 : 3);

        ViewPager viewPager = findViewById(R.id.viewPager);
        // A limit of 2 keeps all three pages alive, so each page's fragment exists and receives
        // onLoadFinished.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setupWithViewPager(viewPager);

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,new IntentFilter("RES"));

        // The version name is sent along so Service can name and check its cache file; if the
        // package is not found, the service is not started, no broadcast arrives and SHOULD_WAIT
        // stays true.
        PKG = getIntent().getStringExtra("pkg");

        try {
            Intent intent = new Intent(this,Service.class);
            intent.putExtra("pkg",PKG);
            String version = getPackageManager().getPackageInfo(PKG,0).versionName;
            intent.putExtra("pkg_version",version);
            startService(intent);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Setting this after startService still works: the local broadcast is delivered on the
        // main thread after onCreate returns, so the receiver's false cannot be overwritten here.
        SHOULD_WAIT = true;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_left_in,R.anim.slide_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        // Resources are cleared only while Service is idle; a Service that is still running sets
        // them again when it finishes.
        if(!Service.RUNNING)
        RESOURCES=null;

    }

}
