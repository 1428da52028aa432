// Stand-in for the app runtime's interface: the running app's page stack.
package io.dcloud.uniapp.appframe;

public interface IUniNativePageManager {
    Object getTopPage(boolean includeDialogs);

    Object findPageById(String id);
}
