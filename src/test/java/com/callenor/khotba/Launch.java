/*
 * Walks the launched activity's view tree depth first and prints the id name and text of each
 * visible TextView, and the enabled state of each named ImageView.
 */
package com.callenor.khotba;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.callenor.khotba.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command. Opens the launcher activity under Robolectric and prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        print(Robolectric.setupActivity(MainActivity.class).getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only positive ids are looked up, since views without an id have none; unnamed ImageViews
        // are then not printed at all.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            System.out.println(name + " [" + ((TextView) view).getText() + "]");
        } else if (view instanceof ImageView && !name.isEmpty()) {
            System.out.println(name + (view.isEnabled() ? " (enabled)" : " (disabled)"));
        }
        // The loop condition also checks the type, so a leaf view ends the recursion without a
        // cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
