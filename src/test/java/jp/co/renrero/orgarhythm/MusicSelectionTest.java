/*
 * Drives the music selection UI of a RecordingActivity over a media library loaded from the songs
 * file, or over an empty one. The tests open the selector as the engine would, then tap rows,
 * click buttons and popups, and wait with Idle for loaders that finish on a background thread.
 * They check list contents, what the engine was told, which sounds played and which views are
 * shown or enabled. Each test calls start and ends in destroy, which closes the provider that
 * start registered.
 */
package jp.co.renrero.orgarhythm;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.FragmentManager;
import android.app.ListFragment;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import pa.graphics.GLES2Application;

@RunWith(RobolectricTestRunner.class)
public class MusicSelectionTest {

    /**
     * The four titles in the songs file, in the order the selector shows them by default.
     */
    private static final List<String> BY_TITLE =
            asList("Afterglow", "Blue River", "Clockwork", "Morning Light");

    private ActivityController<RecordingActivity> controller;
    private RecordingActivity activity;
    private ContentResolver resolver;

    @After
    public void destroy() {
        controller.pause().stop().destroy();
        MediaLibrary.close();
    }

    /** Starts the app over the sample library (or an empty one) and opens the music selection. */
    private void start(boolean withSongs) throws Exception {
        // Registers a fresh provider each time; destroy closes it.
        resolver = MediaLibrary.register();
        if (withSongs) {
            MediaLibrary.load(resolver, MediaLibrary.SONGS);
        }
        controller = Robolectric.buildActivity(RecordingActivity.class).setup();
        activity = controller.get();
        ShadowSoundPool sounds = shadowOf(activity.mSoundPool);
        // Marks the three sounds as loaded, so a later play is recorded and played() can see it.
        sounds.notifyResourceLoaded(R.raw.kettei_a, true);
        sounds.notifyResourceLoaded(R.raw.cancel, true);
        sounds.notifyResourceLoaded(R.raw.back, true);
        // An empty library shows no rows, so the row wait is skipped.
        openSelection(withSongs ? BY_TITLE.size() : 0);
    }

    private void openSelection(int songs) throws Exception {
        // Clears earlier plays, so played() only sees sounds from after the selector opened.
        shadowOf(activity.mSoundPool).clearPlayed();
        assertTrue(MainActivity.addMusicSelector());
        // addMusicSelector only queues the work, so this waits for the fragment to be added.
        Idle.until(() -> activity.mMusicSelector.isAdded());
        if (songs > 0) {
            Idle.rows(activity.mMusicSelector, songs);
        }
    }

