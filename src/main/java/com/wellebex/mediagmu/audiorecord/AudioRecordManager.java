/*
 * Records audio from an AudioRecord source on a background writer thread that appends raw PCM to a
 * temporary file. Depending on the output format, the same loop also hands each read to an MP3
 * encoding thread, an AAC encoder, or a fixed-size frame buffer; a WAV file is built from the PCM
 * file only at stop. One state field (START, RESUME, PAUSE, STOP) is shared by the caller's
 * thread, the writer thread, a main-looper tick handler, the phone-call listener and the
 * app-deactivation callback, and each of them checks it to decide whether to read, count time or
 * pause. startAudio must come first; pause, resume and stop report through IAudioCallback.onError
 * when called in the wrong state, and caught exceptions end in releaseRecordWhenError.
 */
package com.wellebex.mediagmu.audiorecord;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.mediagmu.audiorecord.utils.PcmToAacUtil;
import com.wellebex.mediagmu.audiorecord.utils.PcmToWavUtil;
import com.wellebex.mediagmu.audiorecord.utils.pcmtomp3.DataEncodeThread;
import com.wellebex.mediagmu.audiorecord.utils.pcmtomp3.SimpleLame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Audio录音流程：
 *      1. startAudio
 *      2. 录制pcm  -》 进行每一帧录制回调， 生成pcm文件
 *      3. 录制xxx  -》 录xx记录到xxx音频文件中
 *      4. stopAudio ：1. 保存pcm、xxx文件结果并返回；
 *                      2. 进行每一帧数据回调；
 *                      3. 释放资源监听;
 */

public class AudioRecordManager {

    public final static  String TAG = "AudioRecordManager";
    /**
     * Created lazily by getInstance under the class lock; the public constructor can still make
     * separate instances.
     */
    private static AudioRecordManager mInstance;
    
    /**
     * Message code for the recording-time tick; removeMessages(MSGWHAT) is how pause, stop and
     * call interruptions end the tick chain.
     */
    private final int MSGWHAT = 3333;
    
    /**
     * Volatile because the writer thread, the main-looper tick handler and the phone listener all
     * read it while the caller's thread changes it.
     */
    private volatile AudioStatus currentAudioSatus = AudioStatus.STOP;
    private volatile boolean isFrameRecorded;
    /**
     * Number of bytes already held in tempBuffer for the frame being built; it stays below
     * realFrameSize between reads.
     */
    private volatile int hasFrameSize;
    private volatile byte[] tempBuffer;
    private AudioRecord audioRecord;
    /**
     * bufferSizeInBytes is the AudioRecord minimum buffer and also the count asked for on each
     * read; realFrameSize is the length of one frame passed to onFrameRecorded.
     */
    private volatile int bufferSizeInBytes = 0, realFrameSize = 0;
    /**
     * Read buffers of bufferSizeInBytes elements each; MP3 reads fill the short array, every other
     * format fills the byte array.
     */
    private volatile byte[] audiodata;
    private volatile short[] audiodataShort;

    private String mp3FilePath;
    private File mp3File;
    private FileOutputStream mp3os;
    private DataEncodeThread encodeThread;
    private PcmToAacUtil pcmToAac;

    private File aacOutFile;
    private IPhonelistener phonelistener;
    private TelephonyManager tm;
    private int sampleRate;
    private int encodeBitRate = 0;
    private int numberOfChannels;
    /**
     * Recording limit in milliseconds, compared against recordedDuration by both the tick handler
     * and the writer loop.
     */
    private volatile int duration;
    private volatile int recordedDuration; //已录制时长
    private String outFormat;
    private Activity currentActivity;
    private Thread writeDataThread = null;
    /**
     * Held by the writer thread for its whole run.
     */
    private Object lockedOject = new Object();
    private File currentFile;

    private IAudioCallback callback;

    /**
     * Double-checked creation of the shared manager instance.
     */
    public static AudioRecordManager getInstance() {
        if (mInstance == null) {
            synchronized (AudioRecordManager.class) {
                if (mInstance == null) {
                    mInstance = new AudioRecordManager();
                }
            }
        }
        return mInstance;
    }

