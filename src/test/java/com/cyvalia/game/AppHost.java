/*
 * Shared helpers for the Robolectric tests. They provide one Backend instance started lazily on
 * port 18080 and reused by every later caller, a polling wait that pumps the main looper, the
 * app's shared preferences, a ready signed-in session, following the activity a screen starts, and
 * collecting the visible text of a view tree.
 */
package com.cyvalia.game;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app's screens under Robolectric against the backend stand-in on this machine. */
public class AppHost {
    private static Backend backend;

    /**
     * Synchronized so that concurrent first calls still create a single instance; it is not
     * stopped here, so whatever it holds stays available to later tests in the same JVM.
     */
    public static synchronized Backend backend() {
        if (backend == null) backend = Backend.start(18080);
        return backend;
    }

    /** Lets the main looper run Volley's and OkHttp's replies until the condition holds (at most 15 s). */
    public static void waitUntil(BooleanSupplier condition) {
        // Up to 600 rounds of one looper idle plus a 25 ms sleep, so 600 × 25 ms = 15 s; each idle
        // runs the main-looper tasks where the network replies land.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle and check after the loop, so a condition met during the final sleep still
        // passes, and a miss fails with "timed out waiting".
        ShadowLooper.idleMainLooper();
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    public static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("label", 0);
    }

    /** Stores a session for a new account as Splash and AuthLogin leave it. */
    public static String signIn(String name, String phone) {
        // addUser returns the new account's id, which is stored as userID below.
        String userid = backend().addUser(name, phone, "secret");
        // Both host and domain point at the local backend; commit writes synchronously, so a
        // screen built right after sees the session.
        prefs().edit().putString("host", "http://127.0.0.1:18080/api/").putString("domain", "http://127.0.0.1:18080")
                .putString("userID", userid).putString("Username", name).putString("Number", phone)
                .putString("password", "secret").putString("Logged", "true").commit();
        return userid;
    }

    /** Starts the screen the given one asked for, waiting for it to ask. */
    public static Activity follow(Activity from) {
        // Waits until the activity has asked to start another, which may happen only after a
        // network reply is processed.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        // getNextStartedActivity also consumes the intent, so a later follow on the same activity
        // waits for a new start.
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Builds the target with the same intent, so its extras reach it, and takes it through
            // setup to the resumed state.
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // Only the view's own visibility is checked, so a view that is not visible hides its whole
        // subtree from the result.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty TextView falls back to its hint; blank strings are dropped and the rest are
            // trimmed, e.g. "  47 " gives "47".
            String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint() == null ? "" : text.getHint());
            if (!shown.trim().isEmpty()) texts.add(shown.trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited depth-first in index order, so texts come out in layout order.
            for (int i = 0; i < group.getChildCount(); i++) texts.addAll(visibleTexts(group.getChildAt(i)));
        }
        return texts;
    }
}
