package com.wellebex.mediagmu.audiorecord.utils.pcmtomp3;

/**
 * Lame engine, for convert pcm to mp3.
 */
public class SimpleLame {

    static {
        // The native library loads once, when the class is first used, so every native method
        // below depends on this succeeding.
        System.loadLibrary("mp3lame");
    }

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
    public static native void init(int inSampleRate, int inChannels,
                                   int outSampleRate, int outBitrate, int quality);

    /**
     * Convenience overload that fixes quality at 7, which the scale above calls ok quality but
     * really fast.
     */
    public static void init(int inSampleRate, int inChannels,
                            int outSampleRate, int outBitrate) {
        // Native init must run before encode or flush, or those calls return -3.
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
    public static native int encode(short[] buffer_l, short[] buffer_r,
                                    int samples, byte[] mp3buf);

    /**
     * flush to get encoded mp3 info, is good for close mp3 stream.
     *
     * @param mp3buf result encoded mp3 stream. You must be sure it's large
     *               enough.
     * @return number of bytes output to mp3buf. Can be 0.  -1:  mp3buf was too small
     * -2:  malloc() problem
     * -3:  lame_init_params() not called
     */
    public static native int flush(byte[] mp3buf);

    /**
     * close and release lame resources.
     */
    public static native void close();

}
