// Stand-in for the app runtime's class: tracks whether the app is in the foreground.
package io.dcloud.uniapp.appframe.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class UniActivityLifecycle implements Application.ActivityLifecycleCallbacks {
    public static final UniActivityLifecycle INSTANCE = new UniActivityLifecycle();

    private int startedCount;
    private Activity resumedActivity;

    public boolean isBackground() {
        return startedCount == 0;
    }

    public Activity getResumedActivity() {
        return resumedActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
