/*
 * Runs the app end to end inside Robolectric rather than testing it. It starts a local NexoServer,
 * builds MainActivity, then builds whichever activity MainActivity started, using the same intent.
 * It then drives the main looper for about two seconds, prints every visible non-empty text, and
 * writes a PNG of the screen to target/screenshots. The server is stopped in a finally block, so
 * it goes down even if a step throws.
 */
package com.dalsalia.nexo_app_v2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import nexo.NexoServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the host's part (Robolectric here) and runs the app. Not a test; the README's
 * start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        NexoServer server = NexoServer.start();
        try {
            // The provider is registered before any activity is built, so it already exists when
            // MainActivity starts.
            Robolectric.setupContentProvider(FacebookInitProvider.class, "com.dalsalia.nexo_app_v2.FacebookInitProvider");
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // If MainActivity starts no activity, next is null and the following line throws.
            Intent next = shadowOf(main).getNextStartedActivity();
            // The class is loaded by the name the intent carries, and the intent is passed along
            // so the screen gets its extras.
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Forty rounds of 50 ms add up to about 2 s. Each idle runs the tasks queued so far,
            // and each sleep gives background threads time to post more.
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            View decor = screen.getWindow().getDecorView();
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            printTexts(decor);

            // Bitmap.createBitmap throws if the decor view has not been laid out to a nonzero
            // width and height.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/screenshots", screen.getClass().getSimpleName() + ".png");
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth first and prints each non-empty TextView, Buttons included, indented by
     * two spaces. A subtree that is not shown is skipped whole.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
