/*
 * Runs SharedGLEncoder under Robolectric against one registered fake AVC encoder. It checks that
 * stop waits for the encoder thread to end and that a restart gives a new MediaCodec. setUp
 * registers the codec and fills an EncodingConfig before each test; the codec helper reads private
 * state by reflection.
 */
package com.ralvaza.mobilevid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;

import com.ralvaza.mobilevid.gl.GLMisc;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class SharedGLEncoderTest {
    private EncodingConfig config;

    @Before
    public void setUp() {
        // One AVC encoder taking Surface input.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        // Listed with Surface input and a baseline profile, so an encoder can be chosen for AVC
        // with Surface input.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        config = new EncodingConfig();
        config.width = 320;
        config.height = 240;
        config.bitsPerSecond = 1_000_000;
        // framesPerSecond must be nonzero, as EncodingConfig requires.
        config.framesPerSecond = 30;
    }

    /**
     * A hang in start or stop fails the test after 20 seconds instead of blocking the run.
     */
    @Test(timeout = 20000)
    public void encodesFramesBetweenStartAndStop() throws Exception {
        // EGL_NO_CONTEXT is passed as the context to share.
        SharedGLEncoder encoder = new SharedGLEncoder(EGL14.EGL_NO_CONTEXT, config);
        encoder.start();
        // finishUseOfPreviousFrame comes before each frameUpdate, in the order
        // GLOffscreenSubordinate lays down; time stamps are 33 ms apart and the sleeps 40 ms.
        for (int i = 0; i < 5; i++) {
            encoder.finishUseOfPreviousFrame();
            encoder.frameUpdate(7, i * 33_000_000L, GLMisc.IDENTITY);
            Thread.sleep(40);
        }
        encoder.finishUseOfPreviousFrame();
        // Found by name before stop, while it is still running; get throws, failing the test, if
        // no such thread exists.
        Thread encoderThread = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("SharedGLEncoder")).findFirst().get();
        encoder.stop();

        // stop() returns once the encoder thread has ended.
        assertFalse(encoderThread.isAlive());
    }

    @Test(timeout = 20000)
    public void restartPreparesANewCodecBeforeReturning() throws Exception {
        SharedGLEncoder encoder = new SharedGLEncoder(EGL14.EGL_NO_CONTEXT, config);
        encoder.start();
        MediaCodec first = codec(encoder);
        encoder.stop();
        encoder.start();
        // codec is read right after start returns, so the field must already hold the new
        // MediaCodec by then.
        assertNotSame(first, codec(encoder));
        encoder.stop();
    }

    private static MediaCodec codec(SharedGLEncoder encoder) throws Exception {
        // Depends on the private field names runnable and codec; renaming either breaks this
        // helper.
        Field runnableField = SharedGLEncoder.class.getDeclaredField("runnable");
        runnableField.setAccessible(true);
        Object runnable = runnableField.get(encoder);
        Field codecField = runnable.getClass().getDeclaredField("codec");
        codecField.setAccessible(true);
        return (MediaCodec) codecField.get(runnable);
    }
}
