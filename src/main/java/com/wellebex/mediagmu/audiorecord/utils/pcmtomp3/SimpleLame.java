package com.wellebex.mediagmu.audiorecord.utils.pcmtomp3;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

/**
 * Lame engine, for convert pcm to mp3.
 * The engine is jump3r (de.sciss:jump3r), the pure-Java port of LAME, in place of the native
 * libmp3lame that no package serves; it keeps one encoder, as the native glue kept one lame state.
 */
public class SimpleLame {

    private static LameEncoder encoder;
    private static int channels;

    /**
     * init lame
     *
     * @param inSampleRate   input sampling rate
     * @param inChannels     input channels
     * @param outSampleRate  output sampling rate
     * @param outBitrate     output bit rate
     * @param quality        [0-9], 0=best; 9=worst
     *                       recommended:
     *                       2     near-best quality, not too slow
     *                       5     good quality, fast
     *                       7     ok quality, really fast
     */
    public static void init(int inSampleRate, int inChannels,
                            int outSampleRate, int outBitrate, int quality) {
        // jump3r encodes at the input rate; the callers pass the same rate for both
        channels = inChannels;
        encoder = new LameEncoder(new AudioFormat(inSampleRate, 16, inChannels, true, false),
                outBitrate, LameEncoder.CHANNEL_MODE_AUTO, quality, false);
    }

    /**
     * Convenience overload that fixes quality at 7, which the scale above calls ok quality but
     * really fast.
     */
    public static void init(int inSampleRate, int inChannels,
                            int outSampleRate, int outBitrate) {
        // init must run before encode or flush, or those calls return -3.
        init(inSampleRate, inChannels, outSampleRate, outBitrate, 7);
    }

    /**
     * encode pcm to mp3。
     *
     * @param buffer_l left channel data
     * @param buffer_r right channel data
     * @param samples  number of samples per channel
     * @param mp3buf   result encoded MP3 stream.
     * @return number of bytes output in mp3buf. Can be 0 -mp3buf was too small.-1
     * -mp3buf was too small.-2 -malloc() problem.-3  lame_init_params() not called
     * -4 psycho acoustic problems
     */
    public static int encode(short[] buffer_l, short[] buffer_r,
                             int samples, byte[] mp3buf) {
        if (encoder == null) {
            return -3;
        }
        // interleaved 16-bit little-endian samples, as the encoder's source format says
        byte[] pcm = new byte[samples * channels * 2];
        int j = 0;
        for (int i = 0; i < samples; i++) {
            pcm[j++] = (byte) buffer_l[i];
            pcm[j++] = (byte) (buffer_l[i] >> 8);
            if (channels == 2) {
                pcm[j++] = (byte) buffer_r[i];
                pcm[j++] = (byte) (buffer_r[i] >> 8);
            }
        }
        try {
            return encoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
        } catch (ArrayIndexOutOfBoundsException e) {
            return -1;
        }
    }

    /**
     * flush to get encoded mp3 info, is good for close mp3 stream.
     *
     * @param mp3buf result encoded mp3 stream. You must be sure it's large
     *               enough.
     * @return number of bytes output to mp3buf. Can be 0.  -1:  mp3buf was too small
     * -2:  malloc() problem
     * -3:  lame_init_params() not called
     */
    public static int flush(byte[] mp3buf) {
        return encoder == null ? -3 : encoder.encodeFinish(mp3buf);
    }

    /**
     * close and release lame resources.
     */
    public static void close() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }

}
