/*
 * Encodes a replay into an MP4 file, taking raw YUV frames for H.264 video and 16-bit PCM for an
 * optional AAC audio track. The caller calls begin once, then writes data into the two buffers it
 * passed there and calls encodeVideo and encodeAudio, and ends with finish or cancel. begin picks
 * an encoder, opens the muxer and probes the chroma layout, keeping the probed input buffer for
 * the first frame. Each encode call copies from duplicated views of the caller's buffers into
 * codec input and drains encoded output toward the muxer. Output that arrives before every track
 * has its format is held in memory, and the muxer starts once all tracks are known. finish deletes
 * the file unless every active stream reached end of stream.
 */
package com.lorrevel.gem.replay;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;

// Encodes raw YUV frames (H.264) and 16-bit PCM audio (AAC) into an MP4 file.
// The encoder's input image layout is probed in begin(); encoders that don't
// expose a usable YUV420 layout make begin() fail.
public final class ReplayVideoEncoder {

    private static final String TAG = "ReplayVideoEncoder";
    private static final String VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final String AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int AUDIO_BIT_RATE = 128_000;

    /**
     * Wait per dequeue call, in microseconds; the two limits below are milliseconds, compared
     * against SystemClock.elapsedRealtime().
     */
    private static final long DEQUEUE_TIMEOUT_US = 10_000;
    private static final long INPUT_TIMEOUT_MS = 2_000;
    private static final long END_OF_STREAM_TIMEOUT_MS = 3_000;

    /**
     * Values returned from begin; LAYOUT_NONE signals that begin failed and released everything.
     */
    public static final int LAYOUT_NONE = 0;
    public static final int LAYOUT_NV12 = 1;
    public static final int LAYOUT_NV21 = 2;
    public static final int LAYOUT_I420 = 3;

    private String outputPath;
    private int width;
    private int height;
    private int audioSampleRate;
    private int audioChannels;

    private MediaCodec videoCodec;
    private MediaCodec audioCodec;
    private MediaMuxer muxer;
    /**
     * Duplicates share the caller's bytes but have their own position and limit, so select() can
     * move them without touching the caller's buffer state.
     */
    private ByteBuffer videoSource;
    private ByteBuffer audioSource;
    /**
     * Set only by detectLayout when U and V do not overlap in memory; fillImage then takes the
     * per-pixel chroma path.
     */
    private boolean separateChromaPlanes;
    /**
     * Shared by drain and writeSample: writeSample reads the fields that drain's last
     * dequeueOutputBuffer filled, so it must run before the next dequeue.
     */
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    // encoded samples produced before every track was added; they are
    // written once the muxer starts
    private final ArrayList<PendingSample> pendingSamples = new ArrayList<>();

    // layout detected in begin, and the video input buffer dequeued for the
    // detection, which is reused for the first frame
    private int layout = LAYOUT_NONE;
    private int pendingInputIndex = -1;
    /**
     * The last queued timestamps are reused as the timestamps of the end-of-stream input buffers.
     */
    private long lastVideoPtsUs;
    private long lastAudioPtsUs;

    /**
     * -1 until addTrack receives the matching output format.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxerStarted;
    private boolean videoEnded;
    private boolean audioEnded;

    /**
     * Keeps its own copy of the bytes because drain releases the codec output buffer right after
     * writeSample returns.
     */
    private static final class PendingSample {
        final boolean isVideo;
        final byte[] data;
        final MediaCodec.BufferInfo info;

        PendingSample(boolean isVideo, byte[] data, MediaCodec.BufferInfo info) {
            this.isVideo = isVideo;
            this.data = data;
            this.info = info;
        }
    }

    /**
     * Only non-software encoders are checked, while begin also falls back to software, so false
     * here does not mean begin will fail.
     */
    public static boolean isSizeSupported(int width, int height, int fps) {
        return findEncoder(width, height, fps, false) != null;
    }

