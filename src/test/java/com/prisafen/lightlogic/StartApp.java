/*
 * Starts the activity the manifest marks as launcher, using the package manager's launch Intent,
 * against the server ServiceTestBase sets up. It then prints the activity's title and the text of
 * every visible TextView in its window. It asserts nothing; its output is meant to be read from
 * the console.
 */
package com.prisafen.lightlogic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a user meets it: the stand-in on its default data, the server setting pointed
 * at it, the manifest's launcher activity; prints the texts on screen. mvn -B test -Dtest=StartApp
 */
public class StartApp extends ServiceTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Web service stand-in: " + service.url());
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Screen " + launcher.getSimpleName() + ", title: " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
