// Stand-in for the app runtime's class.
package io.dcloud.uniapp.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class DHFile {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public byte[] readAll(String path) {
            try {
                return Files.readAllBytes(Paths.get(path));
            } catch (IOException e) {
                return null;
            }
        }
    }
}
