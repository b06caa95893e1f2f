/*
 * Lists the device's MediaStore playlists by name and reports the tapped playlist's _ID to a
 * listener, then plays a selection sound through the host activity. onActivityCreated shows the
 * shared pane, attaches an adapter with no cursor and starts loader 0. onLoadFinished and
 * onLoaderReset pass the same cursor to both the adapter and the MusicDB singleton, so the list
 * and MusicDB always read the same rows. onDestroy hides the pane again only when it has no
 * children left.
 */
package jp.co.renrero.orgarhythm;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;

public class PlaylistSelector extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Starts with no cursor and receives the loader's cursor in onLoadFinished.
	 */
	SimpleCursorAdapter mAdapterPlaylist;
	
	public interface OnListItemClickListener {
	    public void onListItemClick(long playlistID);
	}
	
	private OnListItemClickListener onListItemClickListner;
	
	/**
	 * The listener is optional; without it a tap still plays the selection sound.
	 */
	public void setListItemClickListener(OnListItemClickListener l_new) {
        this.onListItemClickListner = l_new;
    }
	
	public void setEnabled(boolean bEnabled) {
		ListView lv = getListView();
		if (lv != null) {
			lv.setEnabled( bEnabled );
		}
		if (lv == null) {
			Log.d("yos_test", "PlaylistSelector.setEnabled: null");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d("yos_test", "PlaylistSelector onActivityCreated Thread ID: " + Thread.currentThread().getId());
		
		super.onActivityCreated(savedInstanceState);
		
		// This pane belongs to the activity layout; it is made visible here and hidden again in
		// onDestroy.
		ViewGroup vg = (ViewGroup) getActivity().findViewById(R.id.listview2_layout);
		vg.setVisibility(View.VISIBLE);
		
		// Setup Adapter
		String[] from = new String[] { MediaStore.Audio.Playlists.NAME };
		int[] to = new int[] { android.R.id.text1 };
		mAdapterPlaylist = new SimpleCursorAdapter(getActivity(),
				android.R.layout.simple_list_item_1, null, from, to, 0);
		setListAdapter( mAdapterPlaylist );
		
		// ListView View Mode
		setListShown( false );
		
		// Progress indicator shown while loading
		ProgressBar prgBar = new ProgressBar(getActivity());
		prgBar.setLayoutParams( new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER) );
		prgBar.setIndeterminate( true );
		ListView lv = getListView();
		// The progress bar shows whenever the adapter is empty, which also covers a loaded cursor
		// that has no playlists.
		lv.setEmptyView( prgBar );
		lv.setEnabled(true);
		// The click sound is turned off because onListItemClick plays its own selection sound.
		lv.setSoundEffectsEnabled(false);
		
		// Loader id 0 is reused if it already exists, and its cached cursor is then delivered
		// straight to onLoadFinished.
		getLoaderManager().initLoader( 0, null, this );
	}
	
	@Override
	public void onDestroy() {
		Log.d("yos_test", "PlaylistSelector onDestroy");
		super.onDestroy();
		try {
			// Any failure here, such as the activity or the pane being gone, is caught and only
			// printed.
			ViewGroup vg = (ViewGroup) getActivity().findViewById(R.id.listview2_layout);
			// A list added in the same transaction may already stand in the shared pane.
			if (vg.getChildCount() == 0) { vg.setVisibility(View.GONE); }
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int pos, long id) {
		Log.d("yos_test", "PlaylistSelector onListItemClick pos, id: (" + pos + ", " + id + ")");
		 
        // The adapter returns its cursor moved to pos, and since MusicDB holds that same cursor,
        // its position moves too.
        Cursor data = (Cursor) l.getItemAtPosition(pos);
         
        String name = data.getString(data.getColumnIndex(MediaStore.Audio.Playlists.NAME));
        Log.d("yos_test", "NAME: " + name);
         
        long playlistID = data.getLong(data.getColumnIndex(MediaStore.Audio.Playlists._ID));
        Log.d("yos_test", "_ID: " + playlistID);
        
        if (onListItemClickListner != null) {
            onListItemClickListner.onListItemClick(playlistID);
        }
        ((MainActivity)getActivity()).playSound_Select();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.d("yos_test", "PlaylistSelector onCreateLoader id: " + id);
		
		// The query has no selection, so every external playlist is loaded, sorted by NAME.
		CursorLoader cl = new CursorLoader( getActivity(), 
				MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, 
				MusicDB.projPlaylist,
				null, 
				null, 
				MediaStore.Audio.Playlists.NAME );
		
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Log.d("yos_test", "PlaylistSelector onLoadFinished");
		if (isResumed()) {
			// If isResumed == true: make progress bar invisible
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
		
		MusicDB insDB = MusicDB.getInstance();
		// The loader owns this cursor and closes it later, which is why onLoaderReset clears both
		// references.
		insDB.swapPlaylistCursor( data );
		mAdapterPlaylist.swapCursor( data );
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.d("yos_test", "PlaylistSelector onLoaderReset");
		
		MusicDB insDB = MusicDB.getInstance();
		// Both references are dropped before the loader closes the cursor, so neither the list nor
		// MusicDB reads a closed cursor.
		insDB.swapPlaylistCursor( null );
		mAdapterPlaylist.swapCursor( null );
	}

}
