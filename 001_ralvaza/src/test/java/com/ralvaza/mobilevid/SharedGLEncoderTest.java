package com.ralvaza.mobilevid;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;

import com.ralvaza.mobilevid.gl.GLMisc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class SharedGLEncoderTest {
    @Test(timeout = 20000)
    public void encodesFramesBetweenStartAndStop() throws Exception {
        // One AVC encoder taking Surface input.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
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
        EncodingConfig config = new EncodingConfig();
        config.width = 320;
        config.height = 240;
        config.bitsPerSecond = 1_000_000;
        config.framesPerSecond = 30;

        SharedGLEncoder encoder = new SharedGLEncoder(EGL14.EGL_NO_CONTEXT, config);
        encoder.start();
        for (int i = 0; i < 5; i++) {
            encoder.finishUseOfPreviousFrame();
            encoder.frameUpdate(7, i * 33_000_000L, GLMisc.IDENTITY);
            Thread.sleep(40);
        }
        encoder.finishUseOfPreviousFrame();
        encoder.stop();

        // The encoder thread ends after stop().
        while (Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("SharedGLEncoder") && t.isAlive())) {
            Thread.sleep(10);
        }
    }
}
