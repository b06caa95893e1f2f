package pa.io;

import android.view.KeyEvent;

/**
 * Passes each key event's action and key code to native code in one reused object and returns the
 * native result.
 */
public class KeyInput {

	private static String TAG = "KeyInput";
	private static final boolean DEBUG = false;

	private static KeyInputEvent keyEvent = null;
	private static final String[] KEYACTION = {"ACTION_DOWN", "ACTION_UP", "ACTION_MULTIPLE"};

	public static boolean onKeyEvent(KeyEvent event){
		boolean bRetVal = false;

		if (keyEvent==null){
			keyEvent = new KeyInputEvent();
		}

		keyEvent.action = event.getAction();
		keyEvent.code = event.getKeyCode();

		bRetVal = KeyEventCallback(keyEvent);

		// Fields go back to -1 after the native call, so the shared object holds no stale key
		// between events.
		keyEvent.code = -1;
		keyEvent.action = -1;

		return bRetVal;
	}

	private static native boolean KeyEventCallback(KeyInputEvent event);

	private static class KeyInputEvent{
		private int action;
		private int code;

		private KeyInputEvent(){
			 action = -1;
			 code = -1;
		}
	}

}
