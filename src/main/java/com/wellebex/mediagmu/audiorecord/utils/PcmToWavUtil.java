/*
 * Copies a raw PCM file byte for byte behind a 44-byte RIFF/WAVE header built from the rate and
 * channel count given to the constructor. Every header size comes from the input file's length, so
 * the whole file is treated as sample data, and the sample width is always 16 bits.
 */
package com.wellebex.mediagmu.audiorecord.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Turns a raw 16-bit little-endian PCM file into a WAV file (the PCM data behind a 44-byte header).
 */
public class PcmToWavUtil {

    private final int sampleRate;
    private final int channels;
    private final int bufferSize;

    public PcmToWavUtil(int sampleRate, int channels, int bufferSize) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bufferSize = bufferSize;
    }

    public void pcmToWav(File pcmFile, File wavFile) throws IOException {
        FileInputStream in = new FileInputStream(pcmFile);
        FileOutputStream out = new FileOutputStream(wavFile);
        try {
            // The length is read from the file channel before any data is copied, because the
            // header that carries it has to be written first.
            long dataLength = in.getChannel().size();
            out.write(header(dataLength));
            // The copy buffer is never smaller than 1024 bytes, so a zero or negative bufferSize
            // still copies the file.
            byte[] buffer = new byte[Math.max(bufferSize, 1024)];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private byte[] header(long dataLength) {
        // Two bytes per sample per channel; for example 44100 Hz stereo gives 44100 * 2 * 2 =
        // 176400 bytes per second.
        long byteRate = (long) sampleRate * channels * 2;
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        // The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes
        // plus the data.
        putInt(h, 4, dataLength + 36);
        put(h, 8, "WAVE");
        put(h, 12, "fmt ");
        putInt(h, 16, 16);              // size of the fmt chunk
        h[20] = 1;                      // PCM
        // Only the low byte of the channel count is stored; byte 23 stays 0.
        h[22] = (byte) channels;
        putInt(h, 24, sampleRate);
        putInt(h, 28, byteRate);
        h[32] = (byte) (channels * 2);  // block align
        h[34] = 16;                     // bits per sample
        put(h, 36, "data");
        putInt(h, 40, dataLength);
        return h;
    }

    private static void put(byte[] h, int at, String tag) {
        for (int i = 0; i < 4; i++) {
            h[at + i] = (byte) tag.charAt(i);
        }
    }

    /**
     * Writes little-endian, lowest byte first, and keeps only the low 32 bits of value.
     */
    private static void putInt(byte[] h, int at, long value) {
        for (int i = 0; i < 4; i++) {
            h[at + i] = (byte) (value >> (8 * i));
        }
    }
}
