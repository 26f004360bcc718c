/*
 * Holds the mod's tunable values in static fields that start at built-in defaults and are replaced
 * when load reads a settings file. Each key parsed in apply also records that key's default in
 * DEFAULTS, so one pass both fills the fields and builds the text that load writes when the file
 * is missing. The getters return the current fields. Values are kept as parsed, with no range or
 * min/max ordering applied here.
 */
package com.lanvetro.cavenoise.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Settings read from a properties file, with keys named like the getters. A key that is missing
 * or does not parse keeps its default.
 */
public final class WorldEventsConfig {
    // Filled by apply, as written to a new settings file.
    private static final Properties DEFAULTS = new Properties();
    private static int triggerY, flickerFrequency, flickerRadius, minTorchesPerEvent, maxTorchesPerEvent;
    private static int blackoutTriggerY, blackoutFrequency, blackoutRadius;
    private static int minToggleInterval, maxToggleInterval, minFlickerCount, maxFlickerCount;
    private static double depthMultiplier;

    static {
        // Runs apply on an empty set so that every field holds its default and DEFAULTS is filled
        // before load can ever store it.
        apply(new Properties());
    }

    private WorldEventsConfig() {}

    /** Reads the file, or writes it with the defaults when it is missing. */
    public static void load(Path file) {
        Properties read = new Properties();
        try {
            if (Files.exists(file)) {
                try (InputStream in = Files.newInputStream(file)) { read.load(in); }
            } else {
                Files.createDirectories(file.toAbsolutePath().getParent());
                // A first run writes DEFAULTS, which holds all 13 keys (12 integers plus
                // depthMultiplier); read stays empty, so apply below sets the defaults again.
                try (OutputStream out = Files.newOutputStream(file)) { DEFAULTS.store(out, "cavenoise settings"); }
            }
        } catch (IOException e) {
            // apply still runs on whatever read holds after a failure, so each key it lacks falls
            // back to its default.
            System.err.println("cavenoise: settings " + file + " not read, defaults kept: " + e);
        }
        apply(read);
    }

    private static void apply(Properties p) {
        triggerY = intValue(p, "triggerY", 0);
        flickerFrequency = intValue(p, "flickerFrequency", 100);
        flickerRadius = intValue(p, "flickerRadius", 4);
        minTorchesPerEvent = intValue(p, "minTorchesPerEvent", 1);
        maxTorchesPerEvent = intValue(p, "maxTorchesPerEvent", 3);
        blackoutTriggerY = intValue(p, "blackoutTriggerY", -32);
        blackoutFrequency = intValue(p, "blackoutFrequency", 10);
        blackoutRadius = intValue(p, "blackoutRadius", 12);
        minToggleInterval = intValue(p, "minToggleInterval", 2);
        maxToggleInterval = intValue(p, "maxToggleInterval", 6);
        minFlickerCount = intValue(p, "minFlickerCount", 3);
        maxFlickerCount = intValue(p, "maxFlickerCount", 8);
        DEFAULTS.setProperty("depthMultiplier", "0.001");
        try {
            // A missing key yields the "0.001" default text; a value that does not parse as a
            // double also ends at 0.001.
            depthMultiplier = Double.parseDouble(p.getProperty("depthMultiplier", "0.001").trim());
        } catch (NumberFormatException e) {
            depthMultiplier = 0.001;
        }
    }

    /**
     * Records the fallback in DEFAULTS as a side effect, then parses the trimmed value. A missing
     * key takes the same NumberFormatException path as a bad value, so both return fallback; for
     * example, blackoutRadius=wide gives 12 and " 5 " gives 5.
     */
    private static int intValue(Properties p, String key, int fallback) {
        DEFAULTS.setProperty(key, String.valueOf(fallback));
        try {
            return Integer.parseInt(p.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static int getTriggerY() { return triggerY; }
    public static int getFlickerFrequency() { return flickerFrequency; }
    public static double getDepthMultiplier() { return depthMultiplier; }
    public static int getFlickerRadius() { return flickerRadius; }
    public static int getMinTorchesPerEvent() { return minTorchesPerEvent; }
    public static int getMaxTorchesPerEvent() { return maxTorchesPerEvent; }
    public static int getBlackoutTriggerY() { return blackoutTriggerY; }
    public static int getBlackoutFrequency() { return blackoutFrequency; }
    public static int getBlackoutRadius() { return blackoutRadius; }
    public static int getMinToggleInterval() { return minToggleInterval; }
    public static int getMaxToggleInterval() { return maxToggleInterval; }
    public static int getMinFlickerCount() { return minFlickerCount; }
    public static int getMaxFlickerCount() { return maxFlickerCount; }
}
