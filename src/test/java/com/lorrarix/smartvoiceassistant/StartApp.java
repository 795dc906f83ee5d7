/*
 * Runs the app in Robolectric as the launcher would and dumps what it shows. The test resolves the
 * launch intent from the package manager, builds that activity through its full lifecycle and lets
 * pending work run. It then walks the decor view and every dialog that is showing, printing the
 * visible non-empty texts, and finally draws the decor view into a PNG.
 */
package com.lorrarix.smartvoiceassistant;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;


/**
 * Starts the app as the device's launcher would: README's start command runs it with
 * `mvn -B test -Dtest=StartApp`. It prints the texts on the screen and its dialog and saves
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The host's part: a device has the Google search app installed.
        Host.installGoogleSearch();

        // Taking the class from the launch intent, rather than naming it, makes the test follow
        // whichever activity the manifest marks as the launcher. A package without one makes
        // launch null, and the next line then fails with a NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lorrarix.smartvoiceassistant");
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        // Waits in real time, then runs the main looper's queued tasks, so results posted during
        // the wait are on screen before it is read.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();

        View screen = activity.getWindow().getDecorView();
        System.out.println("== Screen: " + activity.getClass().getSimpleName());
        printTexts(screen);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== Dialog");
                printTexts(dialog.getWindow().getDecorView());
            }
        }
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes the draw
        // produce real pixels rather than a blank image.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== Saved " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all its children, so only what a user
        // could see is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
