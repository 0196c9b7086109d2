package com.cyvevex.digipass.sdk.obfuscated;

/**
 * Reports errors that the SDK turns into its catch-all return code.
 */
final class Logger {

    private Logger() {
    }

    static void logError(String message, Throwable thrown) {
        System.err.println("SDK: " + message + (thrown == null ? "" : ": " + thrown));
    }
}
