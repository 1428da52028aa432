/*
 * Checks that ModuleRegister reads an easycom JSON file and calls each entry's class and method in
 * order, and that it calls nothing when the first class is missing or the file does not exist.
 */
package io.dcloud.debug;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ModuleRegisterTest {
    /**
     * Shared and static, because ModuleRegister creates instances itself and the test can see
     * their calls only through this list.
     */
    static final List<String> calls = new ArrayList<>();

    public static class First {
        public void register() {
            calls.add("first");
        }
    }

    public static class Second {
        public void install() {
            calls.add("second");
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String easycom(String firstClass) throws Exception {
        File file = folder.newFile();
        // Two entries: the first class varies, and the second is always Second.install.
        Files.write(file.toPath(), ("{\"easycom\":[{\"class\":\"" + firstClass + "\",\"method\":\"register\"},"
                + "{\"class\":\"io.dcloud.debug.ModuleRegisterTest$Second\",\"method\":\"install\"}]}").getBytes());
        return file.getPath();
    }

    @Test
    public void callsEachEntryInOrderUntilOneFails() throws Exception {
        ModuleRegister.register(easycom("io.dcloud.debug.ModuleRegisterTest$First"));
        assertEquals(Arrays.asList("first", "second"), calls);
        // With a missing first class the list is unchanged, so Second is not called either:
        // registration stops at the first failure.
        ModuleRegister.register(easycom("io.dcloud.debug.Missing"));
        // A file that does not exist neither throws nor calls anything.
        ModuleRegister.register(new File(folder.getRoot(), "absent.json").getPath());
        assertEquals(Arrays.asList("first", "second"), calls);
    }
}
