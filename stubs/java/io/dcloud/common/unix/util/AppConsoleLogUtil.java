// Stand-in for the app runtime's class: the runtime's console hands each line to the watcher set.
package io.dcloud.common.unix.util;

public final class AppConsoleLogUtil {
    public interface DCAPPLogWatcher {
        void i(String tag, String log);
    }

    private static volatile DCAPPLogWatcher watcher;

    public static void setWatcher(DCAPPLogWatcher logWatcher) {
        watcher = logWatcher;
    }

    public static void i(String tag, String log) {
        DCAPPLogWatcher current = watcher;
        if (current != null) {
            current.i(tag, log);
        }
    }
}
