/*
 * Keeps one shared set of MediaStore audio cursors: the whole library, the playlist list, each
 * playlist's contents, albums and artists. It also copies rows out of them into MusicMetaData
 * arrays or single file paths. Loader callbacks such as PlaylistSelector.onLoadFinished hand
 * cursors in through the swap and set methods. The make and get methods then read whatever cursor
 * is current at call time, and yield null when none has been stored. Per-playlist cursors and IDs
 * live in separate vectors indexed by playlist number, and the fields are plain with no
 * synchronization.
 */
package jp.co.renrero.orgarhythm;

import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import java.util.Vector;

public class MusicDB {
	
	/**
	 * makeMusicMetaData looks up each of these six columns by name in every row it copies.
	 */
	public static final String[] projContent = new String[] {
		MediaStore.Audio.Media._ID,
		MediaStore.Audio.Media.DATE_ADDED,
		MediaStore.Audio.Media.TITLE,
		MediaStore.Audio.Media.ARTIST,
		MediaStore.Audio.Media.ALBUM,
		MediaStore.Audio.Media.DATA
	};
	/**
	 * One copied row; as a non-static inner class each instance belongs to a MusicDB object, and
	 * makeMusicMetaData creates them.
	 */
	public class MusicMetaData {
		public long ID;
		public long date_added;
		public String title;
		public String artist;
		public String album;
		public String data;
	}
	MusicMetaData[] mEntireContentData;
	/**
	 * PlaylistSelector's CursorLoader uses this projection, and its click handler reads _ID and
	 * NAME from the result.
	 */
	public static final String[] projPlaylist = new String[] {
		MediaStore.Audio.Playlists._ID,
		MediaStore.Audio.Playlists.NAME,
		MediaStore.Audio.Playlists.DATA
	};
	public static final String[] projAlbum = new String[] {
		MediaStore.Audio.Albums._ID,
		MediaStore.Audio.Albums.ALBUM,
		MediaStore.Audio.Albums.ARTIST
	};
	public static final String[] projArtist = new String[] {
		MediaStore.Audio.Artists._ID,
		MediaStore.Audio.Artists.ARTIST
	};
	
	/**
	 * Created eagerly when the class loads; the private constructor keeps it the only instance
	 * returned by getInstance.
	 */
	private static MusicDB myInstance = new MusicDB();
	Cursor mEntireContentCursor;
	Cursor mPlaylistCursor;
	/**
	 * Indexed by playlist number like mvPlaylistContentCursor, but the two vectors grow
	 * separately, so their sizes can differ.
	 */
	Vector<Long> mvPlaylistID = new Vector<Long>();
	Vector<Cursor> mvPlaylistContentCursor = new Vector<Cursor>();
	Vector<MusicMetaData[]> mvPlaylistContentData = new Vector<MusicMetaData[]>();
	Cursor mAlbumCursor;
	Cursor mArtistCursor;
	
	private MusicDB() {
	}
	
	public static MusicDB getInstance() {
		return myInstance;
	}
	
	/**
	 * Only the reference is replaced; the previous cursor is not closed or touched here.
	 */
	public void swapEntireContentCursor(Cursor entireContentCursor) {
		mEntireContentCursor = entireContentCursor;
	}
	
	public void swapPlaylistCursor(Cursor playlistCursor) {
		mPlaylistCursor = playlistCursor;
	}
	
	/**
	 * setSize pads with null, so on an empty vector playlistNo 2 gives size 3 with slots 0 and 1
	 * null before slot 2 is set; a negative playlistNo makes set throw.
	 */
	public void swapPlaylistContentCursor(int playlistNo, Cursor playlistContentCursor) {
		int newSize_vCursor = playlistNo + 1;
		if (mvPlaylistContentCursor.size() < newSize_vCursor) {
			Log.d("yos_test", "mvPlaylistContentCursor.setSize " + newSize_vCursor);
			mvPlaylistContentCursor.setSize(newSize_vCursor);
		}
		mvPlaylistContentCursor.set(playlistNo, playlistContentCursor);
	}
	
	/**
	 * Same padding as the cursor vector: setting playlistNo 3 first leaves slots 0 to 2 null.
	 */
	public void setPlaylistID(int playlistNo, long playlistID) {
		int newSize_vPlaylistID = playlistNo + 1;
		if (mvPlaylistID.size() < newSize_vPlaylistID) {
			Log.d("yos_test", "mvPlaylistID.setSize " + newSize_vPlaylistID);
			mvPlaylistID.setSize(newSize_vPlaylistID);
		}
		mvPlaylistID.set(playlistNo, playlistID);
	}
	
	/**
	 * Counts the ID vector, padded null slots included, not the cursor vector that
	 * isValidPlaylistNo checks.
	 */
	public int getPlaylistCount() {
		return mvPlaylistID.size();
	}
	
	public void swapAlbumCursor(Cursor albumCursor) {
		mAlbumCursor = albumCursor;
	}
	
	public void swapArtistCursor(Cursor artistCursor) {
		mArtistCursor = artistCursor;
	}

