/*
 * Fetches the mini-app zip from one URL into a fixed file, resuming from a byte offset when given
 * one, and reports progress to a listener. Each thread run makes one GET only to learn the full
 * length. It then sends a second GET with a Range header from the stored finished length and
 * writes the body at that offset through a RandomAccessFile. Pausing sets a flag checked in the
 * write loop and saves the lengths to the ThreadInfo row with Id 1; continuing reloads that row
 * and starts a new thread. Connect and read failures are counted and turned into reconnection or
 * network-error callbacks.
 */
package com.wellebex.common.download.view;

import com.wellebex.base.BaseApplication;
import com.wellebex.common.download.config.DownloadKey;
import com.wellebex.gmubase.network.NetworkManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadMiniTask {

    private String url;

    /**
     * Running byte count, written by the download thread; pauseMission saves this value from
     * another thread.
     */
    public int finishedLength;

    private int maxProgress;

    /**
     * Full resource size, from the length-only request.
     */
    public int filedLength;

    /**
     * Polled after each 1024-byte write; true makes the loop exit.
     */
    public boolean isPause;

    private DownloadThread thread;

    private ThreadInfoDao dao;

    private ThreadInfo threadInfo;

    /**
     * Reset after every successful read, so it counts only failures in a row.
     */
    private int reconnectionCount = 0;

    private RefreshProgressListener listener;

    public DownloadMiniTask(String url, int maxProgress) {
        this.url = url;
        this.maxProgress = maxProgress;
        dao = BaseApplication.getInstance().getDaoSession().getThreadInfoDao();
        threadInfo = new ThreadInfo();
        thread = new DownloadThread(url, threadInfo, maxProgress);
    }

    /**
     * This field and threadInfo both begin at finishedLength, which sets the Range start and the
     * seek position.
     */
    public DownloadMiniTask(String url, int maxProgress, int finishedLength) {
        this.url = url;
        this.maxProgress = maxProgress;
        dao = BaseApplication.getInstance().getDaoSession().getThreadInfoDao();
        threadInfo = new ThreadInfo();
        this.finishedLength = finishedLength;
        threadInfo.setFinishedLength(finishedLength);
        thread = new DownloadThread(url, threadInfo, maxProgress);
    }


    // 开始下载任务
    public void startMission() {
        thread.start();

    }

    // 暂停下载任务
    public void pauseMission() {
        isPause = true;
        // Pause writes to the row with Id 1, inserting a new entity with a null id if the query
        // finds none.
        ThreadInfo info = dao.queryBuilder().where(ThreadInfoDao.Properties.Id.eq(1)).build().unique();
        if (info == null) {
            ThreadInfo threadInfo = new ThreadInfo(null, filedLength, finishedLength);
            dao.insert(threadInfo);
        } else {
            info.setFileLength(filedLength);
            info.setFinishedLength(finishedLength);
            dao.update(info);
        }
    }

    // 继续下载任务
    public void continueMission() {
        isPause = false;
        // Resume works only from a saved row with Id 1, whose finished length becomes the Range
        // start. A fresh DownloadThread is built because a Thread object can run only once.
        ThreadInfo info = dao.queryBuilder().where(ThreadInfoDao.Properties.Id.eq(1)).build().unique();
        if (info != null) {
            finishedLength = info.getFinishedLength();
            thread = new DownloadThread(url, info, maxProgress);
            thread.start();
        }
    }

    class DownloadThread extends Thread {
        private HttpURLConnection conn;

        private String url;

        private ThreadInfo threadInfo;

        private int maxProgress;

        private InputStream is;

        private File fileDir;

        private File file;

        private RandomAccessFile raFile;

        public DownloadThread(String url, ThreadInfo threadInfo, int maxProgress) {
        	this.url = url;
            this.threadInfo = threadInfo;
            this.maxProgress = maxProgress;

            // 创建下载目录
            fileDir = new File(DownloadKey.savePath);
            // mkdir creates only the last path level.
            if (!fileDir.exists()) {
                fileDir.mkdir();
            }

            // 创建下载文件
            file = new File(DownloadKey.saveMiniFileName);
            try {
                // "rw" opens the file without truncating it, so bytes from an earlier partial
                // download stay in place and resumed data is written after them.
                raFile = new RandomAccessFile(file, "rw");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            DataInputStream dis;
            // Opening the file failed; this is handled as an I/O error.
            if (raFile == null) {
                handleIOException();
                return;
            }
            try {
                URL mURL = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) mURL.openConnection();
                conn.setRequestMethod("GET");
                conn.setReadTimeout(3000);
                conn.setConnectTimeout(3000);
                // No Range is set on this request, so the content length is the size of the whole
                // archive.
                filedLength = conn.getContentLength();
                threadInfo.setFileLength(filedLength);
                conn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                handleIOException();
                return;
            }
            try {
                URL mURL = new URL(url);
                conn = (HttpURLConnection) mURL.openConnection();
                conn.setRequestMethod("GET");
                conn.setReadTimeout(3000);
                conn.setConnectTimeout(3000);
                // For example, with 40000 bytes done of 90000 the header is "bytes=40000-90000".
                conn.setRequestProperty("Range", "bytes=" + threadInfo.getFinishedLength() + "-" + threadInfo.getFileLength());
                conn.connect();
                is = conn.getInputStream();
                dis = new DataInputStream(is);
                try {
                    Thread.sleep(1800);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    handleIOException();
                }
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK || conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {//206代表请求部分资源
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {// 200代表返回完整资源，从头写入
                        finishedLength = 0;
                        threadInfo.setFinishedLength(0);
                    }
                    // Writes start at the saved offset after a 206 response, or at 0 after the
                    // reset for a 200.
                    raFile.seek(threadInfo.getFinishedLength());

                    byte[] b = new byte[1024];
                    int len;
                    long time = System.currentTimeMillis();
                    while ((len = dis.read(b)) != -1) {
                        raFile.write(b, 0, len);
                        finishedLength = finishedLength + len;
                        if (System.currentTimeMillis() - time >= 100) {// 每0.1秒刷新一次
                            time = System.currentTimeMillis();
                            // Reports are limited to one per 100 ms. Long multiplication avoids
                            // int overflow for files larger than 21474836 bytes, where the count
                            // times 100 exceeds Integer.MAX_VALUE. Example: 45000 of 90000 bytes
                            // gives 50.
                            listener.refressProgress((int) ((long) finishedLength * maxProgress / threadInfo.getFileLength()));
                        } else if (finishedLength >= threadInfo.getFileLength()) {
                            listener.refressProgress(maxProgress);
                        }
                        reconnectionCount = 0;
                        // 暂停下载
                        if (isPause) {
                            break;
                        }
                    }
                    // Stores the stop position, after a normal end or a pause, on the ThreadInfo
                    // this thread was built with.
                    threadInfo.setFinishedLength(finishedLength);
                    is.close();
                    conn.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                handleIOException();
            }
        }
    }

    private void handleIOException() {
        // Nothing is counted or reported while the device has no network. Otherwise counts 1 to 3
        // call reconnection, and the fourth and later failures call showNetException.
        if (NetworkManager.getInstance().isNetworkConnected()) {
            reconnectionCount++;
            if (reconnectionCount < 4) {
                listener.reconnection();
            } else {
                listener.showNetException();
            }
        }
    }

    /**
     * Called from the download thread; the service uses refressProgress to detect completion.
     */
    public interface RefreshProgressListener {
        void refressProgress(int progress);

        void reconnection();

        void showNetException();
    }

    public void setRefreshProgressListener(RefreshProgressListener listener) {
        this.listener = listener;
    }

}
