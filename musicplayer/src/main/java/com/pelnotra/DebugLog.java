package com.pelnotra;

import com.pelnotra.config.MusicPlayerConfig;

/**
 * Simple debug logging helper.
 *
 * <p>Messages are emitted only when debug logs are enabled in the configuration.
 */
public final class DebugLog {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private DebugLog() {
    }

    /** Prints an informational message. */
    public static void info(String message) {
        // The flag is read on every call, so toggling debug logs takes effect immediately.
        if (MusicPlayerConfig.getInstance().isDebugLogsEnabled()) {
            System.out.println("[MusicPlayer] " + message);
        }
    }

    /** Prints a formatted informational message. */
    public static void info(String format, Object... args) {
        if (MusicPlayerConfig.getInstance().isDebugLogsEnabled()) {
            // Formatting runs only when enabled, so disabled calls skip the String.format cost.
            System.out.println("[MusicPlayer] " + String.format(format, args));
        }
    }

    /** Prints a warning message. */
    public static void warn(String message) {
        // Warnings go to stdout with the same prefix as info, so they look identical.
        if (MusicPlayerConfig.getInstance().isDebugLogsEnabled()) {
            System.out.println("[MusicPlayer] " + message);
        }
    }

    /** Prints an error message to stderr. */
    public static void error(String message) {
        if (MusicPlayerConfig.getInstance().isDebugLogsEnabled()) {
            System.err.println("[MusicPlayer] " + message);
        }
    }

    /** Prints an error message and its cause to stderr. */
    public static void error(String message, Throwable cause) {
        if (MusicPlayerConfig.getInstance().isDebugLogsEnabled()) {
            System.err.println("[MusicPlayer] " + message + ": " + cause);
        }
    }

    /** Prints a formatted error message to stderr. */
    public static void error(String format, Object... args) {
        if (MusicPlayerConfig.getInstance().isDebugLogsEnabled()) {
            System.err.println("[MusicPlayer] " + String.format(format, args));
        }
    }
}
