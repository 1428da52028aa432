/*
 * Provides the Robolectric host setup that LocalServerTest also uses. install creates the real
 * WebSocketService so that binding it yields its WSBinder, declares LaunchActivity as the launcher
 * and hooks the foreground tracker. launch starts that activity with the debug extras,
 * showTabsPage fakes the running app's page stack, and await pumps the main looper while polling a
 * condition. debugLaunch wires all of these to a live server named by system properties, then
 * forwards stdin lines to the console until stdin ends.
 */
package io.dcloud.debug;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import io.dcloud.common.unix.util.AppConsoleLogUtil;
import io.dcloud.uniapp.appframe.IUniNativePage;
import io.dcloud.uniapp.appframe.IUniNativePageManager;
import io.dcloud.uniapp.appframe.UniAppManager;
import io.dcloud.uniapp.appframe.activity.UniActivityLifecycle;

/** Does the app runtime's part: the host setup that the tests share, and a debug launch (README). */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    /**
     * Empty activity used both as the launcher entry and as the target the tests expect a relaunch
     * to start.
     */
    public static class LaunchActivity extends Activity {
    }

    /**
     * Static so that tests can destroy the service in tearDown; each install replaces it.
     */
    public static WebSocketService service;

    public static Application install() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(WebSocketService.class);
        // Makes bindService for this component deliver the service's own WSBinder to the
        // connection, which Robolectric would not do without this mapping.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WebSocketService.class), service.onBind(null));
        ComponentName launcher = new ComponentName(app, LaunchActivity.class);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // The MAIN/LAUNCHER filter lets a lookup of the package's launch activity resolve to
        // LaunchActivity.
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
        // Without this registration the tracker's start count stays 0 and isBackground reports
        // true even while an activity is shown.
        app.registerActivityLifecycleCallbacks(UniActivityLifecycle.INSTANCE);
        return app;
    }

    public static ActivityController<LaunchActivity> launch(String ip, String port, String preRefreshType) {
        // These extras (ip, port, pre_refresh_type) are the ones the restart test later reads back
        // from the relaunch intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class)
                .putExtra("ip", ip).putExtra("port", port).putExtra("pre_refresh_type", preRefreshType);
        // setup() drives the activity through create, start and resume, so the tracker counts it
        // as started and resumed.
        return Robolectric.buildActivity(LaunchActivity.class, intent).setup();
    }

    /**
     * Example: ("pages/index/index", "pages/mine/mine") puts the index page on top. Its tabs node
     * reports "pages/mine/mine" as the current item id, and findPageById with that id returns a
     * page whose url is "pages/mine/mine".
     */
    public static void showTabsPage(String url, String selectedUrl) {
        IUniNativePage selected = page(selectedUrl, null);
        // The lambda implements TabsNode, whose only method returns the selected tab's id.
        IUniNativePage tabs = page(url, () -> selectedUrl);
        // getTopPage ignores includeDialogs and always returns the tabs page.
        UniAppManager.INSTANCE.setCurrentApp(() -> new IUniNativePageManager() {
            @Override
            public Object getTopPage(boolean includeDialogs) {
                return tabs;
            }

            @Override
            public Object findPageById(String id) {
                // Any id other than selectedUrl gives null.
                return id.equals(selectedUrl) ? selected : null;
            }
        });
    }

    private static IUniNativePage page(String url, IUniNativePage.TabsNode tabsNode) {
        return new IUniNativePage() {
            @Override
            public TabsNode getTabsNode() {
                return tabsNode;
            }

            @Override
            public String getPageUrl() {
                return url;
            }
        };
    }

    /**
     * Runs up to 200 rounds of idling the main looper and then sleeping 50 ms, about 10 s in all.
     * Idling before each check lets callbacks posted from socket threads run first. An exception
     * thrown by a looper task escapes to the caller; the restart test relies on this.
     */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void debugLaunch() throws Exception {
        // Absent system properties give null.
        String ip = System.getProperty("ip");
        String port = System.getProperty("port");
        Application app = install();
        LocalServer.showDebugInformation(app);
        // The result is ignored; after up to 10 s the latest toast text, or null, is printed.
        await(() -> ShadowToast.shownToastCount() > 0);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        ModuleRegister.register(System.getProperty("easycom"));
        Activity activity = launch(ip, port, null).get();
        showTabsPage("pages/index/index", "pages/mine/mine");
        LocalServer.verifySDKVersion(app, System.getProperty("appid"));
        // Runs main-looper tasks due within one second, so anything verifySDKVersion posted has
        // run before the dialog is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getMessage());
        }
        // A restart ends the process through System.exit, so the relaunch intent can only be
        // printed from a shutdown hook.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Intent relaunch = shadowOf(app).peekNextStartedActivity();
            if (relaunch != null) {
                System.out.println("relaunch: " + relaunch + " " + relaunch.getExtras());
            }
        }));
        LocalServer localServer = new LocalServer(activity, ip, port, activity.getIntent());
        localServer.start();

        // Console lines come from stdin while the main looper runs in steps of 100 ms.
        Thread console = new Thread(() -> {
            // readLine blocks, so stdin is read on its own thread while this thread keeps the
            // looper moving.
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    AppConsoleLogUtil.i("console", line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        console.start();
        int toasts = ShadowToast.shownToastCount();
        // The loop ends when stdin closes. Each round advances the looper clock 100 ms, then
        // sleeps 100 ms of real time so socket threads can post, and prints a toast whenever the
        // count has grown.
        while (console.isAlive()) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
        localServer.stop();
    }
}
