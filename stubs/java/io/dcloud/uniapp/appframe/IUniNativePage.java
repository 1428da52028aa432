// Stand-in for the app runtime's interface: a page of the running app.
package io.dcloud.uniapp.appframe;

public interface IUniNativePage {
    interface TabsNode {
        String getCurrentItemId();
    }

    /** The tabs of a tabs page, else null. */
    TabsNode getTabsNode();

    String getPageUrl();
}