    /**
     * Returns the name of the first encoder, in list order, that accepts AVC, supports this size
     * and frame rate, and lists the flexible YUV420 color format; any exception during the query
     * is logged and gives null.
     */
    private static String findEncoder(int width, int height, int fps, boolean allowSoftware) {
        try {
            MediaCodecInfo[] codecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
            for (MediaCodecInfo info : codecs) {
                // && binds tighter than ||, so software codecs are skipped only when allowSoftware
                // is false.
                if (!info.isEncoder() || !supportsType(info, VIDEO_MIME)
                        || !allowSoftware && isSoftwareCodec(info)) {
                    continue;
                }
                MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(VIDEO_MIME);
                MediaCodecInfo.VideoCapabilities videoCaps = caps.getVideoCapabilities();
                if (videoCaps == null || !videoCaps.areSizeAndRateSupported(width, height, fps)) {
                    continue;
                }
                for (int colorFormat : caps.colorFormats) {
                    if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) {
                        return info.getName();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "query encoder failed", e);
        }
        return null;
    }

    private static boolean supportsType(MediaCodecInfo info, String mime) {
        for (String type : info.getSupportedTypes()) {
            if (type.equalsIgnoreCase(mime)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSoftwareCodec(MediaCodecInfo info) {
        // From Android Q the platform reports software-only codecs directly; earlier versions fall
        // back to the name prefixes below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.isSoftwareOnly();
        }
        String name = info.getName().toLowerCase(Locale.ROOT);
        return name.startsWith("omx.google.") || name.startsWith("c2.android.");
    }

    // prefers a hardware encoder and falls back to software; returns the
    // detected layout, or LAYOUT_NONE on failure
    public int begin(String path, int width, int height, int fps, int videoBitRate,
                     int audioSampleRate, int channels, ByteBuffer frameBuffer, ByteBuffer audioBuffer) {
        this.outputPath = path;
        this.width = width;
        this.height = height;
        this.audioSampleRate = audioSampleRate;
        this.audioChannels = channels;
        // The caller keeps filling frameBuffer and audioBuffer; only these views are repositioned
        // while copying.
        this.videoSource = frameBuffer.duplicate();
        this.audioSource = audioBuffer.duplicate();
        try {
            String name = findEncoder(width, height, fps, false);
            if (name == null) {
                name = findEncoder(width, height, fps, true);
            }
            if (name == null) {
                Log.e(TAG, "no avc encoder for " + width + "x" + height);
                // Releasing here drops any state left from an earlier session before reporting
                // failure.
                release();
                return LAYOUT_NONE;
            }

            MediaFormat videoFormat = MediaFormat.createVideoFormat(VIDEO_MIME, width, height);
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoBitRate);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            // Requests a key frame every second.
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            videoCodec = MediaCodec.createByCodecName(name);
            videoCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            videoCodec.start();

            // With zero channels no audio codec exists, so encodeAudio returns true without work,
            // no audio track is awaited and finish does not require audio to end.
            if (audioChannels > 0) {
                // audio must be PCM16
                MediaFormat audioFormat = MediaFormat.createAudioFormat(AUDIO_MIME, audioSampleRate, channels);
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);
                // Requests codec input buffers as large as the caller's whole audio buffer.
                audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, audioBuffer.capacity());
                audioCodec = MediaCodec.createEncoderByType(AUDIO_MIME);
                audioCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                audioCodec.start();
            }

            File outputFile = new File(path);
            File parent = outputFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // The muxer must exist before detectLayout, because the drains run while waiting for
            // an input buffer can already call addTrack.
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // On success the probed input buffer stays dequeued in pendingInputIndex and is
            // consumed by the first encodeVideo or by finish.
            layout = detectLayout();
            if (layout == LAYOUT_NONE) {
                release();
                return LAYOUT_NONE;
            }
            Log.i(TAG, "begin " + name + " " + width + "x" + height + " layout=" + layout
                    + " audio=" + channels);
            return layout;
        } catch (Exception e) {
            Log.e(TAG, "begin failed", e);
            release();
            return LAYOUT_NONE;
        }
    }

