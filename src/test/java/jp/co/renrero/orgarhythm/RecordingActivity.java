package jp.co.renrero.orgarhythm;

import android.view.KeyEvent;
import java.util.ArrayList;
import java.util.List;

/** MainActivity with the engine's calls recorded in Java, where a test can read them. */
public class RecordingActivity extends MainActivity {

    final List<String> engine = new ArrayList<>();

    /**
     * None of these calls super, so each call is only recorded and never reaches the engine.
     */
    @Override
    protected void onBackButtonPress() {
        engine.add("back");
    }

    @Override
    protected void pushSelectButtonNative(int selectNo) {
        engine.add("select " + selectNo);
    }

    @Override
    protected void returnFromGooglePlayNative() {
        engine.add("return from store");
    }

    /** The platform's own key handling, which a key the engine does not take falls back to. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Recorded, then passed on, so the platform's handling still runs.
        engine.add("platform key " + keyCode);
        return super.onKeyDown(keyCode, event);
    }
}
