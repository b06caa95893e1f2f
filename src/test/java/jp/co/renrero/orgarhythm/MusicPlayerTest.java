/*
 * Checks MusicPlayer against Robolectric's ShadowMediaPlayer. A 60-second song is registered and
 * played, and time passes by advancing the main looper clock. getPlayMillis must follow play,
 * pause, seek, clamping and looping, and the error paths must behave as set. A plain error stops
 * the player; a server death replaces the MediaPlayer.
 */
package jp.co.renrero.orgarhythm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    private static final String SONG = "/sdcard/Music/clockwork.mp3";

    private static void play(int millis) {
        // Advances the looper clock, which is also the clock the shadow player uses for its
        // position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static MusicPlayer playing() {
        // Without this media info the shadow player would have no duration for the path and could
        // not prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        MusicPlayer player = new MusicPlayer();
        player.setVolume(0.5f, 0.25f);
        player.setDataSource(SONG);
        // Right after setDataSource the player is only requested; running the looper finishes
        // preparation and starts playback.
        assertTrue(player.isRequested());
        Idle.main();
        return player;
    }

    @Test
    public void aSongPreparesThenPlaysKeepingItsTimeThroughPauseSeekAndLoop() {
        MusicPlayer player = playing();
        assertTrue(player.isPlaying());
        assertEquals(0.5f, shadowOf(player.mPlayer).getLeftVolume(), 0.0f);
        assertEquals(0.25f, shadowOf(player.mPlayer).getRightVolume(), 0.0f);
        assertEquals(60000, player.getDuration());
        play(1000);
        assertEquals(1000, player.getPlayMillis());

        player.pause();
        // Time passing while paused adds nothing: 1000 stays 1000.
        play(500);
        assertEquals(1000, player.getPlayMillis());
        player.start();
        play(200);
        assertEquals(1200, player.getPlayMillis());

        player.seekTo(5000);
        // The seek shows at once, before the looper runs the seek completion.
        assertEquals(5000, player.getPlayMillis());
        Idle.main();
        play(100);
        assertEquals(5100, player.getPlayMillis());

        player.pause();
        // A negative seek clamps to 0.
        player.seekTo(-20);
        Idle.main();
        assertEquals(0, player.getPlayMillis());
        player.start();
        play(300);
        assertEquals(300, player.getPlayMillis());

        // Completion restarts from 0, so 50 ms later the position is 50 and the player is still
        // playing.
        shadowOf(player.mPlayer).invokeCompletionListener();
        Idle.main();
        play(50);
        assertTrue(player.isPlaying());
        assertEquals(50, player.getPlayMillis());
        player.release();
    }

    @Test
    public void anErrorStopsThePlayerAndAServerDeathGivesANewOne() {
        MusicPlayer player = playing();
        // After a plain error the player stops and reports position 0.
        shadowOf(player.mPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(player.isError());
        assertFalse(player.isPlaying());
        assertEquals(0, player.getPlayMillis());

        player.setDataSource(SONG);
        Idle.main();
        assertTrue(player.isPlaying());
        MediaPlayer died = player.mPlayer;
        // A server death releases the dead player, which ends in the END state, and puts a new one
        // in its place with nothing to do.
        shadowOf(died).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertNotSame(died, player.mPlayer);
        assertTrue(player.isNoOp());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(died).getState());
        player.release();
    }
}
