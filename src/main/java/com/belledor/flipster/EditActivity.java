package com.belledor.flipster;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Holds EditFragment for one app, given in the extra "bundle" {pkg, title}, with the bar (back,
 * title, clear, save), the coordinator and the add FAB that the fragment looks up.
 */
public class EditActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
    }
}
