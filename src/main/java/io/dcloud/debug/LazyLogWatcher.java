/*
 * Buffers formatted console log lines until a callback is attached, then delivers them to it in
 * arrival order. setCallBack and i are both synchronized, so draining the backlog and adding new
 * lines never interleave.
 */
package io.dcloud.debug;

import io.dcloud.common.unix.util.AppConsoleLogUtil;
import io.dcloud.uniapp.interfaces.ICallBack;

import java.util.concurrent.ConcurrentLinkedQueue;

class LazyLogWatcher implements AppConsoleLogUtil.DCAPPLogWatcher {
    private ICallBack iCallBack;

    private final ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>();

    public synchronized void setCallBack(ICallBack callBack) {
        iCallBack = callBack;

        if (callBack != null) {
            // Drains the backlog in order; i() waits meanwhile, so no line is queued behind it.
            while (queue.size() > 0) {
                String line = queue.poll();
                callBack.onCallBack(0, line);
            }
        }
    }

    @Override
    public synchronized void i(String tag, String log) {
        String msg = String.format("%s :%s", tag, log);
        // A line goes straight to the callback only when the backlog is empty, so it never
        // overtakes lines still queued; while no callback is set, every line is queued.
        if (iCallBack != null && queue.size() == 0) {
            iCallBack.onCallBack(0, msg);
        } else {
            queue.offer(msg);
        }
    }
}
