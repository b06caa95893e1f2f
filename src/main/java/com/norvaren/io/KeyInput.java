/*
 * Passes each key event's action and key code to the native KeyEventCallback through one reused
 * KeyInputEvent and returns the callback's boolean result.
 */
package com.norvaren.io;

import android.view.KeyEvent;

/**
 * KeyInput detect from UI event.
 */
public class KeyInput 
{
	private static final boolean DEBUG = false;
	private static String TAG = "KeyInput";
	
	private static final String[] KEYACTION = 
	{
		"ACTION_DOWN", "ACTION_UP", "ACTION_MULTIPLE"
	};

	
	private static class KeyInputEvent
	{
		private int action = -1;
		private int code = -1;
	}
	
	private static KeyInputEvent keyEvent = null;

	public static boolean onKeyEvent(KeyEvent ev)
	{
		if( keyEvent == null ) 
		{
			keyEvent = new KeyInputEvent();
		}
		keyEvent.action = ev.getAction();
		keyEvent.code = ev.getKeyCode();
		
		boolean bRetVal = KeyEventCallback( keyEvent );
		
		// Reset to -1 after the call so the shared object holds no values from an event already
		// handled.
		keyEvent.code = keyEvent.action = -1;
		return bRetVal;
	}
	
	
	//native function
	private static native boolean KeyEventCallback( KeyInputEvent keyInput );
		
}//End KeyInput class
