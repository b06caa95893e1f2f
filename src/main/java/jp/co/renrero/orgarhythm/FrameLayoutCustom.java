/*
 * A FrameLayout that passes window focus changes, after the default handling and a debug log, to
 * one optional listener.
 */
package jp.co.renrero.orgarhythm;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class FrameLayoutCustom extends FrameLayout
{
	public FrameLayoutCustom(Context context) {
		super(context);
	}

	public FrameLayoutCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FrameLayoutCustom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public static interface OnWindowFocusChangedCustomListener
	{
		void onWindowFocusChangedCustom( boolean hasFocus );
	}

	/**
	 * Holds a single listener: each set call replaces the previous one, and null stops the
	 * notifications.
	 */
	private OnWindowFocusChangedCustomListener
	onWindowFocusChangedCustomListner;

	@Override
	public void onWindowFocusChanged( boolean hasWindowFocus )
	{
		// The default focus handling runs before the listener is told of the change.
		super.onWindowFocusChanged( hasWindowFocus );
		Log.d( "yos_test", "FrameLayoutCustom: onWindowFocusChanged = "
				+ hasWindowFocus );
		if( onWindowFocusChangedCustomListner != null )
		{
			onWindowFocusChangedCustomListner.onWindowFocusChangedCustom( hasWindowFocus );
		}
	}

	public void setOnWindowFocusChangedCustomListener(
			OnWindowFocusChangedCustomListener l_new )
	{
		onWindowFocusChangedCustomListner = l_new;
	}

	public OnWindowFocusChangedCustomListener getOnWindowFocusChangedCustomListener()
	{
		return onWindowFocusChangedCustomListner;
	}
}
