/*
 * The start test polls every 50 ms, each time running started services and collecting the text of
 * every shown TextView. stableSince resets on each change, so the loop ends SETTLE_MILLIS after
 * the last change or at TIMEOUT_MILLIS, and the text last seen is printed.
 */
package com.brirenex.lgunedannauralkp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, its host here: {@code mvn test -Dtest=AppLauncher}.
 * Surefire does not run it by default. It creates the launcher activity from the real manifest and
 * resources, lets its main looper and the services it starts run until the screen settles (or a
 * timeout) and prints the screen's text.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /**
     * Upper bound on the whole polling loop, in wall-clock milliseconds, for screens that keep
     * changing.
     */
    static final long TIMEOUT_MILLIS = 30_000;
    /**
     * How long the text must stay the same before the screen counts as settled.
     */
    static final long SETTLE_MILLIS = 1_500;

    @Test
    public void start() throws InterruptedException {
        final Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ServiceHost.create(AudioCacheService.class);
        final Activity activity = Robolectric.buildActivity(AudioplayerActivity.class, launcher)
                .setup().get();
        final long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        String screen = "";
        long stableSince = System.currentTimeMillis();
        // Example: if the text last changes 2 s in, the loop ends near 3.5 s; if it changes every
        // second, the loop runs the full 30 s.
        while (System.currentTimeMillis() < end
                && System.currentTimeMillis() - stableSince < SETTLE_MILLIS) {
            ServiceHost.runStartedServices();
            final String now = text(activity.getWindow().getDecorView(), new StringBuilder())
                    .toString();
            if (!now.equals(screen)) {
                screen = now;
                stableSince = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
        System.out.println("---- screen of " + activity.getClass().getSimpleName() + " ----");
        System.out.print(screen);
        System.out.println("---- end of screen ----");
    }

    static StringBuilder text(final View view, final StringBuilder out) {
        // Walks the tree depth-first, so text appears in view-tree order. isShown skips views that
        // are hidden themselves or sit inside a hidden parent, and TextView subclasses such as
        // buttons are included.
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                text(group.getChildAt(i), out);
            }
        }
        return out;
    }
}
