package uni.UNISAME;

import io.dcloud.uniapp.appframe.AppConfig;

/** A compiled app whose compiler version matches the runtime's once trimmed. */
public class UniAppConfig extends AppConfig {
    @Override
    public String getUniCompilerVersion() {
        // Package uni.UNISAME is what appid __UNI__SAME maps to. The spaces test that the version
        // is trimmed.
        return " 4.75 ";
    }
}
