package com.ralvaza.mobilevid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * All methods except constructor are meant to be called from the UI thread of
 * the View's Activity.
 */

/* Can be created in standalone mode, in which case this class creates the GL context,
 *   or with an outside shared context from which its own context is created.
 */
public class SharedGLSurfaceView extends GLSurfaceView implements GLSurfaceView.EGLContextFactory,
		GLOffscreenSubordinate {
	public SharedGLSurfaceView(Context context, AttributeSet attribs) {
		super(context, attribs);
	}

	public SharedGLSurfaceView(Context context) {
		super(context);
	}


	/**
	 * Must be called before any other methods when no incoming shared gl context is used.
	 * Allows us to create own.
	 * @param mCallbacks    Where to ack being able to draw new frame.
	 */
	public void initializeStandalone(GLVidRenderer.RenderSurfaceListener mCallbacks) {
        this.sharedContext = null;
		// No context factory is set in this mode, so GLSurfaceView creates its own context and
		// createContext() here is not used.
		setEGLContextClientVersion(2);
		renderer = new GLVidRenderer(mCallbacks, new SurfaceTexture.OnFrameAvailableListener() {
			@Override
			public void onFrameAvailable(SurfaceTexture surfaceTexture) {
				updateFrameRate();
				// Frames are drawn only on request, because the render mode is
				// RENDERMODE_WHEN_DIRTY.
				renderer.newFrameAvailable();
				requestRender();
			}
		});
		super.setRenderer(renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}
    /**
     * Must be called before any other methods with
	 * an incoming shared gl context from which to create a GL Context.
	 * Or, use initializeStandalone().
     *
     * @param sharedContext provided with the frame
     * @param mCallbacks    Where to ack being able to draw new frame.
     */
    public void initializeWithSharedGLContext(EGLContext sharedContext,
                                              GLVidRenderer.RenderSurfaceListener mCallbacks) {
        this.sharedContext = sharedContext;
        setEGLContextClientVersion(2);
        // This view's createContext() builds the context shared with sharedContext.
        setEGLContextFactory(this);
        renderer = new GLVidRenderer(mCallbacks, null);
        // Goes through super because this class's setRenderer() always throws.
        super.setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

	private long lastFrameTime;
	private double computedFrameRate;
	private int frameCount;

	private void updateFrameRate() {
		// Update frame rate
		long cur = System.currentTimeMillis();
		frameCount++;
		if (cur - lastFrameTime > 1000) {
			// For example, 31 frames over 1033 ms gives about 30.0 fps.
			computedFrameRate = ((double) frameCount) * 1000 / (cur - lastFrameTime);
			frameCount = 0;
			lastFrameTime = cur;
		}
	}

	@Override
	public void setRenderer(Renderer render) {
		throw new IllegalStateException("use setSharedGLContext() not setRenderer()");
	}

	/**
	 * Sets the zoom scale factor of the view.
	 *
	 * @param newScale scale factor
	 */
	public void setScale(final float newScale) {
		// The renderer is touched only on the GL thread, through queueEvent().
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.setScale(newScale);
				requestRender();
			}
		});

	}

	/* Sets the pan offset of the view in pixels.  */
	public void setPanOffset(final int x, final int y) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.setPanOffset(x, y);
				requestRender();
			}
		});
	}

	@Override
	public void setRotation(final float angle) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.setRotation(angle);
				requestRender();
			}
		});
	}



	@Override
	public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
		int[] attrib_list = {
				EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
				EGL14.EGL_NONE};
		// The shared context lets textures from the supplying context be drawn in this view.
		return egl.eglCreateContext(display, eglConfig, sharedContext, attrib_list);
	}

	/**
	 * Determines the operating mode for YUV captured data or packed xRGB32bits data.
	 *
	 * @param yuv true if YUV handling is used.
	 */
	public void setYUV(final boolean yuv) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.setForYUVData(yuv);
			}
		});
	}

	/**
	 * Android GL context destruction.
	 *
	 * @param egl
	 * @param display
	 * @param context
	 */
	@Override
	public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
		// A failed destroy is only logged.
		if (!egl.eglDestroyContext(display, context)) {
			Log.e(TAG, "display:" + display + " context: " + context);
		}
	}

	@Override
	public void sourceSizeUpdate(int width, int height) {
		sourceW = width;
		sourceH = height;
		renderer.sourceSizeUpdate(width, height);
	}

	protected int sourceW;
	protected int sourceH;

	public int getSourceWidth() {
		return sourceW;
	}

	public int getSourceHeight() {
		return sourceH;
	}

	public double getComputedFrameRate() {
		return computedFrameRate;
	}

	public void clearPreviousFrame() {
		renderer.clearPreviousFrame();
		requestRender();
	}

	@Override
	public void finishUseOfPreviousFrame() {
		// Unlike clearPreviousFrame(), this does not request a redraw.
		renderer.clearPreviousFrame();
	}


	public void frameUpdate(int texId, long tsNanos, float[] transform) {
		renderer.frameUpdate(texId, tsNanos, transform);
		// Required because RENDERMODE_WHEN_DIRTY draws only on request.
		requestRender();
		updateFrameRate();
	}
	@Override
	public void masterContextInvalid() {

	}


	// Draws current data into an (unscaled) Bitmap on the GL thread and waits for it.
	public Bitmap getBitmap() {
		// Cleared first so the wait below cannot return an older bitmap.
		previewBitmap = null;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                previewBitmap = renderer.getBitmap();
				// Notify GUI thread to go with bitmap
				synchronized (bitmapLock) {
				  	bitmapLock.notifyAll();
				}
            }
        });
        Bitmap pbm = null;
		synchronized (bitmapLock) {
			// The loop condition takes the bitmap, also one set before this block was entered, and
			// keeps waiting through wakeups that arrive before the GL thread has set previewBitmap.
			while ((pbm = previewBitmap) == null) {
				try {
					bitmapLock.wait();
				} catch (InterruptedException ex) {
					// When interrupted, the method returns null instead of a bitmap.
					pbm = null;
					break;
				}
			}
		}
		return pbm;
	}

	/* Stored preview during GUI wait until transfer */
	private Bitmap previewBitmap;
	private Object bitmapLock = new Object();

	private EGLContext sharedContext;


	private GLVidRenderer renderer;


	public final static String TAG = "SharedGLSurfaceView";
}
