package com.ralvaza.mobilevid;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.ralvaza.mobilevid.gl.GLMisc;
import com.ralvaza.mobilevid.gl.GLOperationException;
import com.ralvaza.mobilevid.gl.TexturedRectProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the current video frame, fitted to the view at its source aspect, then zoomed, panned and
 * rotated. GL work runs on the GLSurfaceView's GL thread; frame state may be set from others.
 */
public class GLVidRenderer implements GLSurfaceView.Renderer {
	public interface RenderSurfaceListener {
		/* Standalone mode: frames drawn into this SurfaceTexture are shown. */
		void renderSurfaceAvailable(SurfaceTexture surfaceTexture);

		/* A frame was drawn; the next one may be sent. */
		void readyForNewFrame();
	}

	/**
	 * @param listener      Gets the SurfaceTexture in standalone mode and the ack of each frame.
	 * @param frameListener Non-null selects standalone mode: the renderer makes its own texture
	 *                      and SurfaceTexture, which tells this listener of new frames.
	 */
	public GLVidRenderer(RenderSurfaceListener listener,
			SurfaceTexture.OnFrameAvailableListener frameListener) {
		this.listener = listener;
		this.frameListener = frameListener;
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		createProgram();
		if (frameListener != null) {
			int[] tex = new int[1];
			GLES20.glGenTextures(1, tex, 0);
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			if (surfaceTexture != null)
				surfaceTexture.release();
			surfaceTexture = new SurfaceTexture(tex[0]);
			surfaceTexture.setOnFrameAvailableListener(frameListener);
			synchronized (this) {
				texId = tex[0];
				hasFrame = false;
			}
			if (listener != null)
				listener.renderSurfaceAvailable(surfaceTexture);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		viewW = width;
		viewH = height;
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		boolean ack;
		synchronized (this) {
			if (newFrame && surfaceTexture != null) {
				surfaceTexture.updateTexImage();
				surfaceTexture.getTransformMatrix(transform);
				hasFrame = true;
				ackPending = true;
			}
			newFrame = false;
			ack = ackPending;
			ackPending = false;
			GLES20.glViewport(0, 0, viewW, viewH);
			GLES20.glClearColor(0, 0, 0, 1);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			if (hasFrame && program != null) {
				try {
					program.draw(computeMvp(), transform, viewW, viewH, texId);
				} catch (GLOperationException ex) {
					Log.e(TAG, "Drawing frame failed", ex);
				}
			}
		}
		// Outside the lock, so the listener may send the next frame at once.
		if (ack && listener != null)
			listener.readyForNewFrame();
	}

	/* Standalone mode: the SurfaceTexture has a new frame, taken on the next draw. */
	public synchronized void newFrameAvailable() {
		newFrame = true;
	}

	/* Shared mode: the frame to draw, a texture of the shared context. */
	public synchronized void frameUpdate(int texId, long tsNanos, float[] transform) {
		this.texId = texId;
		System.arraycopy(transform, 0, this.transform, 0, 16);
		hasFrame = true;
		ackPending = true;
	}

	/* Drops the current frame; the next draw clears the view. */
	public synchronized void clearPreviousFrame() {
		hasFrame = false;
	}

	public synchronized void sourceSizeUpdate(int width, int height) {
		sourceW = width;
		sourceH = height;
	}

	public synchronized void setScale(float scale) {
		this.scale = scale;
	}

	public synchronized void setPanOffset(int x, int y) {
		panX = x;
		panY = y;
	}

	public synchronized void setRotation(float degrees) {
		rotation = degrees;
	}

	/* Switches the program between RGB and YUV textures; on the GL thread. */
	public synchronized void setForYUVData(boolean yuv) {
		if (yuv == forYUV)
			return;
		forYUV = yuv;
		if (program != null) {
			program.release();
			createProgram();
		}
	}

	/* Draws the current frame unscaled at source size into an offscreen framebuffer and reads it
	 * back; on the GL thread. */
	public synchronized Bitmap getBitmap() {
		int w = Math.max(1, sourceW);
		int h = Math.max(1, sourceH);
		int[] fb = new int[1];
		int[] tex = new int[1];
		GLES20.glGenFramebuffers(1, fb, 0);
		GLES20.glGenTextures(1, tex, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0,
				GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb[0]);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
				GLES20.GL_TEXTURE_2D, tex[0], 0);
		GLES20.glViewport(0, 0, w, h);
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
		try {
			if (hasFrame && program != null)
				program.draw(GLMisc.IDENTITY, transform, w, h, texId);
			GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
			GLMisc.checkGlError("glReadPixels");
		} catch (GLOperationException ex) {
			Log.e(TAG, "Reading frame failed", ex);
		}
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glDeleteFramebuffers(1, fb, 0);
		GLES20.glDeleteTextures(1, tex, 0);

		// GL rows run bottom up; the bitmap's top down. RGBA bytes are ARGB_8888's memory layout.
		byte[] flipped = new byte[w * h * 4];
		int row = w * 4;
		for (int y = 0; y < h; y++) {
			pixels.position((h - 1 - y) * row);
			pixels.get(flipped, y * row, row);
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(flipped));
		return bitmap;
	}

	private void createProgram() {
		try {
			program = new TexturedRectProgram(forYUV);
		} catch (GLOperationException ex) {
			Log.e(TAG, "Creating GL program failed", ex);
			program = null;
		}
	}

	/* Fits the source into the view at its aspect, then scales, rotates and pans it. */
	float[] computeMvp() {
		float halfW = viewW / 2f;
		float halfH = viewH / 2f;
		if (sourceW > 0 && sourceH > 0) {
			float fit = Math.min((float) viewW / sourceW, (float) viewH / sourceH);
			halfW = sourceW * fit / 2f;
			halfH = sourceH * fit / 2f;
		}
		float[] projection = new float[16];
		float[] model = new float[16];
		float[] mvp = new float[16];
		Matrix.orthoM(projection, 0, -viewW / 2f, viewW / 2f, -viewH / 2f, viewH / 2f, -1, 1);
		Matrix.setIdentityM(model, 0);
		// Pan is in view pixels, y down as on screen; rotation is clockwise as a View's.
		Matrix.translateM(model, 0, panX, -panY, 0);
		Matrix.rotateM(model, 0, -rotation, 0, 0, 1);
		Matrix.scaleM(model, 0, halfW * scale, halfH * scale, 1);
		Matrix.multiplyMM(mvp, 0, projection, 0, model, 0);
		return mvp;
	}

	private final RenderSurfaceListener listener;
	private final SurfaceTexture.OnFrameAvailableListener frameListener;
	private SurfaceTexture surfaceTexture;
	private TexturedRectProgram program;
	private boolean forYUV;

	private int viewW;
	private int viewH;
	private int sourceW;
	private int sourceH;
	private float scale = 1;
	private int panX;
	private int panY;
	private float rotation;

	// Frame state, guarded by this.
	private int texId;
	private final float[] transform = GLMisc.IDENTITY.clone();
	private boolean hasFrame;
	private boolean newFrame;
	private boolean ackPending;

	private static final String TAG = "GLVidRenderer";
}
