package com.norvaren.framework;

import android.app.Activity;

/**
 * What the framework activity runs: for now, the graphics handler that owns the surface.
 */
public class FrameworkApplication {

	private final GraphicsHandler m_GraphicsHandler;

	/**
	 * Builds the graphics handler, and with it the surface view, on the given activity.
	 */
	public FrameworkApplication(Activity activity) {
		m_GraphicsHandler = new GraphicsHandler(activity);
	}

	public GraphicsHandler GetGraphicsHandler() {
		return m_GraphicsHandler;
	}
}
