/*
 * Launches MainActivity and checks the first screen: the GL surface is the first content view and
 * the selector layout is hidden. A loading overlay shows, and its icon's alpha changes over time.
 * Hiding the overlay removes it and clears its timer.
 */
package jp.co.renrero.orgarhythm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private ActivityController<MainActivity> controller;

    @After
    public void destroy() {
        controller.pause().stop().destroy();
    }

    @Test
    public void launchShowsTheSurfaceTheMainScreenAndAPulsingLoadingOverlayUntilHidden()
            throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The surface is the first child of the content view, so any other layouts sit above it.
        assertTrue(content.getChildAt(0) instanceof SurfaceView);
        assertEquals(View.GONE, activity.findViewById(R.id.selector_overall_layout).getVisibility());
        View loading = activity.findViewById(R.id.loadingLayout);
        assertEquals(View.VISIBLE, loading.getVisibility());

        ImageView icon = activity.findViewById(R.id.loadingIcon);
        float alpha = icon.getAlpha();
        // Real time passes before idling the looper, so the timer driving the pulse has fired at
        // least once.
        Thread.sleep(350);
        shadowOf(Looper.getMainLooper()).idle();
        // Passes for any change in alpha, whatever its direction or size.
        assertNotEquals(alpha, icon.getAlpha(), 0.0f);

        MainActivity.hideLoading();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, loading.getVisibility());
        // hideLoading must also null the timer, so the pulse stops.
        assertNull(MainActivity.mLoadingTimer);
    }
}
