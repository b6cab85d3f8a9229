/*
 * TimerTask base that names itself by its hash code, runs the subclass's runTask, and, unless
 * built to keep alive, cancels itself after one run and purges its Timer. setExcutor must be
 * called before a non-keep-alive task runs, because run reads that reference.
 */
package com.wellebex.miniapp;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 小程序管理的定时器任务抽象类
 */
public abstract class LMATimerTask extends TimerTask {
    private String id = "";
    private boolean keepAlive = false;
    /**
     * Held weakly so the task does not keep its Timer reachable.
     */
    private WeakReference<Timer> excutor = null;

    /**
     * 构造函数
     */
    public LMATimerTask() {
        super();
        // The id is this object's hash code as a decimal string.
        id = String.valueOf(this.hashCode());
    }

    /**
     * 构造函数,指定是否保活
     *
     * @param keepAlive 是否保活
     */
    public LMATimerTask(boolean keepAlive) {
        this();
        this.keepAlive = keepAlive;
    }

    /**
     * 返回该timertask唯一id
     */
    public String getId() {
        return id;
    }

    /**
     * 判断该任务是否保活
     *
     * @return true为保活
     */
    public boolean isKeepAlive() {
        return keepAlive;
    }

    @Override
    public void run() {
        runTask();
        if (!keepAlive) {
            // cancel stops future runs; purge then drops cancelled tasks from the Timer's queue.
            cancel();
            excutor.get().purge();
        }
    }

    /**
     * 真实执行的任务
     */
    public abstract void runTask();

    public void setExcutor(Timer timer) {
        // Only the first non-null Timer is kept; later calls are ignored.
        if(timer!=null && excutor==null){
            excutor = new WeakReference<>(timer);
        }
    }
}
