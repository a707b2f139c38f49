package com.ralvaza.mobilevid;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.ralvaza.mobilevid.gl.GLMisc;
import com.ralvaza.mobilevid.gl.GLOperationException;
import com.ralvaza.mobilevid.gl.TexturedRectProgram;

import java.io.IOException;
import java.nio.ByteBuffer;

/* Encoder which renders onto a surface as a GLOffscreenSubordinate.
 * Uses its own thread to prepare the mediacodec input surface and to draw into it.
 * Audio encoding is not implemented. */

public class SharedGLEncoder implements GLOffscreenSubordinate {
    /**
     * Also names the encoder thread.
     */
    private static final String TAG = "SharedGLEncoder";

    /**
     * The EGLContext is shared with the context the encoder creates, so texture ids passed to
     * frameUpdate() can be drawn on the encoder thread.
     */
    public SharedGLEncoder(EGLContext sharedContext, EncodingConfig config) {
        // For GL into MediaCodec.Surface path
        runnable = new EncRunnable(sharedContext, config, false);
    }
    public SharedGLEncoder(EGLContext sharedContext, EncodingConfig config, boolean forYUV) {
        // For GL into MediaCodec.Surface path, drawing YUV textures when forYUV is set.
        runnable = new EncRunnable(sharedContext, config, forYUV);
    }

    @Override
    public void frameUpdate(int texId, long tsNanos, float[] transform) {
        // Blocks while the encoder thread is drawing, because both methods lock the runnable.
        runnable.frameUpdate(texId, tsNanos, transform);
    }

    @Override
    public void finishUseOfPreviousFrame() {
        runnable.finishUseOfPreviousFrame();
    }

    @Override
    public void sourceSizeUpdate(int w, int h) {}

    @Override
    public void masterContextInvalid() {}

    public void setRecordingConfig(MuxRecordingConfig recordingConfig) {
        runnable.setRecordingConfig(recordingConfig);
    }

    public void setNetworkConfig(MuxNetworkConfig netConfig) {
        runnable.setNetConfig(netConfig);
    }

    /* Start encoding. If this does not throw, then encoder has been started.
     * It is important to stop() it if no longer used, & before app destruction */
    public void start() throws GLEncoderException {
        // waitUntilPrepared() locks the same monitor again and then waits, which releases it. That
        // lets the encoder thread publish prepared or error, even though this block still holds
        // the lock.
        synchronized (runnable) {
            // A second start() while started returns at once without waiting for prepare.
            if (started)
                return;

            started = true;
            // The new thread prepares afresh, so an earlier run's prepare or error does not count.
            runnable.prepared = false;
            runnable.error = null;
            thread = new Thread (runnable);
            thread.setName(TAG);
            thread.start();
            try {
                runnable.waitUntilPrepared();
            } catch (GLEncoderException ex) {
                // Resets the started state when prepare fails, so the thread reference is dropped
                // and the exception reaches the caller.
                started = false;
                thread = null;
                throw ex;
            }
        }
    }

    /* Ends the encoding thread. */
    public void stop() {
        Thread encThread;
        synchronized (runnable) {
            runnable.requestStop();
            started = false;
            encThread = thread;
            thread = null;
        }
        // Waits, outside the monitor the encoder thread needs, until its teardown and mux close are
        // done. Called on the encoder thread itself (from a listener), it cannot wait for itself.
        if (encThread != null && encThread != Thread.currentThread()) {
            try {
                encThread.join();
            } catch (InterruptedException ex) {
                // Ignore.
            }
        }
    }
    private static class EncRunnable implements Runnable {

        /* Constructor, stores the config. */
        public EncRunnable(EGLContext sharedCtx, EncodingConfig config, boolean forYUV) {
            this.config = config;
            this.forYUV = forYUV;
            sharedContext = sharedCtx;
            netConfig = null;
            netConfigPending = false;
            recConfig = null;
            recConfigPending = false;
            transform = new float[16];
            running = true;
            frameInUse = false;
            bufferInfo = new MediaCodec.BufferInfo();
            codecBuffer = new byte[65536];
            // Replaced in encPrepare() once the frame rate is known.
            maxKeyGap = 1;
            framesSinceKey = 0;
            syncParams = new Bundle();
            // key frame sync via this bundle.
            syncParams.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        }
        /* Called from a non-encoder thread, must be synch. */
        public void setNetConfig(MuxNetworkConfig netConfig) {
            synchronized (this) {
                this.netConfig = netConfig;
                netConfigPending = true;
            }
        }
        public void setRecordingConfig(MuxRecordingConfig recConfig) {
            synchronized (this) {
                this.recConfig = recConfig;
                recConfigPending = true;
            }
        }


