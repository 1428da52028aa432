package io.dcloud.debug;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSON;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import debugserver.DebugServer;
import io.dcloud.common.unix.util.AppConsoleLogUtil;

@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {
    private Application app;
    private DebugServer server;
    /**
     * Set by start or by the version test; tearDown closes it when it is set.
     */
    private ActivityController<AppExample.LaunchActivity> launched;

    @Before
    public void setUp() throws Exception {
        app = AppExample.install();
        // Port 0 lets the OS pick a free port; open returns only after the server has started or
        // reported an error.
        server = DebugServer.open(0);
    }

    @After
    public void tearDown() throws Exception {
        // Allowed because the trap's checkPermission permits everything. Removing it first keeps
        // the exit trap from reaching later tests or the JVM shutdown.
        System.setSecurityManager(null);
        // Resets the binder, so the socket closes without a fail callback and no toast leaks into
        // the next test.
        AppExample.service.onDestroy();
        server.stop();
        if (launched != null) {
            launched.close();
        }
    }

    private LocalServer start(String preRefreshType) {
        String port = String.valueOf(server.getPort());
        launched = AppExample.launch("127.0.0.1", port, preRefreshType);
        Activity activity = launched.get();
        LocalServer localServer = new LocalServer(activity, "127.0.0.1", port, activity.getIntent());
        localServer.start();
        return localServer;
    }

    /**
     * Waits for more than index frames, then compares parsed objects, so key order and spacing do
     * not matter.
     */
    private void assertFrame(int index, String expected) throws InterruptedException {
        assertTrue(AppExample.await(() -> server.frames.size() > index));
        assertEquals(JSON.parseObject(expected), JSON.parseObject(server.frames.get(index)));
    }

    private void assertToast(String expected) throws InterruptedException {
        // Only the latest toast is compared, so an earlier toast with the expected text does not
        // count.
        assertTrue(AppExample.await(() -> expected.equals(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * checkExit throws SecurityException("exit " + status). A System.exit inside a looper task
     * therefore surfaces in the test thread that idles the looper.
     */
    private static void catchExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
    }

    @Test
    public void connectsAndForwardsLogsInOrder() throws Exception {
        start("restart");
        // Logged before the socket can be open, yet it arrives right after hello, as "tag :msg",
        // so lines from before the connection are held and sent in order.
        AppConsoleLogUtil.i("console", "before open");
        assertFrame(0, "{\"type\":\"hello\",\"preRefreshType\":\"restart\"}");
        assertFrame(1, "{\"type\":\"log\",\"msg\":\"console :before open\"}");
        AppConsoleLogUtil.i("console", "after open");
        assertFrame(2, "{\"type\":\"log\",\"msg\":\"console :after open\"}");
    }

    @Test
    public void aLineLoggedDuringTheDrainIsNotLeftQueued() throws Exception {
        LazyLogWatcher watcher = new LazyLogWatcher();
        AtomicBoolean offered = new AtomicBoolean(), drained = new AtomicBoolean();
        // Swaps the private queue through reflection. Offering a line that ends in "live" sets
        // offered and then waits until drained is set.
        Field queue = LazyLogWatcher.class.getDeclaredField("queue");
        queue.setAccessible(true);
        queue.set(watcher, new ConcurrentLinkedQueue<String>() {
            @Override
            public boolean offer(String line) {
                if (line.endsWith("live")) {
                    offered.set(true);
                    while (!drained.get()) Thread.yield();
                }
                return super.offer(line);
            }
        });
        watcher.i("t", "old 1");
        watcher.i("t", "old 2");
        Thread live = new Thread(() -> watcher.i("t", "live"));
        List<Object> sent = new ArrayList<>();
        // On the first line sent, the live thread starts, and the callback spins until that thread
        // is inside offer or blocked on a monitor. The live log call thus overlaps the drain that
        // setCallBack runs.
        watcher.setCallBack((code, line) -> {
            sent.add(line);
            if (sent.size() == 1) {
                live.start();
                while (!offered.get() && live.getState() != Thread.State.BLOCKED) Thread.yield();
            }
            return null;
        });
        // Lets the live offer complete only after setCallBack has returned.
        drained.set(true);
        live.join();
        watcher.i("t", "later");
        // "t :live" comes after the old lines and before "later", so the line logged during the
        // drain was neither lost nor left queued.
        assertEquals(Arrays.asList("t :old 1", "t :old 2", "t :live", "t :later"), sent);
    }

    @Test
    public void stopDetachesLogsAndStopsTheService() throws Exception {
        LocalServer localServer = start(null);
        // A null preRefreshType gives a hello frame without that key.
        assertFrame(0, "{\"type\":\"hello\"}");
        localServer.stop();
        AppConsoleLogUtil.i("console", "after stop");
        Thread.sleep(200);
        assertEquals(1, server.frames.size());
        // Robolectric records stopService calls, so this shows that stop stopped WebSocketService.
        assertEquals(WebSocketService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void unreadableFramesAndServerCloseAreShown() throws Exception {
        start(null);
        assertFrame(0, "{\"type\":\"hello\"}");
        // The server sends the raw text, which fails as code 2, and the toast shows "Unreadable
        // debug message: " followed by that text.
        server.command("not json");
        assertToast("Unreadable debug message: not json");
        // The server closes with 1000 and reason "debugging stopped"; the toast shows that reason.
        server.command("close");
        assertToast("debugging stopped");
    }

    @Test
    public void retriesEveryFiveSecondsTenTimes() throws Exception {
        // Stopping the server first makes every connection attempt fail.
        server.stop();
        start(null);
        for (int retry = 1; retry <= 10; retry++) {
            // Waits until the main looper has a task scheduled, meaning the next retry is pending.
            assertTrue(AppExample.await(() -> !shadowOf(getMainLooper()).getNextScheduledTaskTime().isZero()));
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
            // Each 5 s advance runs one retry, and each retry unbinds the previous connection, so
            // after retry n there are n unbinds.
            assertEquals(retry, shadowOf(app).getUnboundServiceConnections().size());
        }
        // After the tenth retry, a short sleep lets its failure arrive; 10 more seconds add no
        // unbind, so retries stop at ten.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(10, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void restartRelaunchesOnTheSelectedTabAndExits() throws Exception {
        // The index page is on top with the "pages/mine/mine" tab selected; that tab's url should
        // be in the relaunch intent.
        AppExample.showTabsPage("pages/index/index", "pages/mine/mine");
        start(null);
        assertFrame(0, "{\"type\":\"hello\"}");
        // Installed only after hello, so setup and connecting cannot trip the trap.
        catchExit();
        server.command("restart");
        // await(() -> false) keeps idling until the exit posted by the restart throws, with status
        // 0.
        SecurityException exit = assertThrows(SecurityException.class, () -> AppExample.await(() -> false));
        assertEquals("exit 0", exit.getMessage());
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(AppExample.LaunchActivity.class.getName(), relaunch.getComponent().getClassName());
        // The flags must be exactly NEW_TASK | CLEAR_TOP, not merely include them.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, relaunch.getFlags());
        assertEquals("127.0.0.1", relaunch.getStringExtra("ip"));
        assertEquals(String.valueOf(server.getPort()), relaunch.getStringExtra("port"));
        assertEquals("restart", relaunch.getStringExtra("pre_refresh_type"));
        // The selected tab's url is passed as load_dex_direct_info.
        assertEquals("pages/mine/mine", relaunch.getStringExtra("load_dex_direct_info"));
    }

    @Test
    public void reloadInTheBackgroundTellsTheServerAndExitsLater() throws Exception {
        start(null);
        assertFrame(0, "{\"type\":\"hello\"}");
        // Stopping the only started activity brings the tracker's count to 0, so the app counts as
        // in the background.
        launched.pause().stop();
        server.command("reload");
        // In the background, reload sends struct 108 instead of relaunching.
        assertFrame(1, "{\"type\":\"struct\",\"code\":108,\"msg\":\"HX_Device_Log_CustomBase_Need_HX_Process\"}");
        assertNull(shadowOf(app).getNextStartedActivity());
        catchExit();
        // The exit comes later: within 200 ms of looper time the trap throws.
        assertThrows(SecurityException.class, () -> shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200)));
    }

    @Test
    public void loadingToastInTheMainProcessOnly() throws Exception {
        // Only a ":push" process is listed at this pid, so the first showDebugInformation call
        // must show nothing.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":push", android.os.Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        LocalServer.showDebugInformation(app);
        // Renaming the process to the package name makes it the main process, so the second call
        // shows the loading toast.
        process.processName = app.getPackageName();
        LocalServer.showDebugInformation(app);
        assertToast(app.getString(R.string.dcloud_debug_loading_debugging_framework));
        Thread.sleep(100);
        // A count of exactly 1 confirms the ":push" call showed no toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    private AlertDialog verify(String appid) throws Exception {
        // Clears the static isVerified field so that earlier verifications do not suppress this
        // one.
        Field isVerified = LocalServer.class.getDeclaredField("isVerified");
        isVerified.setAccessible(true);
        isVerified.set(null, false);
        LocalServer.verifySDKVersion(app, appid);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Null when no dialog has been shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void versionMismatchShowsADialog() throws Exception {
        // An activity must be resumed, because the dialog needs a top activity, which the tracker
        // supplies.
        launched = AppExample.launch("127.0.0.1", "9500", null);
        assertNull(verify("__UNI__NONE"));
        // __UNI__SAME maps to uni.UNISAME, whose config reports " 4.75 ". Once trimmed this
        // matches the runtime, so no dialog appears.
        assertNull(verify("__UNI__SAME"));
        AlertDialog dialog = verify("__UNI__AKMON01");
        // __UNI__AKMON01 maps to uni.UNIAKMON01, which reports 4.76. The message names the app's
        // 4.76 first and the runtime's 4.75 second.
        assertEquals(app.getString(R.string.dcloud_common_app_tips1, "4.76", "4.75"), shadowOf(dialog).getMessage().toString());
        // The negative button only dismisses the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The positive button opens the version section of the debugging docs with ACTION_VIEW.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://doc.dcloud.net.cn/uni-app-x/native/debug/android.html#version"), view.getData());
    }
}
