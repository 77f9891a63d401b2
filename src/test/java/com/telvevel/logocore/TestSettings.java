/*
 * Each test class uses this to load its own app settings. use writes the JSON to target/NAME.json
 * and sets the logocore.settings system property to that file's absolute path, keeping the old
 * value. restore then puts that old value back, or clears the property if there was none.
 */
package com.telvevel.logocore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Gives a test class its own app settings: writes the JSON to target/NAME.json and points the
 * remote-config stand-in's system property at it (read at each Application start); restore() puts back
 * what was there before.
 */
public final class TestSettings {

    private static final String PROPERTY = "logocore.settings";
    /**
     * Only the value from before the most recent use is kept, so a second use without a restore in
     * between replaces what restore will put back.
     */
    private static String previous;

    public static void use(String name, String json) throws IOException {
        File file = new File("target/" + name + ".json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // System.setProperty returns the value it replaced, or null if the property was unset,
        // which is exactly what restore needs.
        previous = System.setProperty(PROPERTY, file.getAbsolutePath());
    }

    public static void restore() {
        if (previous == null) System.clearProperty(PROPERTY);
        else System.setProperty(PROPERTY, previous);
    }
}
