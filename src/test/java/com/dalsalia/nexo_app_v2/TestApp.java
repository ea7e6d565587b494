package com.dalsalia.nexo_app_v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dalsalia.tangomobilecommon.Utils.AxDefaults;
import com.facebook.internal.FacebookInitProvider;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the tests share: the app started as Android would start it, and waiting for the server. */
public final class TestApp {
    private TestApp() {
    }

    /** Launches MainActivity, checks which activity it starts and starts that one. */
    static <T extends Activity> ActivityController<T> launch(Class<T> expected) {
        // Robolectric does not create the manifest's content providers, so the Facebook init
        // provider is set up here, ahead of MainActivity, as Android would at app start.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.dalsalia.nexo_app_v2.FacebookInitProvider");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Null when MainActivity started nothing, which then fails below with a
        // NullPointerException rather than an assertion message.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The captured intent is passed on so the started activity gets the same extras
        // MainActivity gave it.
        return Robolectric.buildActivity(expected, next).setup();
    }

    public static AxDefaults defaults() {
        AxDefaults.setAppName("Connect");
        return new AxDefaults(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper (where Volley delivers) until the condition holds, for 5 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of 20 ms give the 5 s limit; each idle runs the tasks already posted to the
        // main looper.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more, so a condition that turned true during the last round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    static String dialogMessage() {
        // Throws a NullPointerException when no dialog has been shown yet.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