        /* Called from any thread to request the encoder loop to stop.
         * It will do teardown and then quit.
         * */
        public void requestStop() {
            synchronized (this) {
                // Signal loop to stop.
                running = false;
                notifyAll();
            }
        }


        /* Create a mediacodec & input surface for it, plus the GL context drawing into it.
         * Throws an exception if an error is detected in the prepare.
         */
        public void encPrepare() throws GLEncoderException {
            // Create mediacodec & make input surfaces.

            codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            MediaCodecInfo[] infs = codecList.getCodecInfos();
            for (MediaCodecInfo inf: infs) {
                Log.i(TAG, "Codec name = " + inf.getName());
                for (String s: inf.getSupportedTypes()) {
                    Log.i(TAG, "  Type = " + s);
                    MediaCodecInfo.CodecCapabilities caps = inf.getCapabilitiesForType(s);
                    Log.i(TAG, "    Caps = " + caps);
                }
            }

            // The 640x480 given here are replaced by the configured width and height set just
            // below.
            MediaFormat mf = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    640, 480);

            mf.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
            mf.setInteger(MediaFormat.KEY_BIT_RATE, config.bitsPerSecond);
            mf.setInteger(MediaFormat.KEY_WIDTH, config.width);
            mf.setInteger(MediaFormat.KEY_HEIGHT, config.height);
            // Selects Surface input, so frames reach the codec through the input surface rather
            // than byte buffers.
            mf.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

            mf.setInteger(MediaFormat.KEY_FRAME_RATE, config.framesPerSecond);

            mf.setInteger(MediaFormat.KEY_OPERATING_RATE, config.framesPerSecond);
            // Key frame gap (5 seconds of frames) above which a warning is logged.
            maxKeyGap = config.framesPerSecond * 5;
            mf.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);

            String cs = codecList.findEncoderForFormat(mf);
            try {
                codec = MediaCodec.createByCodecName(cs);
            } catch (IOException e) {
                Log.e(TAG, "Could not create desired codec " + cs + " Error message = " + e.getMessage(),
                        e);
                throw new GLEncoderException("Failed to create codec", e);
            }
            Log.i(TAG, "Encoder created " + cs);
            Log.d(TAG, "Configuring with format " + mf.toString());

            codec.configure(mf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // Create mediacodec input surface.
            inputSurface = codec.createInputSurface();

            mf = codec.getOutputFormat();
            Log.d(TAG, "Configured format " + mf.toString());

            codec.start();

            // Now get GL resource
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(display, version, 0, version,1);

            // EGL_RECORDABLE_ANDROID asks for a config whose window surfaces can feed a MediaCodec
            // input surface.
            int[] attribList = new int[] {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGLExt.EGL_RECORDABLE_ANDROID, 1,
                    EGL14.EGL_NONE
            };
            // Recordable RGBA8888 config with OpenGL ES 2.0 support.
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            EGL14.eglChooseConfig(display, attribList, 0, configs, 0, configs.length,
                    numConfigs, 0);

            // Create the context, sharing with the incoming context.
            int[] contextAttribs = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,  // Constant 0x3098
                    EGL14.EGL_NONE
            };
            glContext = EGL14.eglCreateContext(display, configs[0], sharedContext, contextAttribs, 0);

