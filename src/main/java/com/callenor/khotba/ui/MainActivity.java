/*
 * Hosts RecordFragment as the whole content of the window.
 */
package com.callenor.khotba.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.callenor.khotba.ui.recorder.RecordFragment;

/**
 * The launcher activity: it only shows the record screen.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RecordFragment()).commit();
        }
    }
}
