package jp.co.renrero.orgarhythm;

import static org.robolectric.Shadows.shadowOf;

import android.app.ListFragment;
import android.os.Looper;
import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds; loader results arrive from a background thread. */
final class Idle {

    private Idle() {
    }

    static void main() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // Gives up after ten seconds of wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        main();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Sleeps between passes so background loader threads can post; each pass runs what
            // they posted.
            Thread.sleep(10);
            main();
        }
    }

    /** Until the list shows that many rows. */
    static void rows(ListFragment list, int rows) throws InterruptedException {
        // Checks the list view's children as well as the adapter count, so the rows are laid out,
        // not only loaded.
        until(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == rows
                && list.getListView().getChildCount() == rows);
    }
}
