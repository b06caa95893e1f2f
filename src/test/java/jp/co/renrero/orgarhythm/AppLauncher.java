/*
 * Runs the app under Robolectric the way a device would run it. The media library is filled first,
 * so the music selector has rows to show once it opens. It then waits on the main looper until
 * those rows are laid out, dumps the view tree of the window and of any popup, and saves a bitmap
 * of the window. Last it tears the activity down and shuts the provider.
 */
package jp.co.renrero.orgarhythm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;

/**
 * Starts the app as the Android host would, after filling the media library from the songs file
 * named by -Dsongs, makes the engine's opening calls, prints what the screen holds and writes a
 * screenshot to target/screenshot.png. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // With no -Dsongs property, it reads the same songs file the other tests use.
        String songsFile = System.getProperty("songs", MediaLibrary.SONGS);
        int songs = MediaLibrary.load(MediaLibrary.register(), songsFile);
        System.out.println("Media library: " + songs + " songs from " + songsFile);

        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Static calls made as the engine would make them: the loading overlay goes away and the
        // selector is added.
        MainActivity.hideLoading();
        MainActivity.addMusicSelector();
        Idle.until(() -> activity.mMusicSelector.isAdded());
        // Waits until the list shows exactly as many rows as load inserted songs.
        Idle.rows(activity.mMusicSelector, songs);

        System.out.println("The screen holds:");
        print(activity.getWindow().getDecorView(), "  ");
        PopupWindow popup = Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            System.out.println("A popup over it holds:");
            print(popup.getContentView(), "  ");
        }
        screenshot(activity.getWindow().getDecorView(), new File("target/screenshot.png"));
        // The activity is torn down before the provider closes, so nothing queries a closed
        // library.
        controller.pause().stop().destroy();
        MediaLibrary.close();
    }

    /**
     * A view that is not VISIBLE is skipped along with its whole subtree. A view is printed only
     * if it has an id, text or is a ListView, and only printed views push their children two
     * spaces deeper.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? ""
                : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Marks a disabled ImageButton only; other disabled views print as enabled ones do.
        String state = view instanceof ImageButton && !view.isEnabled() ? " (disabled)" : "";
        if (!id.isEmpty() || !text.isEmpty() || view instanceof ListView) {
            System.out.println(indent + view.getClass().getSimpleName() + id + text + state);
            indent += "  ";
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }

    private static void screenshot(View view, File file) throws Exception {
        // The bitmap takes the view's laid-out size; Bitmap.createBitmap throws if that width or
        // height is 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates target/ if it does not exist yet; an existing file is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath() + " (" + bitmap.getWidth() + "x"
                + bitmap.getHeight() + ")");
    }
}
