/*
 * Connects the running app to a debug host through WebSocketService. start() installs the log
 * watcher, then binds and starts the service, and the bound binder connects to ip and port with
 * this object as listener. Console lines wait in the shared LazyLogWatcher until the socket is up,
 * then go to binder.sendLog. success() and fail() react to connection results, with code 3 retried
 * every 5 seconds up to ten times, and reload() relaunches the app's launch activity before ending
 * the process. Static helpers show a loading toast and warn at most once per process when compiler
 * and runtime versions differ.
 */
package io.dcloud.debug;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.common.unix.util.AppConsoleLogUtil;
import io.dcloud.uniapp.appframe.AppConfig;
import io.dcloud.uniapp.appframe.IUniNativePage;
import io.dcloud.uniapp.appframe.IUniNativePageManager;
import io.dcloud.uniapp.appframe.UniAppManager;
import io.dcloud.uniapp.appframe.activity.UniActivityLifecycle;
import io.dcloud.uniapp.interfaces.ICallBack;
import io.dcloud.uniapp.interfaces.IServer;
import io.dcloud.uniapp.util.StringUtil;
import io.dcloud.uniapp.util.UniUtil;
import io.dcloud.uts.UTSAndroid;

import java.io.IOException;
import java.io.InputStream;

public class LocalServer implements IServer, WebSocketService.WSBinderListener {
    private Activity context;
    private String ip;
    private String port;
    /**
     * Read from the pre_refresh_type extra of the Intent passed in and handed to connect; reload()
     * sets this extra to "restart" on the relaunch intent.
     */
    private String preRefreshType;
    /**
     * Pending 5-second retry timer created by fail(); success() and stop() cancel it.
     */
    private CountDownTimer countDownTimer;
    /**
     * Remaining automatic reconnect attempts; success() restores it to 10, and each timer finish
     * lowers it by one.
     */
    private int countOfReconnect = 10;

    /**
     * Shared between the console hook and the binder: it queues log lines whenever no binder
     * callback is attached.
     */
    private final LazyLogWatcher lazyLogWatcher = new LazyLogWatcher();

    public LocalServer(Activity context, String ip, String port, Intent intent) {
        this.context = context;
        this.ip = ip;
        this.port = port;
        this.preRefreshType = intent.getStringExtra("pre_refresh_type");
    }

    private WebSocketService.WSBinder binder;
    private ServiceConnection connection;
    /**
     * Reused service intent: start() fills in the class and ip/port extras, stop() passes it to
     * stopService, and reload() copies its extras onto the relaunch intent.
     */
    private final Intent intent = new Intent();