    // inspects the first input image: planar chroma is I420; for interleaved
    // chroma, marker bytes written into the U and V planes reveal whether
    // they share memory as NV12 or NV21
    private int detectLayout() {
        pendingInputIndex = dequeueInput(videoCodec, true);
        if (pendingInputIndex < 0) {
            return LAYOUT_NONE;
        }
        Image image = videoCodec.getInputImage(pendingInputIndex);
        if (image == null) {
            Log.e(TAG, "encoder does not expose input images");
            return LAYOUT_NONE;
        }
        Image.Plane[] planes = image.getPlanes();
        // The luma plane must be tightly packed per pixel, since fillImage copies it row by row
        // without a pixel stride.
        if (planes.length < 3 || planes[0].getPixelStride() != 1) {
            return LAYOUT_NONE;
        }
        // A chroma pixel stride of 1 means U and V are separate planar rows, read as I420.
        if (planes[1].getPixelStride() == 1) {
            return LAYOUT_I420;
        }
        ByteBuffer plane1 = planes[1].getBuffer();
        ByteBuffer plane2 = planes[2].getBuffer();
        // Example: U[0] is set to 1 and V[0] to 2; if U[1] then reads 2, V starts one byte after U
        // in the same memory, giving UVUV (NV12); if V[1] reads 1, U follows V, giving VUVU
        // (NV21). The markers are overwritten when the first frame is filled.
        plane1.put(0, (byte) 1);
        plane2.put(0, (byte) 2);
        if (plane1.capacity() > 1 && plane1.get(1) == 2) {
            return LAYOUT_NV12;
        }
        if (plane2.capacity() > 1 && plane2.get(1) == 1) {
            return LAYOUT_NV21;
        }
        // the chroma planes don't share memory: copy them pixel by pixel
        separateChromaPlanes = true;
        return LAYOUT_NV12;
    }

