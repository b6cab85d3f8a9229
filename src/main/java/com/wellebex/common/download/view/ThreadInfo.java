/*
 * greenDAO entity for one THREAD_INFO row. ThreadInfoDao maps id, fileLength and finishedLength to
 * columns 0, 1 and 2.
 */
package com.wellebex.common.download.view;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * 下载断点记录：文件总长度与已下载长度
 */
@Entity
public class ThreadInfo {
    /**
     * The id is null until the row is inserted; the DAO then writes in the row id, so a null id
     * means the entity is not stored yet.
     */
    @Id
    private Long id;
    /**
     * Both lengths are int, so values past 2147483647 bytes cannot be held. The no-arg constructor
     * leaves them at 0, which the NOT NULL columns accept.
     */
    private int fileLength;
    private int finishedLength;

    public ThreadInfo(Long id, int fileLength, int finishedLength) {
        this.id = id;
        this.fileLength = fileLength;
        this.finishedLength = finishedLength;
    }

    public ThreadInfo() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getFileLength() {
        return this.fileLength;
    }

    public void setFileLength(int fileLength) {
        this.fileLength = fileLength;
    }

    public int getFinishedLength() {
        return this.finishedLength;
    }

    public void setFinishedLength(int finishedLength) {
        this.finishedLength = finishedLength;
    }
}
