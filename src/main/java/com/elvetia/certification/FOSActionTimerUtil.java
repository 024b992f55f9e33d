/*
 * Runs a task repeatedly on a single-thread scheduled executor at a period given in seconds, and
 * shutdown stops later runs. Each scheduleAtFixedRate call creates a new executor and overwrites
 * the field, so shutdown reaches only the latest one and needs a schedule call first.
 */
package com.elvetia.certification;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 时间工具类
 */
public class FOSActionTimerUtil {

    private ScheduledExecutorService scheduledExecutorService;


    /**
     * @param runnable     runnable
     * @param initialDelay 初始延迟
     * @param period       执行一次runnable的时间间隔，这里为秒
     */
    public void scheduleAtFixedRate(Runnable runnable, Long initialDelay, int period) {
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // initialDelay is unboxed and shares the period's unit, so FOSActionAct's 0 runs the task
        // immediately.
        scheduledExecutorService.scheduleAtFixedRate(runnable, initialDelay, period, TimeUnit.SECONDS);
    }

    /**
     * 结束定时任务
     */
    public void shutdown() {
        if (!scheduledExecutorService.isShutdown()) {
            scheduledExecutorService.shutdown();
        }
    }
}
