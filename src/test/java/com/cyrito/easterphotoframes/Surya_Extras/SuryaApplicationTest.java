/*
 * Checks when SuryaApplication shows its app-open ad and when it calls an AdCompleteListener, both
 * after the app returns from the background and on demand through IfAvailable_thenShow. Tests
 * count completions in a field and read dialogs from ShadowDialog. The main looper is idled by
 * hand, so pending loads answer only where a test chooses.
 */
package com.cyrito.easterphotoframes.Surya_Extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.cyrito.easterphotoframes.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The app-open ad through the ad service stand-in: its loads answer on the main looper, and its ad
 * is a dialog over the activity, dismissed with back.
 */
@RunWith(RobolectricTestRunner.class)
public class SuryaApplicationTest {

    private final SuryaApplication app = (SuryaApplication) RuntimeEnvironment.getApplication();
    private int completed;
    private final SuryaApplication.AdCompleteListener listener = () -> completed++;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stops the activity and lets the process lifecycle's 700 ms pass, so the app is in the background. */
    private static void toBackground(ActivityController<MainActivity> controller) {
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(701));
    }

    private static void back(Dialog ad) {
        ad.onBackPressed();
        idle();
    }

    @Test
    public void returningToTheForegroundShowsTheAdOnceOverTheStartedActivity() {
        // Starts the process lifecycle, so that a return to the foreground can be observed.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            idle();
            // A first launch shows no ad, even after pending work has run.
            assertTrue(ShadowDialog.getShownDialogs().isEmpty());

            toBackground(controller);
            controller.restart().resume();
            idle();
            Dialog ad = ShadowDialog.getLatestDialog();
            assertTrue(ad.isShowing());
            // Dialog wraps its context for the theme, so the activity is the base context.
            assertSame(controller.get(), ((ContextWrapper) ad.getContext()).getBaseContext());

            back(ad);
            assertFalse(ad.isShowing());
            for (int i = 0; i < 2; i++) {
                toBackground(controller);
                controller.restart().resume();
                idle();
            }
            // Two further round trips add no dialog, so one ad is shown over the whole test.
            assertEquals(1, ShadowDialog.getShownDialogs().size());
        } finally {
            // The process lifecycle outlives the test: leave it stopped for the next one.
            toBackground(controller);
        }
    }

    @Test
    public void onDemandTheListenerWaitsOnlyWhileAnAdIsShown() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.IfAvailable_thenShow(activity, listener);
        // Nothing is loaded yet, so the listener runs at once and no dialog appears.
        assertEquals(1, completed);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // Lets a pending load answer, so the next call has an ad.
        idle();
        app.IfAvailable_thenShow(activity, listener);
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // While the ad shows, the listener waits; dismissing the ad with back completes it.
        assertEquals(1, completed);
        back(ad);
        assertEquals(2, completed);
    }

    @Test
    public void aFailedShowCompletesAndLeavesLaterLoadsAllowed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.IfAvailable_thenShow(activity, listener);
        idle();
        // A null activity makes the stub's show fail, which still counts as a completion.
        app.IfAvailable_thenShow(null, listener);
        assertEquals(2, completed);

        // The failed ad is gone, so this call completes at once; after idling, a new load has an
        // ad ready to show.
        app.IfAvailable_thenShow(activity, listener);
        assertEquals(3, completed);
        idle();
        app.IfAvailable_thenShow(activity, listener);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, completed);
    }
}
