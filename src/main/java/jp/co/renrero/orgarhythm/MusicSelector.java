/*
 * Lists the device's music from MediaStore in a list fragment and lets the user pick a song,
 * change the sort order, and confirm, cancel or reset the pick through popup windows.
 * onActivityCreated builds the adapter, the four popups and their buttons, then starts a cursor
 * loader. onCreateLoader builds the query from the sort position and whichever album, playlist or
 * artist filter is set, and onLoadFinished hands the cursor to both the adapter and the MusicDB
 * singleton. A row click passes path, title and artist to native code; popup buttons report
 * MUSIC_SELECT_* codes to the host activity, which is cast to MainActivity throughout. onDestroy
 * dismisses the popups and nulls the view fields, so the public show and reload methods only work
 * between creation and destruction.
 */
package jp.co.renrero.orgarhythm;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView.LayoutParams;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import jp.co.renrero.orgarhythm.FrameLayoutCustom.OnWindowFocusChangedCustomListener;

/**
 * The fragment registers itself as the loader callback, and all three callbacks act only on loader
 * id ENTIRE_CONTENT_LOADER_NO; any other id is just logged.
 */
public class MusicSelector extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**************************************************************************
	// Constants
	 *************************************************************************/
	private static final int ENTIRE_CONTENT_LOADER_NO = 0;
	private static final int PLAYLIST_LOADER_NO = 1;
	private static final int PLAYLIST_CONTENT_LOADER_NO_START = 2;
	
	/**
	 * Slot indexes into mBtnMiscArray. BTN_MISC_NUM sizes that array, so a new slot needs an index
	 * below it and a larger BTN_MISC_NUM.
	 */
	private static final int BTN_MISC_SELECT_ENTER = 0;
	private static final int BTN_MISC_SELECT_CANCEL = 1;
	private static final int BTN_MISC_SELECT_RESET = 2;
	private static final int BTN_MISC_NO_MUSIC_OK = 3;
	private static final int BTN_MISC_NOT_ABLE_TO_PLAY_CANCEL = 4;
	private static final int BTN_MISC_NOT_ABLE_TO_PLAY_RESET = 5;
	private static final int BTN_MISC_NUM = 6;

	/**
	 * Codes passed to MainActivity.pushSelectButton. pushSelectButton here also maps ENTER to the
	 * select sound, CANCEL to the cancel sound and RESET to the back sound.
	 */
	public static final int MUSIC_SELECT_ENTER = 0;
	public static final int MUSIC_SELECT_CANCEL = 1;
	public static final int MUSIC_SELECT_RESET = 2;	
	
	
	/**************************************************************************
	// Member variables
	 *************************************************************************/
	SimpleCursorAdapter mAdapter;
	/**
	 * Each popup is created once in onActivityCreated and set to null in onDestroy, which is why
	 * showSelectMenu and showNotAbleToPlay check for null first.
	 */
	private PopupWindow mPopupSort;
	private PopupWindow mPopupSelect;
	private PopupWindow mNoMusic;
	private PopupWindow mNotAbleToPlay;
    private ImageButton mBtnSortOrder;
    /**
     * Sort buttons indexed by sort position. The same index selects the image in mTA_SortBtnImage
     * and the ORDER BY string in the music_sort_order_id array.
     */
    private ImageButton[] mBtnSortArray;
    private ImageButton mBtnSortCancel;
    private ImageButton[] mBtnMiscArray;
    /**
     * One image per sort position, shown on mBtnSortOrder. The fragment holds it from
     * onActivityCreated until onDestroy recycles it.
     */
    private TypedArray mTA_SortBtnImage;
    /**
     * Index of the current sort order. It starts at 0 and changes only when a different sort
     * button is clicked.
     */
    private int mSortOrderPos;
    private TextView mTextSelectedTitle;
    private TextView mTextSelectedArtist;
    /**
     * True once a load has finished and false after clearListData or a loader reset. A sort change
     * restarts the loader only while this is true.
     */
    private boolean mIsLoaded;
    /**
     * Category filters for the query. 0 means no filter. The reload methods clear all three before
     * setting one, so at most one is nonzero after any of them.
     */
    private long mAlbumID;
    private long mPlaylistID;
    private long mArtistID;

    
	/**************************************************************************
	// Functions
	 *************************************************************************/
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

    	android.util.Log.d("yos_test", "MusicSelector onActivityCreated Thread ID: "
    			+ Thread.currentThread().getId());

		super.onActivityCreated(savedInstanceState);

		// Every filter and the sort position are reset on each creation, so the first query covers
		// all music sorted by the first sort entry.
		mSortOrderPos = 0;
		
		mAlbumID = 0;
		mPlaylistID = 0;
		mArtistID = 0;
		
		mBtnMiscArray = new ImageButton[BTN_MISC_NUM];
		
		ViewGroup vg = (ViewGroup)getActivity().findViewById(R.id.listview_layout);
		// onDestroy hides this layout again.
		vg.setVisibility(ViewGroup.VISIBLE);
		// The native result becomes the initial title text in the selection popup, and null is
		// replaced by an empty string further down.
		String old_title = getInitDataNative();
		
		android.util.Log.d("yos_test", "create ProgressBar");
		ProgressBar prgBar = new ProgressBar(getActivity());
		prgBar.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		prgBar.setIndeterminate(true);
		ListView lv = getListView();
		// The indeterminate bar is used as the list's empty view, so it takes the place of an
		// empty list.
		lv.setEmptyView(prgBar);
		lv.setEnabled(true);
		android.util.Log.d("yos_test", "ProgressBar end");
		
		lv.setSoundEffectsEnabled(false);

		// No options menu is requested, so the framework does not call onCreateOptionsMenu while
		// this stays false.
		setHasOptionsMenu(false);

		// Create an empty adapter we will use to display the loaded data.
		String[] from = { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST};
		int[] to = {android.R.id.text1, android.R.id.text2};
		
		// The adapter starts with no cursor. TITLE and ARTIST fill the two text lines of each row,
		// and onLoadFinished supplies the cursor later.
		mAdapter = new SimpleCursorAdapter(getActivity(), 
				android.R.layout.simple_list_item_2, null, from, to, 0);
				
        setListAdapter(mAdapter);

        // Start out with a progress indicator.
        setListShown(false);


		Resources res = getActivity().getResources();
		int num_btn; 
		TypedArray btnIDs;
		// One touch listener from MainActivity is shared by every image button built below.
		OnTouchListener imgbtnOnTouchListener = ((MainActivity)getActivity()).createImageButtonOnTouchListener();
        
		// Create Sort order menu.
		LayoutInflater LI;
		View popup_sort_menu_view;

		LI = getActivity().getLayoutInflater();
		popup_sort_menu_view = LI.inflate(R.layout.sort_menu, null);

		mPopupSort = new PopupWindow(popup_sort_menu_view);
		mPopupSort.setWindowLayoutMode(LayoutParams.WRAP_CONTENT,
		       LayoutParams.WRAP_CONTENT);
		mPopupSort.setWidth(LayoutParams.WRAP_CONTENT);
		mPopupSort.setHeight(LayoutParams.WRAP_CONTENT);
		mPopupSort.setFocusable(true);
		mPopupSort.setTouchable(true);
		// One half-transparent drawable is shared by three popups. A non-null background together
		// with outside-touchable lets a tap outside the popup dismiss it.
		ColorDrawable popupWinBackColor = new ColorDrawable(Color.TRANSPARENT);
		popupWinBackColor.setAlpha(128);
		mPopupSort.setBackgroundDrawable(popupWinBackColor);
		mPopupSort.setOutsideTouchable(true);
		
		// Set OnWindowFocusChangedCustomListener.
		FrameLayoutCustom frame_sort_menu 
			= (FrameLayoutCustom)popup_sort_menu_view.findViewById(R.id.frameSortMenu);
		// Each popup root gets its own listener so that focus changes in the popup reach
		// MainActivity.onWindowFocusChangedFromChildren.
		frame_sort_menu.setOnWindowFocusChangedCustomListener(createWindowFocusChangedCustomListener());
		
		// Set onClickLisner for all buttons in the menu.
		btnIDs = null;
		num_btn = 0;
		// If either resource array is missing, btnIDs or mTA_SortBtnImage stays null. No sort
		// buttons are wired then, and setSortButtonImage leaves the image alone.
		try {
			btnIDs = res.obtainTypedArray(R.array.music_sort_order_btnID_array);
			num_btn = btnIDs.length();
			mTA_SortBtnImage = res.obtainTypedArray(R.array.music_sort_order_btn_img_array);
		} catch(NotFoundException e) {
			e.printStackTrace();
			android.util.Log.d("yos_test", "sort arrays can not be found.");
		}
        
        android.util.Log.d("yos_test", "num_btn: " + num_btn);
        if(btnIDs != null) {
        	mBtnSortArray = new ImageButton[num_btn];
        	for(int btn_no = 0; btn_no < num_btn; btn_no++) {
        		
        		// Each entry holds a view id in sort_menu. An entry with no resource falls back to
        		// btnSortTitle.
        		int btnID = btnIDs.getResourceId(btn_no, R.id.btnSortTitle);
        		// The loop index is copied into a final local so the anonymous listener can
        		// capture the sort position of its own button.
        		final int sortNo = btn_no;
        		android.util.Log.d("yos_test", "btn_no: " + btn_no + "btnID: " + btnID);
        		
        		//Set OnClickListener
        		ImageButton btnSort = (ImageButton)popup_sort_menu_view.findViewById(btnID);
        		mBtnSortArray[btn_no] = btnSort;
        		btnSort.setOnClickListener(new View.OnClickListener() {
        			
        			@Override
                    public void onClick(View v) {
                    	// Example: with mSortOrderPos 0, tapping the button at index 2 sets
                    	// position 2, shows image 2 and reloads if a list is loaded. Tapping index
                    	// 0 again skips all of that and only closes the menu.
                    	if(mSortOrderPos != sortNo) {

                    		mSortOrderPos = sortNo;
                    		setSortButtonImage(sortNo);
                    		if(mIsLoaded == true) {
                    			reloadSongs();
                    		}
                    	}

                    	// The menu is closed on every click, whether or not the order changed.
                    	pushSortButton();
                    	((MainActivity)getActivity()).playSound_Select();
                    }
        		});
        		
        		btnSort.setOnTouchListener(imgbtnOnTouchListener);
        		btnSort.setSoundEffectsEnabled(false);
        	}
            // The id array is used only during setup, so it is recycled here. mTA_SortBtnImage is
            // kept for later image changes.
            btnIDs.recycle();
        }
        
		// Set onClickLisner
        ImageButton btnSortCancel = (ImageButton)popup_sort_menu_view.findViewById(R.id.btnSortCancel);
        mBtnSortCancel = btnSortCancel;
        btnSortCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
            public void onClick(View v) {
				pushSortButton();
				((MainActivity)getActivity()).playSound_Cancel();
			}
		});
        btnSortCancel.setOnTouchListener(imgbtnOnTouchListener);
        btnSortCancel.setSoundEffectsEnabled(false);
		
		// Get sort button in Layout
		mBtnSortOrder = (ImageButton)getActivity().findViewById(R.id.btn_sort_order);
		// The sort menu opens centered over the activity content view and plays the select sound.
		mBtnSortOrder.setOnClickListener(new View.OnClickListener() {
			
			@Override
            public void onClick(View v) {
				mPopupSort.showAtLocation(
						getActivity().findViewById(android.R.id.content),
						Gravity.CENTER, 0, 0);
				
				((MainActivity)getActivity()).playSound_Select();
			}
		});
		
		mBtnSortOrder.setOnTouchListener(imgbtnOnTouchListener);
		mBtnSortOrder.setEnabled(true);
		// This shows the image for the initial position 0 before any sort button is clicked.
		setSortButtonImage(mSortOrderPos);
		mBtnSortOrder.setSoundEffectsEnabled(false);


		// Create Selection menu
		View popup_select_menu_view;
		popup_select_menu_view = LI.inflate(R.layout.select_menu, null);
		mPopupSelect = new PopupWindow(popup_select_menu_view);
		mPopupSelect.setWindowLayoutMode(LayoutParams.WRAP_CONTENT,
		       LayoutParams.WRAP_CONTENT);
		mPopupSelect.setWidth(LayoutParams.WRAP_CONTENT);
		mPopupSelect.setHeight(LayoutParams.WRAP_CONTENT);
		mPopupSelect.setFocusable(true);
		mPopupSelect.setTouchable(true);
		mPopupSelect.setBackgroundDrawable(popupWinBackColor);
		mPopupSelect.setOutsideTouchable(true);
		// Closing the selection popup, by a button or an outside tap, re-enables the music UI that
		// onListItemClick disabled.
		mPopupSelect.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				android.util.Log.d("yos_test", "mPopupSelect onDismiss");
				((MainActivity)getActivity()).setEnabledMusicUI(true);
			}
		});
		

		// Set OnWindowFocusChangedCustomListener.
		FrameLayoutCustom frame_select_menu 
				= (FrameLayoutCustom) popup_select_menu_view.findViewById(R.id.frameSelectMenu);
		frame_select_menu.setOnWindowFocusChangedCustomListener(createWindowFocusChangedCustomListener());
				
		// Set selected title and artist text
		mTextSelectedTitle
				= (TextView) popup_select_menu_view.findViewById(R.id.txtSong);
		// setText is given an empty string when the native call returned null.
		if(old_title == null){
			old_title = "";
		}
		mTextSelectedTitle.setText(old_title);
		
		mTextSelectedArtist
			= (TextView) popup_select_menu_view.findViewById(R.id.txtArtist);
		mTextSelectedArtist.setText("");
		
		// Set onClickLisner
		ImageButton btn_reset
				= (ImageButton) popup_select_menu_view.findViewById(R.id.btnReset);
		btn_reset.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				android.util.Log.d("yos_test", "btn_reset onClick");
				pushResetButton(mPopupSelect);
			}
		});
		btn_reset.setOnTouchListener(imgbtnOnTouchListener);
		btn_reset.setSoundEffectsEnabled(false);
		// These buttons are stored by slot so that onStart can brighten all of them together.
		mBtnMiscArray[BTN_MISC_SELECT_RESET] = btn_reset;
		
        ImageButton btn_enter
                = (ImageButton)popup_select_menu_view.findViewById(R.id.btnOK);
        ImageButton btn_cancel
        		= (ImageButton)popup_select_menu_view.findViewById(R.id.btnCancel);
		btn_enter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				android.util.Log.d("yos_test", "btn_enter onClick");
				pushSelectButton(mPopupSelect, MUSIC_SELECT_ENTER);
			}
		});
		btn_enter.setOnTouchListener(imgbtnOnTouchListener);
		btn_enter.setSoundEffectsEnabled(false);
		mBtnMiscArray[BTN_MISC_SELECT_ENTER] = btn_enter;
		
		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				android.util.Log.d("yos_test", "btn_cancel onClick");
				pushSelectButton(mPopupSelect, MUSIC_SELECT_CANCEL);				
			}
		});
		btn_cancel.setOnTouchListener(imgbtnOnTouchListener);
		btn_cancel.setSoundEffectsEnabled(false);
		mBtnMiscArray[BTN_MISC_SELECT_CANCEL] = btn_cancel;
    
		// Create no music menu
		View popup_no_music_view;
		popup_no_music_view = LI.inflate(R.layout.no_music, null);
		
		// This popup sets no background or outside touch. In this class it closes only through its
		// OK button, which reports CANCEL, or through onDestroy.
		mNoMusic = new PopupWindow(popup_no_music_view);
		mNoMusic.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mNoMusic.setWidth(LayoutParams.WRAP_CONTENT);
		mNoMusic.setHeight(LayoutParams.WRAP_CONTENT);
		mNoMusic.setFocusable(true);
		mNoMusic.setTouchable(true);
		
		ImageButton btnNoMusicOK
			= (ImageButton) popup_no_music_view.findViewById(R.id.btnNoMusicOK);
		btnNoMusicOK.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				android.util.Log.d("yos_test", "btnNoMusicOK onClick");
				// The silent variant is used so that the select sound plays instead of the cancel
				// sound that pushSelectButton would pick for CANCEL.
				pushSelectButton_withoutSound(mNoMusic, MUSIC_SELECT_CANCEL);
				((MainActivity)getActivity()).playSound_Select();
			}
		});
		btnNoMusicOK.setOnTouchListener(imgbtnOnTouchListener);
		btnNoMusicOK.setSoundEffectsEnabled(false);
		mBtnMiscArray[BTN_MISC_NO_MUSIC_OK] = btnNoMusicOK;
		
		// Set OnWindowFocusChangedCustomListener.
		FrameLayoutCustom frame_no_music 
				= (FrameLayoutCustom)popup_no_music_view.findViewById(R.id.frameNoMusic);
		frame_no_music.setOnWindowFocusChangedCustomListener(createWindowFocusChangedCustomListener());
		
		// Create not able to play menu
		View popup_not_able_to_play_view = LI.inflate(R.layout.not_able_to_play, null);
		
		mNotAbleToPlay = new PopupWindow(popup_not_able_to_play_view);
		mNotAbleToPlay.setWindowLayoutMode(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		mNotAbleToPlay.setWidth(LayoutParams.WRAP_CONTENT);
		mNotAbleToPlay.setHeight(LayoutParams.WRAP_CONTENT);
		mNotAbleToPlay.setFocusable(true);
		mNotAbleToPlay.setTouchable(true);
		mNotAbleToPlay.setBackgroundDrawable(popupWinBackColor);
		mNotAbleToPlay.setOutsideTouchable(true);
		mNotAbleToPlay.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				android.util.Log.d("yos_test", "mNotAbleToPlay onDismiss");
				((MainActivity)getActivity()).setEnabledMusicUI(true);
			}
		});
				
		// Set OnWindowFocusChangedCustomListener.
		FrameLayoutCustom frame_not_able_to_play 
			= (FrameLayoutCustom)popup_not_able_to_play_view.findViewById(R.id.frameNotAbleToPlay);
		frame_not_able_to_play.setOnWindowFocusChangedCustomListener(createWindowFocusChangedCustomListener());
		
		// The OK button only logs its click.
		ImageButton btnNotAbleToPlayOK
			= (ImageButton) popup_not_able_to_play_view.findViewById(R.id.btnNotAbleToPlayOK);
		btnNotAbleToPlayOK.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				android.util.Log.d("yos_test", "btnNotAbleToPlayOK onClick");
			}
		});
		btnNotAbleToPlayOK.setSoundEffectsEnabled(false);
		
		
		ImageButton btnNotAbleToPlayCancel
			= (ImageButton) popup_not_able_to_play_view.findViewById(R.id.btnNotAbleToPlayCancel);
		btnNotAbleToPlayCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				android.util.Log.d("yos_test", "btnNotAbleToPlayCancel onClick");
				pushSelectButton(mNotAbleToPlay, MUSIC_SELECT_CANCEL);
			}
		});
		btnNotAbleToPlayCancel.setOnTouchListener(imgbtnOnTouchListener);
		btnNotAbleToPlayCancel.setSoundEffectsEnabled(false);
		mBtnMiscArray[BTN_MISC_NOT_ABLE_TO_PLAY_CANCEL] = btnNotAbleToPlayCancel;
		
		ImageButton btnNotAbleToPlayReset
			= (ImageButton) popup_not_able_to_play_view.findViewById(R.id.btnNotAbleToPlayReset);
		btnNotAbleToPlayReset.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				android.util.Log.d("yos_test", "btnNotAbleToPlayReset onClick");
				pushResetButton(mNotAbleToPlay);
			}
		});
		btnNotAbleToPlayReset.setOnTouchListener(imgbtnOnTouchListener);
		btnNotAbleToPlayReset.setSoundEffectsEnabled(false);
		mBtnMiscArray[BTN_MISC_NOT_ABLE_TO_PLAY_RESET] = btnNotAbleToPlayReset;
		
		// Prepare the loader.  Either re-connect with an existing one,
		// or start a new one.
		getLoaderManager().initLoader(ENTIRE_CONTENT_LOADER_NO, null, this);
    
	}
    
    /**
     * Clears both selected-song texts, closes the given popup, reports RESET to MainActivity and
     * plays the back sound. The selection popup and the not-able-to-play popup share it.
     */
    protected void pushResetButton(PopupWindow popup_win) {
    	mTextSelectedTitle.setText("");
    	mTextSelectedArtist.setText("");
    	
    	pushSelectButton_withoutSound(popup_win, MusicSelector.MUSIC_SELECT_RESET);
		((MainActivity)getActivity()).playSound_Back();
	}
    
    /**
     * Dismisses only a popup that is showing, and any dismiss listener runs at that moment. The
     * code is then reported to MainActivity with no sound.
     */
    protected void pushSelectButton_withoutSound(PopupWindow popup_win, int selectNo){
    	if(popup_win.isShowing()) {
    		popup_win.dismiss();
    	}
    	
    	MainActivity act = (MainActivity)getActivity();
    	act.pushSelectButton(selectNo);
    }

    
    /**
     * Reports the code through the silent variant first, then plays the sound that matches it.
     * Codes outside the three MUSIC_SELECT values play nothing.
     */
    protected void pushSelectButton(PopupWindow popup_win, int selectNo){
    	pushSelectButton_withoutSound(popup_win, selectNo);
    	
    	MainActivity act = (MainActivity)getActivity();
    	switch(selectNo) {
    	case MUSIC_SELECT_ENTER:
    		act.playSound_Select();
    		break;
    	case MUSIC_SELECT_CANCEL:
    		act.playSound_Cancel();
    		break;
    	case MUSIC_SELECT_RESET:
    		act.playSound_Back();
    		break;
    	default:
    		break;
    	}
    }
    

    /**
     * Skips when the image array is missing or sortNo is past its end. For example, with three
     * images, sortNo 3 leaves the current image in place.
     */
    protected void setSortButtonImage(int sortNo) {
    	
    	if((mTA_SortBtnImage != null) && (sortNo < mTA_SortBtnImage.length())) {
    		
    		Drawable btn_img = mTA_SortBtnImage.getDrawable(sortNo);
    		mBtnSortOrder.setImageDrawable(btn_img);
    	}
    }
    
    /**
     * Closes the sort menu, then brightens every button in it so none stays in its pressed look.
     */
    protected void pushSortButton() {
    	
    	mPopupSort.dismiss();
		brightenSortButton();
    }
    
    /**
     * Passes each sort button and the sort cancel button to MainActivity.brightenImageButton.
     */
    protected void brightenSortButton() {
       	
    	int num_btn = mBtnSortArray.length;
    	for(int btn_no = 0; btn_no < num_btn; btn_no++) {
    		((MainActivity)getActivity()).brightenImageButton(mBtnSortArray[btn_no]);
    	}
    	
    	((MainActivity)getActivity()).brightenImageButton(mBtnSortCancel);
    }
    
    /**
     * Runs after onActivityCreated has filled every button field, and brightens the sort button,
     * the sort menu buttons and all six misc slots.
     */
    @Override
    public void onStart() {
    	android.util.Log.d("yos_test", "MusicSelector onStart");

    	super.onStart();
    	
    	MainActivity actMain = (MainActivity)getActivity();

    	actMain.brightenImageButton(mBtnSortOrder);
    	brightenSortButton();
    	for(ImageButton btn : mBtnMiscArray) {
    		actMain.brightenImageButton(btn);
    	}
    	
    }
    
    /**
     * Hides the list layout, recycles the sort images, dismisses any popup still showing and drops
     * the view references.
     */
    @Override
    public void onDestroy() {
    	android.util.Log.d("yos_test", "MusicSelector onDestroy");

    	super.onDestroy();
    	
    	// A throw at any step skips the rest of the teardown and is only printed.
    	try {

    		ViewGroup vg = (ViewGroup)getActivity().findViewById(R.id.listview_layout);
    		vg.setVisibility(ViewGroup.GONE);

    		if(mTA_SortBtnImage != null) {
    			mTA_SortBtnImage.recycle();
    			mTA_SortBtnImage = null;
    		}
    		
    		
    		// Dismiss popup menu without exception.
    		if(mPopupSelect.isShowing()) {
    			mPopupSelect.dismiss();
    		}
    		if(mPopupSort.isShowing()) {
    			mPopupSort.dismiss();
    		}
    		// The null checks in showSelectMenu and showNotAbleToPlay turn calls made after this
    		// point into logged no-ops.
    		mPopupSelect = null;
    		mPopupSort = null;
    		if(mNoMusic.isShowing()) {
    			mNoMusic.dismiss();
    		}
    		if(mNotAbleToPlay.isShowing()) {
    			mNotAbleToPlay.dismiss();
    		}
    		mNoMusic = null;
    		mNotAbleToPlay = null;
    		
    		
    		// set null to member variables.
    		mBtnSortOrder = null;
    		mBtnSortArray = null;
    		mBtnSortCancel = null;
    		mBtnMiscArray = null;
    		mTextSelectedTitle = null;
    		mTextSelectedArtist = null;
    		
    	} catch(Throwable t) {
    		t.printStackTrace();
    	}
    }

    /**
     * Adds a text item titled Sort Order that shows in the action bar when there is room. No click
     * handling for it appears in this class.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	android.util.Log.d("yos_test", "onCreateOptionsMenu Thread ID: "
    			+ Thread.currentThread().getId());

    	
    	MenuItem item = menu.add("Sort Order");
    	item.setShowAsAction(
    			MenuItem.SHOW_AS_ACTION_IF_ROOM |    	
    			MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    
    /**
     * Reads the clicked row, fills the selection popup texts, hands the song to native code, then
     * disables the music UI and plays the select sound.
     */
    @Override
    public void onListItemClick(ListView l, View v, int pos, long id){
    	
    	android.util.Log.d("yos_test", "onListItemClick pos, id: (" 
    			+ pos + ", " + id + ")");
    	
    	// The adapter returns its cursor moved to pos, so the reads below come from the clicked
    	// row.
    	Cursor data = (Cursor) l.getItemAtPosition(pos);
    	
    	String title = data.getString(data.getColumnIndex(MediaStore.Audio.Media.TITLE));
    	android.util.Log.d("yos_test", "TITLE: " + title);
    	
    	String artist = data.getString(data.getColumnIndex(MediaStore.Audio.Media.ARTIST));
    	android.util.Log.d("yos_test", "ARTIST: " + artist);
    	
    	// DATA holds the stored path of the audio file. It is the first argument of the native
    	// call.
    	String data_stream = data.getString(data.getColumnIndex(MediaStore.Audio.Media.DATA));
    	android.util.Log.d("yos_test", "Data: " + data_stream);

       	mTextSelectedTitle.setText(title);
       	mTextSelectedArtist.setText(artist);
       	
    	// The popup texts are set before the native call, so they already show this song if the
    	// selection popup is opened afterwards.
    	onListItemClickNative(data_stream, title, artist);
    	
    	((MainActivity)getActivity()).setEnabledMusicUI(false);
    	((MainActivity)getActivity()).playSound_Select();
    }
    

    /*************************************************************************/
    // set cursor list
    public void clearListData() {
    	
        // Detaching the cursor empties the list, and clearing mIsLoaded stops sort changes from
        // reloading until the next load finishes.
        mAdapter.swapCursor(null);
        mIsLoaded = false;
    }
    
    /**
     * Clears every filter, so the next query covers all music.
     */
    public void reloadEntireSongs() {
    	android.util.Log.d("yos_test", "reloadEntireSongs");
    	
    	clearCategoryData();
    	reloadSongs();
    }

    /**
     * Each reload method clears the other filters first, so only this category applies to the
     * query.
     */
    public void reloadPlaylistSongs(long playlistID) {
    	android.util.Log.d("yos_test", "reloadPlaylistSongs: " + playlistID);

    	clearCategoryData();
    	mPlaylistID = playlistID;
    	reloadSongs();
    }

    public void reloadAlbumSongs(long albumID) {
    	android.util.Log.d("yos_test", "reloadAlbumSongs: " + albumID);

    	clearCategoryData();
    	mAlbumID = albumID;
    	reloadSongs();
    }

    public void reloadArtistSongs(long artistID) {
    	android.util.Log.d("yos_test", "reloadArtistSongs: " + artistID);

    	clearCategoryData();
    	mArtistID = artistID;
    	reloadSongs();
    }

    /**
     * Discards the current loader and builds a new one through onCreateLoader, which reads the
     * current filters and sort position. The progress indicator shows until onLoadFinished.
     */
    public void reloadSongs() {
    	getLoaderManager().restartLoader(ENTIRE_CONTENT_LOADER_NO, null, this);
        // Start out with a progress indicator.
        setListShown(false);
    }
    
    
    /**
     * 0 means not filtered, so after this call onCreateLoader takes the query for all music.
     */
    public void clearCategoryData() {
    	mAlbumID = 0;
    	mPlaylistID = 0;
    	mArtistID = 0;
    }
    
    /**
     * Builds a new listener on each call. It forwards a popup window's focus gain or loss to
     * MainActivity.
     */
    protected OnWindowFocusChangedCustomListener createWindowFocusChangedCustomListener() {
    	
    	return new OnWindowFocusChangedCustomListener() {
			
			@Override
			public void onWindowFocusChangedCustom(boolean hasWindowFocus) {

				android.util.Log.d("yos_test", "onWindowFocusChangedCustom listener");
				
				// Notify the main activity if any window is shown or disappeared.
				((MainActivity)getActivity()).onWindowFocusChangedFromChildren(hasWindowFocus);
			}
		};
    	
    }
    
    
    /**
     * Checks the popups in the order sort, selection, no music, not able to play, and returns true
     * at the first one whose content view has window focus.
     */
    public boolean hasFocusedWindow() {
    	
    	android.util.Log.d("yos_test", "mPopupSort");
    	if(isFocusedPopupWindow(mPopupSort)){
    		return true;
    	}
    	android.util.Log.d("yos_test", "mPopupSelect");
    	if(isFocusedPopupWindow(mPopupSelect)){
    		return true;
    	}
    	android.util.Log.d("yos_test", "mNoMusic");
    	if(isFocusedPopupWindow(mNoMusic)){
    		return true;
    	}
    	android.util.Log.d("yos_test", "mNotAbleToPlay");
    	if(isFocusedPopupWindow(mNotAbleToPlay)){
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Returns false for a null popup, such as after onDestroy. Otherwise the result depends on
     * whether its content view has window focus.
     */
    protected boolean isFocusedPopupWindow(PopupWindow popup_win) {
    	
    	if(popup_win != null) {
    		View v = popup_win.getContentView();
    		if(isViewInFocusedWindow(v)) {
    			return true;
    		}
    	}

    	return false;
    }
    
    /**
     * Tests focus of the view itself, which is different from the window-focus test in
     * isViewInFocusedWindow.
     */
    protected boolean isFocusedView(View v) {
    	if(v != null) {
    		android.util.Log.d("yos_test", "isFocusedView: v exists.");
    		
    		if(v.hasFocus()) {
    			android.util.Log.d("yos_test", "isFocusedView: v has focus.");
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * hasWindowFocus is true only while the window holding the view has input focus, so a popup on
     * screen that lost focus counts as false.
     */
    protected boolean isViewInFocusedWindow(View v) {
    	if(v != null) {
    		android.util.Log.d("yos_test", "isViewInFocusedWindow: v exists.");
    		
    		if(v.hasWindowFocus()) {
    			android.util.Log.d("yos_test", "isViewInFocusedWindow: v has focus.");
    			return true;
    		}
    	}
    	
    	return false;
    }

    /**
     * Returns true only for a non-null popup that is on screen, whether or not it has focus.
     */
    protected boolean isShownPopupWindow(PopupWindow popup_win) {
    	if(popup_win != null) {
    		if(popup_win.isShowing()) {
    			android.util.Log.d("yos_test", "isShownPopupWindow: popup_win is shown.");
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Centers the selection popup over the activity content view. After onDestroy it only logs.
     */
    public void showSelectMenu() {
    	if(mPopupSelect != null) {
    		
    		mPopupSelect.showAtLocation(
					getActivity().findViewById(android.R.id.content),
					Gravity.CENTER, 0, 0);	
    	}
    	else {
    		android.util.Log.d("yos_test", "showSelectMenu: null");
    	}
    }
    
    public void showNotAbleToPlay() {
    	if(mNotAbleToPlay != null) {
    		
    		mNotAbleToPlay.showAtLocation(
					getActivity().findViewById(android.R.id.content),
					Gravity.CENTER, 0, 0);	
    	}
    	else {
    		android.util.Log.d("yos_test", "showNotAbleToPlay: null");
    	}
    }
    
    
    /**
     * Enables or disables the list and the sort button together, and logs when either one is
     * missing.
     */
    public void setEnabled(boolean bEnabled) {
    	
    	ListView lv = getListView();
    	if(lv != null) {
	    	lv.setEnabled(bEnabled);
    	}

    	if(mBtnSortOrder != null) {
    		mBtnSortOrder.setEnabled(bEnabled);
    	}

    	if(lv == null || mBtnSortOrder == null) {
    		android.util.Log.d("yos_test", "MusicSelector.setEnabled: null");
    	}
    }

	/**
	 * Builds a query against the external audio store that is restricted to music rows.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		android.util.Log.d("yos_test", "onCreateLoader id: " + id);
		android.util.Log.d("yos_test", "onCreateLoader Thread ID: "
				+ Thread.currentThread().getId());
		
		CursorLoader cl = null;
		// The ORDER BY string comes from music_sort_order_id at mSortOrderPos. TITLE_KEY is used
		// only when the position is -1.
		String sort_order = MediaStore.Audio.Media.TITLE_KEY;
		if( -1 != mSortOrderPos ) {
		    Resources res = getActivity().getResources();
		    String[] sort_order_arr = res.getStringArray( R.array.music_sort_order_id );
			sort_order = sort_order_arr[ mSortOrderPos ];
		}
		
		switch(id) {
		case ENTIRE_CONTENT_LOADER_NO:{
			
			// Album is checked before playlist, and playlist before artist. If more than one
			// filter were set, only the first one found would apply.
			if(mAlbumID != 0) {
				
				android.util.Log.d("yos_test", "create album cursor loader");
				
				// The album id is written into the selection string. Example: album 42 gives (
				// is_music != 0 ) AND ( album_id = 42 ).
				cl = new CursorLoader(getActivity(), 
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
					MusicDB.projContent,
					"( is_music != 0 ) AND ( album_id = " + mAlbumID + " )",
					null, sort_order);
			}
			else if(mPlaylistID != 0) {
				
				android.util.Log.d("yos_test", "create playlist cursor loader");

				// The playlist query runs against that playlist's members table on the external
				// volume, not the main media table, and is filtered to music only.
				Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", mPlaylistID);
				cl = new CursorLoader(getActivity(), 
						uri, 
						MusicDB.projContent,
						"is_music != 0",
						null, sort_order);
			}
			else if(mArtistID != 0) {
				
				android.util.Log.d("yos_test", "create artist cursor loader");
				
				cl = new CursorLoader(getActivity(), 
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
					MusicDB.projContent,
					"( is_music != 0 ) AND ( artist_id = " + mArtistID + " )",
					null, sort_order);
			}
			else {
				
				android.util.Log.d("yos_test", "create entire content cursor loader");

				cl = new CursorLoader(getActivity(), 
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MusicDB.projContent,
					"is_music != 0",
					null, sort_order);
			}
			break;
		}
		
		default: {
			android.util.Log.d("yos_test", "Unexpected loaderID");
			break;
		}
		}
		
		// For any id other than ENTIRE_CONTENT_LOADER_NO, null is returned.
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		android.util.Log.d("yos_test", "onLoadFinished");
		android.util.Log.d("yos_test", "onLoadFinished Thread ID: " + Thread.currentThread().getId());

		// The list is shown with animation only while the fragment is resumed, and without
		// animation otherwise.
		int loaderID = loader.getId();
		android.util.Log.d("yos_test", "loaderID: " + loaderID);
		
		// The list should now be shown.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
		
		switch(loaderID) {
		case ENTIRE_CONTENT_LOADER_NO:{
			android.util.Log.d("yos_test", "entire content cursor");
			
			// The same cursor goes to MusicDB and to the adapter, so both read the same result set
			// until the next load or a reset.
			MusicDB insDB = MusicDB.getInstance();
			insDB.swapEntireContentCursor(data);
			
			mAdapter.swapCursor(data);
			
			// This moves to the first row and scrolls the list to the top, so a reload or a new
			// sort starts at the first item.
			data.moveToFirst();
			setSelection(0);
			
			int numMusic = data.getCount();
			// An empty result shows the no-music popup, and mIsLoaded is still set to true
			// afterwards.
			if(numMusic <= 0) {
				mNoMusic.showAtLocation(
						getActivity().findViewById(android.R.id.content),
						Gravity.CENTER, 0, 0);
			}
			mIsLoaded = true;
			
			
			break;
		}
		
		default: {
			android.util.Log.d("yos_test", "Unexpected loaderID");
			break;
		}
		}
		
	}

	/**
	 * Detaches the cursor from MusicDB and from the adapter so neither keeps reading a cursor the
	 * loader is releasing.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		android.util.Log.d("yos_test", "onLoaderReset");
		
		int loaderID = loader.getId();

		MusicDB insDB = MusicDB.getInstance();
		switch(loaderID) {
		case ENTIRE_CONTENT_LOADER_NO: {
			insDB.swapEntireContentCursor(null);
			mAdapter.swapCursor(null);
			
			break;
		}
		
		default: {
			android.util.Log.d("yos_test", "Unexpected loaderID");
			break;
		}
		}
		
		// This is cleared for any loader id, so a sort change does not reload until a new load
		// finishes.
		mIsLoaded = false;
	}

	/**
	 * These are implemented in native code. getInitDataNative seeds the selection title, and
	 * onListItemClickNative receives the clicked song's path, title and artist.
	 */
	protected native String getInitDataNative();
    protected native void onListItemClickNative(String dataStream, 
    		String title, String artist);
    protected native void resetSelectedTitleNative();

}
