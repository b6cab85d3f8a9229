/*
 * Writes messages to Android logcat tagged with the calling class's source file name and, when the
 * level allows, appends them as timestamped lines to rotating text files in a configured
 * directory. The public debug, info and warn methods capture the caller from a stack trace into
 * shared static fields, format the message, log it at once and then hand it to a single-thread
 * executor. That executor queues each message, formats it as a line and appends it to the current
 * file. Callers turn logging on with configure and choose the folder with setLogDir; without a
 * folder, file writes are skipped.
 */
package com.evrozo.android.cameraview;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DebugLog {

    /**
     * Values 2 to 7 match the android.util.Log priority constants, and NOTSAVE (17) sits above all
     * of them, so logAsync drops every message when it is the active level.
     */
    static public enum LogLevel {
        VERBOSE(2),
        DEBUG(3),
        INFO(4),
        WARN(5),
        ERROR(6),
        ASSERT(7),
        NOTSAVE(17);
        private int mValue;
        
        LogLevel(int level){
            mValue = level;
        }

        public int getValue() {
            return mValue;
        }
    }
    private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("MM-dd-HH-mm");
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    /**
     * One worker thread runs every file write in submission order, so the queue and file fields
     * are only touched from that thread.
     */
    private static ExecutorService writeExecutor = Executors.newSingleThreadExecutor();
    private static boolean enabled = false;
    private static LogLevel level = LogLevel.VERBOSE;
    /**
     * Capacity is one, and with a batch size of one each record is flushed and cleared right after
     * it is added.
     */
    private static Queue<String> pendingLogs = new ArrayBlockingQueue<String>(1);
    /**
     * Overwritten on every log call by captureCallerInfo and read right after by formatMessage.
     */
    private static String callerClass = null;
    private static String callerMethod = null;
    private static String callerTag = null;
    private static int callerLine = 0;
    private static String logDir = null;
    private static File logFile = null;
    /**
     * The folder must already exist, or InvalidParameterException is thrown. A file already chosen
     * is kept, so writes go on into the old folder until that file reaches the size limit.
     */
    public static void setLogDir(String dirPath){
        final File dir = new File(dirPath);
        if (!dir.exists() || !dir.isDirectory()) {
            throw new InvalidParameterException();
        }

        logDir = dirPath;
    }

    public static void debug(String logMsg) {
        if(!isEnabled()){
            return;
        }
        // Index 0 of this trace is the logging method itself, so captureCallerInfo reads index 1,
        // the code that called it.
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        captureCallerInfo(stackTrace);
        String msg = formatMessage(logMsg);
        // Logcat output happens whenever logging is enabled; the level only decides whether
        // logAsync also writes the message to a file.
        Log.d(callerTag, msg);
        logAsync(callerTag, msg, LogLevel.DEBUG);
    }

    public static void info(String logMsg) {
        if(!isEnabled()){
            return;
        }
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        captureCallerInfo(stackTrace);
        String msg = formatMessage(logMsg);
        Log.i(callerTag, msg);
        logAsync(callerTag, msg, LogLevel.INFO);
    }

    public static void warn(String logMsg) {
        if(!isEnabled()){
            return;
        }
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        captureCallerInfo(stackTrace);
        String msg = formatMessage(logMsg);
        Log.w(callerTag, msg);
        logAsync(callerTag, msg, LogLevel.WARN);
    }

    /**
     * A verbose level of 2 lets DEBUG (3) and above reach the file, while NOTSAVE (17) exceeds
     * WARN (5), so in that case messages still reach logcat but never a file.
     */
    public static void configure( boolean on,boolean isVerbose){
        enabled = on;
        if(isVerbose){
            level = LogLevel.VERBOSE;
        }else{
            level = LogLevel.NOTSAVE;
        }
    }

    private static FileFilter logFileFilter = new FileFilter() {
        @Override
        public boolean accept(File f) {
            String fileName = f.getName().toLowerCase();
            // Compared in lower case, this matches the cvlog_ names made by newLogFile in any
            // letter case.
            if (fileName.startsWith("cvlog_") && fileName.endsWith(".txt")) {
                return true;
            }
            return false;
        }
    };

    private static void writeToLogFile(String s) {
      if (logDir == null) {
          return;
      }
      // Size is checked before the append, so a file can pass 1,000,000 bytes by up to one record
      // before the next write switches to another file.
      if (logFile == null || logFile.length() >= 1000000) {
          logFile = getCurrentLogFile();
      }

      appendToFile(s, logFile.getPath());
    }

    private static final int MAX_NUMBER_OF_LOG_FILES = 5;

    private static void captureCallerInfo(StackTraceElement[] stackTrace) {
        callerClass = stackTrace[1].getClassName(); // com.package.ClassName
        // The file name is cut at its first dot, e.g. "CameraView.java" becomes "CameraView".
        callerTag = stackTrace[1].getFileName().split("\\.")[0]; // ClassName.java -> ClassName
        callerMethod = stackTrace[1].getMethodName();
        callerLine = stackTrace[1].getLineNumber();
    }

    private static File getCurrentLogFile() {
        File[] fileList = new File(logDir).listFiles(logFileFilter);
        if (fileList == null) {
            return newLogFile();
        }

        if (fileList.length == 0) {
            return newLogFile();
        }

        List<File> sortedFiles = sortFilesByTime(fileList);
        // Counted before any new file is made, and at most one file is removed per call: six files
        // become five.
        if (fileList.length > MAX_NUMBER_OF_LOG_FILES) {
            //存在5个以上的log文件则删除最早的文件
            deleteRecursively(sortedFiles.get(0));
        }

        // The newest file is reused while it stays under the size limit; otherwise a new file is
        // started.
        File file = sortedFiles.get(sortedFiles.size()-1);
        if (file.length() < 1000000) {
            return file;
        }

        return newLogFile();
    }

    private static void appendToFile(String str, String path) {
        FileWriter fw = null;
        try {
            // Append mode keeps earlier content, and the file is opened and closed for every
            // record.
            fw = new FileWriter(path, true);
            fw.write(str);
            fw.flush();
        }catch (Throwable t){
            t.printStackTrace();
        }finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 递归删除文件或者目录
     */
    private static synchronized boolean deleteRecursively(File baseFile) {
        if (baseFile == null) {
            return true;
        }

        if (baseFile.isDirectory()) {
            File[] children = baseFile.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (!deleteRecursively(child)) {
                        return false;
                    }
                }
            }
        }

        if (baseFile.exists()) {
            return baseFile.delete();
        }

        return true;
    }

    private static void enqueueLog(String tag, String msg) {
        String record = formatLogLine(tag, msg);
        pendingLogs.add(record);
        final int BATCH_SIZE = 1;
        if (pendingLogs.size() >= BATCH_SIZE) {
            flushPendingLogs();
        }
    }

    private static void flushPendingLogs() {
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = pendingLogs.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
        }

        writeToLogFile(sb.toString());
        pendingLogs.clear();
    }

    /**
     * Returns an existing file as is. Otherwise it creates any missing parent folders and the
     * file, and returns null for an empty path, a failed mkdirs, or a failed or refused
     * createNewFile.
     */
    private static synchronized File openOrCreateFile(String filepath) {
        if (TextUtils.isEmpty(filepath)) {
            return null;
        }

        File file = new File(filepath);
        if (file.isFile()) {
            return file;
        }

        File fileDir = file.getParentFile();
        if (fileDir == null || (!fileDir.isDirectory() && !fileDir.mkdirs())) {
            return null;
        }

        try {
            boolean newFile = file.createNewFile();
            if (newFile) {
                return file;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    private static String formatMessage(String msg) {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append(callerClass);
        sb.append(" ");
        sb.append(callerMethod);
        sb.append("()");
        sb.append(" line:");
        sb.append(callerLine);
        sb.append("] ");
        sb.append(msg);
        return sb.toString();
    }

    static private String formatLogLine(String tag, String msg) {
        String time = timeFormat.format(new Date());
        // Each line holds the time to the millisecond, the process id, the tag and the message,
        // and ends in a newline.
        String record = String.format("%s pid=%d %s: %s\n", time, android.os.Process.myPid(), tag, msg);
        return record;
    }

    private static File newLogFile() {
        // Names only go down to the minute, so a second file requested within the same minute
        // resolves to the existing one through openOrCreateFile.
        final String name = "cvlog_" + fileNameFormat.format(new Date()) + ".txt";
        return openOrCreateFile(logDir + "/" + name);
    }

    /**
     * 按时间升序排列文件
     */
    private static List<File> sortFilesByTime(File[] files) {
        List<File> fileList = Arrays.asList(files);
        Collections.sort(fileList, new LastModifiedComparator());
        return fileList;
    }

    private static class LastModifiedComparator implements Comparator<File> {

        @Override
        public int compare(File file1, File file2) {
            // Older files sort first, so index 0 of the sorted list is the oldest and the last
            // index is the newest.
            if (file1.lastModified() < file2.lastModified()) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    private static boolean isEnabled(){
        return enabled;
    }

    private static void logAsync(final String tag, final String msg, final LogLevel msgLevel) {
        // Messages whose value is below the configured level are dropped before any thread work is
        // queued.
        if(msgLevel.getValue() < level.getValue()){
            return;
        }

        writeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                enqueueLog(tag, msg);
            }
        });
    }
}
