/*
 * The recorder thread copies PCM blocks into a synchronized queue, and encoding happens only in
 * callbacks: one block per periodic notification, on whatever thread the recorder delivers those
 * on, and the full drain when the stop message reaches this thread's looper. start() must come
 * before getHandler(), because getHandler blocks until run has created the handler. mp3Buffer and
 * the frame accumulator are shared by every encode call, and the stop path closes both the stream
 * and the encoder, so nothing may be queued after it.
 */
package com.wellebex.mediagmu.audiorecord.utils.pcmtomp3;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.wellebex.mediagmu.audiorecord.IAudioCallback;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Encodes the recorded PCM blocks to MP3 (SimpleLame) on its own looper thread and writes them to
 * the output stream. The recorder queues blocks with addTask; each periodic notification of the
 * recorder encodes one; message 1 on getHandler() encodes the rest, flushes the encoder, closes the
 * stream and ends the thread. With frameRecorded, the MP3 bytes also go to the callback in frames
 * of frameSize bytes (the last, shorter one at the end).
 */
public class DataEncodeThread extends Thread implements AudioRecord.OnRecordPositionUpdateListener {

    /**
     * The message that getHandler()'s caller sends to drain, flush and end the thread.
     */
    private static final int PROCESS_STOP = 1;

    private final FileOutputStream os;
    private final byte[] mp3Buffer;
    private final IAudioCallback callback;
    private final boolean frameRecorded;
    private final byte[] frame;
    /**
     * Number of MP3 bytes in frame that have not yet been handed to the callback; after each write
     * it stays below frame.length.
     */
    private int frameFill = 0;
    private final List<short[]> tasks = Collections.synchronizedList(new ArrayList<short[]>());
    /**
     * Released by run once handler is assigned; getHandler waits on it.
     */
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private Handler handler;

    public DataEncodeThread(FileOutputStream os, int bufferSize, IAudioCallback callback, boolean frameRecorded, int frameSize) {
        this.os = os;
        // LAME's rule for the output buffer: 1.25 x samples + 7200 bytes
        this.mp3Buffer = new byte[(int) (7200 + bufferSize * 2 * 1.25)];
        this.callback = callback;
        this.frameRecorded = frameRecorded;
        // When frameRecorded is false the frame array is empty, so write returns before copying
        // any bytes.
        this.frame = new byte[frameRecorded ? frameSize : 0];
    }

    @Override
    public void run() {
        // The looper has to exist on this thread before a Handler can be bound to it.
        Looper.prepare();
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == PROCESS_STOP) {
                    // Drains every queued block before the encoder is flushed, so samples still
                    // queued when recording stops reach the file; processData returns 0 once the
                    // queue is empty.
                    while (processData() > 0) {
                    }
                    flushAndRelease();
                    // Quitting makes Looper.loop return, so run ends and the thread terminates
                    // after the stop message.
                    getLooper().quit();
                }
            }
        };
        // Counted down only after handler is assigned, so getHandler never returns before the
        // handler exists unless the wait is interrupted.
        handlerReady.countDown();
        Looper.loop();
    }

    /** The handler of the encoding thread; waits until the thread has made it. */
    public Handler getHandler() {
        try {
            // If interrupted, the interrupt flag is restored and the handler is returned as it
            // stands, which may still be null.
            handlerReady.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    /** Queues the first size samples of data (copied, the recorder reuses its buffer). */
    public void addTask(short[] data, int size) {
        // Arrays.copyOf pads with zeros when size is larger than data and throws when size is
        // negative.
        tasks.add(Arrays.copyOf(data, size));
    }

    @Override
    public void onMarkerReached(AudioRecord recorder) {
    }

    @Override
    public void onPeriodicNotification(AudioRecord recorder) {
        // Encodes at most one queued block per notification; any backlog is encoded when the stop
        // message arrives.
        processData();
    }

    /** Encodes the oldest queued block; its sample count, 0 when none was queued. */
    private int processData() {
        if (tasks.isEmpty()) {
            return 0;
        }
        // Blocks are taken oldest first, so the MP3 stream keeps the recording order.
        short[] data = tasks.remove(0);
        // The encoder fills mp3Buffer and returns a byte count, which write copies out from the
        // start of the buffer.
        write(SimpleLame.encode(data, data, data.length, mp3Buffer));
        return data.length;
    }

    private void flushAndRelease() {
        // The flush output goes through write like any other, and only then is the last partial
        // frame, if any, delivered with its real length.
        write(SimpleLame.flush(mp3Buffer));
        if (frameRecorded && frameFill > 0 && callback != null) {
            callback.onFrameRecorded(Arrays.copyOf(frame, frameFill), false);
        }
        try {
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        SimpleLame.close();
    }

    private void write(int encoded) {
        // A zero or negative count from the encoder writes nothing and touches no frame.
        if (encoded <= 0) {
            return;
        }
        try {
            os.write(mp3Buffer, 0, encoded);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!frameRecorded || frame.length == 0) {
            return;
        }
        // Bytes fill frame until it holds frameSize bytes, and then a full frame is sent. For
        // example, with frameSize 400, frameFill 300 and 250 new bytes, the first 100 complete a
        // frame and the other 150 start the next one, leaving frameFill at 150.
        for (int i = 0; i < encoded; i++) {
            frame[frameFill++] = mp3Buffer[i];
            if (frameFill == frame.length) {
                if (callback != null) {
                    // A clone is sent because frame is reused for the next bytes.
                    callback.onFrameRecorded(frame.clone(), false);
                }
                frameFill = 0;
            }
        }
    }
}
