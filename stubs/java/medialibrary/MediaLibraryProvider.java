package medialibrary;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.util.Locale;

/**
 * Stand-in for the device's media library (MediaStore, authority "media"), which the Android host
 * here does not have. Backed by SQLite, it serves the audio URIs the app queries, running the
 * app's projections, selections and sort orders as given: audio media, albums and artists (one
 * row each, derived from the audio rows), playlists and one playlist's members. It is filled
 * through inserts of audio rows, playlists and members. Tests and the start register it for
 * authority "media"; it is not in the app's manifest.
 */
public class MediaLibraryProvider extends ContentProvider {

	private static final int MEDIA = 1;
	private static final int ALBUMS = 2;
	private static final int ARTISTS = 3;
	private static final int PLAYLISTS = 4;
	private static final int MEMBERS = 5;

	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URIS.addURI("media", "*/audio/media", MEDIA);
		URIS.addURI("media", "*/audio/albums", ALBUMS);
		URIS.addURI("media", "*/audio/artists", ARTISTS);
		URIS.addURI("media", "*/audio/playlists", PLAYLISTS);
		URIS.addURI("media", "*/audio/playlists/#/members", MEMBERS);
	}

	private static final String AUDIO_COLUMNS = "_data, _display_name, title, title_key, artist,"
			+ " artist_key, artist_id, album, album_key, album_id, is_music, date_added";

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// A null name keeps the database in memory, so the library starts empty on each create and
		// is lost on close, unlike the device's media store.
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
						+ " _display_name TEXT, title TEXT, title_key TEXT, artist TEXT,"
						+ " artist_key TEXT, artist_id INTEGER, album TEXT, album_key TEXT,"
						+ " album_id INTEGER, is_music INTEGER, date_added INTEGER)");
				db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " name TEXT, _data TEXT)");
				db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
				db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, artist,"
						+ " album_key FROM audio WHERE is_music != 0 GROUP BY album_id");
				db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key"
						+ " FROM audio WHERE is_music != 0 GROUP BY artist_id");
				db.execSQL("CREATE VIEW members AS SELECT m._id AS _id, m.playlist_id,"
						+ " m.audio_id, m.play_order, " + AUDIO_COLUMNS
						+ " FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		switch (URIS.match(uri)) {
		case MEDIA:
			return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
		case ALBUMS:
			return db.query("albums", projection, selection, selectionArgs, null, null, sortOrder);
		case ARTISTS:
			return db.query("artists", projection, selection, selectionArgs, null, null, sortOrder);
		case PLAYLISTS:
			return db.query("playlists", projection, selection, selectionArgs, null, null,
					sortOrder);
		case MEMBERS:
			String[] args = selectionArgs == null ? new String[0] : selectionArgs;
			String[] withPlaylist = new String[args.length + 1];
			System.arraycopy(args, 0, withPlaylist, 0, args.length);
			withPlaylist[args.length] = uri.getPathSegments().get(3);
			String where = (selection == null ? "" : "(" + selection + ") AND ") + "playlist_id = ?";
			return db.query("members", projection, where, withPlaylist, null, null,
					sortOrder == null ? "play_order" : sortOrder);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * An audio row gets what the device's scanner would give it: keys, album and artist ids shared
	 * by rows with the same name, the display name from its path, the date added, music by default.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues given) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues(given);
		String table;
		switch (URIS.match(uri)) {
		case MEDIA:
			table = "audio";
			putKey(values, "title");
			putKey(values, "artist");
			putKey(values, "album");
			putId(db, values, "artist");
			putId(db, values, "album");
			if (!values.containsKey("_display_name") && values.getAsString("_data") != null) {
				values.put("_display_name", new File(values.getAsString("_data")).getName());
			}
			if (!values.containsKey("date_added")) {
				values.put("date_added", System.currentTimeMillis() / 1000);
			}
			if (!values.containsKey("is_music")) {
				values.put("is_music", 1);
			}
			break;
		case PLAYLISTS:
			table = "playlists";
			break;
		case MEMBERS:
			table = "playlist_members";
			values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return ContentUris.withAppendedId(uri, db.insert(table, null, values));
	}

	private static void putKey(ContentValues values, String column) {
		String value = values.getAsString(column);
		if (value != null && !values.containsKey(column + "_key")) {
			// Keys here are only the lower-cased name, whereas MediaStore's keys are collation
			// keys built by keyFor.
			values.put(column + "_key", value.toLowerCase(Locale.ROOT));
		}
	}

	private static void putId(SQLiteDatabase db, ContentValues values, String column) {
		if (values.containsKey(column + "_id")) {
			return;
		}
		Cursor c = db.rawQuery("SELECT " + column + "_id FROM audio WHERE " + column + " = ?"
				+ " UNION ALL SELECT IFNULL(MAX(" + column + "_id), 0) + 1 FROM audio",
				new String[] { String.valueOf(values.getAsString(column)) });
		try {
			c.moveToFirst();
			values.put(column + "_id", c.getLong(0));
		} finally {
			c.close();
		}
	}

	/** Closes the database; a test calls it when done with the library. */
	@Override
	public void shutdown() {
		helper.close();
	}

	@Override
	public String getType(Uri uri) {
		// This gives null for every URI, unlike MediaStore, which gives a MIME type for its audio
		// URIs.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app deletes nothing from the media library");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The app updates nothing in the media library");
	}
}
