// Stand-in for the compiled app's config of appid __UNI__AKMON01.
package uni.UNIAKMON01;

import io.dcloud.uniapp.appframe.AppConfig;

public class UniAppConfig extends AppConfig {
    @Override
    public String getUniCompilerVersion() {
        return "4.76";
    }
}
