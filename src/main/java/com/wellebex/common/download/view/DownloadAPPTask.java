/*
 * Downloads one file over HTTP on a worker thread into DownloadKey.saveFileName, resuming from a
 * byte offset with a Range request. The thread first asks for the content length, then reads 1 KB
 * blocks, writes them at the offset and reports progress scaled to maxProgress through the
 * listener at most every 100 ms. pauseMission sets isPause to end the loop and stores the total
 * and finished lengths in the database row with id 1; continueMission reads that row back and
 * starts a new thread from it. I/O failures ask the listener to reconnect up to three times, then
 * to report a network error.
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

/**
 * 下载任务类
 */

public class DownloadAPPTask {

    private RefreshProgressListener listener;

    private String url;
    private int maxProgress;
    /**
     * Failures since the last block was read; it is reset to 0 after every successful read.
     */
    private int reconnectionCount = 0;//重连次数
    /**
     * Total size from the server's Content-Length, or -1 when the server sends none.
     */
    public int filedLength;
    /**
     * Bytes written so far. The worker thread updates it and pauseMission saves it.
     */
    public int finishedLength;
    /**
     * Checked after each block. pauseMission sets it to end the read loop, and continueMission
     * clears it.
     */
    public boolean isPause;
    private DownloadThread thread;
    /**
     * 初始化
     */
    public DownloadAPPTask(String url, int maxProgress) {
        this.url = url;
        this.maxProgress = maxProgress;
        threadInfo = new ThreadInfo();
        dao = BaseApplication.getInstance().getDaoSession().getThreadInfoDao();
        thread = new DownloadThread(url,threadInfo,maxProgress);
    }

    private ThreadInfo threadInfo;
    private ThreadInfoDao dao;

    /**
     * 请求数据
     *
     * @param url
     */
    public DownloadAPPTask(String url, int maxProgress, int fileLength) {
        this.url = url;
        this.maxProgress = maxProgress;
        dao = BaseApplication.getInstance().getDaoSession().getThreadInfoDao();
        threadInfo = new ThreadInfo();
        // Resume offset: the counter and the ThreadInfo read by the Range header both start at the
        // bytes already on disk.
        finishedLength = fileLength;
        threadInfo.setFinishedLength(fileLength);
        thread = new DownloadThread(url,threadInfo,maxProgress);
    }

    class DownloadThread extends Thread{
        private String url;
        private File fileDir;
        private File file;
        private HttpURLConnection conn;
        private InputStream is;
        private RandomAccessFile raFile;
        private ThreadInfo threadInfo;
        private int maxProgress;

