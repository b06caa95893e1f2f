/*
 * Ties the native engine's lifecycle to a SurfaceView: each Activity step is passed straight to
 * the engine, while the surface callbacks start and stop one render thread at a time. The main
 * thread and the render thread share the holder, the resumed and rendering flags and the surface
 * size, all guarded by lock. The render thread builds its own EGL display, context and window
 * surface and draws frames in a loop. It waits on lock while paused and wakes when the surface is
 * resized, resumed or torn down. onCreate must run first, since it registers this object as the
 * holder's callback.
 */
package pa.graphics;

import android.app.Activity;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import pa.io.APKFileHelper;

/**
 * Runs the native engine on a surface. While the surface exists, a render thread holds an OpenGL
 * ES 2 context on it and, while the application is resumed, has the engine draw each frame. The
 * engine is told of every lifecycle step.
 */
public class GLES2Application implements SurfaceHolder.Callback {

	private static final String TAG = "GLES2Application";

	/**
	 * Monitor for every field below; notifyAll on it wakes the render thread out of its paused
	 * wait.
	 */
	private final Object lock = new Object();
	private SurfaceHolder holder = null;
	private Thread renderThread = null;
	/**
	 * True from surfaceCreated until stopRendering; the render loop exits at its next check once
	 * this is false.
	 */
	private boolean rendering = false;
	/**
	 * Starts false, so a render thread started before onResume sets up EGL and then waits before
	 * its first frame.
	 */
	private boolean resumed = false;
	/**
	 * Last size from surfaceChanged; 0 until that callback arrives.
	 */
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;

	/**
	 * The asset helper gets the activity before nativeCreate, so the engine can open package files
	 * from its first call.
	 */
	public void onCreate(Activity activity, SurfaceView view, String arg) {
		APKFileHelper.getInstance().setContext(activity);
		nativeCreate(arg);
		view.getHolder().addCallback(this);
	}

	public int getSurfaceWidth() {
		synchronized (lock) {
			return surfaceWidth;
		}
	}

	public int getSurfaceHeight() {
		synchronized (lock) {
			return surfaceHeight;
		}
	}

	public void onStart() {
		nativeStart();
	}

	public void onRestart() {
		nativeRestart();
	}

	public void onResume() {
		synchronized (lock) {
			resumed = true;
			// Wakes a render thread parked in its wait so it can draw again.
			lock.notifyAll();
		}
		nativeResume();
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		nativeWindowFocusChanged(hasFocus);
	}

	/**
	 * Drawing stops until onResume.
	 */
	public void onPause() {
		synchronized (lock) {
			// No notify is needed: the render thread sees the flag at its next frame and then
			// waits.
			resumed = false;
		}
		nativePause();
	}

	public void onStop() {
		nativeStop();
	}

	public void onDestroy() {
		// The render thread is joined first, so no frame is drawn while or after the engine is
		// destroyed.
		stopRendering();
		nativeDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Joins any thread still running on an earlier surface, so two threads never draw at once.
		stopRendering();
		synchronized (lock) {
			this.holder = holder;
			rendering = true;
			renderThread = new Thread(new Runnable() {
				@Override
				public void run() {
					render();
				}
			}, TAG + " render");
			renderThread.start();
		}
	}

	/**
	 * The render thread tells the engine of the new size before its next frame.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		synchronized (lock) {
			surfaceWidth = width;
			surfaceHeight = height;
			lock.notifyAll();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopRendering();
	}

	/**
	 * The thread is joined outside the lock, because the render thread needs lock to see rendering
	 * turn false. Joining while holding it would leave both threads waiting on each other.
	 */
	private void stopRendering() {
		Thread thread;
		synchronized (lock) {
			thread = renderThread;
			renderThread = null;
			rendering = false;
			lock.notifyAll();
		}
		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag that join cleared, so the caller can still see it.
				Thread.currentThread().interrupt();
			}
		}
	}

	private void render() {
		EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		EGL14.eglInitialize(display, version, 0, version, 1);
		int[] configAttribs = {
			EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
			EGL14.EGL_DEPTH_SIZE, 16, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
			EGL14.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		// Only one config is asked for, and numConfigs says whether any matched the 8-bit RGB,
		// 16-bit depth, ES 2 request.
		EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0);
		int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
		EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
				contextAttribs, 0);
		EGLSurface surface = EGL14.eglCreateWindowSurface(display, configs[0], holder,
				new int[] { EGL14.EGL_NONE }, 0);
		// On failure no frame is drawn and the thread ends, leaving the engine without
		// nativeSurfaceCreated.
		if (numConfigs[0] < 1 || context == null || surface == null) {
			Log.e(TAG, "no OpenGL ES 2 context on the surface");
			EGL14.eglTerminate(display);
			return;
		}
		EGL14.eglMakeCurrent(display, surface, surface, context);
		nativeSurfaceCreated();
		// Starting at 0x0 means the first frame after surfaceChanged(1080, 1920) differs from the
		// drawn size, so nativeSurfaceChanged(1080, 1920) runs once. Later frames at that size
		// skip it.
		int drawnWidth = 0;
		int drawnHeight = 0;
		try {
			while (true) {
				int width;
				int height;
				synchronized (lock) {
					// Loops because wait can return without a notify; it leaves only when resumed
					// or when rendering stops.
					while (rendering && !resumed) {
						lock.wait();
					}
					if (!rendering) {
						break;
					}
					// The size is copied under the lock, so the engine calls below run without
					// holding it and don't block the main thread.
					width = surfaceWidth;
					height = surfaceHeight;
				}
				if (width != drawnWidth || height != drawnHeight) {
					nativeSurfaceChanged(width, height);
					drawnWidth = width;
					drawnHeight = height;
				}
				nativeDrawFrame();
				EGL14.eglSwapBuffers(display, surface);
			}
		} catch (InterruptedException e) {
			Log.d(TAG, "render thread interrupted");
		}
		// The context is released from this thread before the surface and context are destroyed.
		EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
				EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroySurface(display, surface);
		EGL14.eglDestroyContext(display, context);
		EGL14.eglTerminate(display);
	}

	private native void nativeCreate(String arg);
	private native void nativeStart();
	private native void nativeRestart();
	private native void nativeResume();
	private native void nativeWindowFocusChanged(boolean hasFocus);
	private native void nativePause();
	private native void nativeStop();
	private native void nativeDestroy();
	private native void nativeSurfaceCreated();
	private native void nativeSurfaceChanged(int width, int height);
	private native void nativeDrawFrame();
}
