/*
 * Runs a one-second clock on a daemon Timer thread and calls each registered listener on every
 * tick. Listeners live in a copy-on-write list, so they can be added or removed from any thread
 * while a tick walks its own snapshot. Registering listeners starts nothing: init must run before
 * any tick happens, and later init calls do nothing.
 */
package com.brameto.business;

import com.brameto.common.log.LogManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * 服务器时钟管理器: 每秒在后台守护线程上通知一次所有监听器
 */
public class ServerTimeTickManager {

    protected static final Logger logger = Logger.getLogger(ServerTimeTickManager.class);

    /**
     * 时钟间隔(毫秒)
     */
    private static final long TICK_PERIOD = 1000;

    /**
     * 监听器列表, 时钟运行中也可以添加
     */
    private final CopyOnWriteArrayList<OnTimeTickListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * 是否已经启动
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    private ServerTimeTickManager() {
    }

    public static ServerTimeTickManager getInstance() {
        return ServerTimeTickManagerHolder.INSTANCE;
    }

    private static class ServerTimeTickManagerHolder {
        private static final ServerTimeTickManager INSTANCE = new ServerTimeTickManager();
    }

    /**
     * 启动时钟, 重复调用只启动一次
     */
    public void init() {
        // compareAndSet lets only the first caller create the Timer, even when several threads
        // call init at once.
        if (!started.compareAndSet(false, true)) {
            return;
        }
        // The daemon flag keeps this thread from holding the JVM open. The first tick comes one
        // period after init, then one every 1000 ms at a fixed rate, so late runs are caught up.
        Timer timer = new Timer("Server Time Tick", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        }, TICK_PERIOD, TICK_PERIOD);
    }

    /**
     * 添加监听器, 已添加的不重复添加
     */
    public void addListener(OnTimeTickListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(OnTimeTickListener listener) {
        listeners.remove(listener);
    }

    private void tick() {
        // 单个监听器出错只记录日志, 不影响其它监听器
        for (OnTimeTickListener listener : listeners) {
            try {
                listener.OnServerTimeTickEvent();
            } catch (Exception ex) {
                // Catching here also keeps the clock alive, since an exception escaping a
                // TimerTask ends its Timer for good.
                LogManager.LogError(logger, "Catch an exception : " + ex.getMessage());
            }
        }
    }
}
