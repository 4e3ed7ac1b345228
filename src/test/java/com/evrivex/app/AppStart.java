/*
 * The app's start on this machine (README): under Robolectric, Android creates CrashApp, then
 * MainActivity is launched, created and resumed, and what its screen shows is printed. Left out
 * of the test run (pom.xml); run alone with -Dtest=AppStart.
 */
package com.evrivex.app;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        print(Robolectric.buildActivity(MainActivity.class, launch).setup().get().getWindow().getDecorView());
        Thread.sleep(2000); // وقت لإشارة البدء كي تصل إلى الموضوع
    }

    private static void print(View v) {
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        else if (v instanceof CompoundButton) System.out.println((((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + ((TextView) v).getText());
        else if (v instanceof EditText) System.out.println(((EditText) v).getHint() + ": " + ((EditText) v).getText());
        else if (v instanceof TextView) System.out.println(((TextView) v).getText());
    }
}
