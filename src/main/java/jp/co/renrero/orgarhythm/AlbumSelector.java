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

public class AlbumSelector extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	public static interface OnListItemClickListener
	{
		void onListItemClick(long albumId);
	}

	private OnListItemClickListener onListItemClickListner;

	public void setListItemClickListener(OnListItemClickListener l_new) {
		onListItemClickListner = l_new;
	}

	public void setEnabled( boolean bEnabled )
	{
		// getListView() throws if the view is not yet created rather than returning null.
		ListView lv = getListView();
		if( lv != null )
		{
			lv.setEnabled( bEnabled );
		}
		if( lv == null )
		{
			Log.d("yos_test", "AlbumSelector.setEnabled: null");
		}
	}

    // This is the Adapter being used to display the list's data.
    SimpleCursorAdapter mAdapterAlbum;

    @Override
	public void onActivityCreated( Bundle savedInstanceState )
    {
    	Log.d("yos_test", "AlbumSelector onActivityCreated Thread ID: " + Thread.currentThread().getId());
        super.onActivityCreated( savedInstanceState );
        // Shows the shared container that onDestroy hides again.
        ViewGroup listview2_layout = (ViewGroup) getActivity().findViewById(R.id.listview2_layout);
    	listview2_layout.setVisibility(View.VISIBLE);

        String[] from = { MediaStore.Audio.Albums.ALBUM,
        		MediaStore.Audio.Albums.ARTIST };
        int[] to = { android.R.id.text1, android.R.id.text2 };
        mAdapterAlbum = new SimpleCursorAdapter( getActivity(),
        	android.R.layout.simple_list_item_2, null, from, to, 0 );
        setListAdapter( mAdapterAlbum );
        setListShown( false );    // Start out with a progress indicator.
        ProgressBar prgBar = new ProgressBar( getActivity() );
        prgBar.setLayoutParams(new AbsListView.LayoutParams( AbsListView.LayoutParams.WRAP_CONTENT,
        		AbsListView.LayoutParams.WRAP_CONTENT, Gravity.CENTER ));
        prgBar.setIndeterminate( true );

        ListView lv = getListView();
        // The progress bar shows while the adapter has no cursor.
        lv.setEmptyView( prgBar );
        lv.setEnabled( true );
        lv.setSoundEffectsEnabled( false );

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader( 0, null, this );
    }

	@Override
	public void onDestroy()
	{
    	Log.d("yos_test", "AlbumSelector onDestroy");
		super.onDestroy();
		// The activity may already be gone when the fragment is destroyed, so any failure is only
		// printed.
		try {
			ViewGroup vg = (ViewGroup) getActivity().findViewById(R.id.listview2_layout);
			// A list added in the same transaction may already stand in the shared pane.
			if (vg.getChildCount() == 0) { vg.setVisibility(View.GONE); }
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
    public void onListItemClick( ListView l, View v, int pos, long id )
    {
    	Log.d("yos_test", "AlbumSelector onListItemClick pos, id: ("+pos+", "+id+")");
    	// The adapter item is the cursor moved to the clicked row, so columns are read straight
    	// from it.
    	Cursor data = (Cursor) l.getItemAtPosition(pos);
		long albumID = data.getLong( data.getColumnIndex(
			MediaStore.Audio.Albums._ID ) );
		Log.d("yos_test", "_ID: " + albumID );
		String album = data.getString( data.getColumnIndex(
			MediaStore.Audio.Albums.ALBUM ) );
		Log.d("yos_test", "ALBUM: " + album );
		String artist = data.getString( data.getColumnIndex(
			MediaStore.Audio.Albums.ARTIST ) );
		Log.d("yos_test", "ARTIST: " + artist );

		// The album _ID is passed on, not the list position.
		if( onListItemClickListner != null ) {
			onListItemClickListner.onListItemClick( albumID );
		}

		((MainActivity) getActivity()).playSound_Select();
    }

    @Override
    public Loader<Cursor> onCreateLoader( int id, Bundle args ) {
    	Log.d("yos_test", "AlbumSelector onCreateLoader id: " + id);

    	/*public CursorLoader (Context context, Uri uri, String[] projection,
    		String selection, String[] selectionArgs, String sortOrder)*/

    	CursorLoader cl = new CursorLoader( getActivity(),
    		MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
    		MusicDB.projAlbum,
    		null, null, MediaStore.Audio.Albums.DEFAULT_SORT_ORDER );
    		return cl;
    }

    @Override
    public void onLoadFinished( Loader<Cursor> loader, Cursor data )
    {
    	Log.d("yos_test", "AlbumSelector onLoadFinished");
    	// Set the new data in the adapter.
    	// The list should now be shown.
    	if( isResumed() ) {
    		setListShown(true);
    	} else {
    		setListShownNoAnimation(true);
    	}
    	MusicDB insDB = MusicDB.getInstance();
    	// MusicDB gets the same cursor as the adapter, so both must drop it together in
    	// onLoaderReset.
    	insDB.swapAlbumCursor( data );
    	mAdapterAlbum.swapCursor( data );
    }

    @Override
    public void onLoaderReset( Loader<Cursor> loader )
    {
    	Log.d("yos_test", "AlbumSelector onLoaderReset");

    	// This is called when the last Cursor provided to onLoadFinished()
    	// above is about to be closed.  We need to make sure we are no
    	// longer using it.
    	MusicDB insDB = MusicDB.getInstance();
    	// Both holders release the cursor before the loader closes it.
    	insDB.swapAlbumCursor( null );
    	mAdapterAlbum.swapCursor( null );
    }
}
