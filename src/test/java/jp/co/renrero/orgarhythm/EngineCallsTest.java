/*
 * Drives a RecordingActivity through the platform entry points and checks what reaches the engine.
 * Engine calls are read from its engine list, and private state in KeyInput and Gesture is read by
 * reflection. Each test gets a fresh activity that has been created, started and resumed, and is
 * torn down afterwards. The calls cover keys, multi-touch pointers, the song text overlay, store
 * pages and the return from them, and reads of package assets.
 */
package jp.co.renrero.orgarhythm;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import pa.io.APKFileHelper;
import pa.io.Gesture;
import pa.io.KeyInput;

@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {

    private ActivityController<RecordingActivity> controller;
    private RecordingActivity activity;

    @Before
    public void start() {
        // setup() runs create, start and resume, so the activity is resumed when each test begins.
        controller = Robolectric.buildActivity(RecordingActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void destroy() {
        controller.pause().stop().destroy();
    }

    @Test
    public void theBackKeyTellsTheEngineOnKeyUpOnlyAndFinishActivityCloses() {
        // Back is taken on both actions, but only the key-up is passed on, as the single "back"
        // entry.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(Collections.emptyList(), activity.engine);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(asList("back"), activity.engine);
        assertFalse(activity.isFinishing());

        // finishActivity is static and still reaches the running activity.
        MainActivity.finishActivity();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherKeysReachTheEngineAndFallBackToThePlatformWhenNotTaken() throws Exception {
        Field keyEvent = KeyInput.class.getDeclaredField("keyEvent");
        keyEvent.setAccessible(true);
        // Clears the last stored key, so a non-null value afterwards can only come from this
        // dispatch.
        keyEvent.set(null, null);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertNotNull(keyEvent.get(null));
        assertEquals(-1, field(keyEvent.get(null), "code"));
        // The key was not taken, so it fell through to the platform path, which the activity
        // records as "platform key".
        assertEquals(asList("platform key " + KeyEvent.KEYCODE_DPAD_LEFT), activity.engine);
    }

    private static Object field(Object object, String name) throws Exception {
        // Reads only fields declared on the object's own runtime class, not on its superclasses.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * Builds an event from x,y pairs with pointer ids 0, 1, …; (10, 20, 50, 60) gives two
     * pointers, with id 1 at (50, 60). An odd trailing value is dropped.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Event time, meta state and flags are 0, x and y precision are 1, and there is no device
        // or source.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyPointerGoesToTheEngineAndPauseClearsWhatIsLeft() throws Exception {
        Field touches = Gesture.class.getDeclaredField("touchEvents");
        touches.setAccessible(true);
        Map<Integer, Object> tracked = (Map<Integer, Object>) touches.get(null);
        // Pointer index 1 packed into the action bits, so POINTER_DOWN refers to the second
        // pointer.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        // A new pointer is tracked in phase 2.
        assertEquals(2, field(tracked.get(0), "phase"));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 50, 60));
        assertEquals(2, field(tracked.get(1), "phase"));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 15, 25, 55, 65));
        assertEquals(55.0f, field(field(tracked.get(1), "pos"), "x"));
        // After the move, pos holds the new x of 55 and posOld the previous 50.
        assertEquals(50.0f, field(field(tracked.get(1), "posOld"), "x"));
        // No index bits means pointer index 0 is lifted: pointer 0 goes to phase -1 and pointer 1
        // stays at 2.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 15, 25, 55, 65));
        assertEquals(-1, field(tracked.get(0), "phase"));
        assertEquals(2, field(tracked.get(1), "phase"));

        controller.pause();
        assertTrue(tracked.isEmpty());
        // Resumed again, because @After pauses the activity and expects it to be resumed.
        controller.resume();
    }

    @Test
    public void theSongTextOverlayShowsWhatTheEngineSets() {
        MainActivity.setTextDif("Clockwork", "Ken Mori");
        MainActivity.setVisibilityTextDif(true);
        // The overlay calls post to the main thread, so the looper must run before views change.
        Idle.main();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_dif_song_layout).getVisibility());
        assertEquals("Clockwork", ((TextView) activity.findViewById(R.id.txt_dif_title)).getText());
        assertEquals("Ken Mori", ((TextView) activity.findViewById(R.id.txt_dif_artist)).getText());
        MainActivity.setVisibilityTextDif(false);
        Idle.main();
        assertEquals(View.GONE, activity.findViewById(R.id.txt_dif_song_layout).getVisibility());
    }

    @Test
    public void theStorePageOpensForDataOneToThreeAndComingBackIsReportedOnce() {
        // Data 0, 1 and 2 open the store pages whose ids end in data1, data2 and data3.
        for (int data = 0; data < 3; data++) {
            assertTrue(MainActivity.goToGooglePlay(data));
            Idle.main();
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=jp.co.renrero.orgarhythm.data"
                    + (data + 1), store.getDataString());
        }
        // Values outside 0..2 return false and open nothing.
        assertFalse(MainActivity.goToGooglePlay(3));
        assertFalse(MainActivity.goToGooglePlay(-1));

        // Two leave-and-return cycles record only one "return from store", so the flag set when
        // the store opens is used once.
        controller.pause().stop().restart().resume();
        controller.pause().stop().restart().resume();
        assertEquals(asList("return from store"), activity.engine);
    }

    @Test
    public void theEngineReadsAndSeeksAssetsFromThePackage() {
        APKFileHelper files = APKFileHelper.getInstance();
        assertEquals("jp.co.renrero.orgarhythm", files.getPackageName());
        assertNull(files.open("missing.dat"));

        // sample.txt is 45 bytes. Reading 9 gives "The quick", seek 40 plus read 4 gives "dog." at
        // position 44, and seek 4 gives back the new position.
        APKFileHelper.APKFile file = files.open("sample.txt");
        assertEquals(45, file.length);
        files.read(file, 9);
        assertEquals("The quick", new String(file.data, 0, 9, StandardCharsets.US_ASCII));
        assertEquals(40, files.seek(file, 40));
        files.read(file, 4);
        assertEquals("dog.", new String(file.data, 0, 4, StandardCharsets.US_ASCII));
        assertEquals(44, file.position);
        assertEquals(4, files.seek(file, 4));
        // A read larger than the current buffer grows bufferSize to 2048, and the data starts at
        // position 4, "quick".
        files.read(file, 2048);
        assertEquals(2048, file.bufferSize);
        assertEquals("quick", new String(file.data, 0, 5, StandardCharsets.US_ASCII));
        // Close drops the stream and leaves an empty data array instead of null.
        files.close(file);
        assertNull(file.is);
        assertEquals(0, file.data.length);
    }
}
