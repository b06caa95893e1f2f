package com.norvaren.framework;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Owns the surface the engine draws on.
 */
public class GraphicsHandler {

	private final SurfaceView m_SurfaceView;

	/**
	 * One surface view per handler, created here and never replaced.
	 */
	public GraphicsHandler(Context context) {
		m_SurfaceView = new SurfaceView(context);
	}

	public SurfaceView GetSurfaceView() {
		return m_SurfaceView;
	}
}
