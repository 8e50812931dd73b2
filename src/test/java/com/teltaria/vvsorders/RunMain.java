/*
 * Boots MainActivity under Robolectric with a fixed device id. It prints the toolbar title, then
 * walks the window depth first and prints the text of each visible text view whose text is not
 * empty, indenting two spaces per level of nesting.
 */
package com.teltaria.vvsorders;

import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the program (MainActivity under Robolectric) and prints what its screen shows: `mvn test -Dtest=RunMain`. */
@RunWith(RobolectricTestRunner.class)
public class RunMain {
    @Test
    public void run() {
        // A device has an id (the licence check reads it); Robolectric's is empty.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // setup() takes the activity through create, start and resume, so the layout exists before
        // findViewById and the print walk.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.my_awesome_toolbar);
        System.out.println("[title] " + toolbar.getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE returns before its children are visited, so its whole subtree
        // is left out.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields extend TextView, so they print too, tagged with their own class
        // name.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + "[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
