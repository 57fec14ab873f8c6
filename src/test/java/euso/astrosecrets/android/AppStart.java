/*
 * Renders the app's first real screen to a PNG and prints its texts. It starts TestSupport's
 * server and launches the launcher activity. If that activity started another one, it builds that
 * one instead, following a single hop only. After TestSupport.settle(2000) it lays the window out
 * at 480×800, draws it into an ARGB bitmap and writes the bitmap to the path in the screen.file
 * property.
 */
package euso.astrosecrets.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test run): starts the profile service stand-in and
 * the app from its launcher intent, follows the screen the launcher opens, saves it as
 * target/screen.png and prints its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.server();
        // setup() takes the activity through create, start, resume and visible, so any hand-off
        // has been requested before it is read.
        Activity activity = Robolectric.buildActivity(AstroSecretsActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Read with peek, which leaves the intent queued.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null) {
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
        TestSupport.settle(2000);

        View root = activity.getWindow().getDecorView();
        // Exact 480×800 specs fix the size, and the layout bounds match the bitmap, so the drawing
        // fills the image.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // -Dscreen.file overrides the output path; target/screen.png is the default.
        File file = new File(System.getProperty("screen.file", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", saved as " + file);
        // Prints the texts of the same root that was drawn, one per indented line.
        for (String text : TestSupport.visibleTexts(root)) {
            System.out.println("  " + text);
        }
    }
}
