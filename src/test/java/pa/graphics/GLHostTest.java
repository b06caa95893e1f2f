/*
 * Robolectric tests of the GL host, covering the surface view a GL activity puts in its content,
 * the GLES2Application registered as that surface holder's callback, and a render thread named
 * "GLES2Application render". ActivityController drives each lifecycle step. The render thread runs
 * outside the test thread, so the tests observe it by polling its state. Two activity subclasses
 * record what they are told: one replaces the application to log lifecycle forwarding, and the
 * other wraps its view's holder in a proxy to log setFixedSize calls.
 */
package pa.graphics;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import jp.co.renrero.orgarhythm.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class GLHostTest {

    /**
     * Looks the thread up by name among all live threads and fails the test if none exists, so it
     * is only called once the surface has been created and sized.
     */
    private static Thread renderThread() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("GLES2Application render")) {
                return thread;
            }
        }
        throw new AssertionError("no render thread");
    }

    /**
     * Polls every 5 ms until "thread is WAITING" equals the wanted flag, failing after about 10
     * seconds; the test expects WAITING while paused and any other state while resumed.
     */
    private static void await(Thread thread, boolean waiting) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while ((thread.getState() == Thread.State.WAITING) != waiting) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    @Test
    public void theSurfaceGivesItsSizeAndARenderThreadThatDrawsOnlyWhileResumed()
            throws InterruptedException {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) content.getChildAt(0)).getFakeSurfaceHolder();
        // The content's first child is the surface view, and the first callback on its fake holder
        // is the application, so the test invokes the surface callbacks on it by hand.
        GLES2Application app = (GLES2Application) holder.getCallbacks().iterator().next();
        app.surfaceCreated(holder);
        app.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 360);
        assertEquals(640, app.getSurfaceWidth());
        assertEquals(360, app.getSurfaceHeight());

        Thread thread = renderThread();
        await(thread, false);
        controller.pause();
        // Pausing must park the thread: it goes from non-waiting to WAITING, then back again after
        // resume.
        await(thread, true);
        controller.resume();
        await(thread, false);

        controller.pause().stop().destroy();
        // The check follows destroy with no wait, so the thread must already have ended by the
        // time destroy returns.
        assertFalse(thread.isAlive());
    }

    /** A GL activity of its own, whose application records what it is told. */
    public static class GameActivity extends GLES2Activity {
        final List<String> told = new ArrayList<>();

        @Override
        protected void onCreate(Bundle icicle) {
            super.onCreate(icicle);
            // The application is swapped in after super.onCreate, so only calls made from here on
            // are recorded, and the expected list begins with start.
            app = new GLES2Application() {
                @Override public void onStart() { told.add("start"); }
                @Override public void onRestart() { told.add("restart"); }
                @Override public void onResume() { told.add("resume"); }
                @Override public void onWindowFocusChanged(boolean f) { told.add("focus " + f); }
                @Override public void onPause() { told.add("pause"); }
                @Override public void onStop() { told.add("stop"); }
                @Override public void onDestroy() { told.add("destroy"); }
            };
        }
    }

    @Test
    public void aGlActivityShowsASurfaceAndForwardsItsLifecycle() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class);
        GameActivity activity = controller.setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(activity.view3d, content.getChildAt(0));
        assertEquals("", activity.arg);
        assertTrue(shadowOf(activity.view3d).getFakeSurfaceHolder().getCallbacks().iterator().next()
                instanceof GLES2Application);

        controller.windowFocusChanged(true);
        controller.pause().stop().restart().resume();
        controller.pause().stop().destroy();
        // Focus arrives after resume, and restart is followed by start again before resume, in the
        // platform's lifecycle order.
        assertEquals(asList("start", "resume", "focus true", "pause", "stop", "restart", "start",
                "resume", "pause", "stop", "destroy"), activity.told);
    }

    /** Sets a fixed size, as a subclass does before onCreate, on a view whose holder records it. */
    public static class FixedSizeActivity extends GLES2Activity {
        final List<String> holderCalls = new ArrayList<>();

        @Override
        protected void onCreate(Bundle icicle) {
            // The size and the view are both set before super.onCreate so that it finds them
            // already in place.
            setFixedSize(320, 180);
            view3d = new SurfaceView(this) {
                @Override
                public SurfaceHolder getHolder() {
                    final SurfaceHolder real = super.getHolder();
                    // Each getHolder call yields a new proxy that logs setFixedSize arguments as
                    // widthxheight and forwards every method to the real holder.
                    return (SurfaceHolder) Proxy.newProxyInstance(getClassLoader(),
                            new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                                if (method.getName().equals("setFixedSize")) {
                                    holderCalls.add(args[0] + "x" + args[1]);
                                }
                                return method.invoke(real, args);
                            });
                }
            };
            super.onCreate(icicle);
        }
    }

    @Test
    public void aFixedSizeSetBeforeCreateReachesTheSurfaceHolder() {
        ActivityController<FixedSizeActivity> controller =
                Robolectric.buildActivity(FixedSizeActivity.class).create();
        assertEquals(asList("320x180"), controller.get().holderCalls);
        controller.destroy();
    }
}
