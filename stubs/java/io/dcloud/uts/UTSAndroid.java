// Stand-in for the app runtime's class.
package io.dcloud.uts;

import android.app.Activity;

import io.dcloud.uniapp.appframe.activity.UniActivityLifecycle;

public final class UTSAndroid {
    public static final UTSAndroid INSTANCE = new UTSAndroid();

    public Activity getTopPageActivity() {
        return UniActivityLifecycle.INSTANCE.getResumedActivity();
    }
}
