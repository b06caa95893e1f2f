/*
 * Drives one MediaPlayer through a small mode machine and keeps its own play clock. setDataSource
 * resets the player and prepares it asynchronously (MODE_REQ), and onPrepared starts playback at
 * once and moves to MODE_OP; most other calls act only in MODE_OP. The reported position comes
 * from uptime and nanoTime bases shifted by pause and seek, not from the player. pause, start,
 * seekTo and onSeekComplete keep those bases consistent. The object listens to its own player's
 * callbacks, ignores events from any other player, loops a finished track, and on error either
 * rebuilds the player or parks it in MODE_ERR.
 */
package jp.co.renrero.orgarhythm;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class MusicPlayer implements MediaPlayer.OnPreparedListener,
									MediaPlayer.OnSeekCompleteListener,
									MediaPlayer.OnCompletionListener,
									MediaPlayer.OnErrorListener {

	/**
	 * NO_OP after creation or reset, REQ while a prepare is pending, ERR after an error other than
	 * server death, OP once onPrepared has started playback.
	 */
	private static final int MODE_NO_OP = 0;
	private static final int MODE_REQ = 1;
	private static final int MODE_ERR = 2;
	private static final int MODE_OP = 3;
	MediaPlayer mPlayer;
	int mMode;
	/**
	 * True from pause until start; while set, the clock reports the frozen value saved at pause.
	 */
	boolean mbPause;
	/**
	 * True from seekTo until onSeekComplete, and it outranks mbPause in getPlayMillis and
	 * getPlayNanos.
	 */
	boolean mbSeek;
	private int mSeekSetMillis;
	/**
	 * Uptime at which position 0 would have played, so the elapsed time is now minus this base.
	 */
	private long mPlayStartMillis;
	private long mPlayStartNanos;
	private int mPlayMillisAtPause;
	private long mPlayNanosAtPause;
	/**
	 * Stored so that onPrepared can apply them to each newly prepared source.
	 */
	private float mVolumeRight;
	private float mVolumeLeft;
	
	MusicPlayer() {
		createNewMediaPlayer();
		mVolumeRight = 1.0f;
		mVolumeLeft = 1.0f;
	}
	
	/**
	 * If anything throws, the mode stays NO_OP from stopAndReset, so isRequested stays false and
	 * no playback follows.
	 */
	public void setDataSource(String path) {
		Log.d("yos_test", "setDataSource");
		
		if (mPlayer == null) {
			Log.d("yos_test", "setDataSource: player not exist.");
			return;
		}

		stopAndReset();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		try {
			mPlayer.setDataSource( path );
			Log.d("yos_test", "prepareAsync");
			// The outcome arrives later in onPrepared or onError; the mode becomes REQ only if
			// this call returns normally.
			mPlayer.prepareAsync();
			mMode = MODE_REQ;
			
		} catch (IOException e) {
			Log.d("yos_test", "setDataSource: IOException");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			Log.d("yos_test", "setDataSource: IllegalArgumentException");
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Log.d("yos_test", "setDataSource: IllegalStateException");
			e.printStackTrace();
		} catch (Exception e) {
			Log.d("yos_test", "setDataSource: Exception");
			e.printStackTrace();
		} catch (Error e) {
			Log.d("yos_test", "setDataSource: Error");
			e.printStackTrace();
		}
	}
	
	public boolean isPlaying() {
		boolean bPlay = false;
		if (isOperable()) {
			try {
				bPlay = mPlayer.isPlaying();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		return bPlay;
	}
	
	public void pause() {
		Log.d("yos_test", "pause");
		if (isPlaying()) {
			Log.d("yos_test", "pause: player playing");
			try {
				// Captured while the player still plays and mbPause is still false, so the
				// running-clock branch computes the elapsed time.
				mPlayMillisAtPause = getPlayMillis();
				mPlayNanosAtPause = getPlayNanos();
				mPlayer.pause();
				mbPause = true;
				Log.d("yos_test", "pause: mPlayMillisAtPause " + mPlayMillisAtPause);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Resume arithmetic: paused at 5000 ms and resumed at uptime 20000 gives base 15000, so
	 * getPlayMillis reads 5000 right away; without a prior pause the bases are left alone.
	 */
	public void start() {
		if (isOperable()) {
			Log.d("yos_test", "start");
			try {
				mPlayer.start();
				if (mbPause) {
					long now = SystemClock.uptimeMillis();
					mPlayStartMillis = now - mPlayMillisAtPause;
					Log.d("yos_test", "start: mPlayMillisAtPause: " + mPlayMillisAtPause + ", mPlayStartMillis: " + mPlayStartMillis);
					
					long now_nano = System.nanoTime();
					mPlayStartNanos = now_nano - mPlayNanosAtPause;
					Log.d("yos_test", "start: mPlayStartNanos: " + mPlayStartNanos);
				}
				mPlayMillisAtPause = 0;
				mPlayNanosAtPause = 0;
				mbPause = false;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The player is stopped only when it is playing, then always reset to idle, with the mode and
	 * counters cleared.
	 */
	public void stopAndReset() {
		Log.d("yos_test", "stopAndReset");

		if (mPlayer == null) {
			Log.d("yos_test", "stopAndReset: player not exist.");
			return;
		}

		if (isPlaying()) {
			mPlayer.stop();
		}
		mPlayer.reset();
		mMode = MODE_NO_OP;
		
		clearCounters();
	}
	
	/**
	 * The values are always stored, and applied at once only in REQ or OP; otherwise onPrepared
	 * applies them later.
	 */
	public void setVolume(float leftVolume, float rightVolume) {
		mVolumeLeft = leftVolume;
		mVolumeRight = rightVolume;
		
		if (!isNoOp() && !isError()) {
			mPlayer.setVolume(leftVolume, rightVolume);
		}
	}
	
	/**
	 * A negative msec is clamped to 0, and until onSeekComplete both clocks report the seek
	 * target.
	 */
	public void seekTo(int msec) {
		if (isOperable()) {
			final int seekSetMillis = ((msec >= 0) ? msec : 0);
			
			// seek to msec
			mPlayer.seekTo(seekSetMillis);
			mbSeek = true;
			mSeekSetMillis = seekSetMillis;
			
			// if pause mode then set mPlayMillisAtPause
			if (mbPause) {
				mPlayMillisAtPause = seekSetMillis;
				mPlayNanosAtPause = TimeUnit.MILLISECONDS.toNanos(seekSetMillis);
				Log.d("yos_test", "seekTo: pause: mPlayMillisAtPause " + mPlayMillisAtPause);
			}
			
			Log.d("yos_test", "seekTo: " + seekSetMillis);
		}
	}
	
	public int getCurrentPosition() {
		int pos = 0;
		
		if (isOperable()) {
			pos = mPlayer.getCurrentPosition();
		}
		
		Log.d("yos_test", "getCurrentPosition: " + pos);
		return pos;
	}

	/**
	 * Precedence is pending seek, then pause, then live playback; outside MODE_OP, or when stopped
	 * and not paused, it returns 0.
	 */
	public int getPlayMillis() {
		int ret = 0;
		
		if (isOperable()) {
			if (mbSeek) {
				// seek action didn't complete.
				ret = mSeekSetMillis;
				
			} else if(mbPause) {
				// pause mode
				ret = mPlayMillisAtPause;
				
			} else if (isPlaying()) {
				long now = SystemClock.uptimeMillis();
				ret = (int)(now - mPlayStartMillis);
			}
		}
		
		return ret;
	}
	
	/**
	 * Mirrors getPlayMillis in nanoseconds, so both clocks agree on the seek and pause cases.
	 */
	public long getPlayNanos() {
		long ret = 0;
		
		if (isOperable()) {
			if (mbSeek) {
				// seek action didn't complete.
				ret = TimeUnit.MILLISECONDS.toNanos(mSeekSetMillis);
				
			} else if(mbPause) {
				// pause mode
				ret = mPlayNanosAtPause;
				
			} else if (isPlaying()) {
				long now = System.nanoTime();
				ret = now - mPlayStartNanos;
			}
		}
		
		return ret;
	}
	
	public int getDuration() {
		int ret = 0;
				
		if (isOperable()) {
			ret = mPlayer.getDuration();
		}
		
		return ret;
	}
	
	public boolean isRequested() {
		return ((mPlayer != null) && (mMode == MODE_REQ));
	}
	
	public boolean isError() {
		return ((mPlayer != null) && (mMode == MODE_ERR));
	}
	
	/**
	 * True when no player exists as well as in MODE_NO_OP, so setVolume skips a released player.
	 */
	public boolean isNoOp() {
		return !((mPlayer != null) && (mMode != MODE_NO_OP));
	}
	
	public boolean isOperable() {
		boolean bRet = ((mPlayer != null) && (MODE_OP == mMode));
		if (!bRet) {
			Log.d("yos_test", "isOperable: " + bRet);
		}
		return bRet;
	}
	
	/**
	 * Afterwards every mode check fails except isNoOp; only createNewMediaPlayer makes the object
	 * usable again.
	 */
	public void release() {
		Log.d("yos_test", "release MediaPlayer");
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
			mMode = MODE_NO_OP;
			
			mbPause = false;
			mbSeek = false;
		}
	}
	
	/**
	 * Registers this object for all four callbacks, and the callbacks compare against mPlayer so
	 * that events from a released player are ignored.
	 */
	protected void createNewMediaPlayer() {
		Log.d("yos_test", "createNewMediaPlayer");
		if (mPlayer != null) {
			Log.d("yos_test", "release old MediaPlayer");
			release();	// release old MediaPlayer
		}
		
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnSeekCompleteListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
				
		clearCounters();
		mMode = MODE_NO_OP;
		mbPause = false;
		mbSeek = false;
	}
	
	protected void clearCounters() {
		mSeekSetMillis = 0;
		mPlayStartMillis = 0;
		mPlayStartNanos = 0;
		
		mPlayMillisAtPause = 0;
		mPlayNanosAtPause = 0;
	}
	
	/**
	 * Counters are cleared before the base is taken, so the clock restarts at 0 for each new
	 * source; if start throws, the mode stays REQ.
	 */
	@Override
	public void onPrepared(MediaPlayer thisMP) {
		Log.d("yos_test", "onPrepared");
		if (thisMP == mPlayer) {
			clearCounters();
			// now start playing music
			mPlayer.setLooping( false );
			mPlayer.setVolume(mVolumeLeft, mVolumeRight);
			
			try {
				mPlayer.start();
				mPlayStartMillis = SystemClock.uptimeMillis();
				mPlayStartNanos = System.nanoTime();
				mMode = MODE_OP;
				mbPause = false;
				mbSeek = false;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onSeekComplete(MediaPlayer thisMP) {
		Log.d("yos_test", "onSeekComplete");
		if( thisMP == mPlayer ) {
			Log.d("yos_test", "onSeekComplete: pause: mSeekSetMillis " + mSeekSetMillis);
			if (mbPause) {
				mPlayMillisAtPause = mSeekSetMillis;
				mPlayNanosAtPause = TimeUnit.MILLISECONDS.toNanos(mSeekSetMillis);
				
			} else if (isPlaying()) {
				long now = SystemClock.uptimeMillis();
				mPlayStartMillis = now - mSeekSetMillis;
				
				long now_nano = System.nanoTime();
				mPlayStartNanos = now_nano - TimeUnit.MILLISECONDS.toNanos(mSeekSetMillis);
			}
			mSeekSetMillis = 0;
			mbSeek = false;
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer thisMP) {
		Log.d("yos_test", "onCompletion");
		if( thisMP == mPlayer ) {
			seekTo(0);
			start();
		}
	}
	
	@Override
	public boolean onError(MediaPlayer thisMP, int what, int extra) {
		Log.d("yos_test", "onError");
		boolean bRet = false;
		if( thisMP == mPlayer ) {
			bRet = true;
			
			switch (what) {
			  case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				Log.d("yos_test", "MEDIA_ERROR_SERVER_DIED");
				createNewMediaPlayer();
				break;
			  default:
				Log.d("yos_test", "MEDIA_ERROR what: " + what + ", extra: " + extra);
				mPlayer.reset();
				clearCounters();
				mMode = MODE_ERR;
				mbPause = false;
				mbSeek = false;
				break;
			}
		} else {
			bRet = false;
		}
		return bRet;
	}
}
