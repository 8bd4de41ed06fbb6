/*
 * Schedules two kinds of callback on the main looper through one Handler: a repeating local status
 * read at a fixed interval, and a one-shot timeout for reading cell status. Each start method
 * removes its pending copy first, so at most one of each is queued.
 */
package net.ipinyuan.communication.timer;

import android.os.Handler;
import android.os.Looper;

/**
 * 事务定时器，在主线程回调：重复的本地读取定时器与一次性的读取超时定时器
 * 再次启动会替换尚未触发的同类定时器
 */
public class TransactionTimer {

    public interface TransactionTimerListener {
        void onLocalReadStatus();

        void onReadCellStatus();

        void onSchedule();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TransactionTimerListener listener;
    private int localReadIntervalMs;

    private final Runnable localReadTask = new Runnable() {
        @Override
        public void run() {
            // Reposts before calling the listener, so the next tick is already queued. A listener
            // that calls cancelLocalReadStatusTimer here still stops the cycle, because
            // removeCallbacks drops that queued post.
            handler.postDelayed(this, localReadIntervalMs);
            listener.onLocalReadStatus();
        }
    };

    private final Runnable readTimeoutTask = new Runnable() {
        @Override
        public void run() {
            listener.onReadCellStatus();
        }
    };

    public TransactionTimer(TransactionTimerListener listener) {
        this.listener = listener;
    }

    public void startLocalReadStatusTimer(int intervalMs) {
        cancelLocalReadStatusTimer();
        localReadIntervalMs = intervalMs;
        handler.postDelayed(localReadTask, intervalMs);
    }

    public void cancelLocalReadStatusTimer() {
        handler.removeCallbacks(localReadTask);
    }

    public void startReadCellStatusTimeOutTimer(int timeoutMs) {
        cancelReadCellStatusTimer();
        handler.postDelayed(readTimeoutTask, timeoutMs);
    }

    public void cancelReadCellStatusTimer() {
        handler.removeCallbacks(readTimeoutTask);
    }
}