    public AudioRecordManager() {

    }

    /**
     * Starts a recording only from STOP; the state switches to START at once, so a second call
     * made while permission is still pending is refused with the "already recording" error.
     */
    public void startAudio(final int durationTemp, final int sampleRateTemp, final int numberOfChannelsTemp, final int encodeBitRateTemp, final String outFormatTemp,
                           int frameSizeTemp, String sourceName,final IAudioCallback callback) {
        if (currentAudioSatus == AudioStatus.STOP) {
            currentActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();
            currentAudioSatus = AudioStatus.START;
            this.callback = callback;
            this.sampleRate = sampleRateTemp;
            this.numberOfChannels = numberOfChannelsTemp;
            // Frame delivery is turned on only for a positive frame size with mp3 or pcm output;
            // for example aac with frameSize 4 records no frames.
            if (frameSizeTemp > 0 && (outFormatTemp.equals("mp3") || outFormatTemp.equals("pcm"))) {
                isFrameRecorded = true;
            } else {
                isFrameRecorded = false;
            }
        /*MediaRecorder.AudioSource.MIC:主麦克风音频源
            MediaRecorder.AudioSource.DEFAULT: 默认音频源
            MediaRecorder.AudioSource.VOICE_CALL: 通话时，包括本地的人声和对端的人声
            MediaRecorder.AudioSource.VOICE_COMMUNICATION：VoIP通话
            MediaRecorder.AudioSource.CAMCORDER: 使用和录像相同的内录音频源
            MediaRecorder.AudioSource.VOICE_UPLINK: 只有本地的人声
            MediaRecorder.AudioSource.VOICE_DOWNLINK: 只有对方的人声*/
            int audioSourceType = -1;
            // Maps the source name to an intermediate code and then to a MediaRecorder source; an
            // unknown name leaves the code at -1, which falls back to MIC.
            switch (sourceName) {
                case "mic":
                    audioSourceType = 0;
                    break;
                case "voice_recognition":
                    audioSourceType = 3;
                    break;
                case "voice_communication":
                    audioSourceType = 2;
                    break;
                case "camcorder":
                    audioSourceType = 1;
                    break;
                default:
                    break;
            }
            int audioSource;
            switch (audioSourceType) {
                case 0:
                    audioSource = MediaRecorder.AudioSource.MIC;
                    break;
                case 1:
                    audioSource = MediaRecorder.AudioSource.CAMCORDER;
                    break;
                case 2:
                    audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                    break;
                case 3:
                    audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
                    break;
                default:
                    audioSource = MediaRecorder.AudioSource.MIC;
                    break;
            }
            try {
                // A recorder is created only when none exists, so a leftover recorder makes this
                // call set START without recording.
                if (audioRecord == null) {
                    // On API 23 and above without RECORD_AUDIO, the recorder is created from the
                    // permission callback instead of now.
                    if (Build.VERSION.SDK_INT>=23 && ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED) {
                        final int audioSourceTypeTemp = audioSource;
                        PermissionsHelper.checkPermission(currentActivity, new String[]{Manifest.permission.RECORD_AUDIO}, new PermissionCallBack() {
                            @Override
                            public void onSucessed(Bundle arg0) {
                                // Skips creation if stopAudio ran while the permission request was
                                // open.
                                if (currentAudioSatus != AudioStatus.STOP) {
                                    createAudio(durationTemp,sampleRateTemp,numberOfChannelsTemp,encodeBitRateTemp,outFormatTemp,frameSizeTemp,audioSourceTypeTemp);
                                }
                            }
                            @Override
                            public void onFailed(Bundle arg0) {
                                // Denial returns the state to STOP so a later startAudio is
                                // accepted again.
                                currentAudioSatus = AudioStatus.STOP;
                                if (callback != null) {
                                    callback.onError("10004", "system permission denied");
                                }
                            }
                        });
                    }else {
                        createAudio(durationTemp,sampleRateTemp,numberOfChannelsTemp,encodeBitRateTemp,outFormatTemp,frameSizeTemp,audioSource);
                    }
                }
            } catch (Exception e) {
                // Any failure while setting up undoes the partial setup and returns to STOP.
                currentAudioSatus = AudioStatus.STOP;
                releaseRecordWhenError();
                if (callback != null) {
                    callback.onError("10004", "record failed:" + e.getMessage());
                }
            }
        } else if (currentAudioSatus == AudioStatus.START) {
            // START, RESUME and PAUSE all refuse a new start, each with its own error text.
            if (callback != null) {
                callback.onError("10004", "audio is recording, don't start record again");
            }
        } else if (currentAudioSatus == AudioStatus.RESUME) {
            if (callback != null) {
                callback.onError("10004", "start record fail");
            }
        } else if (currentAudioSatus == AudioStatus.PAUSE) {
            if (callback != null) {
                callback.onError("10004", "start record fail");
            }
        }

    }

