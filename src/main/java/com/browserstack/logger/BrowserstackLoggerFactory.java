package com.browserstack.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the agent's loggers. Levels are set with the slf4j-simple properties, for example
 * -Dorg.slf4j.simpleLogger.log.com.browserstack=debug.
 */
public class BrowserstackLoggerFactory {

    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }

    public static Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }
}
