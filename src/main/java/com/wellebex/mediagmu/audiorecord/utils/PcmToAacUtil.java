/*
 * The constructor configures and starts a MediaCodec AAC encoder and an MPEG-4 MediaMuxer.
 * encodeData then feeds PCM into input buffers and moves encoder output into the muxer after each
 * attempt. The muxer track is added and started only when the encoder reports its output format,
 * so track stays -1 until then. Both public methods are synchronized, and close must be the last
 * call because it releases the encoder and the muxer.
 */
package com.wellebex.mediagmu.audiorecord.utils;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes 16-bit PCM blocks to AAC-LC with the platform encoder and writes them into an MPEG-4
 * audio file (.m4a). encodeData takes the blocks as they are recorded; close finishes the file.
 */
public class PcmToAacUtil {

    private static final String MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    /**
     * Each dequeue waits up to 10 ms.
     */
    private static final long TIMEOUT_US = 10000;

    private final MediaCodec codec;
    private final MediaMuxer muxer;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private final int bytesPerSecond;
    private int track = -1;
    private long pcmBytes = 0;

    public PcmToAacUtil(int sampleRate, int channels, int bitRate, int bufferSize, File out) {
        // Bytes per second of 16-bit PCM, e.g. 44100 Hz × 2 channels × 2 bytes = 176400.
        bytesPerSecond = sampleRate * channels * 2;
        MediaFormat format = MediaFormat.createAudioFormat(MIME, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
        try {
            codec = MediaCodec.createEncoderByType(MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(out.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            // Construction fails with an unchecked exception when the encoder or the output file
            // can't be created.
            throw new IllegalStateException("aac encoder: " + e.getMessage(), e);
        }
    }

    public synchronized void encodeData(byte[] data) {
        int offset = 0;
        // A block larger than one input buffer is split across several; when no buffer frees
        // within the timeout, the loop drains and retries with the offset unchanged.
        while (offset < data.length) {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                int length = Math.min(input.remaining(), data.length - offset);
                input.put(data, offset, length);
                // The timestamp comes from the bytes queued before this chunk, so it marks the
                // chunk's start time.
                codec.queueInputBuffer(index, 0, length, presentationTimeUs(), 0);
                pcmBytes += length;
                offset += length;
            }
            drain(false);
        }
    }

    /** Ends the stream, writes what the encoder still holds and closes the file. */
    public synchronized void close() {
        // Queues an empty end-of-stream buffer; if no buffer frees in time, no end of stream is
        // sent and drain returns at the first empty poll instead of waiting.
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            codec.queueInputBuffer(index, 0, 0, presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        drain(index >= 0);
        codec.stop();
        codec.release();
        // A muxer that never started can't be stopped, so stop runs only after a track was added.
        if (track >= 0) {
            muxer.stop();
        }
        muxer.release();
    }

    private long presentationTimeUs() {
        // E.g. 88200 bytes queued at 176400 bytes/s gives 500000 µs; the 1000000L keeps the
        // multiplication in long.
        return pcmBytes * 1000000L / bytesPerSecond;
    }

    /** Moves the encoded output into the file; untilEnd waits for the end of the stream. */
    private void drain(boolean untilEnd) {
        while (true) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                // Codec-config buffers hold setup data that the output format passed to addTrack
                // already carries, and nothing is written before the track exists.
                if (!config && info.size > 0 && track >= 0) {
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    muxer.writeSampleData(track, output, info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (!untilEnd) {
                return;
            }
        }
    }
}
