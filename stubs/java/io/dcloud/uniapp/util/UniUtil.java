// Stand-in for the app runtime's class.
package io.dcloud.uniapp.util;

public final class UniUtil {
    public static final UniUtil INSTANCE = new UniUtil();

    /** The package of the compiled app: "uni." and the appid without its underscores. */
    public String getUniAppPackage(String appid) {
        return "uni." + appid.replace("_", "");
    }
}