    public boolean encodeVideo(long ptsUs) {
        if (videoCodec == null) {
            return false;
        }
        try {
            // The buffer kept by detectLayout serves the first frame; clearing the index before
            // anything can throw ensures it is used only once.
            int index = pendingInputIndex >= 0 ? pendingInputIndex : dequeueInput(videoCodec, true);
            pendingInputIndex = -1;
            if (index < 0) {
                Log.e(TAG, "video input timeout");
                return false;
            }
            Image image = videoCodec.getInputImage(index);
            int size = fillImage(image);
            // The queued size is the byte span fillImage reports, counted from offset 0 of the
            // input buffer.
            videoCodec.queueInputBuffer(index, 0, size, ptsUs, 0);
            lastVideoPtsUs = ptsUs;
            // A non-blocking drain after each frame keeps output moving without waiting for the
            // encoder.
            drain(videoCodec, true, false);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "encode video failed", e);
            return false;
        }
    }

    public boolean encodeAudio(int frames, long startPtsUs) {
        if (audioCodec == null) {
            return true;
        }
        try {
            int total = frames * 2;
            // Bytes per sample frame of 16-bit PCM: two bytes per channel, so stereo gives 4.
            int frameSize = audioChannels * 2;
            int consumed = 0;
            while (consumed < total) {
                int index = dequeueInput(audioCodec, false);
                if (index < 0) {
                    Log.e(TAG, "audio input timeout");
                    return false;
                }
                ByteBuffer buffer = audioCodec.getInputBuffer(index);
                buffer.clear();
                int size = Math.min(buffer.remaining(), total - consumed);
                // Rounds down to whole sample frames: with stereo and 4098 bytes free, 4096 are
                // queued so no frame is split across buffers.
                size -= size % frameSize;
                // Selects the next unconsumed span of the caller's audio data, starting at byte
                // offset consumed.
                select(audioSource, consumed, size);
                buffer.put(audioSource);
                audioCodec.queueInputBuffer(index, 0, size, startPtsUs, 0);
                lastAudioPtsUs = startPtsUs;
                // Advances the timestamp by the audio just queued: 4096 bytes of stereo are 1024
                // frames, and at 48000 Hz that is 1024 * 1000000 / 48000 = 21333 µs; multiplying
                // before dividing keeps short chunks from truncating to zero.
                startPtsUs += size / frameSize * 1_000_000L / audioSampleRate;
                consumed += size;
            }
            drain(audioCodec, false, false);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "encode audio failed", e);
            return false;
        }
    }

    /**
     * Ends both streams, drains until each end-of-stream buffer arrives or times out, then stops
     * the muxer; release runs in every case, and the file is deleted unless the result is
     * complete.
     */
    public boolean finish() {
        boolean done = false;
        try {
            signalEndOfStream(videoCodec, true, lastVideoPtsUs);
            signalEndOfStream(audioCodec, false, lastAudioPtsUs);
            drain(videoCodec, true, true);
            if (audioCodec != null) {
                drain(audioCodec, false, true);
            }
            // Complete requires a started muxer, a video end of stream and, when audio exists, an
            // audio end of stream.
            boolean complete = muxerStarted && videoEnded && (audioCodec == null || audioEnded);
            if (muxerStarted) {
                muxer.stop();
            }
            done = complete;
        } catch (Exception e) {
            Log.e(TAG, "finish failed", e);
        } finally {
            release();
        }
        if (!done) {
            deleteOutput();
        }
        return done;
    }

    /**
     * Abandons the session at any point, freeing codecs and muxer and removing the partly written
     * file.
     */
    public void cancel() {
        release();
        deleteOutput();
    }

    // returns bytes written at offset 0 of the input buffer.
    private int fillImage(Image image) {
        Image.Plane[] planes = image.getPlanes();
        // The source frame holds width*height luma bytes followed by chroma; for 1280x720 I420, U
        // is 640x360 = 230400 bytes at offset 921600 and V starts at 1152000.
        int size = width * height;
        int halfWidth = width / 2;
        int halfHeight = height / 2;

        ByteBuffer y = planes[0].getBuffer();
        // Luma rows are width bytes in the source and are written at the plane's row stride.
        copyRows(y, planes[0].getRowStride(), 0, width, width, height, null, 0);
        // Each plane's span is counted as row stride times rows; the chroma spans are added below.
        int end = planes[0].getRowStride() * height;

        if (layout == LAYOUT_I420) {
            copyRows(planes[1].getBuffer(), planes[1].getRowStride(), size,
                    halfWidth, halfWidth, halfHeight, null, 0);
            copyRows(planes[2].getBuffer(), planes[2].getRowStride(), size + halfWidth * halfHeight,
                    halfWidth, halfWidth, halfHeight, null, 0);
            end += (planes[1].getRowStride() + planes[2].getRowStride()) * halfHeight;
        } else if (separateChromaPlanes) {
            copyChromaPerPixel(planes, size, halfWidth, halfHeight);
            end += (planes[1].getRowStride() + planes[2].getRowStride()) * halfHeight;
        } else {
            // interleaved chroma is written through the plane that starts first
            Image.Plane from = layout == LAYOUT_NV12 ? planes[1] : planes[2];
            Image.Plane to = layout == LAYOUT_NV12 ? planes[2] : planes[1];
            ByteBuffer dst = from.getBuffer();
            copyRows(dst, from.getRowStride(), size, width, width, halfHeight,
                    to.getBuffer(), from.getRowStride());
            end += from.getRowStride() * halfHeight;
        }
        return end;
    }

    /**
     * Copies rows of the videoSource at srcOffset with srcStride into dst at dstStride, clipping
     * rows that run past dst's capacity.
     */
    private void copyRows(ByteBuffer dst, int dstStride, int srcOffset, int srcStride,
                          int rowBytes, int rows, ByteBuffer repairBuffer, int repairStride) {
        // When both strides equal the row length and the plane fits, one bulk copy replaces the
        // row loop.
        if (dstStride == rowBytes && srcStride == rowBytes && dst.capacity() >= rowBytes * rows) {
            dst.clear();
            select(videoSource, srcOffset, rowBytes * rows);
            dst.put(videoSource);
            return;
        }
        for (int row = 0; row < rows; row++) {
            int dstOffset = row * dstStride;
            // The last row of a plane may extend past the buffer's capacity, as with a semi-planar
            // chroma buffer that ends before its final interleaved pair does; the copy is clipped
            // there.
            int bytes = Math.min(rowBytes, dst.capacity() - dstOffset);
            int srcIndex = srcOffset + row * srcStride;
            dst.clear();
            dst.position(dstOffset);
            select(videoSource, srcIndex, bytes);
            dst.put(videoSource);
            // a row cut short by the buffer's capacity is completed
            // through the other chroma plane's buffer
            if (bytes < rowBytes && repairBuffer != null) {
                videoSource.clear();
                for (int i = bytes; i < rowBytes; i++) {
                    repairBuffer.put(row * repairStride + i - 1, videoSource.get(srcIndex + i));
                }
            }
        }
    }

    // separate semi-planar U/V with non-unit strides, used when the
    // layout probe could not determine the interleaving order
    private void copyChromaPerPixel(Image.Plane[] planes, int offset, int halfWidth, int halfHeight) {
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int uStride = planes[1].getRowStride();
        int vStride = planes[2].getRowStride();
        int uPixelStride = planes[1].getPixelStride();
        int vPixelStride = planes[2].getPixelStride();
        // Absolute get still checks the limit, so clearing restores the limit to capacity before
        // indexing anywhere in the frame.
        videoSource.clear();
        for (int row = 0; row < halfHeight; row++) {
            int sourceIndex = offset + row * width;
            int uDestIndex = row * uStride;
            int vDestIndex = row * vStride;
            for (int col = 0; col < halfWidth; col++) {
                uBuffer.put(uDestIndex + col * uPixelStride, videoSource.get(sourceIndex + col * 2));
                vBuffer.put(vDestIndex + col * vPixelStride, videoSource.get(sourceIndex + col * 2 + 1));
            }
        }
    }

    /**
     * Clearing first resets the limit to capacity; otherwise setting a position beyond an old,
     * smaller limit would throw.
     */
    private static void select(ByteBuffer buffer, int offset, int length) {
        buffer.clear();
        buffer.position(offset);
        buffer.limit(offset + length);
    }

    // waits for a free input buffer, draining output meanwhile; -1 on timeout
    private int dequeueInput(MediaCodec codec, boolean isVideo) {
        // Each attempt waits DEQUEUE_TIMEOUT_US; together the attempts give up after about
        // INPUT_TIMEOUT_MS.
        long deadline = SystemClock.elapsedRealtime() + INPUT_TIMEOUT_MS;
        while (true) {
            int index = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
            if (index >= 0) {
                return index;
            }
            // Draining output while waiting lets the codec finish work and hand back input
            // buffers.
            drain(codec, isVideo, false);
            if (SystemClock.elapsedRealtime() > deadline) {
                return -1;
            }
        }
    }

    private void signalEndOfStream(MediaCodec codec, boolean isVideo, long ptsUs) {
        if (codec == null) {
            return;
        }
        // If no frame was ever encoded, the buffer kept by the probe carries the video
        // end-of-stream flag.
        int index = isVideo && pendingInputIndex >= 0
                ? pendingInputIndex : dequeueInput(codec, isVideo);
        if (isVideo) {
            pendingInputIndex = -1;
        }
        if (index >= 0) {
            // When no input buffer could be obtained, no end of stream is queued; the final drain
            // then times out, the ended flag stays false and finish reports failure.
            codec.queueInputBuffer(index, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    // moves available output into the muxer; at end of stream it keeps
    // waiting until the end-of-stream buffer arrives or the timeout passes
    private void drain(MediaCodec codec, boolean isVideo, boolean endOfStream) {
        // The deadline matters only in end-of-stream mode; otherwise the zero timeout makes the
        // first empty poll return.
        long deadline = SystemClock.elapsedRealtime() + END_OF_STREAM_TIMEOUT_MS;
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, endOfStream ? DEQUEUE_TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || SystemClock.elapsedRealtime() > deadline) {
                    return;
                }
                continue;
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                addTrack(isVideo, codec.getOutputFormat());
                continue;
            }
            // Other negative results from dequeueOutputBuffer are informational and simply trigger
            // another poll.
            if (index < 0) {
                continue;
            }
            ByteBuffer output = codec.getOutputBuffer(index);
            boolean eos = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            // Codec config buffers are skipped because the muxer takes that data from the output
            // format given to addTrack.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                    && bufferInfo.size > 0 && output != null) {
                writeSample(isVideo, output);
            }
            codec.releaseOutputBuffer(index, false);
            // The end-of-stream buffer stops the drain, so any wait for this codec ends here.
            if (eos) {
                if (isVideo) {
                    videoEnded = true;
                } else {
                    audioEnded = true;
                }
                return;
            }
        }
    }

    private void addTrack(boolean isVideo, MediaFormat format) {
        // A format change after start cannot add a track and is only logged.
        if (muxerStarted) {
            Log.w(TAG, "format changed after muxer started");
            return;
        }
        if (isVideo) {
            videoTrack = muxer.addTrack(format);
        } else {
            audioTrack = muxer.addTrack(format);
        }
        // The muxer starts once video and, if audio exists, audio both have tracks; held samples
        // are then written in arrival order.
        if (videoTrack >= 0 && (audioCodec == null || audioTrack >= 0)) {
            muxer.start();
            muxerStarted = true;
            for (PendingSample sample : pendingSamples) {
                muxer.writeSampleData(sample.isVideo ? videoTrack : audioTrack,
                        ByteBuffer.wrap(sample.data), sample.info);
            }
            pendingSamples.clear();
        }
    }

    private void writeSample(boolean isVideo, ByteBuffer output) {
        // Frames the valid sample bytes for writing or copying.
        output.position(bufferInfo.offset);
        output.limit(bufferInfo.offset + bufferInfo.size);
        if (muxerStarted) {
            muxer.writeSampleData(isVideo ? videoTrack : audioTrack, output, bufferInfo);
            return;
        }
        byte[] copy = new byte[bufferInfo.size];
        output.get(copy);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The copy starts at index 0, so the held info uses offset 0 while keeping the original
        // size, timestamp and flags.
        info.set(0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
        pendingSamples.add(new PendingSample(isVideo, copy, info));
    }

    /**
     * Releases all codecs and the muxer and resets per-session state; safe to call repeatedly
     * since each field is checked or cleared.
     */
    private void release() {
        videoCodec = releaseCodec(videoCodec);
        audioCodec = releaseCodec(audioCodec);
        if (muxer != null) {
            try {
                muxer.release();
            } catch (Exception e) {
                Log.w(TAG, "release muxer failed", e);
            }
            muxer = null;
        }
        pendingSamples.clear();
        muxerStarted = false;
        pendingInputIndex = -1;
        // A later begin on this object starts with no tracks, no ends and the probe's default.
        videoTrack = -1;
        audioTrack = -1;
        videoEnded = false;
        audioEnded = false;
        separateChromaPlanes = false;
    }

    /**
     * Stop and release are tried separately so a failing stop still releases; returning null lets
     * callers clear their field in one statement.
     */
    private static MediaCodec releaseCodec(MediaCodec codec) {
        if (codec == null) {
            return null;
        }
        try {
            codec.stop();
        } catch (Exception e) {
            Log.w(TAG, "stop codec failed", e);
        }
        try {
            codec.release();
        } catch (Exception e) {
            Log.w(TAG, "release codec failed", e);
        }
        return null;
    }

    /**
     * Deletes the output path if a file exists there, logging a failed delete.
     */
    private void deleteOutput() {
        if (outputPath != null) {
            File file = new File(outputPath);
            if (file.exists() && !file.delete()) {
                Log.w(TAG, "delete output failed: " + outputPath);
            }
        }
    }
}
