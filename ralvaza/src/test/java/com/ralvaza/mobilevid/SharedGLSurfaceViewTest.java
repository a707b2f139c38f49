/*
 * Drives SharedGLSurfaceView under Robolectric by calling its GLVidRenderer, read by reflection
 * from the private field renderer, directly on the test thread. The tests cover the ack for each
 * shared-context frame, the SurfaceTexture handed out in standalone mode, where the scale, pan and
 * rotation controls place the frame, the bitmap size, and a race on bitmapLock when a bitmap is
 * fetched.
 */
package com.ralvaza.mobilevid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.os.Looper;

import com.ralvaza.mobilevid.gl.GLMisc;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharedGLSurfaceViewTest {
	private SharedGLSurfaceView view;
	private SurfaceTexture surfaceTexture;
	private int acks;

	private final GLVidRenderer.RenderSurfaceListener listener = new GLVidRenderer.RenderSurfaceListener() {
		@Override
		public void renderSurfaceAvailable(SurfaceTexture st) {
			surfaceTexture = st;
		}

		@Override
		public void readyForNewFrame() {
			acks++;
		}
	};

	@Before
	public void setUp() {
		view = new SharedGLSurfaceView(RuntimeEnvironment.getApplication());
	}

	@Test
	public void sharedContextFrameIsDrawnAndAcked() throws Exception {
		view.initializeWithSharedGLContext(null, listener);
		GLVidRenderer renderer = renderer();
		// The renderer ignores its GL10 and EGLConfig, so null is passed; onSurfaceChanged sets
		// the view size that draws and computeMvp use.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 320, 240);
		view.sourceSizeUpdate(640, 480);

		view.frameUpdate(3, 1000, GLMisc.IDENTITY);
		// The renderer's frameUpdate sets ackPending; onDrawFrame reports it once to
		// readyForNewFrame and then clears it.
		renderer.onDrawFrame(null);
		assertEquals(1, acks);
		// A redraw of the same frame is not acked again.
		renderer.onDrawFrame(null);
		assertEquals(1, acks);
		view.finishUseOfPreviousFrame();
		view.frameUpdate(4, 2000, GLMisc.IDENTITY);
		renderer.onDrawFrame(null);
		assertEquals(2, acks);
	}

	@Test
	public void standaloneHandsOverSurfaceTextureAndDrawsItsFrames() throws Exception {
		view.initializeStandalone(listener);
		GLVidRenderer renderer = renderer();
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 320, 240);
		assertNotNull(surfaceTexture);

		// A frame arriving at the SurfaceTexture, as its producer signals it.
		Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
		// The method is private, so it needs setAccessible; idle() below runs the frame-available
		// callback it queues on the main looper.
		post.setAccessible(true);
		post.invoke(null, new WeakReference<>(surfaceTexture));
		shadowOf(Looper.getMainLooper()).idle();
		// In standalone mode a draw sets ackPending only after newFrame was raised, so this ack
		// shows the signal reached the renderer.
		renderer.onDrawFrame(null);
		assertEquals(1, acks);
		assertTrue(view.getComputedFrameRate() > 0);
	}

	@Test
	public void controlsRunOnTheGlThreadAndPlaceTheFrame() throws Exception {
		view.initializeWithSharedGLContext(null, listener);
		GLVidRenderer renderer = renderer();
		renderer.onSurfaceChanged(null, 400, 400);
		view.sourceSizeUpdate(200, 100);

		view.setScale(2);
		view.setPanOffset(10, 20);
		view.setRotation(90);
		view.setYUV(true);
		view.clearPreviousFrame();
		// Returns once the GL thread has run the events queued before it.
		view.getBitmap();

		// Fitted 200x100 -> 400x200, scaled by 2, turned 90 degrees clockwise, panned right and down.
		float[] corner = new float[4];
		// With a 400x400 view and a 200x100 source, fit = min(2, 4) = 2, so the half sizes are 200
		// and 100; scale 2 moves corner (1, 1) to (400, 200), a clockwise quarter turn to (200,
		// -400), and the pan (10, -20) to (210, -420); the ortho projection then divides by the
		// half view size 200.
		Matrix.multiplyMV(corner, 0, renderer.computeMvp(), 0, new float[] {1, 1, 0, 1}, 0);
		assertEquals(210 / 200f, corner[0], 1e-4);
		assertEquals(-420 / 200f, corner[1], 1e-4);
	}

	@Test
	public void bitmapHasSourceSize() throws Exception {
		view.initializeWithSharedGLContext(null, listener);
		view.sourceSizeUpdate(64, 48);
		view.frameUpdate(3, 1000, GLMisc.IDENTITY);

		Bitmap bitmap = view.getBitmap();
		assertEquals(64, bitmap.getWidth());
		assertEquals(48, bitmap.getHeight());
		assertEquals(64, view.getSourceWidth());
		assertEquals(48, view.getSourceHeight());
	}

	@Test(timeout = 10000)
	public void bitmapSetBeforeTheCallerWaitsIsReturned() throws Exception {
		view.initializeWithSharedGLContext(null, listener);
		view.sourceSizeUpdate(64, 48);
		Bitmap[] result = new Bitmap[1];
		Thread caller = new Thread(() -> result[0] = view.getBitmap());
		// While the test holds bitmapLock, the caller cannot start its wait until the GL thread
		// has stored previewBitmap; the timeout catches a caller that would then wait forever.
		synchronized (field("bitmapLock")) {
			caller.start();
			// The GL thread sets the bitmap while the caller cannot yet wait for it.
			while (field("previewBitmap") == null) {
				Thread.sleep(5);
			}
		}
		caller.join();
		assertNotNull(result[0]);
	}

	private GLVidRenderer renderer() throws Exception {
		return (GLVidRenderer) field("renderer");
	}

	/**
	 * Fields are read by name, so renaming renderer, bitmapLock or previewBitmap breaks these
	 * tests with NoSuchFieldException.
	 */
	private Object field(String name) throws Exception {
		Field field = SharedGLSurfaceView.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(view);
	}
}