            // Now create window surface to do render.
            int[] surfAttribs = {
                    EGL14.EGL_NONE
            };
            eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], inputSurface,
                    surfAttribs, 0);


            // Make current to initalize GL
            EGL14.eglMakeCurrent(display, eglSurface, eglSurface, glContext);
            try {
                rectProgram = new TexturedRectProgram(this.forYUV);
            } catch (GLOperationException ex) {
                Log.e(TAG, "Creating GL Program failed", ex);
                releaseEncoder();
                throw new GLEncoderException("Failed to create GL Program", ex);
            }

            // Context is left current for the encoder thread.
            synchronized (this) {
                // Set only after the GL program exists. A GL program failure throws before this,
                // and run() reports it through error instead.
                prepared = true;
                notifyAll();
            }
        }

        /* Releases the EGL surface, context and display, then the codec and its input surface. */
        private void releaseEncoder() {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, eglSurface);
            EGL14.eglDestroyContext(display, glContext);
            EGL14.eglTerminate(display);
            codec.stop();
            codec.release();
            // createInputSurface() gives null on a host without a native codec, such as Robolectric.
            if (inputSurface != null)
                inputSurface.release();
        }


        /* Blocks until the prepare has been done.
         * Throws exception if error was detected during prepare.
         */
        synchronized public void waitUntilPrepared() throws GLEncoderException {
            // Returns only once the encoder thread has finished prepare or recorded an error.
            // Interrupts do not end the wait.
            while (!prepared && error == null) {
                try {
                    wait();
                } catch (InterruptedException ex){
                    // Ignore.
                }
            }
            if (error != null)
                throw new GLEncoderException("Failed to prepare encoder", error);
        }


        /* Called on any thread to block until it is OK to render another frame
         *   & to clear prev frame.
         * There shall be only 1 outstanding frame at a time.
         */
        synchronized public void finishUseOfPreviousFrame() {
            // The loop waits only while frameInUse is set. The encoder thread clears it after
            // every drawing interval and at shutdown.
            while (frameInUse)
                try {
                    wait();
                } catch (InterruptedException ex) {
                    // Ignore.
                }
            // A frame that was handed over but not yet drawn is dropped here.
            frameReady = false;
        }

        /* Called on any thread after finish use of previous frame. */
        synchronized public void frameUpdate(int texId, long tsNanos, float[] transform) {
            this.texId = texId;
            // Copies 16 floats, so the caller may reuse its array and the array needs at least 16
            // elements.
            System.arraycopy(transform, 0, this.transform, 0, 16);
            timestampNanos = tsNanos;
            frameReady = true;
            notifyAll();
        }
        @Override
        public void run() {
            // Resets the frame state so a new thread starts with no pending frame.
            running = true;
            frameInUse = false;
            frameReady = false;
            try {
                encPrepare();
            } catch (GLEncoderException ex) {
                synchronized (this) {
                    error = ex;
                    notifyAll();
                }
                return;
            }
            try {
                // If the mux cannot be created, the listener is told, and encoding continues with
                // mux null and output discarded.
                mux = new PGSCMux(config.muxCallback);
            } catch (PGSCMux.MuxException e) {
                Log.e(TAG, "Mux creation failed", e);
                if (config.encodeListener != null)
                    config.encodeListener.muxFatalError(e.getMessage());
                mux = null;
            }


            // framesPerSecond must be nonzero. Integer division truncates, for example 30 fps
            // gives 33 ms.
            long millisPerFrame = 1000/config.framesPerSecond;
            long lastTime = System.currentTimeMillis();
            long t0 = lastTime;


            /* Each frame interval the encoder output is drained and the latest
               frame, if any, is drawn. Between intervals the thread waits.
             */
            while (true) {
                long now = System.currentTimeMillis();
                // Time left in the current interval. For example, 33 ms per frame with 20 ms
                // elapsed gives a 13 ms wait.
                long dt = millisPerFrame - (now - lastTime);
                if(dt <= 0) {
                    // Time to draw a new frame.
                    lastTime = now;
                    // Pass any new output from the encoder to the mux.
                    drainOutput();
                    // Drawing holds the monitor, so frameUpdate() cannot change texId or transform
                    // during a draw.
                    synchronized (this) {
                        if (!running)
                            break;
                        if (frameReady)
                            drawFrame(now - t0);
                        frameInUse = false;
                        notifyAll();
                    }
                } else {
                    synchronized (this) {
                        if (!running)
                            break;
                        try {
                            // Can end early on requestStop() or frameUpdate(), since both call
                            // notifyAll(). The outer loop then recomputes the remaining time.
                            this.wait(dt);
                        } catch (InterruptedException ex) {
                            // Ignore.
                        }
                    }
                }
            }

            synchronized (this) {
                // Unblock any thread waiting in finishUseOfPreviousFrame().
                frameInUse = false;
                notifyAll();
            }
            if (mux != null)
                mux.closeAndDestroy();
            mux = null;
            rectProgram.release();
            releaseEncoder();
        }

        /* Passes all available encoder output to the mux. */
        private void drainOutput() {
            while (true) {
                // A timeout of 0 means no blocking. The loop ends only when the codec reports no
                // more output.
                int id = codec.dequeueOutputBuffer(bufferInfo, 0);
                if (id >= 0) {
                    // Have a frame.
                    ByteBuffer buf = codec.getOutputBuffer(id);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // Data is codec config (sps); used to open the mux.
                        if (mux != null && !mux.isOpen()) {
                            byte [] codecData;
                            // The read position is restored after copying, so the same config
                            // bytes are read again and passed to muxVideo() below once the mux is
                            // open.
                            codecData = new byte[buf.remaining()];
                            int p = buf.position();
                            buf.get(codecData);
                            buf.position(p);
                            try {
                                mux.open(config.framesPerSecond, config.width, config.height, codecData);
                            } catch (PGSCMux.MuxException e) {
                                Log.e(TAG, "Failed to open mux",e);
                                if (config.encodeListener != null)
                                    config.encodeListener.muxFatalError(e.getMessage());
                                // Once mux is null, later config buffers do not reopen it.
                                mux = null;
                            }
                        }
                    } else {
                        // Data is h264 or other.
                        framesOut++;
                    }
                    boolean isKey = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                    if (isKey)
                        framesSinceKey = 0;
                    else
                        framesSinceKey++;
                    outCount++;
                    if (outCount >= 180) {
                        long now = System.currentTimeMillis();
                        long nowts = bufferInfo.presentationTimeUs;
                        // The count is over 180 output buffers. For example, 180 buffers in 6000
                        // ms logs 30.
                        Log.i(TAG, "FPS out = " + Math.round(outCount/((now -lastOutFpsTime)/1000d)));
                        Log.i(TAG, "FPS out from timestamps = " + Math.round(outCount/((nowts - lastOutTimestamp)/1000000d)));
                        lastOutFpsTime = now;
                        lastOutTimestamp = nowts;
                        outCount = 0;
                    }


                     // Pending config changes are applied only while the mux is open. Changes made
                     // earlier stay pending until the first buffer after it opens.
                     if (mux != null && mux.isOpen()) {
                         PGSCMux.MuxException netEx = null, recEx = null;
                         synchronized (this) {
                             if (recConfigPending) {
                                 try {
                                     if (recConfig == null)
                                         mux.closeRecordingOutput();
                                     else
                                         mux.openRecordingOutput(recConfig);
                                 } catch (PGSCMux.MuxException ex) {
                                     recEx = ex;
                                 }
                                 recConfigPending = false;
                             }
                             if (netConfigPending) {
                                 try {
                                     if (netConfig == null)
                                         mux.closeNetOutput();
                                     else
                                         mux.openNetOutput(netConfig);
                                 } catch (PGSCMux.MuxException ex) {
                                     netEx = ex;
                                 }
                                 netConfigPending = false;
                             }
                         }
                         // Listener calls happen after leaving the monitor, so callbacks do not
                         // run while this lock is held.
                         if (config.encodeListener != null) {
                             if (netEx != null)
                                 config.encodeListener.networkOutputFatalError(netEx.getMessage());
                             if (recEx != null)
                                 config.encodeListener.recordingFatalError(recEx.getMessage());
                         }
                         // Output is open, format the frame.
                         int n = buf.remaining();
                         if (n > codecBuffer.length)
                             codecBuffer = new byte[n];
                         buf.get(codecBuffer, 0, n);
                         try {
                             // Presentation time converted from microseconds to milliseconds. For
                             // example, 2,500,000 us becomes 2500.
                             mux.muxVideo(bufferInfo.presentationTimeUs/1000, codecBuffer, n, isKey);
                         } catch (PGSCMux.MuxException ex) {
                             // Bit 1: mux halted, bit 2: network output failed, bit 4: recording output failed.
                             if ((ex.errcode & PGSCMux.ERR_HALTED) != 0) {
                                 if (config.encodeListener != null)
                                    config.encodeListener.muxFatalError(ex.getMessage());
                                 mux.closeAndDestroy();
                                 mux = null;
                             } else {
                                 if (config.encodeListener != null) {
                                     if ((ex.errcode & PGSCMux.ERR_NETWORK) != 0)
                                         config.encodeListener.networkOutputFatalError(ex.getMessage());
                                     if ((ex.errcode & PGSCMux.ERR_RECORDING) != 0)
                                         config.encodeListener.recordingFatalError(ex.getMessage());
                                 }
                             }
                         }
                     }
                    // Every dequeued buffer is released, including ones not muxed. Otherwise the
                    // codec would run out of output buffers.
                    codec.releaseOutputBuffer(id, false);

                } else if (id == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // No output available yet.
                    return;
                } else if (id== MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat mf = codec.getOutputFormat();
                    Log.i(TAG, "Output format change  " + mf);
                } else {
                    Log.e(TAG, "Unexpected codec output status " + id);
                }
            }
        }
        private void drawFrame(long ts) {
            try {
                // The source timestamp in milliseconds, used only for the input FPS log.
                long now = timestampNanos/1000000;

                inCount++;
                if (inCount >= 180) {
                    Log.i(TAG, "FPS in = " + Math.round(inCount/((now -lastInFpsTime)/1000d)));
                    Log.i(TAG, "Frames in  " + framesIn);
                    Log.i(TAG, "Frames out  " + framesOut);
                    lastInFpsTime = now;
                    inCount = 0;
                }

                if (framesSinceKey >= maxKeyGap) {
                    Log.d(TAG, "iframe gap large");
                }
                // Now render the frame.
                framesIn++;

                rectProgram.draw(GLMisc.IDENTITY, transform, config.width, config.height, texId);
                EGLExt.eglPresentationTimeANDROID(display, eglSurface,
                        forYUV ? System.currentTimeMillis() * 1000000L : ts * 1000000L);
                // Swapping submits the drawn frame to the codec input surface.
                EGL14.eglSwapBuffers(display, eglSurface);
            } catch (GLOperationException ex) {
                Log.e(TAG, "GL Drawing error!", ex);
            }
        }
        private MediaCodecList codecList;
        private MediaCodec codec;
        private Surface inputSurface;

        private TexturedRectProgram rectProgram;
        private EGLContext glContext;
        private EGLContext sharedContext;
        private EGLDisplay display;
        private EGLSurface eglSurface;
        
        private boolean running;

        private boolean prepared;

        // Frame state; requires notifyAll() if any frame state changes.
        private boolean frameInUse;
        private boolean frameReady;  // When true a new frame is waiting to be drawn.
        private int texId;
        private long timestampNanos;
        private float[] transform;

        /* Key frame gap above which a warning is logged */
        private int maxKeyGap;
        private int framesSinceKey;
        private PGSCMux mux;
        private Exception error;
        private final boolean forYUV;
        private EncodingConfig config;

        /* When non-null, it is config, including free form bytes fields */
        private MuxNetworkConfig netConfig;
        /* If true, the netConfig becomes pending */
        private boolean netConfigPending;

        /* When non-null it is config, including free form bytes fields */
        private MuxRecordingConfig recConfig;
        private boolean recConfigPending;
        /* Buffers & parms for quick frame use */

        private MediaCodec.BufferInfo bufferInfo;
        private byte [] codecBuffer;
        // Parameters for requesting a sync frame.
        private Bundle syncParams;
        // Debugging
        private int inCount = 0;
        private int outCount = 0;
        private long lastInFpsTime = 0;
        private long lastOutFpsTime = 0;
        private long lastOutTimestamp = 0;
        private int framesIn = 0;
        private int framesOut = 0;

    }

    /* This is thrown for encoder failure that is unrecoverable
     * the caller is required to stop or recreate it.
     * */
    public static class GLEncoderException extends Exception {
        public GLEncoderException() {
            super();
        }
        public GLEncoderException(String reason) {
            super(reason);
        }
        public GLEncoderException(String reason, Throwable cause) {
            super(reason, cause);
        }
    }

    // Encoder
    private boolean started = false;
    private Thread thread;

    private EncRunnable runnable;



}
