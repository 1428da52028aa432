// Stand-in for the app runtime's class: the compiled app's config.
package io.dcloud.uniapp.appframe;

public abstract class AppConfig {
    public abstract String getUniCompilerVersion();
}
