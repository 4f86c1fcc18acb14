package com.browserstack.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.browserstack.AgentRunSupport;

import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.remote.RemoteWebDriver;

class AccessibilitySeleniumUtilityMethodsTest {

    private static boolean isFit(Map<String, Object> capabilities) throws Exception {
        RemoteWebDriver driver = AgentRunSupport.newDriver(capabilities);
        try {
            return AccessibilitySeleniumUtilityMethods.isDriverCompatibleForAccessibility(driver);
        } finally {
            driver.quit();
        }
    }

    @Test
    void onlyDesktopChromeAbove94OnWindowsOrMacIsFit() throws Exception {
        assertTrue(isFit(Map.of("browserName", "chrome", "platformName", "windows", "browserVersion", "120.0")));
        assertTrue(isFit(Map.of("browserName", "chrome", "platformName", "mac", "browserVersion", "95.0.4638.69")));
        assertFalse(isFit(Map.of("browserName", "chrome", "platformName", "linux", "browserVersion", "120.0")));
        assertFalse(isFit(Map.of("browserName", "chrome", "platformName", "windows", "browserVersion", "90.0")));
        assertFalse(isFit(Map.of("browserName", "firefox", "platformName", "windows", "browserVersion", "120.0")));
        assertFalse(isFit(Map.of("browserName", "chrome", "platformName", "windows", "browserVersion", "latest")));
        assertFalse(isFit(Map.of("browserName", "chrome", "platformName", "windows", "browserVersion", "120.0", "appium:deviceName", "Surface Duo")));
    }

    @Test
    void platformDetailsNameMacAndIPhoneSessions() throws Exception {
        RemoteWebDriver driver = AgentRunSupport.newDriver(Map.of("browserName", "safari", "platformName", "mac os x", "appium:deviceName", "iPhone 15", "appium:platformVersion", "17"));
        JSONObject platform = AccessibilitySeleniumUtilityMethods.fetchPlatformDetails(driver);
        driver.quit();
        assertEquals("iOS", platform.get("os_name"));
        assertEquals("17", platform.get("os_version"));
        assertEquals("safari", platform.get("browser_name"));

        driver = AgentRunSupport.newDriver(Map.of("browserName", "chrome", "platformName", "MAC"));
        assertEquals("OS X", AccessibilitySeleniumUtilityMethods.fetchPlatformDetails(driver).get("os_name"));
        driver.quit();
    }
}
