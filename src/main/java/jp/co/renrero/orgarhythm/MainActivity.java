/*
 * Hosts a native game inside an activity: it loads the native libraries, creates a
 * GLES2Application and forwards every lifecycle call to it. It also lays a fragment-based music
 * selection UI, a looping loading animation and sound effects over that surface. Static methods
 * with no activity reference post Runnables through the static Handler, so they only take effect
 * between onCreate, which builds the Handler, the Runnables and the views, and onDestroy, which
 * nulls them. Before onCreate and after onDestroy they return false or do nothing. The static
 * fields are the state these static methods and the instance methods share.
 */
package jp.co.renrero.orgarhythm;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvaren.framework.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

import pa.graphics.GLES2Application;
import pa.io.Gesture;

public class MainActivity extends BaseActivity {
	static {
	    // This call sits outside the try, so if this library fails to load, the error escapes the
	    // static initialiser and the class cannot be used at all.
	    System.loadLibrary("openal"); /* 先にopenalをロードしておく */
	    try {
	    	// A failure here is only printed and the class still loads; any native method declared
	    	// below would then throw UnsatisfiedLinkError when it is called.
	    	System.loadLibrary("main1");
	      } catch(UnsatisfiedLinkError e) {
	          System.out.println(e.getMessage());
	      }
	  }
	  /**
	   * Null until onCreate; every lifecycle override after onCreate dereferences it without a
	   * check.
	   */
	  protected GLES2Application app=null;
    
	  AlbumSelector mAlbumSelector;
	  PlaylistSelector mPlaylistSelector;
	  ArtistSelector mArtistSelector;
	  
	  /**
	   * Records which secondary list is showing. The reload methods use it to skip a switch to the
	   * mode already shown, and setEnabledMusicUI uses it to pick which list to toggle.
	   */
	  private int mMusicListMode;
	  CategorySelector mCategorySelector; 
	  MusicSelector mMusicSelector;
	  
	  /**
	   * These views are static so the static methods can reach them from posted Runnables;
	   * onDestroy nulls them, so a Runnable that runs later finds null and skips its work.
	   */
	  static ViewGroup mLoadingLayout;
	  static ImageView mLoadingIcon;
	  static ImageView mLoadingEffect;
	  
	  static ViewGroup mTextDifLayout;
	  static TextView mTextDifTitle;
	  static TextView mTextDifArtist;
	  
	  /**
	   * Sets the length of mGoToGooglePlay and the exclusive upper bound that goToGooglePlay
	   * checks data_no against.
	   */
	  private static final int DLC_STAGE_DATA_MAX = 3;
	  
	  private static final int MUSIC_LIST_MODE_INIT = 0;
	  private static final int MUSIC_LIST_MODE_ENTIRE_SONGS = 1;
	  private static final int MUSIC_LIST_MODE_PLAYLISTS = 2;
	  private static final int MUSIC_LIST_MODE_ALBUMS = 3;	
	  private static final int MUSIC_LIST_MODE_ARTISTS = 4;	
	  
	  /**
	   * Fragments are looked up by these tags, which makes every add conditional on the tag being
	   * absent and every remove a no-op when it is absent.
	   */
	  private static final String TAG_MUSIC_SELECTOR = "TMS";
	  private static final String TAG_CATEGORY_SELECTOR = "TCS";
	  
	  private static final String TAG_ALBUM_SELECTOR = "TAS";
	  private static final String TAG_PLAYLIST_SELECTOR = "TPS";
	  private static final String TAG_ARTIST_SELECTOR = "TRS";
	  
	  /**
	   * Volatile because onCreate and onDestroy write these while the static synchronized methods
	   * read them, possibly from other threads.
	   */
	  private static volatile Runnable mAddMusicSelector;
	  private static volatile Runnable mRemoveMusicSelector;
	  private static volatile Runnable mShowSelectMenu;
	  private static volatile Runnable mShowNotAbleToPlay;
	  
	  private static volatile Runnable[] mGoToGooglePlay;
	  private static volatile Handler mHandler;
	  
	  /**
	   * Set just before the store page is launched and read in onRestart to tell a return from the
	   * store apart from any other restart.
	   */
	  private static volatile boolean bCallGooglePlay = false;
	  
	  @Override
	  protected void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    
	    // かなりブラックな起動処理
	    try {
	      // Only ClassNotFoundException is caught and printed, so startup continues whether or not
	      // the class is found.
	      getClassLoader().loadClass("pa.io.APKFileHelper");
	    } catch (ClassNotFoundException e) {
	      e.printStackTrace();
	    }
	    // 通常通りGL2を生成
	    this.app = new GLES2Application();
	    // The surface view comes from m_Application, which the base activity provides, so
	    // super.onCreate must run first.
	    this.app.onCreate(this, m_Application.GetGraphicsHandler().GetSurfaceView(), "");
	    
