/*
 * Each static method passes its argument unchanged to the same-named method of the garbevia
 * Logger; the private constructor leaves the class static-only.
 */
package com.dorrolor.tools.logger;

/**
 * Logging of the device code under its earlier package name; it goes to the same log as
 * com.garbevia.tools.logger.Logger.
 */
public final class Logger {

    private Logger() {
    }

    public static void debug(String message) {
        com.garbevia.tools.logger.Logger.debug(message);
    }

    public static void error(Throwable throwable) {
        com.garbevia.tools.logger.Logger.error(throwable);
    }
}
