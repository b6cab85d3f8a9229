/*
 * Starts a thread with its own Looper to serve DecodeHandler. The constructor builds the ZXing
 * hints, and the handler that run makes is handed out through getHandler, which blocks on a latch
 * until run has made it.
 */
package com.wellebex.scanninggmu;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The thread that decodes camera frames and pictures (see DecodeHandler), so the screen stays
 * responsive. Its answers go to the result handler.
 */
public final class DecodeThread extends Thread {

    private final Handler resultHandler;
    /**
     * Shared with the DecodeHandler, which reads it on this thread.
     */
    private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
    private final boolean multiple;
    private final CountDownLatch handlerReady = new CountDownLatch(1);
    private Handler handler;

    /**
     * formats: the code formats to read (all when empty); characterSet: the text encoding of codes
     * that don't name one; multiple: a frame may hold several codes, all are returned.
     */
    public DecodeThread(Handler resultHandler, Collection<BarcodeFormat> formats, String characterSet, boolean multiple) {
        this.resultHandler = resultHandler;
        this.multiple = multiple;
        // With no POSSIBLE_FORMATS hint, ZXing tries all formats.
        if (formats != null && !formats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
    }

    /** The handler that takes the decode requests (waits until the thread runs). */
    public Handler getHandler() {
        try {
            // Waits forever if called before start(), and an interrupt ends the wait early,
            // possibly returning null.
            handlerReady.await();
        } catch (InterruptedException ignored) {
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new DecodeHandler(resultHandler, hints, multiple);
        // Counted down only after handler is assigned, so any thread past await sees it.
        handlerReady.countDown();
        Looper.loop();
    }
}