    /**
     * Tears down whatever setup exists after an exception: phone listener, recorder, writer
     * thread, MP3 encoder, frame state, counters and the app-state callback, each guarded so a
     * partly built session can be released.
     */
    private void releaseRecordWhenError () {
        //停止电话监听
        if (tm != null) {
            tm.listen(phonelistener, PhoneStateListener.LISTEN_NONE);
            tm = null;
        }
        //停止录音
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        //停止数据写入线程
        if (writeDataThread != null && !writeDataThread.isInterrupted()) {
            // The writer is interrupted, not joined, so this can be called from the writer
            // thread's own catch block.
            writeDataThread.interrupt();
            writeDataThread = null;
        }
        //停止编码线程
        if (outFormat != null && outFormat.equals("mp3")) {
            // Message code 1 is the stop request sent to the encoder's handler, the same one
            // stopAudio sends.
            Message stopMessage = Message.obtain(encodeThread.getHandler(), 1);
            stopMessage.sendToTarget();

        }
        //清理帧录入相关变量
        if (outFormat != null && outFormat.equals("pcm")) {
            hasFrameSize = 0;
            realFrameSize = 0;
            tempBuffer = null;
        }
        duration = 0;
        recordedDuration = 0;
        currentFile = null;
        HybridCore.getInstance().removeAppStateCallBacks(appStateCallback);
    }
    /**
     * Ends a recording and reports the result file, but only when a recorder exists. The MP3
     * branch joins the encoder thread, and the PCM branch sends its final frames and onStop 100 ms
     * later on a Handler of the calling thread.
     */
    public void stopAudio() {
        try {
            if (currentAudioSatus == AudioStatus.STOP) {
                if (callback != null) {
                    callback.onError("10004", "audio is stop, don't stop record again");
                }
                return;
            }
            // The state is set before teardown so the write loop and the tick handler stop using
            // audioRecord while it is released; the pending tick goes, so a next start counts alone.
            currentAudioSatus = AudioStatus.STOP;
            timeControl.removeMessages(MSGWHAT);
            //停止电话监听
            if (tm != null) {
                tm.listen(phonelistener, PhoneStateListener.LISTEN_NONE);
                tm = null;
            }
            //停止数据写入线程: it leaves its loop on STOP; its last block is in the files once it ends
            if (writeDataThread != null) {
                writeDataThread.join();
                writeDataThread = null;
            }
            //停止录音
            if (audioRecord != null) {
                // Stopped only after the writer has ended, so no read is still running on the
                // recorder being released.
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }else {
                // Without a recorder, for example when stop comes before permission was granted,
                // no onStop is sent.
                return;
            }
            //返回每种格式文件结果
            final JSONObject tempResult = new JSONObject();
            // The reported duration is the tick count times 100 ms, not a measure of the audio
            // data.
            tempResult.put("duration", recordedDuration);
            if (outFormat.equals("mp3")) {
                // Asks the encoder thread to finish and waits for it, so the MP3 file is complete
                // before its size is read.
                Message stopMessage = Message.obtain(encodeThread.getHandler(), 1);
                stopMessage.sendToTarget();
                encodeThread.join();
                //录入一帧清理工作
                if (isFrameRecorded && callback != null) {
                    // A one-byte array with the end flag set marks that no more frames follow.
                    callback.onFrameRecorded(new byte[]{0}, true);
                }
                tempResult.put("tempFilePath", "LightResource://"+mp3File.getName());
                tempResult.put("fileSize", mp3File.length());
                if (callback != null) {
                    callback.onStop(tempResult);
                }
            }
            if (outFormat.equals("pcm")) {
                tempResult.put("tempFilePath", "LightResource://"+currentFile.getName());
                tempResult.put("fileSize", currentFile.length());
                if (callback != null) {
                    // tempResult is filled before the counters and currentFile are reset below, so
                    // the delayed runnable still reports the right path and size.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isFrameRecorded) {
                                if (hasFrameSize > 0) {
                                    // Sends the partial last frame, trimmed to hasFrameSize bytes;
                                    // with realFrameSize 8192 and 3000 bytes pending, the caller
                                    // gets a 3000-byte array before the end marker.
                                    byte[] dst = Arrays.copyOfRange(tempBuffer, 0, hasFrameSize);
                                    callback.onFrameRecorded(dst, false);
                                }
                                callback.onFrameRecorded(new byte[]{0}, true);
                                hasFrameSize= 0;
                                realFrameSize = 0;
                                tempBuffer = null;
                            }
                            callback.onStop(tempResult);
                        }
                    }, 100);
                }
            }
            if (outFormat.equals("wav")) {
                // WAV output is built only here, by converting the finished PCM file into a new
                // temporary file.
                File wavTempFile = new File(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "commonTempFile/tmp_" + System.currentTimeMillis() + ".wav");
                if (!wavTempFile.exists()) {
                    wavTempFile.getParentFile().mkdirs();
                    wavTempFile.createNewFile();
                }
                PcmToWavUtil pcmToWavUtil = new PcmToWavUtil(
                        sampleRate,
                        numberOfChannels,
                        bufferSizeInBytes);
                pcmToWavUtil.pcmToWav(currentFile, wavTempFile);
                tempResult.put("tempFilePath", "LightResource://"+wavTempFile.getName());
                tempResult.put("fileSize", wavTempFile.length());
                if (callback != null) {
                    callback.onStop(tempResult);
                }
            }
            if (outFormat.equals("aac")) {
                if (pcmToAac != null) {
                    // Closing the encoder finishes the m4a file before its length is read.
                    pcmToAac.close();
                }
                tempResult.put("tempFilePath", "LightResource://"+aacOutFile.getName());
                tempResult.put("fileSize", aacOutFile.length());
                if (callback != null) {
                    callback.onStop(tempResult);
                }
            }
            // Resets the counters so the next recording starts from zero, and stops listening for
            // app deactivation.
            duration = 0;
            recordedDuration = 0;
            currentFile = null;
            HybridCore.getInstance().removeAppStateCallBacks(appStateCallback);
        } catch (Exception e) {
            currentAudioSatus = AudioStatus.STOP;
            releaseRecordWhenError();
            if (callback != null) {
                callback.onError("10004", "record failed:" + e.getMessage());
            }
        }
    }

    /**
     * Pauses a running recording; notifyError false lets the app-deactivation callback call this
     * without wrong-state errors.
     */
    public void pauseAudio(boolean notifyError) {
        try {
            if (currentAudioSatus == AudioStatus.START || currentAudioSatus == AudioStatus.RESUME) {
                currentAudioSatus = AudioStatus.PAUSE;
                timeControl.removeMessages(MSGWHAT);
                if (audioRecord != null) {
                    // The recorder is stopped but kept, so resumeAudio can restart it; the writer
                    // thread stays alive and loops without reading.
                    audioRecord.stop();
                    if (callback != null) {
                        callback.onPause();
                    }
                }
            } else if (currentAudioSatus == AudioStatus.STOP) {
                // Pausing when stopped or already paused changes nothing and only reports, if
                // asked to.
                if (callback != null && notifyError) {
                    callback.onError("10004", "pause record fail");
                }
            } else if (currentAudioSatus == AudioStatus.PAUSE) {
                if (callback != null && notifyError) {
                    callback.onError("10004", "audio is pause, don't pause record again");
                }
            }
        } catch (Exception e) {
            currentAudioSatus = AudioStatus.STOP;
            releaseRecordWhenError();
            if (callback != null) {
                callback.onError("10004", "record failed:" + e.getMessage());
            }
        }
    }

    /**
     * Restarts a paused recorder and the time count; only PAUSE is accepted.
     */
    public void resumeAudio() {
        try {
            if (currentAudioSatus == AudioStatus.PAUSE) {
                currentAudioSatus = AudioStatus.RESUME;
                audioRecord.startRecording();
                // An immediate tick restarts the chain, and that first tick already adds 100 ms.
                timeControl.sendEmptyMessage(MSGWHAT);
                if (callback != null) {
                    callback.onResume();
                }
            } else if (currentAudioSatus == AudioStatus.START) {
                if (callback != null) {
                    callback.onError("10004", "resume record fail");
                }
            } else if (currentAudioSatus == AudioStatus.STOP) {
                if (callback !=  null) {
                    callback.onError("10004", "resume record fail");
                }
            } else if (currentAudioSatus == AudioStatus.RESUME) {
                if (callback != null) {
                    callback.onError("10004", "audio is recording, don't resume record again");
                }
            }
        } catch (Exception e) {
            currentAudioSatus = AudioStatus.STOP;
            releaseRecordWhenError();
            if (callback != null) {
                callback.onError("10004", "record failed:" + e.getMessage());
            }
        }
    }


    /**
     * Runs on the main looper. Each tick adds 100 ms while recording and reschedules itself, and
     * it stops the recording once the limit is reached.
     */
    private Handler timeControl = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg.what == MSGWHAT) {
                // With duration 500, ticks raise recordedDuration to 100, 200, 300, 400 and 500,
                // the writer loop ends at 500, and the next tick calls stopAudio; a duration of
                // zero stops on the first tick.
                if (recordedDuration >= duration) {
                    if (currentAudioSatus != AudioStatus.STOP) {
                        stopAudio();
                    }
                } else {//还没到时间,继续
                    // A pause drops the pending tick and ends the chain, so paused time is not
                    // counted; resumeAudio restarts the chain with a new MSGWHAT message.
                    if (currentAudioSatus == AudioStatus.START || currentAudioSatus == AudioStatus.RESUME) {
                        recordedDuration = recordedDuration + 100;
                        timeControl.sendEmptyMessageDelayed(MSGWHAT, 100);//隔100毫秒
                    }
                }
            }
        }
    };


    /**
     * Registered in createAudio and removed on stop or error; leaving the app pauses the
     * recording, while returning does nothing, so the caller must resume.
     */
    HybridCore.IAppStateCallback appStateCallback = new HybridCore.IAppStateCallback() {
        @Override
        public void onActivated() {

        }

        @Override
        public void onDeactivated() {
            // Pauses with error reports turned off, because a pause triggered by the app is not a
            // caller mistake.
            if (currentAudioSatus == AudioStatus.START || currentAudioSatus == AudioStatus.RESUME) {
                pauseAudio(false);
            }
        }
    };

    /**
     * Builds the recorder and format-specific outputs, starts recording, the tick chain, the phone
     * listener and the writer thread. It reads isFrameRecorded and callback set by startAudio.
     */
    private void createAudio(int duration, int sampleRate, int numberOfChannels, int encodeBitRate, String outFormat,int frameSize ,int audioSource ) {
        this.duration = duration;
        this.encodeBitRate = encodeBitRate;
        int channelConfig;
        if (numberOfChannels == 1) {
            channelConfig = AudioFormat.CHANNEL_IN_MONO;
        } else {
            channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        }
        // MP3 recording always uses a mono input regardless of the channel count asked for.
        if (outFormat.equals("mp3")) {
            channelConfig = AudioFormat.CHANNEL_IN_MONO;
        }
        // The minimum buffer for 16-bit PCM sets both the recorder buffer and the read size used
        // by the writer loop.
        bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        //设置一帧录音csize
        int tempSize = frameSize * 1024;
        // frameSize is in KiB: frameSize 8 gives 8192 bytes; if the minimum buffer were 3584,
        // frames are 8192 bytes, but without frame delivery or with a smaller request the frame
        // equals the buffer size.
        if (tempSize > bufferSizeInBytes && isFrameRecorded) {
            realFrameSize = tempSize;
        } else {
            realFrameSize = bufferSizeInBytes;
        }
        tempBuffer = new byte[realFrameSize];
        this.outFormat = outFormat;
        // The new recorder is kept local until its listeners are set, and is published to
        // audioRecord just before recording starts.
        AudioRecord record = new AudioRecord(audioSource, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
        // Registered before outputs are opened so any later stop or error path can remove it.
        HybridCore.getInstance().registerAppStateCallbacks(appStateCallback);
        if (outFormat.equals("mp3")) {
            // The bit rate is passed in thousands, so 128000 becomes 128.
            SimpleLame.init(sampleRate, numberOfChannels, sampleRate, encodeBitRate / 1000);
            try {
                mp3FilePath = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "commonTempFile/tmp_" + System.currentTimeMillis() + ".mp3";
                mp3File = new File(mp3FilePath);
                if (!mp3File.exists()) {
                    mp3File.getParentFile().mkdirs();
                    mp3File.createNewFile();
                }

                mp3os = new FileOutputStream(mp3File);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The encoder thread receives the output stream, frame settings and the callback, so
            // MP3 frames reach the caller from the encoder side.
            encodeThread = new DataEncodeThread(mp3os, bufferSizeInBytes, callback, isFrameRecorded, realFrameSize);
            encodeThread.start();
            // Position updates are delivered to the encoder thread on its own handler, once per
            // bufferSizeInBytes.
            record.setRecordPositionUpdateListener(encodeThread, encodeThread.getHandler());
            record.setPositionNotificationPeriod(bufferSizeInBytes);
        }

        if (outFormat.equals("aac")) {
            aacOutFile = new File(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "commonTempFile/tmp_" + System.currentTimeMillis() + ".m4a");
            if (!aacOutFile.exists()) {
                aacOutFile.getParentFile().mkdirs();
                try {
                    aacOutFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The AAC encoder is built only on API 16 and above; the writer loop uses the same
            // version check before encoding.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                pcmToAac = new PcmToAacUtil(sampleRate, numberOfChannels, encodeBitRate, bufferSizeInBytes, aacOutFile);
            }
        }

        PCMFrameRecordListener myRecordListener = new PCMFrameRecordListener();
        if (outFormat.equals("pcm")) {
            // The PCM listener has empty methods, and frames are assembled in the writer loop
            // instead; new Handler() binds to the calling thread's looper.
            record.setRecordPositionUpdateListener(myRecordListener, new Handler());
            record.setPositionNotificationPeriod(bufferSizeInBytes);
        }

        // audioRecord is set before the writer thread starts, because the writer loop reads from
        // this field.
        audioRecord = record;
        audioRecord.startRecording();
        if (callback != null) {
            callback.onStart();
        }

        // Starts the time count right after onStart; its first tick adds 100 ms at once.
        timeControl.sendEmptyMessage(MSGWHAT);
        final Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        phonelistener = new IPhonelistener();
        // Watches call state so that an incoming or active call pauses the recording.
        tm = (TelephonyManager) activity.getSystemService(Service.TELEPHONY_SERVICE);
        tm.listen(phonelistener, PhoneStateListener.LISTEN_CALL_STATE);

        File file = new File(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "commonTempFile");
        if (!file.exists()) {
            file.mkdirs();
        }
        // A fresh timestamped PCM file is used for each recording; the writer thread reads this
        // field when it starts running.
        currentFile = new File(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "commonTempFile/tmp_" + System.currentTimeMillis() + ".pcm");
        // A new writer is started only if the previous one was cleared by stop or error.
        if (writeDataThread == null) {
            writeDataThread = new Thread() {
                @Override
                public void run() {
                    synchronized (lockedOject) {
                        writeDataTOFile(currentFile); //往文件中写数据
                    }
                }
            };
            writeDataThread.start();
        }
    }
    
    /**
     * Runs on the writer thread: it reads from the recorder while the state is START or RESUME and
     * appends every successful read to the PCM file. It also assembles PCM frames, hands MP3 data
     * to the encoder thread, or feeds the AAC encoder.
     */
    private void writeDataTOFile(File currentFile) {
        FileOutputStream fos = null;
        int readSize = 0;
        // Buffers are sized from bufferSizeInBytes, so they match the read count used below.
        audiodata = new byte[bufferSizeInBytes];
        audiodataShort = new short[bufferSizeInBytes];
        try {
            if (!currentFile.exists()) {
                currentFile.createNewFile();
            }
            // Opened in append mode, so writes after a pause continue the same file.
            fos = new FileOutputStream(currentFile, true);// 建立一个可存取字节的文件
            // The loop runs until the tick handler's recordedDuration reaches duration or stopAudio
            // sets STOP; while paused it keeps spinning without reading, because only START and
            // RESUME read from audioRecord.
            while (recordedDuration < duration && currentAudioSatus != AudioStatus.STOP) {
                if (currentAudioSatus == AudioStatus.START || currentAudioSatus == AudioStatus.RESUME) {
                    // MP3 reads fill the short buffer, which goes to the encoder; other formats
                    // read into the byte buffer.
                    if (outFormat.equals("mp3")) {
                        readSize = audioRecord.read(audiodataShort, 0, bufferSizeInBytes);
                    } else {
                        readSize = audioRecord.read(audiodata, 0, bufferSizeInBytes);//开始读入数据（放入buffer）
                    }
                    // The two error codes are reported through onError, but the loop keeps going
                    // and reads again.
                    if (AudioRecord.ERROR_INVALID_OPERATION != readSize && AudioRecord.ERROR_BAD_VALUE != readSize) {
                        /**
                         * 将 buffer 内容取出，
                         * 进行操作
                         */
                        fos.write(audiodata, 0, readSize);// 将buffer写入到文件
                        if (outFormat.equals("pcm")) {
                            //录音帧录入
                            if (audiodata == null || audiodata.length == 0 || !isFrameRecorded) {
                                continue;
                            } else {
                                // If the read still leaves the frame short, it is copied after the
                                // bytes already held and the count grows.
                                if ( hasFrameSize+readSize < realFrameSize) {
                                    int j = hasFrameSize;
                                    for (int i = 0; i < readSize; i++) {
                                        tempBuffer[j] = audiodata[i];
                                        j++;
                                    }
                                    //real posion
                                    hasFrameSize = hasFrameSize+readSize;
                                } else {
                                    // Otherwise the frame is filled and sent, and the remainder
                                    // starts the next frame. With realFrameSize 4096, 3000 held
                                    // and 2000 read, 1096 bytes complete the frame, and the other
                                    // 904 move to the front, leaving hasFrameSize at 904.
                                    int k = 0;
                                    for (int i = hasFrameSize; i < realFrameSize; i++) {
                                        tempBuffer[i] = audiodata[k];
                                        k++;
                                    }
                                    //frame record
                                    if (callback != null) {
                                        callback.onFrameRecorded(tempBuffer, false);
                                    }

                                    // Because realFrameSize is at least bufferSizeInBytes and one
                                    // read returns at most that many bytes, a read completes at
                                    // most one frame and the remainder always fits in tempBuffer.
                                    for (int i = 0; i < hasFrameSize+readSize - realFrameSize; i++) {
                                        if (k<readSize) {
                                            tempBuffer[i] = audiodata[k];
                                            k++;
                                        }else {
                                            break;
                                        }
                                    }
                                    //real posion
                                    hasFrameSize = hasFrameSize+readSize - realFrameSize;
                                }

                            }
                        }
                        if (outFormat.equals("mp3")) {
                            // The encoder thread gets the short buffer with the number of shorts
                            // read.
                            encodeThread.addTask(audiodataShort, readSize);
                        }
                        // Each read is passed to the AAC encoder as the whole byte buffer.
                        if (outFormat.equals("aac") && aacOutFile != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            pcmToAac.encodeData(audiodata);
                        }

                    } else {
                        // The loop reports this and keeps reading rather than ending.
                        if (callback != null) {
                            callback.onError("10004", "record failed");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions on the writer thread end the session here, and the finally block below
            // still closes the PCM file.
            currentAudioSatus = AudioStatus.STOP;
            releaseRecordWhenError();
            if (callback != null) {
                callback.onError("10004", "record failed:" + e.getMessage());
            }
        } finally {
            // Close errors are reported but do not change the state.
            if (fos != null) {
                try {
                    fos.close();// 关闭写入流
                } catch (IOException e) {
                    if (callback != null) {
                        callback.onError("10004", "record failed:" + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Pauses a running recording when a call rings or is active, and reports the end of that
     * interruption when the phone returns to idle, without resuming.
     */
    private class IPhonelistener extends PhoneStateListener {
        /**
         * Set only when onInterruptionBegin was sent, so IDLE sends onInterruptionEnd once per
         * interruption.
         */
        private boolean InterruptionBegin = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            try {
                switch (state) {
                    // Ringing and then answering pauses only once: by OFFHOOK the state is already
                    // PAUSE, so nothing is sent twice.
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (currentAudioSatus == AudioStatus.START || currentAudioSatus == AudioStatus.RESUME) {
                            currentAudioSatus = AudioStatus.PAUSE;
                            timeControl.removeMessages(MSGWHAT);
                            if (audioRecord != null) {
                                audioRecord.stop();
                            }
                            if (AudioRecordManager.this.callback != null) {
                                InterruptionBegin = true;
                                AudioRecordManager.this.callback.onInterruptionBegin();
                            }
                            if (AudioRecordManager.this.callback != null) {
                                AudioRecordManager.this.callback.onPause();
                            }
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (currentAudioSatus == AudioStatus.START || currentAudioSatus == AudioStatus.RESUME) {
                            currentAudioSatus = AudioStatus.PAUSE;
                            timeControl.removeMessages(MSGWHAT);
                            if (audioRecord != null) {
                                audioRecord.stop();
                            }
                            if (AudioRecordManager.this.callback != null) {
                                InterruptionBegin = true;
                                AudioRecordManager.this.callback.onInterruptionBegin();
                            }
                            if (AudioRecordManager.this.callback != null) {
                                AudioRecordManager.this.callback.onPause();
                            }
                        }
                        break;
                    // Ending the call only reports the end of the interruption; the recording
                    // stays paused until resumeAudio.
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (AudioRecordManager.this.callback != null) {
                            if (InterruptionBegin) {
                                InterruptionBegin = false;
                                AudioRecordManager.this.callback.onInterruptionEnd();
                            }
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // A failure here tears down the session without calling onError.
                currentAudioSatus = AudioStatus.STOP;
                releaseRecordWhenError();
            }
        }

    }

    /**
     * Its methods are empty; it is attached only for pcm output, and PCM frames come from the
     * writer loop.
     */
    class PCMFrameRecordListener implements AudioRecord.OnRecordPositionUpdateListener {

        @Override
        public void onPeriodicNotification(AudioRecord recorder) {
        }

        @Override
        public void onMarkerReached(AudioRecord recorder) {
        }

    }

    /**
     * START and RESUME both mean recording in every check; they differ only in the error texts for
     * repeated start or resume calls.
     */
    private enum AudioStatus {
        START, RESUME, PAUSE, STOP
    }
}