	public MusicMetaData[] makeEntireContentData(int loc_start, int num) {
		Log.d("yos_test", "makeEntireContentData");
		MusicMetaData[] data = makeMusicMetaData(mEntireContentCursor, loc_start, num);
		return data;
	}

	/**
	 * A padded null slot passes the range check, and makeMusicMetaData's null guard then returns
	 * null for it.
	 */
	public MusicMetaData[] makePlaylistContentData(int playlistNo, int loc_start, int num) {
		Log.d("yos_test", "makePlaylistContentData playlistNo: " + playlistNo);

		if (!isValidPlaylistNo(playlistNo)) {
			return null;
		}

		return makeMusicMetaData( mvPlaylistContentCursor.get( playlistNo ), loc_start, num);
	}
	
	/**
	 * getCount runs before any check, so cur must be non-null; an empty cursor gives null rather
	 * than an empty array.
	 */
	public MusicMetaData[] makeMusicMetaDataAll(Cursor cur) {
		MusicMetaData[] ret = null;
		
		int count = cur.getCount();
		
		if ( count > 0 ) {
			ret = makeMusicMetaData(cur, 0, count);
		}
		
		return ret;
	}
	
	/**
	 * Copies up to num rows starting at loc_start, clamped to the cursor; e.g. count 10, start 8,
	 * num 5 gives loc_last 9 and two entries, and start 10 gives none. Returns null for a null or
	 * empty cursor.
	 */
	public MusicMetaData[] makeMusicMetaData(Cursor cur, int loc_start, int num) {
		MusicMetaData[] ret = null;
		
		if (cur == null) {
			Log.d("yos_test", "makeMusicMetaData: cur is null");
			return null;
		}
		
		int count = cur.getCount();
		
		if ( count > 0 ) {
			
			// Computed before loc_start is clamped: start -3 and num 5 give loc_last 1, start
			// becomes 0, and two entries result.
			int loc_last = loc_start + num - 1;
			
			if (loc_start < 0) {
				loc_start = 0;
			}
			if (loc_last >= count) {
				loc_last = count - 1;
			}
			
			int num_make = loc_last - loc_start + 1;
			// A window that lies wholly past the last row or before the first holds no rows.
			if (num_make < 0) {
				num_make = 0;
			}
			
			long timeStart = System.currentTimeMillis();	// 処理時間計測開始
			
			ret = new MusicMetaData[num_make];

			// Moves the caller's cursor, which may be the shared one that getPath also positions.
			cur.moveToPosition(loc_start);
			
			for (int data_no = 0; data_no < num_make; data_no++) {
				
				ret[data_no] = new MusicMetaData();
				
				ret[data_no].ID = cur.getLong(
						cur.getColumnIndex(MediaStore.Audio.Media._ID) );

				ret[data_no].date_added = cur.getLong(
						cur.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED) );
				
				ret[data_no].title = cur.getString(
						cur.getColumnIndex(MediaStore.Audio.Media.TITLE) );
				
				ret[data_no].artist = cur.getString(
						cur.getColumnIndex(MediaStore.Audio.Media.ARTIST) );
				
				ret[data_no].album = cur.getString(
						cur.getColumnIndex(MediaStore.Audio.Media.ALBUM) );
					
				ret[data_no].data = cur.getString(
						cur.getColumnIndex(MediaStore.Audio.Media.DATA) );
					
				// num_make never exceeds the rows left after loc_start, so the loop never reads
				// past the last row.
				cur.moveToNext();
			}
			
			long timeEnd = System.currentTimeMillis();	// 処理時間計測終了
			Log.d("yos_test", "time(ms) = " + ( timeEnd - timeStart ) );
			
		} else {
			Log.d("yos_test", "makeMusicMetaData: cur is empty");
		}
				
		return ret;
	}
	



	public String getEntireContentPath(int pos) {
		return getPath(mEntireContentCursor, pos);
	}

	public String getPlaylistContentPath(int playlistNo, int pos) {
		Log.d("yos_test", "getPlaylistContentPath: Thread ID = " + Thread.currentThread().getId());
		String path = null;

		if (isValidPlaylistNo(playlistNo)) {
			Cursor cur = mvPlaylistContentCursor.get(playlistNo);
			path = getPath(cur, pos);
		}

		return path;
	}

	/**
	 * moveToPosition fails for pos outside 0..count-1 and a missing DATA column gives index -1;
	 * both leave the result null.
	 */
	protected String getPath(Cursor cur, int pos) {
		String path = null;
		
		if (cur != null) {
			if (cur.moveToPosition(pos)) {
				int index = cur.getColumnIndex( MediaStore.Audio.Media.DATA );
				if (index >= 0) {
					path = cur.getString( index );
				}
			}
		}

		return path;
	}

	/**
	 * Checks only the cursor vector, so a slot padded with null still counts as valid.
	 */
	protected boolean isValidPlaylistNo(int playlistNo) {
		return (playlistNo >= 0) && (playlistNo < mvPlaylistContentCursor.size());
	}

}
