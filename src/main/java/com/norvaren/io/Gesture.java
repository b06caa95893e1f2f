/*
 * Tracks touch pointers in a static map keyed by pointer id and passes each live pointer to the
 * native TouchesCallback. Every event first updates phases through touchBigin, touchEnd or
 * touchMove (0 down, 1 up, 2 move, -1 inactive). Then, for each pointer in the event, the old
 * position is saved, the new one is read, the callback runs, and the phase advances: down and move
 * become move, up becomes inactive. A final up or a cancel clears the map, so the next gesture
 * starts empty.
 */
package com.norvaren.io;

import android.view.MotionEvent;

import java.util.Hashtable;

/**
 * Gesture detect from UI event.
 */
public class Gesture 
{
	private static final boolean DEBUG = false;
	private static String TAG = "Gesture";
	
	private static Hashtable<Integer, TouchEvent> touchEvents = new Hashtable<Integer, TouchEvent>();
	
	public static void onTouchEvent(MotionEvent ev)
	{
		int action = ev.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		// Plain DOWN and UP refer to index 0; the pointer cases below replace this id.
		int pid = ev.getPointerId(0);
		
		// set action
		switch (actionCode)
		{
		case MotionEvent.ACTION_POINTER_DOWN:
			// The changed pointer's index sits in the action bits; falling through lets a second
			// finger start exactly as the first does.
			int pidx = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			pid = ev.getPointerId(pidx);
		case MotionEvent.ACTION_DOWN:
			touchBigin( ev, pid );
			break;			
		case MotionEvent.ACTION_POINTER_UP:
			// No break above, so this pointer's up is handled by the same touchEnd call as a plain
			// up.
			pidx = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			pid = ev.getPointerId(pidx);
		case MotionEvent.ACTION_UP:
			touchEnd( ev, pid );
			break;
		case MotionEvent.ACTION_MOVE:
			touchMove( ev );
			break;
		// A cancelled gesture ends every pointer it still holds.
		case MotionEvent.ACTION_CANCEL:
			for( int idx = 0 ; idx < ev.getPointerCount() ; idx = idx + 1 )
			{
				touchEnd( ev, ev.getPointerId(idx) );
			}
			break;
		default:
			break;
		}
		
		// callback
		int count = ev.getPointerCount();
		for( int idx = 0 ; idx < count ; idx = idx + 1 )
		{
			int tempPid = ev.getPointerId(idx);
			TouchEvent te = touchEvents.get(tempPid);
			// Pointers never started, or already reported as ended, are not passed to the callback
			// again.
			if( te == null || te.phase <= -1)
			{
				continue;
			}
			
			te.posOld.x = te.pos.x;
			te.posOld.y = te.pos.y;
			te.pos.x = ev.getX(idx);
			te.pos.y = ev.getY( idx );
			TouchesCallback( te );
			// The callback sees the phase before it advances, so a new pointer arrives once as 0
			// and an ended one once as 1.
			switch( te.phase )
			{
			case 1:	//MotionEvent.ACTION_UP
				te.phase = -1;
				break;
			case 0:	//MotionEvent.ACTION_DOWN
			case 2:	//MotionEvent.ACTION_MOVE
				te.phase = 2;
				break;
			default:
				// do nothing.
				break;
			}
			touchEvents.put(tempPid, te);
		}
		
		// Last finger lifted or gesture cancelled, so all pointer state is dropped.
		if( actionCode == MotionEvent.ACTION_UP || actionCode == MotionEvent.ACTION_CANCEL )
		{
			touchEvents.clear();
		}
	}
	
	private static void touchBigin( MotionEvent ev, int pid )
	{
		int pointerIndex = ev.findPointerIndex( pid ); 
		// findPointerIndex returns -1 when the id is absent from the event, the same value as
		// INVALID_POINTER_ID, so no entry is created.
		if( pointerIndex == MotionEvent.INVALID_POINTER_ID )
		{
			return;
		}
		
		TouchEvent te = new TouchEvent();
		float x = ev.getX( pointerIndex );
		float y = ev.getY( pointerIndex ); 
		te.pos.x = x;
		te.pos.y = y;		
		te.phase = 0;
		touchEvents.put(pid, te);
	}
	
	private static void touchMove( MotionEvent ev )
	{
		int count = ev.getPointerCount();
		for( int i = 0 ; i < count ; i = i + 1 )
		{
			int pid = ev.getPointerId(i);
			TouchEvent te = touchEvents.get(pid);
			if( te == null )
			{
				continue;
			}
			// Every tracked pointer in a move event is marked as moving, even if only one of them
			// changed.
			te.phase = 2;	//MOVE
			touchEvents.put(pid, te);
		}
	}
	
	private static void touchEnd( MotionEvent ev, int pid )
	{
		TouchEvent te = touchEvents.get(pid);
		if( te == null )
		{
			return ;
		}
		
		te.phase = 1;	//UP
		touchEvents.put( pid , te );
	}
	
	
	
	
	
	private static class TouchPoint
	{
		public float x;
		public float y;
		
		public TouchPoint()
		{}
		
		public TouchPoint( float x , float y )
		{
			this.x = x;
			this.y = y;
		}
	}
	
	private static class TouchEvent
	{		
		public TouchPoint pos = new TouchPoint(0.0f,0.0f);
		public TouchPoint posOld = new TouchPoint(0.0f,0.0f);
		/**
		 * -1 marks an inactive entry; touchBigin sets 0 when a pointer goes down.
		 */
		public int phase = -1;
	}
	
	
	
	//native function
	private static native void TouchesCallback ( TouchEvent touch );
		
}//End Gesture class
