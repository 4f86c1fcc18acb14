package com.browserstack.utils;

import java.util.Objects;

import org.json.simple.JSONObject;
import org.openqa.selenium.remote.RemoteWebDriver;

public class ObservabilitySeleniumUtilityMethods {

    /**
     * The driver session an event ran in. A null driver is looked up for threadId, a null
     * threadId is the current thread, and no driver gives an empty object.
     */
    public static JSONObject getIntegrationsData(RemoteWebDriver driver, Long threadId) {
        if (threadId == null) {
            threadId = Thread.currentThread().getId();
        }
        if (driver == null) {
            driver = BrowserStackDriverMap.getCucumberStaticDriver(threadId.intValue());
        }
        JSONObject integrationsData = new JSONObject();
        if (driver != null) {
            integrationsData.put("session_id", Objects.toString(driver.getSessionId(), null));
            integrationsData.put("platform", AccessibilitySeleniumUtilityMethods.fetchPlatformDetails(driver));
        }
        return integrationsData;
    }
}