    /**
     * True only when this process's entry in the running-process list has the package name as its
     * process name, so the app's other processes return false.
     */
    private static boolean isMainProcess(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
            if (process.pid == pid && process.processName.equals(context.getPackageName()))
                return true;
        }
        return false;
    }

    /**
     * Shows the loading toast from a private HandlerThread rather than the caller's thread, and
     * only in the main process.
     */
    public static void showDebugInformation(Application context) {
        if (!isMainProcess(context)) {
            return;
        }
        HandlerThread handlerThread = new HandlerThread("dc_debug");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, context.getResources().getString(R.string.dcloud_debug_loading_debugging_framework), Toast.LENGTH_SHORT).show();
                // The looper stays alive for 10 seconds, longer than the short toast, then
                // quitSafely lets already-queued messages run and ends the thread.
                new Handler(looper).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handlerThread.quitSafely();
                    }
                }, 10000);
            }
        });
    }

    @Override
    public void start() {
        // Skips when a binder already reports a live connection, and also while the app is in the
        // background, so a retry timer firing then does not reconnect.
        if ((binder != null && binder.isConnection()) || UniActivityLifecycle.INSTANCE.isBackground()) {
            return;
        }

        // Set before binding so log lines produced while the service connects are queued rather
        // than lost.
        AppConsoleLogUtil.setWatcher(lazyLogWatcher);

        intent.setClassName(context, "io.dcloud.debug.WebSocketService");
        intent.putExtra("ip", ip);
        intent.putExtra("port", port);

        // Unbinding the previous connection first keeps a single ServiceConnection bound when
        // start() runs again after a failed attempt.
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }

        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                binder = (WebSocketService.WSBinder) iBinder;

                // this server receives the connection callbacks
                binder.connect(ip, port, preRefreshType, LocalServer.this);

                // Covers a binder whose socket is already connected when the binding completes;
                // otherwise the callback is attached later in success().
                if (binder.isConnection()) {
                    setLogWatcherCallback();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                binder = null;
                // Clearing the callback sends new log lines back to the queue until the next
                // connection.
                lazyLogWatcher.setCallBack(null);
            }
        };
        // Binding gives access to the binder, while startService keeps the service started apart
        // from the binding until stop() calls stopService.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        context.startService(intent);
    }

    @Override
    public void stop() {
        // The service is stopped only when a connection exists, but the log hook is removed in
        // every case.
        if (connection != null) {
            context.unbindService(connection);
            context.stopService(intent);
            connection = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        AppConsoleLogUtil.setWatcher(null);
    }

    /**
     * Set only after a comparison runs to its end, so early returns (no appid, unloadable config
     * class, no parsed version data, no top activity) leave it false and a later call tries again.
     */
    private static boolean isVerified = false;

    /**
     * 检测runtime版本
     *
     * @param application
     * @param appid
     */
    public static void verifySDKVersion(Application application, String appid) {
        if (isVerified) return;
        // Runs the check after a 1-second delay on the main thread, where the dialog is built and
        // shown.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                __verifySDKVersion(application, appid);
            }
        }, 1000);
    }

    private static void __verifySDKVersion(Application application, String appid) {
        if (TextUtils.isEmpty(appid)) {
            return;
        }
        // The compiler version comes from a per-app class named after the app package plus
        // ".UniAppConfig", created through its no-argument constructor; if it cannot be loaded or
        // created, nothing is checked.
        String appConfigClassName = UniUtil.INSTANCE.getUniAppPackage(appid) + ".UniAppConfig";
        String compilerVersion = null;
        try {
            Class<?> clazz = Class.forName(appConfigClassName);
            AppConfig appConfig = (AppConfig) clazz.newInstance();
            compilerVersion = appConfig.getUniCompilerVersion();
        } catch (ClassNotFoundException e) {
            return;
        } catch (IllegalAccessException e) {
            return;
        } catch (InstantiationException e) {
            return;
        }
        String versionJsonString = readVersionJson(application);
        JSONObject versionObj = JSON.parseObject(versionJsonString);
        if (versionObj == null) {
            return;
        }
        String runtimeVersion = versionObj.getString("uniRuntimeVersion");
        if (TextUtils.isEmpty(runtimeVersion) || TextUtils.isEmpty(compilerVersion)) {
            return;
        }
        // Versions are compared after trimming and ignoring case, so " 1.0" and "1.0" count as
        // equal; any other difference shows a dialog naming both versions.
        if (!runtimeVersion.trim().equalsIgnoreCase(compilerVersion.trim())) {
            String message = StringUtil.format(application.getString(R.string.dcloud_common_app_tips1), compilerVersion, runtimeVersion);
            Activity activity = UTSAndroid.INSTANCE.getTopPageActivity();
            // Without a top page activity there is nowhere to show the dialog, so it returns
            // without marking the check done.
            if (activity == null) {
                return;
            }
            AlertDialog dialog = new AlertDialog.Builder(activity, R.style.featureLossDialog)
                    .setTitle("uni-app x runtime")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setMessage(message)
                    .setPositiveButton(activity.getString(R.string.dcloud_common_view_details), new DialogInterface.OnClickListener() {
                        // The details button opens the fixed documentation address through
                        // ACTION_VIEW from the top activity.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri url = Uri.parse("https://doc.dcloud.net.cn/uni-app-x/native/debug/android.html#version");
                            intent.setData(url);
                            activity.startActivity(intent);
                        }
                    })
                    .setNegativeButton(activity.getString(R.string.dcloud_common_ignore), null)
                    .create();
            // Touching outside does not close the dialog; only its buttons or back do.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        isVerified = true;
    }

    /**
     * Reads the whole asset with one read sized by available(), and returns null when the asset
     * cannot be opened or read.
     */
    private static String readVersionJson(Context context) {
        try {
            InputStream inputStream = context.getAssets().open("uni-app-x/version.json");
            int size = inputStream.available();
            byte[] data = new byte[size];
            inputStream.read(data);
            inputStream.close();
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Attaching the callback makes LazyLogWatcher drain its backlog into binder.sendLog at once;
     * later lines are sent as they arrive. Non-string values, and lines arriving while binder is
     * null, are dropped rather than re-queued.
     */
    public void setLogWatcherCallback() {
        lazyLogWatcher.setCallBack(new ICallBack() {
            @Override
            public Object onCallBack(int code, Object value) {
                if (binder != null && value instanceof String) {
                    binder.sendLog(value.toString());
                }
                return null;
            }
        });
    }

    @Override
    public void success(String url) {
        Log.d("aaa", "success()连接成功");
        // A connection cancels any pending retry and restores the full budget of ten attempts.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        countOfReconnect = 10;
        setLogWatcherCallback();
    }

    @Override
    public void fail(int code, String msg) {
        // Codes 2 and 4 only show the message, code 3 schedules a retry, and any other code is
        // ignored.
        if (code == 2 || code == 4) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            Log.d("aaa", "fail()" + msg);
        } else if (code == 3) {
            Log.d("aaa", "fail() 连接失败");
            // Trace: the budget starts at 10 and each timer finish lowers it, so after ten failed
            // retries the eleventh code-3 failure only resets the binder and stops retrying.
            if (countOfReconnect == 0) {
                binder.reset();
                return;
            }
            // The timer is built on the main looper because CountDownTimer delivers its callbacks
            // through a Handler on the thread that creates it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // With the interval equal to the total, the timer acts as a single 5-second
                    // delay; onTick has nothing to do.
                    countDownTimer = new CountDownTimer(5000, 5000) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            countOfReconnect--;
                            binder.reset();
                            // start() may still return early if the binder has reconnected
                            // meanwhile or the app is in the background.
                            if (ip != null && port != null) {
                                LocalServer.this.start();
                            }
                        }
                    };
                    countDownTimer.start();
                }
            });
        }
    }

    @Override
    public void reload(String type, String extramId, String url) {
        // A bound binder is needed both to send the background message and to start the activity
        // through the binder's context.
        if (binder == null) {
            return;
        }

        // Relaunches through the app's launch intent, carrying the ip and port extras copied from
        // the service intent.
        Intent intent = this.context.getPackageManager().getLaunchIntentForPackage(this.context.getPackageName());
        if (intent == null) {
            return;
        }
        intent.putExtras(this.intent);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // "current" and "reload" relaunch with only those extras; "restart" also sets
        // pre_refresh_type and, when a top page exists, stores its URL under load_dex_direct_info.
        // Other types leave the intent unchanged.
        switch (type) {
            case "current":
            case "reload":
                break;
            case "restart":
                intent.putExtra("pre_refresh_type", "restart");
                IUniNativePage uniNativePage = null;
                IUniNativePageManager pageManager = UniAppManager.INSTANCE.getCurrentApp().getPageManager();
                if (pageManager != null) {
                    uniNativePage = (IUniNativePage) pageManager.getTopPage(false);
                }

                //获取最顶层的页面
                //优化: 当前页面如果是Tabs页面, 尝试着获取Tabs页面.
                if (uniNativePage != null) {
                    // If the top page hosts tabs, the page of the selected tab replaces it, so the
                    // restart returns to that tab.
                    if (uniNativePage.getTabsNode() != null) {
                        String currentItemId = uniNativePage.getTabsNode().getCurrentItemId();
                        if (currentItemId != null) {
                            IUniNativePage tempUniNativePage = (IUniNativePage) UniAppManager.INSTANCE.getCurrentApp().getPageManager().findPageById(currentItemId);
                            if (tempUniNativePage != null) {
                                uniNativePage = tempUniNativePage;
                            }
                        }
                    }
                    String pageUrl = uniNativePage.getPageUrl();
                    if (!TextUtils.isEmpty(pageUrl)) {
                        intent.putExtra("load_dex_direct_info", pageUrl);
                    }
                }
                break;
        }

        // In the background no activity is started: a code-108 message goes to the host and the
        // process exits after a 200 ms delay on the main thread.
        if (UniActivityLifecycle.INSTANCE.isBackground()) {
            binder.sendStructMessage(108, "HX_Device_Log_CustomBase_Need_HX_Process");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Runtime.getRuntime().exit(0);
                }
            }, 200);
        } else {
            // In the foreground the launch intent is started and the process exits immediately
            // afterwards, without waiting.
            binder.getContext().startActivity(intent);
            Runtime.getRuntime().exit(0);
        }
    }
}
