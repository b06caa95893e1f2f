package com.norvaren.framework;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import pa.io.KeyInput;

/**
 * The framework's activity: it shows the application's GL surface as its content and hands every
 * key event that reaches it to the engine.
 */
public class BaseActivity extends Activity {

	protected FrameworkApplication m_Application = null;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The application is built before setContentView because its graphics handler creates the
		// surface view that becomes the content.
		m_Application = new FrameworkApplication(this);
		setContentView(m_Application.GetGraphicsHandler().GetSurfaceView());
	}

	/**
	 * A key the engine does not take goes on to the platform's handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// With ||, the platform sees the event only when KeyInput.onKeyEvent returns false.
		return KeyInput.onKeyEvent(event) || super.dispatchKeyEvent(event);
	}
}