    /**
     * Adapter items are Cursor rows; getColumnIndexOrThrow throws if the list's cursor lacks the
     * column.
     */
    private static List<String> column(ListFragment list, String column) {
        List<String> values = new ArrayList<>();
        ListAdapter adapter = list.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor row = (Cursor) adapter.getItem(i);
            values.add(row.getString(row.getColumnIndexOrThrow(column)));
        }
        return values;
    }

    /**
     * The list reloads on a background thread, so this polls until the titles match, failing after
     * Idle's time limit.
     */
    private void awaitSongs(List<String> titles) throws Exception {
        Idle.until(() -> column(activity.mMusicSelector, "title").equals(titles));
    }

    private static void tap(ListFragment list, int position) {
        // Clicks the row's child view at the same index, which only matches the row while the list
        // is scrolled to the top.
        ListView view = list.getListView();
        view.performItemClick(view.getChildAt(position), position,
                view.getItemIdAtPosition(position));
        Idle.main();
    }

    private void click(View parent, int id) {
        parent.findViewById(id).performClick();
        Idle.main();
    }

    private PopupWindow popup() {
        return shadowOf(activity.getApplication()).getLatestPopupWindow();
    }

    private static int frameColour(Drawable frame) {
        // Throws ClassCastException unless the frame's current drawable is a GradientDrawable.
        return ((GradientDrawable) frame.getCurrent()).getColor().getDefaultColor();
    }

    /** The colour the button's frame takes when the button is disabled. */
    private static int disabledFrameColour(View button) {
        // A new drawable from the constant state keeps setState from changing the button's own
        // frame. An empty state set has no enabled state, so the copy takes its disabled look.
        Drawable frame = button.getBackground().getConstantState().newDrawable();
        frame.setState(new int[0]);
        return frameColour(frame);
    }

    private boolean played(int sound) {
        return shadowOf(activity.mSoundPool).wasResourcePlayed(sound);
    }

    private boolean selectorsShown() {
        FragmentManager fragments = activity.getFragmentManager();
        // The song and category selectors must come and go together, along with both layouts; a
        // half-shown state fails here.
        boolean shown = fragments.findFragmentByTag("TMS") != null;
        assertEquals(shown, fragments.findFragmentByTag("TCS") != null);
        assertEquals(shown ? View.VISIBLE : View.GONE,
                activity.findViewById(R.id.selector_overall_layout).getVisibility());
        assertEquals(shown ? View.VISIBLE : View.GONE,
                activity.findViewById(R.id.listview_layout).getVisibility());
        return shown;
    }

    @Test
    public void addShowsEverySongByTitleAndRemoveTakesAwayTheSelectorsWithTheSecondList()
            throws Exception {
        start(true);
        assertTrue(selectorsShown());
        assertEquals(BY_TITLE, column(activity.mMusicSelector, "title"));
        assertEquals("Ken Mori", column(activity.mMusicSelector, "artist").get(0));

        // Opens the playlist list, so removal has a second list to take away too.
        click(activity.getWindow().getDecorView(), R.id.btn_playlists);
        Idle.rows(activity.mPlaylistSelector, 1);
        assertTrue(MainActivity.removeMusicSelector());
        Idle.main();
        assertFalse(selectorsShown());
        assertNull(activity.getFragmentManager().findFragmentByTag("TPS"));
        assertEquals(View.GONE, activity.findViewById(R.id.listview2_layout).getVisibility());

        // Calls queued back to back, before the main thread runs either.
        assertTrue(MainActivity.addMusicSelector());
        // Two queued adds still give one selector with one copy of each row.
        assertTrue(MainActivity.addMusicSelector());
        Idle.rows(activity.mMusicSelector, BY_TITLE.size());
        assertTrue(selectorsShown());
        assertTrue(MainActivity.removeMusicSelector());
        // A remove followed at once by an add ends with the selector shown again.
        assertTrue(MainActivity.addMusicSelector());
        Idle.rows(activity.mMusicSelector, BY_TITLE.size());
        assertTrue(selectorsShown());
    }

    @Test
    public void eachCategoryListsItsEntriesAndAnEntryFiltersTheSongs() throws Exception {
        start(true);
        View screen = activity.getWindow().getDecorView();

        click(screen, R.id.btn_albums);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listview2_layout).getVisibility());
        // Two albums from the songs file; choosing a category plays kettei_a.
        Idle.rows(activity.mAlbumSelector, 2);
        assertEquals(asList("First Steps", "Night Drive"), column(activity.mAlbumSelector, "album"));
        assertTrue(played(R.raw.kettei_a));
        // Index 1 is "Night Drive", whose songs are these two.
        tap(activity.mAlbumSelector, 1);
        awaitSongs(asList("Afterglow", "Clockwork"));

        click(screen, R.id.btn_artists);
        assertNull(activity.getFragmentManager().findFragmentByTag("TAS"));
        Idle.rows(activity.mArtistSelector, 2);
        assertEquals(asList("Aoi Sato", "Ken Mori"), column(activity.mArtistSelector, "artist"));
        // The first artist by name, whose songs are these two.
        tap(activity.mArtistSelector, 0);
        awaitSongs(asList("Blue River", "Morning Light"));

        click(screen, R.id.btn_playlists);
        Idle.rows(activity.mPlaylistSelector, 1);
        assertEquals(asList("Favourites"), column(activity.mPlaylistSelector, "name"));
        tap(activity.mPlaylistSelector, 0);
        // Only the songs added to "Favourites" in the file remain.
        awaitSongs(asList("Clockwork", "Morning Light"));

        // Back to all songs by title; the playlist list and second layout go away.
        click(screen, R.id.btn_songs);
        awaitSongs(BY_TITLE);
        assertNull(activity.getFragmentManager().findFragmentByTag("TPS"));
        assertEquals(View.GONE, activity.findViewById(R.id.listview2_layout).getVisibility());
    }

    @Test
    public void aSortOrderReordersTheSongsAndShowsOnTheSortButtonWhileCancelChangesNothing()
            throws Exception {
        start(true);
        ImageButton sort = activity.findViewById(R.id.btn_sort_order);
        // The sort button starts with the by-title icon.
        assertEquals(R.drawable.btn_main_sort_title,
                shadowOf(sort.getDrawable()).getCreatedFromResId());

        sort.performClick();
        PopupWindow menu = popup();
        assertTrue(menu.isShowing());
        // Choosing an order closes the menu, reloads the list and changes the button's icon.
        click(menu.getContentView(), R.id.btnSortDateAdded);
        assertFalse(menu.isShowing());
        awaitSongs(asList("Morning Light", "Blue River", "Clockwork", "Afterglow"));
        assertEquals(R.drawable.btn_main_sort_dateadded,
                shadowOf(sort.getDrawable()).getCreatedFromResId());

        // The dismissed menu's view is clicked again without reopening it, and the choice still
        // applies.
        click(menu.getContentView(), R.id.btnSortFilename);
        awaitSongs(asList("Afterglow", "Blue River", "Clockwork", "Morning Light"));

        sort.performClick();
        // Cancel closes the menu with the cancel sound and keeps the current icon and order.
        click(menu.getContentView(), R.id.btnSortCancel);
        assertFalse(menu.isShowing());
        assertTrue(played(R.raw.cancel));
        Idle.main();
        assertEquals(R.drawable.btn_main_sort_filename,
                shadowOf(sort.getDrawable()).getCreatedFromResId());
        assertEquals(BY_TITLE, column(activity.mMusicSelector, "title"));
    }

    @Test
    public void aTappedSongOpensTheSelectMenuWhoseButtonsCloseTheSelectionWithTheirSound()
            throws Exception {
        start(true);
        // Each row holds a button id, the sound that button must play and the number the engine
        // must be told.
        int[][] buttons = {
            {R.id.btnOK, R.raw.kettei_a, 0}, {R.id.btnCancel, R.raw.cancel, 1},
            {R.id.btnReset, R.raw.back, 2}
        };
        for (int[] button : buttons) {
            activity.engine.clear();
            tap(activity.mMusicSelector, 0);
            // While a song is chosen, the songs button, the sort button and the list are all
            // disabled.
            assertFalse(activity.findViewById(R.id.btn_songs).isEnabled());
            assertFalse(activity.findViewById(R.id.btn_sort_order).isEnabled());
            assertFalse(activity.mMusicSelector.getListView().isEnabled());

            // The engine opens the menu, which shows the chosen song's title and artist.
            assertTrue(MainActivity.showSelectMenu());
            Idle.main();
            PopupWindow menu = popup();
            assertTrue(menu.isShowing());
            TextView title = menu.getContentView().findViewById(R.id.txtSong);
            TextView artist = menu.getContentView().findViewById(R.id.txtArtist);
            assertEquals("Afterglow", title.getText().toString());
            assertEquals("Ken Mori", artist.getText().toString());

            shadowOf(activity.mSoundPool).clearPlayed();
            click(menu.getContentView(), button[0]);
            assertFalse(menu.isShowing());
            assertFalse(selectorsShown());
            assertTrue(activity.findViewById(R.id.btn_songs).isEnabled());
            assertEquals(1.0f, shadowOf(activity.mSoundPool)
                    .getResourcePlaybacks(button[1]).get(0).leftVolume, 0.0f);
            // Reset clears the song text; OK and Cancel keep it.
            assertEquals(button[0] == R.id.btnReset ? "" : "Afterglow", title.getText().toString());
            assertEquals(asList("select " + button[2]), activity.engine);
            // The selector closed, so it is reopened for the next button.
            openSelection(BY_TITLE.size());
        }
    }

    @Test
    public void anEmptyLibraryShowsTheNoMusicPopupWhoseOkClosesTheSelection() throws Exception {
        start(false);
        // The no-music popup opens once the empty load finishes, so this waits for it.
        Idle.until(() -> popup() != null && popup().isShowing());
        PopupWindow noMusic = popup();
        assertNotNull(noMusic.getContentView().findViewById(R.id.txtNoMusic));
        click(noMusic.getContentView(), R.id.btnNoMusicOK);
        assertFalse(noMusic.isShowing());
        // Its OK tells the engine 1, closes the selection and plays kettei_a.
        assertEquals(asList("select 1"), activity.engine);
        assertFalse(selectorsShown());
        assertTrue(played(R.raw.kettei_a));
    }

    @Test
    public void notAbleToPlayCancelsOrResetsTheChosenSong() throws Exception {
        start(true);
        tap(activity.mMusicSelector, 1);
        MainActivity.showSelectMenu();
        Idle.main();
        PopupWindow select = popup();
        // Dismissing the menu leaves its views, which keep the chosen song's text.
        select.dismiss();
        TextView title = select.getContentView().findViewById(R.id.txtSong);
        assertEquals("Blue River", title.getText().toString());

        assertTrue(MainActivity.showNotAbleToPlay());
        Idle.main();
        PopupWindow notAble = popup();
        assertTrue(notAble.isShowing());
        View cancel = notAble.getContentView().findViewById(R.id.btnNotAbleToPlayCancel);
        // Cancel's frame is not in the disabled colour, while OK's is.
        assertNotEquals(disabledFrameColour(cancel), frameColour(cancel.getBackground()));
        assertEquals(disabledFrameColour(cancel), frameColour(
                notAble.getContentView().findViewById(R.id.btnNotAbleToPlayOK).getBackground()));
        click(notAble.getContentView(), R.id.btnNotAbleToPlayCancel);
        assertFalse(notAble.isShowing());
        // Cancel tells the engine 1, closes the selection and keeps the song's text.
        assertEquals(asList("select 1"), activity.engine);
        assertFalse(selectorsShown());
        assertTrue(played(R.raw.cancel));
        assertEquals("Blue River", title.getText().toString());

        openSelection(BY_TITLE.size());
        tap(activity.mMusicSelector, 1);
        MainActivity.showSelectMenu();
        Idle.main();
        select = popup();
        select.dismiss();
        title = select.getContentView().findViewById(R.id.txtSong);
        TextView artist = select.getContentView().findViewById(R.id.txtArtist);
        MainActivity.showNotAbleToPlay();
        Idle.main();
        click(popup().getContentView(), R.id.btnNotAbleToPlayReset);
        // Reset tells the engine 2 and clears both the title and the artist.
        assertEquals(asList("select 1", "select 2"), activity.engine);
        assertEquals("", title.getText().toString());
        assertEquals("", artist.getText().toString());
        assertFalse(selectorsShown());
        assertTrue(played(R.raw.back));
    }

    @Test
    public void musicDbGivesTheLoadedSongsByClampedRangeAndPathsByPosition() throws Exception {
        start(true);
        MusicDB db = MusicDB.getInstance();
        // The arguments are start and count: (-2, 5) ends at 3 and clamps the start to 0, giving
        // rows 0–2. (2, 10) is cut to rows 2–3, and (6, 2) starts past the end and gives none.
        MusicDB.MusicMetaData[] first = db.makeEntireContentData(-2, 5);
        assertEquals(3, first.length);
        assertEquals("Afterglow", first[0].title);
        assertEquals("Ken Mori", first[0].artist);
        assertEquals("Night Drive", first[0].album);
        // The first title by name was the fourth line of the file, so its date_added is 1000 + 4.
        assertEquals(1004, first[0].date_added);
        assertEquals("Clockwork", first[2].title);
        MusicDB.MusicMetaData[] last = db.makeEntireContentData(2, 10);
        assertEquals(2, last.length);
        assertEquals("Morning Light", last[1].title);
        assertEquals(0, db.makeEntireContentData(6, 2).length);
        assertEquals("/sdcard/Music/blue_river.mp3", db.getEntireContentPath(1));
        // Position 4 is past the four songs, so the path is null.
        assertNull(db.getEntireContentPath(4));

        Cursor members = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri(
                "external", 1), MusicDB.projContent, null, null, null);
        // Members of playlist 1 are put in slot 2; slots holding no cursor give null for paths and
        // data.
        db.swapPlaylistContentCursor(2, members);
        assertNull(db.getPlaylistContentPath(0, 0));
        assertNull(db.makePlaylistContentData(1, 0, 2));
        assertEquals("/sdcard/Music/morning_light.mp3", db.getPlaylistContentPath(2, 0));
        // Members come in the order of the playlist cursor, not by title.
        assertEquals("Clockwork", db.makePlaylistContentData(2, 0, 5)[1].title);
        assertNull(db.makePlaylistContentData(3, 0, 1));
        db.setPlaylistID(3, 7);
        // Setting an id at index 3 makes the count 4.
        assertEquals(4, db.getPlaylistCount());
        // The cursor is swapped out before it is closed, so the database holds no closed cursor.
        db.swapPlaylistContentCursor(2, null);
        members.close();
    }

    @Test
    public void aPressedButtonDarkensUntilReleasedAndFocusLostToAPopupIsIgnored()
            throws Exception {
        start(true);
        ImageButton songs = activity.findViewById(R.id.btn_songs);
        songs.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // A press darkens the button with a colour filter; release removes it.
        assertNotNull(songs.getColorFilter());
        songs.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertNull(songs.getColorFilter());

        final List<Boolean> told = new ArrayList<>();
        GLES2Application app = activity.app;
        // Replaces the engine wrapper, so focus reports can be recorded here.
        activity.app = new GLES2Application() {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                told.add(hasFocus);
            }
        };
        activity.onWindowFocusChanged(false);
        assertEquals(asList(false), told);

        activity.findViewById(R.id.btn_sort_order).performClick();
        Idle.main();
        View menu = popup().getContentView();
        // Giving the sort popup window focus reports true to the engine.
        menu.getViewRootImpl().windowFocusChanged(true);
        Idle.main();
        assertTrue(menu.hasWindowFocus());
        assertEquals(asList(false, true), told);
        // Losing focus to the popup is not reported, so the list stays false, true.
        activity.onWindowFocusChanged(false);
        assertEquals(asList(false, true), told);
        // The real wrapper goes back, so teardown reaches the engine as usual.
        activity.app = app;
    }
}
