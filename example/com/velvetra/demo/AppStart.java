package com.velvetra.demo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvetra.demo.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import standin.BusinessServer;
import standin.SignallingServer;

/**
 * Starts the app in its host (Robolectric) as README shows: the stand-in servers, then
 * BaseApplication and MainActivity; prints the words the main screen shows. With -Dpress=<id name>
 * it presses that button and prints what the next screen shows. An example, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        SignallingServer.start();
        BusinessServer.start();
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(main);
        String press = System.getProperty("press", "");
        if (!press.isEmpty()) {
            main.findViewById(main.getResources().getIdentifier(press, "id", main.getPackageName())).performClick();
            print(open(shadowOf(main).getNextStartedActivity()));
        }
    }

    /**
     * Opens the screen the intent starts, with the call permissions granted.
     */
    static Activity open(Intent next) throws ClassNotFoundException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
