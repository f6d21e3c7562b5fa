/*
 * Checks how the manifest's launcher activity starts and lays out its track grid under
 * Robolectric, and supplies launch(), spanCount() and reattach(), which the other tests reuse.
 * launch() resets ServiceHost, creates the cache service before the activity is set up, and idles
 * the main looper so the grid has been measured and bound before anyone reads it. reattach() swaps
 * in a placeholder view and back, so a test can see what detaching and reattaching the list does
 * to its column count and adapter.
 */
package com.brirenex.lgunedannauralkp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    static ActivityController<AudioplayerActivity> launch() {
        // Reset here as well, so callers that skip their own reset still start clean.
        ServiceHost.forgetEarlierTests();
        final Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.brirenex.lgunedannauralkp");
        assertNotNull("the manifest names a launcher activity", launcher);
        assertEquals(AudioplayerActivity.class.getName(), launcher.getComponent().getClassName());
        // Created before the activity is set up, which is when the activity takes its
        // cacheService.
        ServiceHost.create(AudioCacheService.class);
        final ActivityController<AudioplayerActivity> controller =
                Robolectric.buildActivity(AudioplayerActivity.class, launcher).setup();
        // Idling runs the posted layout and binding work, so the list has a size and children when
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static int spanCount(final AudioplayerActivity activity) {
        return ((GridLayoutManager) activity.trackList.getLayoutManager()).getSpanCount();
    }

    /** Takes the list off the window and puts it back. */
    static void reattach(final AudioplayerActivity activity) {
        // Replacing the content detaches trackList from the window; setting it again reattaches
        // it.
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(activity.trackList);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsFromTheManifestWithItsTrackGrid() {
        final AudioplayerActivity activity = launch().get();
        assertTrue(activity.trackList.getLayoutManager() instanceof ColumnGridLayoutManager);
        assertTrue(activity.trackList.isAttachedToWindow());
        assertEquals(AudioplayerActivity.SPAN_COUNT, spanCount(activity));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void landscapeTabletGetsMoreColumnsAndKeepsThemOnReattach() {
        final AudioplayerActivity activity = launch().get();
        assertEquals(1280, activity.trackList.getWidth());
        // At 1280 dp wide the manager uses 5 columns rather than SPAN_COUNT.
        assertEquals(5, spanCount(activity));
        reattach(activity);
        // The count stays the same across repeated reattaches.
        assertEquals(5, spanCount(activity));
        reattach(activity);
        assertEquals(5, spanCount(activity));
    }

    @Test
    public void phoneKeepsTheCountAskedFor() {
        final AudioplayerActivity activity = launch().get();
        reattach(activity);
        assertEquals(AudioplayerActivity.SPAN_COUNT, spanCount(activity));
    }

    @Test
    public void listDropsItsAdapterWhenDetached() {
        final AudioplayerActivity activity = launch().get();
        assertNotNull(activity.trackList.getAdapter());
        // Detaching alone is enough to clear the adapter.
        activity.setContentView(new FrameLayout(activity));
        assertNull(activity.trackList.getAdapter());
    }

    @Test
    public void glideDecodesAsArgb8888FromTheManifestModule() throws Exception {
        final AudioplayerActivity activity = launch().get();
        // getDecodeFormat is not public, so it is read by reflection.
        final Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(activity)));
    }
}
