/*
 * Boots the app under Robolectric the way a launcher would. Device.setUp prepares the host, using
 * the WAV named by the mic property if one is given. The test then renders the whole window into a
 * bitmap, writes it as a PNG and walks the view tree, printing every visible non-empty text. The
 * start depends on the order of its steps: first the device, then the permissions, then the
 * activity.
 */
package com.almefen.change.voicechanger2;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import host.Device;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * Starts the app under Robolectric, its host here, as a device would: HomeActivity through the
 * manifest's launcher intent, with storage, microphone (-Dmic=some.wav), media and media store set
 * up and the permissions granted. Saves a picture of the screen to target/start.png and prints the
 * texts shown. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Device setup must come first, so storage and the microphone exist before any activity
        // code touches them.
        Device.setUp(System.getProperty("mic"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WAKE_LOCK);
        // The launcher is read from the manifest, so the test follows whichever activity the app
        // declares as its entry point.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, resume and making it visible; idling
        // the looper afterwards runs work the activity posted, so the picture shows the settled
        // screen.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        idleMainLooper();

        View screen = activity.getWindow().getDecorView();
        // The decor view's size comes from the layout pass that setup() triggered; a view that was
        // never laid out would have zero size here.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getSimpleName() + "; screen saved to target/start.png. Texts shown:");
        printTexts(screen);
    }

    private static void printTexts(View view) {
        // A hidden parent hides its whole subtree, so its children are skipped even if they are
        // themselves marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses print their labels too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth-first in child order, so texts print roughly top to
            // bottom as they were added.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
