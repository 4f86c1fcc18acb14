package com.browserstack.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * The RemoteWebDriver each thread started, by thread id. The agent's transformer stores a driver
 * once its session has started.
 */
public class BrowserStackDriverMap {

    private static final Map<Long, RemoteWebDriver> driversByThread = new ConcurrentHashMap<>();

    public static void setDriver(RemoteWebDriver driver) {
        driversByThread.put(Thread.currentThread().getId(), driver);
    }

    public static RemoteWebDriver getCucumberStaticDriver(int threadId) {
        return driversByThread.get((long) threadId);
    }
}
