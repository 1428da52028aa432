// Stand-in for the app runtime's class: holds the running app, which the host sets.
package io.dcloud.uniapp.appframe;

public final class UniAppManager {
    public static final UniAppManager INSTANCE = new UniAppManager();

    public interface App {
        IUniNativePageManager getPageManager();
    }

    private volatile App currentApp;

    public App getCurrentApp() {
        return currentApp;
    }

    public void setCurrentApp(App app) {
        currentApp = app;
    }
}
