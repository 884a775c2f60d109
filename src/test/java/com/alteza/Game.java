/*
 * Shared test helpers: they resolve the manifest's launcher intent and start the activity it names
 * through Robolectric, so a test begins with a running game and can pass its own intent.
 */
package com.alteza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Launches the game as Android does: the activity that the manifest's launcher intent names.
 */
public final class Game {
    private Game() {
    }

    public static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    public static Activity launch() {
        return launch(launcherIntent());
    }

    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> activityClass =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
            // setup() runs create, start, resume and visible before the activity is returned.
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            // A launcher class that cannot be loaded fails the calling test as an assertion, not
            // as a checked exception.
            throw new AssertionError(e);
        }
    }
}
