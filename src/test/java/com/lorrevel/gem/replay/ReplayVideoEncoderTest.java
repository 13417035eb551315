/*
 * Registers a fake hardware AVC encoder in Robolectric's codec list, checks the size probe against
 * it, and drives ReplayVideoEncoder as far as the shadow codec allows. The advertised capabilities
 * are a 1280x720 format at 30 fps, Baseline profile at level 3.1, and flexible YUV420 input.
 */
package com.lorrevel.gem.replay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class ReplayVideoEncoderTest {

    private static MediaCodecInfo.CodecProfileLevel avcLevel() {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        return level;
    }

    @Test
    public void recordingRunsAsFarAsTheHostsCodecsGo() {
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
        avc.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("test.avc.encoder").setIsEncoder(true).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{avcLevel()})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        // Input buffers hold one 320x240 YUV420 frame, 320*240*3/2 = 115200 bytes. Output buffers
        // hold 4096 bytes, and the codec copies input straight to output.
        ShadowMediaCodec.addEncoder("test.avc.encoder", new ShadowMediaCodec.CodecConfig(320 * 240 * 3 / 2, 4096,
                (in, out) -> out.put(in)));
        // 320x240 fits inside the advertised 1280x720 format and 3840x2160 does not.
        assertTrue(ReplayVideoEncoder.isSizeSupported(320, 240, 30));
        assertFalse(ReplayVideoEncoder.isSizeSupported(3840, 2160, 30));

        File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "replay/clip.mp4");
        // Both buffers are direct: one is sized to a single YUV420 frame, the other to the codec's
        // 4096-byte buffer.
        ByteBuffer frame = ByteBuffer.allocateDirect(320 * 240 * 3 / 2);
        ByteBuffer audio = ByteBuffer.allocateDirect(4096);
        ReplayVideoEncoder encoder = new ReplayVideoEncoder();
        int layout = encoder.begin(out.getPath(), 320, 240, 30, 1_000_000, 44100, 0, frame, audio);
        // Robolectric's codecs expose no input images, so the layout probe is where the host stops
        // the recording; on a device begin returns the layout and the frames follow.
        assertEquals(ReplayVideoEncoder.LAYOUT_NONE, layout);
        // After begin has stopped at LAYOUT_NONE, encoding a frame is expected to report failure.
        assertFalse(encoder.encodeVideo(0));
    }
}
