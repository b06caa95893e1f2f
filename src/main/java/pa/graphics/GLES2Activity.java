/*
 * Base activity that hosts a SurfaceView and forwards each lifecycle callback to a
 * GLES2Application, logging each one to standard output. A subclass may call setFixedSize or
 * setArg, or assign view3d, before super.onCreate runs; onCreate reads them once to build the
 * application. Every later callback relies on app having been created there.
 */
package pa.graphics;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

public abstract class GLES2Activity extends Activity {

	protected SurfaceView view3d = null;
	protected GLES2Application app = null;
	protected String arg;
	/**
	 * Applied only when both dimensions are positive; otherwise the surface keeps the view's own
	 * size.
	 */
	private int fixedWidth = 0;
	private int fixedHeight = 0;

	public void setFixedSize( int w, int h )
	{
		this.fixedWidth = w;
		this.fixedHeight = h;
	}
	public int getSurfaceWidth()
	{
		return app.getSurfaceWidth();
	}
	public int getSurfaceHeight()
	{
		return app.getSurfaceHeight();
	}
	
	public void setArg( String arg )
	{
		this.arg = arg;
	}
	
	@Override
	protected void onCreate(Bundle icicle)	{
		super.onCreate(icicle);

		// A view assigned by a subclass beforehand is kept and is not set as content here.
		if ( view3d == null )
		{
			view3d = new SurfaceView(this);
			setContentView(view3d);
		}
		if ( fixedWidth > 0 && fixedHeight > 0 )
		{
			view3d.getHolder().setFixedSize( fixedWidth, fixedHeight );
		}
		// Null becomes the empty string.
		if ( arg == null )
		{
			arg = "";
		}
		app = new GLES2Application();
		app.onCreate( this, view3d, arg );
	}
	@Override
	protected void onStart() {
		System.out.println( "**** onStart" );
		super.onStart();
	    app.onStart();
	}
	@Override
	protected void onRestart() {
		System.out.println( "**** onRestart" );
		super.onRestart();
	    app.onRestart();
	}
	@Override
	protected void onResume() {
		System.out.println( "**** onResume" );
		super.onResume();
	    app.onResume();
	}
	@Override
	public void onWindowFocusChanged (boolean hasFocus)	{
		System.out.println( "**** onWindowFocusChanged (" + (hasFocus?"TRUE":"FALSE") + ")" );
	    // Unlike the other callbacks, the app is notified before the superclass.
	    app.onWindowFocusChanged(hasFocus);	
		super.onWindowFocusChanged(hasFocus);
	}
	@Override
	protected void onPause(){
		System.out.println( "**** onPause" );
		super.onPause();
		app.onPause();
	}
		
	@Override
	protected void onStop() {
		System.out.println( "**** onStop" );
		super.onStop();
		app.onStop();
	}
	@Override
	public void onDestroy()	{
		System.out.println( "**** onDestroy" );
	    super.onDestroy();
	    app.onDestroy();
	}

}
