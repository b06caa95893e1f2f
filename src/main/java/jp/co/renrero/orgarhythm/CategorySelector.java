/*
 * Shows the four category buttons inside selector_overall_layout and wires each one to a
 * MainActivity reload method, followed by the select sound. The buttons are looked up in
 * onActivityCreated and kept in fields, so onStart can brighten them and setEnabled can switch
 * them. onDestroy hides the pane and clears the fields, after which setEnabled does nothing.
 */
package jp.co.renrero.orgarhythm;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class CategorySelector extends Fragment
{
    /**
     * Null before onActivityCreated and after onDestroy; setEnabled checks each one for that.
     */
    ImageButton mBtnSongs, mBtnPlaylists, mBtnAlbums, mBtnArtists;

    @Override
	public void onActivityCreated( Bundle savedInstanceState )
    {
    	Log.d("yos_test", "CategorySelector onActivityCreated Thread ID: " + Thread.currentThread().getId());
        super.onActivityCreated( savedInstanceState );
        
        // The buttons are found inside this pane, so their ids must be children of
        // selector_overall_layout.
        ViewGroup vg = (ViewGroup) getActivity().findViewById(R.id.selector_overall_layout);
        vg.setVisibility( View.VISIBLE );
        
        ImageButton btn_songs, btn_playlists, btn_albums, btn_artists;
    	btn_songs = (ImageButton) vg.findViewById(R.id.btn_songs);
        btn_playlists = (ImageButton) vg.findViewById(R.id.btn_playlists);
        btn_albums = (ImageButton) vg.findViewById(R.id.btn_albums);
        btn_artists = (ImageButton) vg.findViewById(R.id.btn_artists);
        mBtnSongs = btn_songs;
        mBtnPlaylists = btn_playlists;
        mBtnAlbums = btn_albums;
        mBtnArtists = btn_artists;
        
    	{
    		// The buttons start enabled each time the activity is created, whatever state an
    		// earlier setEnabled left them in.
    		btn_songs.setEnabled( true );
    		btn_playlists.setEnabled( true );
    		btn_albums.setEnabled( true );
    		btn_artists.setEnabled( true );
    	}
        
        // One touch listener from MainActivity is shared by all four buttons.
        View.OnTouchListener imgbtnOnTouchListener
        	= ((MainActivity) getActivity()).createImageButtonOnTouchListener();

        // Each handler reloads its category first and then plays the select sound; the other three
        // follow the same pattern.
        btn_songs.setOnClickListener( new View.OnClickListener() { 
        	@Override
            public void onClick( View v )
            {
            	Log.d("yos_test", "btn_songs onClick");

            	((MainActivity) getActivity()).reloadEntireSongs();
            	((MainActivity) getActivity()).playSound_Select();
            }            			
        });
        btn_songs.setOnTouchListener( imgbtnOnTouchListener );
        // The system click sound is off because the handler plays the app's own sound.
        btn_songs.setSoundEffectsEnabled( false );
 

        btn_playlists.setOnClickListener( new View.OnClickListener() { 
        	@Override
            public void onClick( View v )
            {
            	Log.d("yos_test", "btn_playlists onClick");
            	((MainActivity) getActivity()).reloadPlaylists();
            	((MainActivity) getActivity()).playSound_Select();
            }            			
        });
        btn_playlists.setOnTouchListener( imgbtnOnTouchListener );
        btn_playlists.setSoundEffectsEnabled( false );


        btn_albums.setOnClickListener( new View.OnClickListener() { 
        	@Override
            public void onClick( View v )
            {
            	Log.d("yos_test", "btn_albums onClick");
            	((MainActivity) getActivity()).reloadAlbums();
            	((MainActivity) getActivity()).playSound_Select();
            }
        });
        btn_albums.setOnTouchListener( imgbtnOnTouchListener );
        btn_albums.setSoundEffectsEnabled( false );


        btn_artists.setOnClickListener( new View.OnClickListener() { 
        	@Override
            public void onClick( View v )
            {
            	Log.d("yos_test", "btn_artists onClick");
            	((MainActivity) getActivity()).reloadArtists();
            	((MainActivity) getActivity()).playSound_Select();
            }
        });
        btn_artists.setOnTouchListener( imgbtnOnTouchListener );        
        btn_artists.setSoundEffectsEnabled(false);

    }
    
    
	@Override
	public void onStart()
	{
		Log.d("yos_test", "CategorySelector onStart");
		super.onStart();
		MainActivity actMain = (MainActivity) getActivity();
		// Runs on every start, so the buttons are brightened again when the fragment becomes
		// visible after being stopped.
		actMain.brightenImageButton( mBtnSongs );
		actMain.brightenImageButton( mBtnPlaylists );
		actMain.brightenImageButton( mBtnAlbums );
		actMain.brightenImageButton( mBtnArtists );
	}
	
	@Override
	public void onDestroy()
	{
		Log.d("yos_test", "CategorySelector onDestroy");
		super.onDestroy();
		// Failures, such as a missing activity or pane, are printed so the fields below are still
		// cleared.
		try {
			((ViewGroup) getActivity().findViewById(R.id.selector_overall_layout))
				.setVisibility(View.GONE);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Dropping the references makes a later setEnabled call do nothing instead of touching the
		// destroyed buttons.
		mBtnSongs = null;
		mBtnPlaylists = null;
		mBtnAlbums = null;
		mBtnArtists = null;
	}
	
	/**
	 * Package-private; each button is switched only while it is set.
	 */
	void setEnabled( boolean bEnabled )
	{
		if( mBtnSongs != null ) {
			mBtnSongs.setEnabled( bEnabled );
		}
		if( mBtnPlaylists != null ) {
			mBtnPlaylists.setEnabled( bEnabled );
		}
		if( mBtnAlbums != null ) {
			mBtnAlbums.setEnabled( bEnabled );
		}
		if( mBtnArtists != null ) {
			mBtnArtists.setEnabled( bEnabled );
		}
	}

}//end class
