/*
 * Turns Android touch events into per-pointer records keyed by pointer id and reports each live
 * one to native code. onTouchEvent first marks the acting pointer as began, moved or ended, then
 * sends every tracked pointer in the event with its new and previous position. The static table is
 * shared by all calls and is emptied only by touchClear.
 */
package pa.io;

import android.view.MotionEvent;

import java.util.Enumeration;
import java.util.Hashtable;

public class Gesture {

	private static String TAG = "Gesture";
	private static final boolean DEBUG = false;

	public static void onTouchEvent(MotionEvent event){

		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		int pointerIndex = 0;
		int pid = event.getPointerId(0);

		// The POINTER_DOWN and POINTER_UP cases fall through so that the shared DOWN/UP handling
		// gets the id of the pointer that changed; plain DOWN and UP keep pointer 0's id.
		switch (actionCode){
		case MotionEvent.ACTION_POINTER_DOWN:
			pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK)
								>> MotionEvent.ACTION_POINTER_ID_SHIFT;
			pid = event.getPointerId(pointerIndex);
		case MotionEvent.ACTION_DOWN:
			touchBigin(event,pid);
			break;

		case MotionEvent.ACTION_POINTER_UP:
			pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK)
								>> MotionEvent.ACTION_POINTER_ID_SHIFT;
			pid = event.getPointerId(pointerIndex);
		case MotionEvent.ACTION_UP:
			touchEnd(event,pid);
			break;

		case MotionEvent.ACTION_MOVE:
			touchMove(event);
			break;

		case MotionEvent.ACTION_CANCEL:
			touchClear();
			break;
		}

		final int pointerCount = event.getPointerCount();
		for (int idx=0; idx< pointerCount; idx++)
		{
			int tempPid = event.getPointerId(idx);

			TouchEvent te = touchEvents.get(tempPid);
			if (te==null){
				continue;
			}

			if (te.phase>-1){

				te.posOld.x = te.pos.x;
				te.posOld.y = te.pos.y;
				te.pos.x = event.getX(idx);
				te.pos.y = event.getY(idx);

				TouchesCallback(te);

				// Phase moves on only after the callback, so a began (0) or ended (1) phase is
				// sent exactly once. A pointer that ends in this event is still present in it, so
				// it is reported with 1 and then set to -1 and skipped afterwards.
				switch (te.phase){
					case 0:
					case 2:
						te.phase = 2;
						break;
					case 1:
						te.phase = -1;
						break;
				}

				touchEvents.put(tempPid, te);
			}

		}

	}

	private static Hashtable<Integer,TouchEvent> touchEvents = new Hashtable<Integer,TouchEvent>();

	private static native void TouchesCallback(TouchEvent te);

	/**
	 * A new record replaces any earlier one for the same id, so a reused id starts fresh at phase
	 * 0.
	 */
	private static void touchBigin(MotionEvent event,int pid){

		int idx = event.findPointerIndex(pid);
		if (idx==-1){ return; }

		TouchEvent te = new TouchEvent();
		te.pos.x = event.getX(idx);
		te.pos.y = event.getY(idx);
		te.phase = 0;

		touchEvents.put(pid, te);
	}

	private static void touchMove(MotionEvent event){
		int count = event.getPointerCount();
		for (int idx=0; idx<count; idx++){
			int pid = event.getPointerId(idx);
			TouchEvent te = touchEvents.get(pid);
			if (te==null){
				continue;
			}

			te.phase = 2;
			touchEvents.put(pid, te);
		}

	}

	private static void touchEnd(MotionEvent event,int pid){
		TouchEvent te = touchEvents.get(pid);
		if (te==null)
		{
			return;
		}

		te.phase = 1;
		touchEvents.put(pid, te);
	}

	/**
	 * On cancel every live pointer is reported once as ended, with posOld equal to pos, before the
	 * table is emptied; this leaves the loop in onTouchEvent with nothing to report.
	 */
	public static void touchClear()
	{
		for (Enumeration<Integer> e = touchEvents.keys(); e.hasMoreElements();)
		{
			Integer pid = e.nextElement();

			TouchEvent te = touchEvents.get(pid);
			if (te==null){
				continue;
			}

			if (te.phase>-1){
				te.posOld.x = te.pos.x;
				te.posOld.y = te.pos.y;
				te.phase = 1;

				TouchesCallback(te);
			}
		}

		touchEvents.clear();
	}

	private static class TouchPoint {
	    public float x,y;

	    public TouchPoint(){}

	    public TouchPoint(float x,float y){
	    	this.x=x;
	    	this.y=y;
	    }
	};

	private static class TouchEvent{

	    public TouchPoint pos;
	    public TouchPoint posOld;
	    /**
	     * -1 means idle, 0 began, 1 ended, 2 moved.
	     */
	    public int phase;

	    public TouchEvent(){
	    	pos = new TouchPoint(0,0);
	    	posOld = new TouchPoint(0,0);
	    	phase = -1;
	    }

	};


}