	      ViewGroup rootViewGroup = (ViewGroup)findViewById(android.R.id.content);
	      LayoutInflater inflater = this.getLayoutInflater();
	      // Inflating with a root attaches the layout as children of the content view, beside what
	      // the content view already holds.
	      inflater.inflate(R.layout.main, rootViewGroup);
	      mMusicListMode = MUSIC_LIST_MODE_INIT;
	      Log.d("app_test", "create Selectors");
	      // Each selector is created once here; later fragment transactions add and remove these
	      // same instances rather than new ones.
	      mCategorySelector = new CategorySelector();
	      mMusicSelector = new MusicSelector();
	      mAlbumSelector = new AlbumSelector();
	      mPlaylistSelector = new PlaylistSelector();
	      mArtistSelector = new ArtistSelector();
	      // A Handler built with no arguments binds to the calling thread's looper; onCreate runs
	      // on the main thread, so every posted Runnable touches views on the UI thread.
	      mHandler = new Handler();
	      mAddMusicSelector = createAddMusicSelector();
	      mRemoveMusicSelector = createRemoveMusicSelector();
	      mShowSelectMenu = createShowSelectMenu();
	      mShowNotAbleToPlay = createShowNotAbleToPlay();
	      
	      // Each click listener forwards the chosen ID to mMusicSelector, which reloads its song
	      // list for that album, playlist or artist.
	      mAlbumSelector.setListItemClickListener(createAlbumSelectListner());
	      mPlaylistSelector.setListItemClickListener(createPlaylistSelectListner());
	      mArtistSelector.setListItemClickListener(createArtistSelectListner());
	      mSoundPool = new SoundPool(SOUND_POOL_STREAM_MAX,AudioManager.STREAM_MUSIC,0);
	      mSoundIsLoaded_Select = false;
	      mSoundIsLoaded_Cancel = false;
	      mSoundIsLoaded_Back = false;
	      // The listener is registered before any load call, so no completion is missed; only
	      // status 0 marks a sample as loaded.
	      mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
	          @Override
	          public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
	              if(status == 0){
	              	if (sampleId == mSoundID_Select) {
	              		mSoundIsLoaded_Select = true;
	              	} else if (sampleId == mSoundID_Cancel) {
	              		mSoundIsLoaded_Cancel = true;
	              	} else if (sampleId == mSoundID_Back) {
	              		mSoundIsLoaded_Back = true;
	              	}
	              }
	          }
	      });
	      // load returns an ID at once while decoding goes on in the background, so playback waits
	      // on the matching loaded flag.
	      mSoundID_Select = mSoundPool.load(this, R.raw.kettei_a, 1);
	      mSoundID_Cancel = mSoundPool.load(this, R.raw.cancel, 1);
	      mSoundID_Back = mSoundPool.load(this, R.raw.back, 1);
	      
	      mTextDifLayout = (ViewGroup)findViewById(R.id.txt_dif_song_layout);
	      mTextDifTitle = (TextView)findViewById(R.id.txt_dif_title);
	      mTextDifArtist = (TextView)findViewById(R.id.txt_dif_artist);
	      
	      inflater.inflate(R.layout.loading, rootViewGroup);
	      mLoadingLayout = (ViewGroup)findViewById(R.id.loadingLayout);
	      mLoadingIcon = (ImageView)findViewById(R.id.loadingIcon);
	      mLoadingEffect = (ImageView)findViewById(R.id.loadingEffect);
    	  mLoadingTimer = null;
    	  mLoadingTime = 0.0f;
	      // The Timer runs on its own non-daemon thread, ticking every 100 ms from the start; each
	      // tick only posts work to the Handler, so the views change on the UI thread.
	      mLoadingTimer = new Timer(false);
	      mLoadingTimer.schedule(new TimerTask() {
              @Override
              public void run() {
                  if (mHandler != null) {
                      mHandler.post(new Runnable() {
                          @Override
                          public void run() {
                              if (mLoadingIcon != null) {
                            	  // The phase grows by 0.05 per 100 ms tick, so a full cycle of
                            	  // 1.0 takes 20 ticks, which is two seconds; the loop wraps it
                            	  // back into the range 0 to 1.
                            	  mLoadingTime += 0.05f;
                            	  while (mLoadingTime > 1.0f) { 
                            		  mLoadingTime -= 1.0f; 
                            	  }
                            	  float alpha;
                            	  // The icon fades in over the phase range 0 to 0.417, holds fully
                            	  // opaque up to 0.583, then fades out by 1.0. For example, phase
                            	  // 0.2 gives 0.2 / 0.417, about 0.48, and phase 0.8 gives 1 -
                            	  // 0.217 / 0.417, also about 0.48.
                            	  if (mLoadingTime < 0.417f) {
                            		  alpha = mLoadingTime / 0.417f;
                            	  } else if (mLoadingTime > 0.583f) {
                            		  alpha = 1.0f - (mLoadingTime - 0.583f) / 0.417f;
                            	  } else {
                            		  alpha = 1.0f;
                            	  }
                            	  mLoadingIcon.setAlpha(alpha);
                            	  // The effect is invisible outside 0.25 to 0.583 and peaks at
                            	  // alpha 0.5 at phase 0.417. For example, phase 0.35 gives 0.1 *
                            	  // 0.5 / 0.167, about 0.30.
                            	  if (mLoadingTime < 0.25f || mLoadingTime > 0.583f) {
                            		  alpha = 0.0f;
                            	  } else if (mLoadingTime < 0.417f) {
                            		  // 0.0 to 0.5
                            		  alpha = (mLoadingTime - 0.25f) * 0.5f / 0.167f;
                            	  } else {
                            		  // 0.5 to 0.0
                            		  alpha = 0.5f * (1.0f - (mLoadingTime - 0.417f) / 0.16600001f);
                            	  }
                            	  mLoadingEffect.setAlpha(alpha);
                            	  float scale;
                            	  // The scale rises linearly from 1 to 2 while the effect is
                            	  // visible. Phase 0.4 gives 1 + 0.15 / 0.333, about 1.45, and
                            	  // after 0.583 the scale stays at 2 while the alpha is already 0.
                            	  if (mLoadingTime < 0.25f) {
                            		  scale = 1.0f;
                            	  } else if (mLoadingTime > 0.583f) {
                            		  scale = 2.0f;
                            	  } else {
                            		  // 1.0 to 2.0
                            		  scale = 1.0f + (mLoadingTime - 0.25f) / 0.333f;
                            	  }
                            	  mLoadingEffect.setScaleX(scale);
                            	  mLoadingEffect.setScaleY(scale);
                              }
                          }
                      });
                  }
              }
          }, 0, 100);
	      
	      // Builds one Runnable per data slot, with indices 0 to 2 matching data_no in
	      // goToGooglePlay.
	      mGoToGooglePlay = new Runnable[DLC_STAGE_DATA_MAX];
	      mGoToGooglePlay[0] = createGoToGooglePlay("data1");
	      mGoToGooglePlay[1] = createGoToGooglePlay("data2");
	      mGoToGooglePlay[2] = createGoToGooglePlay("data3");
	      
	      // The static flag outlives an activity instance within the same process, so it is reset
	      // for each new instance.
	      bCallGooglePlay = false;
	      
	    // Assigned last, so finishActivity can only reach an instance whose setup above has
	    // finished.
	    mMainActivity = this;
	  }

	  @Override
	  protected void onStart() {
	    super.onStart();
	    this.app.onStart();
	  }
	  
	  @Override
	  protected void onRestart() {
		  super.onRestart();
		  this.app.onRestart();
		  // The flag is cleared before the native call, so a later restart that did not come from
		  // the store does not report a return again.
		  if (bCallGooglePlay) {
			  Log.d("app_test", "return from GooglePlay");
			  bCallGooglePlay = false;
			  returnFromGooglePlayNative();
		  }
	  }
	  
	  @Override
	  protected void onResume() {
	    super.onResume();
	    this.app.onResume();
	  }
	  
	  @Override
	  public void onWindowFocusChanged(boolean hasFocus) {
		  // While the music selector reports a focused window, a loss of focus reaches neither the
		  // base class nor the GL app; a gain of focus is always forwarded.
		  if (!hasFocus && mMusicSelector != null && mMusicSelector.hasFocusedWindow()) {
			  // MusicSelector にフォーカスがある場合は hasFocus = false を無視する
		  } else {
			  super.onWindowFocusChanged(hasFocus);
			  this.app.onWindowFocusChanged(hasFocus);
			  if (mMusicSelector != null && mMusicSelector.hasFocusedWindow()) {
				  Log.d("app_test", "onWindowFocusChanged: focused in MusicSelector");
			  } else {
				  Log.d("app_test", "onWindowFocusChanged: not focused in MusicSelector");
			  }
		  }
	  }
	  
	  /**
	   * Child components report their focus changes here, and those changes go through the same
	   * filter as the activity's own.
	   */
	  public void onWindowFocusChangedFromChildren(boolean hasFocus) {
		  Log.d("app_test", "onWindowFocusChangedFromChildren = " + hasFocus);
		  this.onWindowFocusChanged(hasFocus);
	  }
	  
	  @Override
	  protected void onPause() {
	    super.onPause();
	    app.onPause();
        // Clears the gesture state on pause so touches still held when the activity left are not
        // carried into the next resume.
        Gesture.touchClear();
	  }
	  
	  @Override
	  protected void onStop() {
	    super.onStop();
	    this.app.onStop();
	  }
	  
	  @Override
	  public void onDestroy() {
		  // After onDestroy nulls the Handler and the Runnables, every static post method returns
		  // false and every setter posts nothing.
		  super.onDestroy();
		  this.app.onDestroy();
		  mCategorySelector = null;
		  mMusicSelector = null;
		  mAlbumSelector = null;
		  mPlaylistSelector = null;
		  mArtistSelector = null;
		  mAddMusicSelector = null;
		  mRemoveMusicSelector = null;
		  mShowSelectMenu = null;
		  mShowNotAbleToPlay = null;
		  mHandler = null;
          if (mSoundPool != null) {
        	  mSoundPool.release();
        	  mSoundPool = null;
        	  mSoundIsLoaded_Select = false;
        	  // Setting mSoundPool to null makes playSound skip from here on, even when a loaded
        	  // flag is still true.
        	  mSoundID_Select = 0;
          }
		  mLoadingLayout = null;
		  mLoadingIcon = null;
		  mLoadingEffect = null;
		  mTextDifLayout = null;
		  mTextDifTitle = null;
		  mTextDifArtist = null;
		  // Cancelling the timer stops further ticks; hideLoading may already have cancelled it
		  // and set it to null.
		  if (mLoadingTimer != null) { mLoadingTimer.cancel(); }
		  mLoadingTimer = null;
		  mGoToGooglePlay = null;
		  
		  mMainActivity = null;
		  Log.d("app_test", "onDestroy end");
	  }
	  
	  @Override
	  public boolean dispatchTouchEvent(MotionEvent ev) {
		  // Every touch goes to Gesture before normal view dispatch, whether or not a view
		  // consumes it afterwards.
		  Gesture.onTouchEvent(ev);
		  return super.dispatchTouchEvent(ev);
	  }
	  
	// 戻るキーはここで受け取り、ACTION_UP の時に onBackButtonPress を呼ぶ。
	  @Override
	    public boolean dispatchKeyEvent(KeyEvent event) {
		    // Both ACTION_DOWN and ACTION_UP return true, so the default back handling that would
		    // finish the activity never runs.
		    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
		    	if (event.getAction()==KeyEvent.ACTION_UP) { onBackButtonPress(); }
		    	return true;
		    }
		    return super.dispatchKeyEvent(event);
		}
	  
	  /**
	   * Set at the end of onCreate and cleared in onDestroy; finishActivity uses it to reach the
	   * activity from static code.
	   */
	  static MainActivity mMainActivity;
	  
	  /**
	   * Returns the result of Handler.post, or false when onCreate has not run yet or onDestroy
	   * has already cleared the fields; the same pattern holds in the three methods below.
	   */
	  public static synchronized boolean addMusicSelector() {
		  return mHandler != null && mAddMusicSelector != null ? mHandler.post(mAddMusicSelector) : false;
	  }
	  
	  public static synchronized boolean removeMusicSelector() {
		  return mHandler != null && mRemoveMusicSelector != null ? mHandler.post(mRemoveMusicSelector) : false;
	  }
	  
	  public static synchronized boolean showSelectMenu() {
		  return mHandler != null && mShowSelectMenu != null ? mHandler.post(mShowSelectMenu) : false;
	  }

	  public static synchronized boolean showNotAbleToPlay() {
		  return mHandler != null && mShowNotAbleToPlay != null ? mHandler.post(mShowNotAbleToPlay) : false;
	  }
	  
	  /**
	   * Wraps createSelectorsFunc so that a post from another thread runs the fragment transaction
	   * on the main thread.
	   */
	  public Runnable createAddMusicSelector() {
		  Runnable ret = new Runnable() {
			    @Override
			    public void run() {
						  createSelectorsFunc();
			    }
			  };
		  return ret;
	  }

	  /**
	   * Pending transactions run first, then each fragment is added only when no fragment with its
	   * tag exists, so repeated calls never add a second copy. The list mode is reset to all songs.
	   */
	  public synchronized void createSelectorsFunc() {
		  mMusicListMode = MUSIC_LIST_MODE_ENTIRE_SONGS;
		  FragmentManager frgMgr = getFragmentManager();
		  frgMgr.executePendingTransactions();
		  FragmentTransaction frgXct = frgMgr.beginTransaction();
		  if (frgMgr.findFragmentByTag(TAG_CATEGORY_SELECTOR) == null) {
			  Log.d("app_test", "add CategorySelector start");
			  frgXct.add(R.id.selector_overall_layout, mCategorySelector, TAG_CATEGORY_SELECTOR);
		  }
		  if (frgMgr.findFragmentByTag(TAG_MUSIC_SELECTOR) == null) {
			  Log.d("app_test", "add MusicSelector start");
			  frgXct.add(R.id.listview_layout, mMusicSelector, TAG_MUSIC_SELECTOR);
		  }
		  // commit only schedules the transaction; the fragments appear when the main thread
		  // executes it.
		  frgXct.commit();
		  Log.d("app_test", "add Selectors commit");
	  }
	  
	  public Runnable createRemoveMusicSelector() {
		  Runnable ret = new Runnable() {
			    @Override
			    public void run() {
						  removeSelectorsFunc();
			    }
			  };
		  return ret;
	  }
	  
	  /**
	   * Removes the category list, the music list and whichever secondary list is present, all in
	   * a single transaction. pushSelectButton calls this directly, and the posted Runnable calls
	   * it as well.
	   */
	  public synchronized void removeSelectorsFunc() {
		  FragmentManager frgMgr = getFragmentManager();
		  FragmentTransaction frgXct = frgMgr.beginTransaction();
		  Fragment frgCSel = frgMgr.findFragmentByTag(TAG_CATEGORY_SELECTOR);
		  if (frgCSel != null) {
			  Log.d("app_test", "remove CategorySelector start");
			  frgXct.remove(frgCSel);
		  }
		  Fragment frgMSel = frgMgr.findFragmentByTag(TAG_MUSIC_SELECTOR);
		  if (frgMSel != null) {
			  Log.d("app_test", "remove MusicSelector start");
			  frgXct.remove(frgMSel);
		  }
		  removeAlbumList(frgMgr, frgXct);
		  removePlaylistList(frgMgr, frgXct);
		  removeArtistList(frgMgr, frgXct);
		  frgXct.commit();
		  Log.d("app_test", "remove Selectors commit");
	  }

	  public Runnable createShowSelectMenu() {
		  Runnable ret = new Runnable() {
			    @Override
			    public void run() {
			      // The selector may already have been nulled by onDestroy by the time this posted
			      // Runnable runs.
			      if (mMusicSelector != null) {
			    	  mMusicSelector.showSelectMenu();
			      }
			    }
			  };
		  return ret;
	  }
	  
	  public Runnable createShowNotAbleToPlay() {
		  Runnable ret = new Runnable() {
			    @Override
			    public void run() {
			      if (mMusicSelector != null) {
			    	  mMusicSelector.showNotAbleToPlay();
			      }
			    }
			  };
		  return ret;
	  }
	  
	public AlbumSelector.OnListItemClickListener createAlbumSelectListner() {
		AlbumSelector.OnListItemClickListener ret = new AlbumSelector.OnListItemClickListener() {
			@Override
		    public void onListItemClick(long albumID) {
		      if (mMusicSelector != null) {
		    	  mMusicSelector.reloadAlbumSongs(albumID);
		      }
		    }
		};
		return ret;
	}
	
	public PlaylistSelector.OnListItemClickListener createPlaylistSelectListner() {
		PlaylistSelector.OnListItemClickListener ret = new PlaylistSelector.OnListItemClickListener() {
			@Override
		    public void onListItemClick(long playlistID) {
		      if (mMusicSelector != null) {
		    	  mMusicSelector.reloadPlaylistSongs(playlistID);
		      }
		    }
		};
		return ret;
	}
	
	public ArtistSelector.OnListItemClickListener createArtistSelectListner() {
		ArtistSelector.OnListItemClickListener ret = new ArtistSelector.OnListItemClickListener() {
			@Override
		    public void onListItemClick(long artistID) {
		      if (mMusicSelector != null) {
		    	  mMusicSelector.reloadArtistSongs(artistID);
		      }
		    }
		};
		return ret;
	}
	
	  /**
	   * Already showing all songs means there is nothing to do. Otherwise all three secondary
	   * lists are removed and the song list is refilled with every song, and the mode is recorded
	   * only after that work.
	   */
	  public void reloadEntireSongs() {
		  if (mMusicListMode == MUSIC_LIST_MODE_ENTIRE_SONGS) {return;}
		  FragmentManager frgMgr = getFragmentManager();
		  FragmentTransaction frgXct = frgMgr.beginTransaction();
		  removeAlbumList(frgMgr, frgXct);
		  removeArtistList(frgMgr, frgXct);
		  removePlaylistList(frgMgr, frgXct);
		  frgXct.commit();
		  Log.d("app_test", "remove Selectors commit");
		  mMusicSelector.clearListData();
		  mMusicSelector.reloadEntireSongs();
		  mMusicListMode = MUSIC_LIST_MODE_ENTIRE_SONGS;
	  }

	  /**
	   * Swaps the album and artist lists out and the playlist list in with a single commit. The
	   * song list is cleared and nothing here refills it; a playlist click reaches
	   * reloadPlaylistSongs through the listener set in onCreate.
	   */
	  public void reloadPlaylists() {
		  if (mMusicListMode == MUSIC_LIST_MODE_PLAYLISTS) {return;}
		  FragmentManager frgMgr = getFragmentManager();
		  FragmentTransaction frgXct = frgMgr.beginTransaction();
		  removeAlbumList(frgMgr, frgXct);
		  removeArtistList(frgMgr, frgXct);
		  addPlaylistList(frgMgr, frgXct);
		  frgXct.commit();
		  Log.d("app_test", "Selectors commit");
		  mMusicSelector.clearListData();
		  mMusicListMode = MUSIC_LIST_MODE_PLAYLISTS;
	  }

	  /**
	   * Calling this from the playlists mode, for example, removes the playlist list, finds no
	   * artist list to remove, and adds the album list.
	   */
	  public void reloadAlbums() {
		  if (mMusicListMode == MUSIC_LIST_MODE_ALBUMS) {return;}
		  FragmentManager frgMgr = getFragmentManager();
		  FragmentTransaction frgXct = frgMgr.beginTransaction();
		  removePlaylistList(frgMgr, frgXct);
		  removeArtistList(frgMgr, frgXct);
		  addAlbumList(frgMgr, frgXct);
		  frgXct.commit();
		  Log.d("app_test", "Selectors commit");
		  mMusicSelector.clearListData();
		  mMusicListMode = MUSIC_LIST_MODE_ALBUMS;
	  }

	  public void reloadArtists() {
		  if (mMusicListMode == MUSIC_LIST_MODE_ARTISTS) {return;}
		  FragmentManager frgMgr = getFragmentManager();
		  FragmentTransaction frgXct = frgMgr.beginTransaction();
		  removePlaylistList(frgMgr, frgXct);
		  removeAlbumList(frgMgr, frgXct);
		  addArtistList(frgMgr, frgXct);
		  frgXct.commit();
		  Log.d("app_test", "Selectors commit");
		  mMusicSelector.clearListData();
		  mMusicListMode = MUSIC_LIST_MODE_ARTISTS;
	  }

	  /**
	   * All three secondary lists share the listview2_layout container; each reload removes the
	   * other two, so at most one of them is added there at a time.
	   */
	  public void addAlbumList(FragmentManager frgMgr, FragmentTransaction frgXct) {
		  if (frgMgr.findFragmentByTag(TAG_ALBUM_SELECTOR) == null) {
			  Log.d("app_test", "add AlbumSelector start");
			  frgXct.add(R.id.listview2_layout, mAlbumSelector, TAG_ALBUM_SELECTOR);
		  }
	  }
	  
	  /**
	   * This removal is a no-op when the tag is absent, so callers may ask to remove lists that
	   * are not showing.
	   */
	  public void removeAlbumList(FragmentManager frgMgr, FragmentTransaction frgXct) {
		  Fragment frgASel = frgMgr.findFragmentByTag(TAG_ALBUM_SELECTOR);
		  if (frgASel != null) {
			  Log.d("app_test", "remove AlbumSelector start");
			  frgXct.remove(frgASel);
		  }
	  }
	  
	  public void addPlaylistList(FragmentManager frgMgr, FragmentTransaction frgXct) {
		  if (frgMgr.findFragmentByTag(TAG_PLAYLIST_SELECTOR) == null) {
			  Log.d("app_test", "add PlaylistSelector start");
			  frgXct.add(R.id.listview2_layout, mPlaylistSelector, TAG_PLAYLIST_SELECTOR);
		  }
	  }
	  
	  public void removePlaylistList(FragmentManager frgMgr, FragmentTransaction frgXct) {
		  Fragment frgPSel = frgMgr.findFragmentByTag(TAG_PLAYLIST_SELECTOR);
		  if (frgPSel != null) {
			  Log.d("app_test", "remove PlaylistSelector start");
			  frgXct.remove(frgPSel);
		  }
	  }
	  
	  public void addArtistList(FragmentManager frgMgr, FragmentTransaction frgXct) {
		  if (frgMgr.findFragmentByTag(TAG_ARTIST_SELECTOR) == null) {
			  Log.d("app_test", "add ArtistSelector start");
			  frgXct.add(R.id.listview2_layout, mArtistSelector, TAG_ARTIST_SELECTOR);
		  }
	  }
	  
	  public void removeArtistList(FragmentManager frgMgr, FragmentTransaction frgXct) {
		  Fragment frgRSel = frgMgr.findFragmentByTag(TAG_ARTIST_SELECTOR);
		  if (frgRSel != null) {
			  Log.d("app_test", "remove ArtistSelector start");
			  frgXct.remove(frgRSel);
		  }
	  }
	  
	  public void touchImageButton(View v, MotionEvent event) {
		  // The cast assumes the touched view is an ImageButton; any other view type throws
		  // ClassCastException.
		  ImageButton btn = ((ImageButton) v);
		  final int action = event.getActionMasked();
		  Log.d("app_test", "onTouch: " + action);
		  switch (action) {
			  case android.view.MotionEvent.ACTION_DOWN:
				  darkenImageButton(btn);
				  break;
			  // ACTION_UP and ACTION_CANCEL restore the button; other actions leave the filter as it is.
			  case android.view.MotionEvent.ACTION_CANCEL:
			  case android.view.MotionEvent.ACTION_UP:
				  brightenImageButton(btn);
				  break;
		  }
	  }
	  
	  public View.OnTouchListener createImageButtonOnTouchListener() {
		  View.OnTouchListener ret = new View.OnTouchListener() { 
			  @Override
		      public boolean onTouch(final View v, final MotionEvent event) {
				  touchImageButton(v, event);
				  return false;
			  } 
		  };
		  return ret;
	  }
	  
	  public void darkenImageButton(ImageButton btn) {
		  if (btn != null) {
			  // The filter stays in place until brightenImageButton clears it on ACTION_UP or
			  // ACTION_CANCEL.
			  btn.setColorFilter(0x80000000); 
		  }
	  }
	  
	  public void brightenImageButton(ImageButton btn) {
		  if (btn != null) {
			  btn.clearColorFilter();
		  }
	  }
	  
	  public void pushSelectButton(int selectNo) {
		  Log.d("app_test", "pushSelectButton: " + selectNo);
		  // The selectors are removed on the calling thread rather than through the Handler, and
		  // then the selected number goes to native code.
		  removeSelectorsFunc();
		  pushSelectButtonNative(selectNo);
	  }
	  
	  public static synchronized void setVisibilityTextDif(final boolean vis) {
		  if (mHandler != null) {
			  mHandler.post(new Runnable() {
				  @Override
				  public void run() {
					  if (mTextDifLayout != null) {
		    			  // A false value hides the layout with GONE rather than INVISIBLE, so it
		    			  // takes no space while hidden.
		    			  final int visibility = vis ? View.VISIBLE : View.GONE;
		    			  Log.d("app_test", "setVisibilityTextDif vis: " + vis + " visibility: " + visibility);
		    			  mTextDifLayout.setVisibility(visibility);
					  }
				  }
			  });
		  }
	  }
	  
	  public static synchronized void setTextDif(final String title, final String artist) {
		  if (mHandler != null) {
			  // Both texts are set in one posted Runnable, so the title and the artist change
			  // together on the UI thread.
			  mHandler.post(new Runnable() {
				  @Override
				  public void run() {
	    			  Log.d("app_test", "setTextDif title: " + title + " artist: " + artist);
					  if (mTextDifTitle != null) {
						  mTextDifTitle.setText(title);
					  }
					  if (mTextDifArtist != null) {
						  mTextDifArtist.setText(artist);
					  }
				  }
			  });
		  }
	  }
	  
	  /**
	   * The category and music selectors are always toggled. Among the secondary lists, only the
	   * one for the current mode is toggled, so in the INIT and ENTIRE_SONGS modes none of them
	   * changes.
	   */
	  void setEnabledMusicUI(boolean bEnabled) {
		  if (mCategorySelector != null) {
			  mCategorySelector.setEnabled(bEnabled);
		  }
		  if (mMusicSelector != null) {
			  mMusicSelector.setEnabled(bEnabled);
		  }
		  switch (mMusicListMode) {
		  case MUSIC_LIST_MODE_PLAYLISTS :
			  if (mPlaylistSelector != null) {
				  mPlaylistSelector.setEnabled(bEnabled);
			  }
			break;
		  case MUSIC_LIST_MODE_ALBUMS :
			  if (mAlbumSelector != null) {
				  mAlbumSelector.setEnabled(bEnabled);
			  }
			break;
		  case MUSIC_LIST_MODE_ARTISTS :
			  if (mArtistSelector != null) {
				  mArtistSelector.setEnabled(bEnabled);
			  }
			break;
		  default :
			  break;
		  }
	  }
	  
	  /**
	   * At most this many sound effects play at once in the pool.
	   */
	  private static final int SOUND_POOL_STREAM_MAX = 3;
	  SoundPool mSoundPool;
	  private int mSoundID_Select;
	  private int mSoundID_Cancel;
	  private int mSoundID_Back;
	  /**
	   * Only the load-complete listener sets these to true; until then the matching playSound_
	   * method stays silent.
	   */
	  private boolean mSoundIsLoaded_Select = false;
	  private boolean mSoundIsLoaded_Cancel = false;
	  private boolean mSoundIsLoaded_Back = false;
	  
	  //se再生：決定音
	  public void playSound_Select() {
		  if(mSoundIsLoaded_Select) {
			  playSound(mSoundID_Select);
		  }
	  }
 
	  //se再生：キャンセル音
	  public void playSound_Cancel() {
		  if(mSoundIsLoaded_Cancel) {
			  playSound(mSoundID_Cancel);
		  }
	  }
	
	  //se再生：戻る音
	  public void playSound_Back() {
		  if(mSoundIsLoaded_Back) {
			  playSound(mSoundID_Back);
		  }
	  }
 
	  //se再生
	  protected void playSound(int soundID) {
		  if (mSoundPool != null) {
			float vol_se = getSEVolumeNative(); 
	        // The native volume goes to both channels, with priority 0, no loop and a playback
	        // rate of 1.
	        mSoundPool.play(soundID, vol_se, vol_se, 0, 0, 1);
		  }
	  }
	  
	  /**
	   * Shared with hideLoading, which may cancel the timer and null it before onDestroy does.
	   */
	  static Timer mLoadingTimer;
	  static float mLoadingTime;
	  
	  /**
	   * Hides the loading overlay and stops the animation timer; nulling the timer afterwards lets
	   * onDestroy skip a second cancel.
	   */
	  public static synchronized void hideLoading() {
		  if (mHandler != null) {
			  mHandler.post(new Runnable() {
				  @Override
				  public void run() {
					  if (mLoadingLayout != null) {
						  mLoadingLayout.setVisibility(View.GONE);
					  }
					  if (mLoadingTimer != null) {
						  mLoadingTimer.cancel();
						  mLoadingTimer = null;
					  }
				  }
			  });
		  }
	  }

	  /**
	   * The URL is the store page for this package name with data_name appended, so "data2" opens
	   * the page whose ID ends in ".data2". The flag is set before startActivity so that onRestart
	   * treats the next restart as a return from the store.
	   */
	  public Runnable createGoToGooglePlay(final String data_name) {
		  Runnable ret = new Runnable() {
			  public void run() {
				  Intent i = new Intent(Intent.ACTION_VIEW);
				  i.setData(Uri.parse("https://play.google.com/store/apps/details?id=jp.co.renrero.orgarhythm." + data_name));
				  bCallGooglePlay = true;
				  startActivity(i);
			  }
		  };
		  return ret;
	  }
	  
	  public static synchronized boolean goToGooglePlay(int data_no) {
		  // Any data_no outside 0 to 2 returns false without posting, as does a call made before
		  // onCreate or after onDestroy.
		  return mHandler != null && data_no >= 0 && data_no < DLC_STAGE_DATA_MAX && mGoToGooglePlay != null && mGoToGooglePlay[data_no] != null ? mHandler.post(mGoToGooglePlay[data_no]) : false;
	  }
	  
	  public static synchronized void finishActivity() {
		  // Runs on the calling thread rather than through the Handler, and does nothing once
		  // onDestroy has cleared the instance.
		  if (mMainActivity != null) {
			  mMainActivity.finish();
		  }
	  }
	  
	  /**
	   * These are implemented in the native library loaded in the static initialiser;
	   * dispatchKeyEvent calls onBackButtonPress on each back key release.
	   */
	  protected native void onBackButtonPress();
	  protected native void pushSelectButtonNative(int selectNo);
	  protected native float getSEVolumeNative();
	  protected native void returnFromGooglePlayNative();
}