        public DownloadThread(String url, ThreadInfo threadInfo, int maxProgress){
            this.url = url;
            this.threadInfo = threadInfo;
            this.maxProgress = maxProgress;
            /**
             * 创建文件夹
             */
            fileDir = new File(DownloadKey.savePath);
            // mkdir creates only the last directory, so the parent of DownloadKey.savePath must
            // already exist.
            if (!fileDir.exists()) {
                fileDir.mkdir();
            }

            /**
             * 创建文件
             */
            file = new File(DownloadKey.saveFileName);
            try {
                // Mode "rw" creates the file or keeps its existing bytes, so a resume can write on
                // from the offset. On failure raFile stays null, and run reports an I/O error.
                raFile = new RandomAccessFile(file,"rw");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            if (raFile == null) {
                handleIOException();
                return;
            }
            /**
             * 开始请求
             */
            try {
                // This first request only reads the content length into the ThreadInfo, which the
                // Range header and the progress divisor use.
                URL url1 = new URL(url);
                HttpURLConnection conn = (HttpURLConnection)url1.openConnection();
                conn.setRequestMethod("GET");
                conn.setReadTimeout(3000);
                conn.setConnectTimeout(3000);
                filedLength = conn.getContentLength();
                threadInfo.setFileLength(filedLength);
                conn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                handleIOException();
                return;
            }

            try {
                URL url2 = new URL(url);
                conn = (HttpURLConnection)url2.openConnection();
                conn.setRequestMethod("GET");
                conn.setReadTimeout(3000);
                conn.setConnectTimeout(3000);
                // Example: with 5000 bytes saved and 20000 in total, the header is
                // "bytes=5000-20000".
                conn.setRequestProperty("Range", "bytes=" + threadInfo.getFinishedLength() + "-" + threadInfo.getFileLength());
                conn.connect();
                is = conn.getInputStream();
                DataInputStream dis = new DataInputStream(is);
                try {
                    Thread.sleep(1800);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    handleIOException();
                }
                if(conn.getResponseCode() == 200 || conn.getResponseCode() == 206){
                    // 200 means the server ignored Range and is sending the whole file, so writing
                    // restarts at byte 0. 206 keeps the saved offset.
                    if(conn.getResponseCode() == 200){
                        threadInfo.setFinishedLength(0);
                        finishedLength = 0;
                    }
                    raFile.seek(threadInfo.getFinishedLength());
                    byte[] bytes = new byte[1024];
                    int len;
                    long time = System.currentTimeMillis();
                    while ((len = dis.read(bytes)) != -1) {
                        raFile.write(bytes,0, len);
                        finishedLength += len;
                        long time1 = System.currentTimeMillis();
                        // Sends at most one report per 100 ms; a block that reaches the total
                        // between ticks still sends maxProgress. Example: 15000 of 20000 bytes
                        // with maxProgress 100 reports 75. The long cast keeps the product from
                        // overflowing int on files larger than about 21 MB.
                        if(time1 - time >= 100){
                            time = time1;
                            listener.refressProgress((int) ((long)finishedLength *maxProgress / threadInfo.getFileLength()));
                        }else if(finishedLength >= threadInfo.getFileLength()){
                            listener.refressProgress(maxProgress);
                        }
                        reconnectionCount = 0;
                        // A pause is noticed only after a block arrives, and the current offset is
                        // then kept in threadInfo below.
                        if(isPause){
                            break;
                        }
                    }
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

    /**
     * 开始任务
     */
    public void startMission() {
        // A Thread can be started only once, so continueMission builds a new DownloadThread for
        // each resume.
        thread.start();
    }

    /**
     * （重新）开始任务
     */
    public void continueMission() {
        isPause = false;
        // Reads the row saved by pauseMission; without that row nothing resumes.
        ThreadInfo threadInfo2 = dao.queryBuilder().where(ThreadInfoDao.Properties.Id.eq(1)).build().unique();
        if (threadInfo2 != null) {
            finishedLength = threadInfo2.getFinishedLength();
            thread = new DownloadThread(url,threadInfo2,maxProgress);
            thread.start();
        }
    }

    /**
     * 暂停任务
     */
    public void pauseMission() {
        isPause = true;
        ThreadInfo threadInfo1 = dao.queryBuilder().where(ThreadInfoDao.Properties.Id.eq(1)).build().unique();
        if (threadInfo1 == null) {
            // A null id lets the database assign the key for the new row.
            ThreadInfo threadInfo2 = new ThreadInfo(null, filedLength, finishedLength);
            dao.insert(threadInfo2);
        } else {
            threadInfo1.setFileLength(filedLength);
            threadInfo1.setFinishedLength(finishedLength);
            dao.update(threadInfo1);
        }
    }

    /**
     * 得到文件名
     *
     * @param fileUrl
     * @return
     */
    private String getFileName(String fileUrl) {
        // Returns the text after the last '/', so a path ending in "/app.apk" gives "app.apk".
        return fileUrl.substring(fileUrl.lastIndexOf("/") + 1, fileUrl.length());
    }

    /**
     * 重连机制
     */
    private void handleIOException() {
        // Does nothing while the device is offline; the activity's connectivity receiver handles
        // that case.
        if (NetworkManager.getInstance().isNetworkConnected()) {
            reconnectionCount++;
            // Failures 1 to 3 ask the listener to reconnect, and the fourth reports a network
            // error.
            if (reconnectionCount < 4) {
                listener.reconnection();
            } else {
                listener.showNetException();
            }
        }
    }

    /**
     * 每次刷新进度条
     */
    public interface RefreshProgressListener {
        //刷新进度条
        void refressProgress(int progress);

        //重连
        void reconnection();

        //显示网络出现异常
        void showNetException();
    }

    /**
     * Must be set before startMission, since the thread calls the listener without a null check.
     */
    public void setRefreshProgressListener(RefreshProgressListener listener) {
        this.listener = listener;
    }
}
