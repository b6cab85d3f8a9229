/*
 * Reads a PNG file chunk by chunk and rebuilds each APNG frame as a standalone PNG that
 * BitmapFactory can decode. Each rebuilt PNG holds a copy of IHDR with the frame's size, the other
 * chunks seen before the first image data, the frame's data as one IDAT, and an IEND. parse keeps
 * the current frame and its data buffer, and closes them when the next fcTL or IEND arrives.
 * isApng only looks for acTL before the image data. Both methods open the file through open, which
 * checks the signature first.
 */
package com.wellebex.animationimage.apng.decode;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Reads APNG (animated PNG) files: a PNG whose acTL chunk comes before the image data, each frame
 * told by an fcTL chunk and its data in IDAT (the first frame) or fdAT chunks.
 */
public class ApngParser {

    /**
     * Every file must start with these eight bytes, and every rebuilt frame begins with them.
     */
    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    /** One frame: a standalone PNG of its region and where and how it goes on the canvas. */
    public static class Frame {
        public int width, height, xOffset, yOffset;
        /** Time the frame shows, in ms. */
        public int delayMs;
        /** 0 none, 1 clear the region to transparent, 2 restore what was there before. */
        public int disposeOp;
        /** 0 replace the region, 1 draw over it. */
        public int blendOp;
        public byte[] png;
    }

    /** The animation: canvas size, plays (0 = endless) and frames. */
    public static class Apng {
        /**
         * width and height come from IHDR; numPlays comes from bytes 4..7 of acTL.
         */
        public int width, height, numPlays;
        public final List<Frame> frames = new ArrayList<Frame>();
    }

    /** True when the file is a PNG with an acTL chunk before its first IDAT. */
    public static boolean isApng(String path) {
        DataInputStream in = null;
        try {
            in = open(path);
            // Each chunk is a 4-byte length, a 4-byte type, the body and a 4-byte CRC.
            while (true) {
                int length = in.readInt();
                String type = type(in);
                if ("acTL".equals(type)) {
                    return true;
                }
                if ("IDAT".equals(type) || "IEND".equals(type)) {
                    return false;
                }
                // Skips the body plus its CRC. A file that ends before acTL, IDAT or IEND throws
                // EOFException, which gives false.
                in.skipBytes(length + 4);
            }
        } catch (IOException e) {
            return false;
        } finally {
            close(in);
        }
    }

    /** The animation in the file. */
    public static Apng parse(String path) throws IOException {
        DataInputStream in = open(path);
        try {
            Apng apng = new Apng();
            byte[] ihdr = null;
            // Chunks between IHDR and the first image data, copied into every frame's PNG.
            ByteArrayOutputStream shared = new ByteArrayOutputStream();
            Frame frame = null;
            ByteArrayOutputStream data = null;
            // After the first IDAT or fdAT, unknown chunks are no longer copied.
            boolean seenData = false;
            while (true) {
                int length = in.readInt();
                String type = type(in);
                // The body is sized by the length field, and the CRC is skipped without being
                // checked.
                byte[] body = new byte[length];
                in.readFully(body);
                in.skipBytes(4);
                if ("IHDR".equals(type)) {
                    ihdr = body;
                    apng.width = readInt(body, 0);
                    apng.height = readInt(body, 4);
                } else if ("acTL".equals(type)) {
                    // The frame count in bytes 0..3 is not read.
                    apng.numPlays = readInt(body, 4);
                } else if ("fcTL".equals(type)) {
                    // A new fcTL closes the previous frame with the data gathered so far.
                    finish(apng, frame, data, ihdr, shared);
                    frame = new Frame();
                    frame.width = readInt(body, 4);
                    frame.height = readInt(body, 8);
                    frame.xOffset = readInt(body, 12);
                    frame.yOffset = readInt(body, 16);
                    int num = readShort(body, 20);
                    int den = readShort(body, 22);
                    // The delay is num/den seconds, with den 0 read as 100, and integer division
                    // truncates. For example, 1/0 gives 10 ms and 1/25 gives 40 ms.
                    frame.delayMs = num * 1000 / (den == 0 ? 100 : den);
                    frame.disposeOp = body[24];
                    frame.blendOp = body[25];
                    data = new ByteArrayOutputStream();
                } else if ("IDAT".equals(type)) {
                    seenData = true;
                    // An IDAT before any fcTL has no frame to belong to and is dropped.
                    if (data != null) {
                        data.write(body);
                    }
                } else if ("fdAT".equals(type)) {
                    seenData = true;
                    if (data != null) {
                        // The first 4 bytes of fdAT are a sequence number; they are cut so the
                        // rest is plain image data.
                        data.write(body, 4, body.length - 4);
                    }
                } else if ("IEND".equals(type)) {
                    finish(apng, frame, data, ihdr, shared);
                    return apng;
                } else if (!seenData) {
                    chunk(shared, type, body);
                }
            }
        } finally {
            close(in);
        }
    }

    private static void finish(Apng apng, Frame frame, ByteArrayOutputStream data, byte[] ihdr, ByteArrayOutputStream shared)
            throws IOException {
        // No frame is added before the first fcTL, without data, or without IHDR.
        if (frame == null || data == null || data.size() == 0 || ihdr == null) {
            return;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(SIGNATURE);
        // The copy keeps ihdr at the full canvas size for later frames; only width and height are
        // overwritten, and the other header fields are kept.
        byte[] header = Arrays.copyOf(ihdr, ihdr.length);
        writeInt(header, 0, frame.width);
        writeInt(header, 4, frame.height);
        chunk(png, "IHDR", header);
        shared.writeTo(png);
        chunk(png, "IDAT", data.toByteArray());
        chunk(png, "IEND", new byte[0]);
        frame.png = png.toByteArray();
        apng.frames.add(frame);
    }

    /**
     * Writes one chunk with a big-endian length and a CRC32 over the type and body.
     */
    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] len = new byte[4];
        writeInt(len, 0, body.length);
        out.write(len);
        byte[] name = type.getBytes("US-ASCII");
        out.write(name);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        byte[] sum = new byte[4];
        // The cast keeps the low 32 bits of the checksum.
        writeInt(sum, 0, (int) crc.getValue());
        out.write(sum);
    }

    private static DataInputStream open(String path) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(new File(path)));
        byte[] signature = new byte[8];
        in.readFully(signature);
        if (!Arrays.equals(signature, SIGNATURE)) {
            // The stream is closed here because the caller never receives it.
            in.close();
            throw new IOException("not a PNG: " + path);
        }
        return in;
    }

    private static String type(DataInputStream in) throws IOException {
        byte[] type = new byte[4];
        in.readFully(type);
        return new String(type, "US-ASCII");
    }

    private static int readInt(byte[] b, int at) throws EOFException {
        // A short chunk throws EOFException, an IOException that callers already handle.
        if (b.length < at + 4) {
            throw new EOFException();
        }
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }

    /**
     * Unlike readInt, this has no length check: reading past the end throws
     * ArrayIndexOutOfBoundsException instead.
     */
    private static int readShort(byte[] b, int at) {
        return ((b[at] & 0xff) << 8) | (b[at + 1] & 0xff);
    }

    private static void writeInt(byte[] b, int at, int value) {
        b[at] = (byte) (value >>> 24);
        b[at + 1] = (byte) (value >>> 16);
        b[at + 2] = (byte) (value >>> 8);
        b[at + 3] = (byte) value;
    }

    /**
     * Errors while closing are ignored.
     */
    private static void close(DataInputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
