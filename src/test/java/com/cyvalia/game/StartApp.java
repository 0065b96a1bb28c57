package com.cyvalia.game;

import android.app.Activity;

import com.cyvalia.game.Activities.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the backend stand-in, then Splash as Android launches it, then the first screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppHost.backend();
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Robolectric only records the intent Splash sends, so the next screen is built from it.
        Activity screen = AppHost.follow(splash);
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : AppHost.visibleTexts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
