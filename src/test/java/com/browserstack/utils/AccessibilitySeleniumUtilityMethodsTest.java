/*
 * Tests the Selenium-side helpers: the compatibility check, the platform details read from a
 * session, and the start and stop scripts. isFit opens a hub-backed session with the given
 * capabilities, asks whether it is compatible, and quits the driver even if the check throws. The
 * script test instead wires a RemoteWebDriver to an in-memory HtmlUnit page through a hand-written
 * command executor. This means the start and stop scripts really run in a page whose listeners
 * record them.
 */
package com.browserstack.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.browserstack.AgentRunSupport;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.ImmutableCapabilities;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;
import org.openqa.selenium.remote.DriverCommand;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.SessionId;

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
        // The first case is the baseline. Each false case below changes one thing from it:
        // platform linux, version 90, browser firefox, the non-numeric version latest, or an
        // appium device name that marks a mobile session.
        assertTrue(isFit(Map.of("browserName", "chrome", "platformName", "windows", "browserVersion", "120.0")));
        // A four-part version counts as major 95, which is above 94.
        assertTrue(isFit(Map.of("browserName", "chrome", "platformName", "mac", "browserVersion", "95.0.4638.69")));
        assertFalse(isFit(Map.of("browserName", "chrome", "platformName", "linux", "browserVersion", "120.0")));
        assertFalse(isFit(Map.of("browserName", "chrome", "platformName", "windows", "browserVersion", "90.0")));
        assertFalse(isFit(Map.of("browserName", "firefox", "platformName", "windows", "browserVersion", "120.0")));
        assertFalse(isFit(Map.of("browserName", "chrome", "platformName", "windows", "browserVersion", "latest")));
        assertFalse(isFit(Map.of("browserName", "chrome", "platformName", "windows", "browserVersion", "120.0", "appium:deviceName", "Surface Duo")));
    }

    @Test
    void platformDetailsNameMacAndIPhoneSessions() throws Exception {
        // The hub answers appium: capabilities without their prefix. An iPhone device name on mac
        // os x is expected to report iOS with the device's platform version.
        RemoteWebDriver driver = AgentRunSupport.newDriver(Map.of("browserName", "safari", "platformName", "mac os x", "appium:deviceName", "iPhone 15", "appium:platformVersion", "17"));
        JSONObject platform = AccessibilitySeleniumUtilityMethods.fetchPlatformDetails(driver);
        driver.quit();
        assertEquals("iOS", platform.get("os_name"));
        assertEquals("17", platform.get("os_version"));
        assertEquals("safari", platform.get("browser_name"));

        // Platform name case is expected not to matter: MAC becomes OS X.
        driver = AgentRunSupport.newDriver(Map.of("browserName", "chrome", "platformName", "MAC"));
        assertEquals("OS X", AccessibilitySeleniumUtilityMethods.fetchPlatformDetails(driver).get("os_name"));
        driver.quit();
    }

    @Test
    void startAndStopScriptsRunInThePageAndReturn() {
        // A page with JavaScript, where a listener answers the start event as the scanner does.
        HtmlUnitDriver page = new HtmlUnitDriver(true);
        // The script timeout bounds executeAsyncScript, so a start script whose answer never
        // arrives fails after two seconds instead of hanging.
        page.manage().timeouts().scriptTimeout(Duration.ofSeconds(2));
        page.executeScript("window.seen = []; window.addEventListener('A11Y_FORCE_START', () => { window.seen.push('start'); window.dispatchEvent(new CustomEvent('A11Y_TAP_STARTED')); });"
                + "window.addEventListener('A11Y_FORCE_STOP', () => window.seen.push('stop'));");
        // The executor answers the current-URL command with an http URL so the page counts as
        // scannable. It hands async scripts to the HtmlUnit page and returns an empty map for
        // every other command, including new session.
        RemoteWebDriver driver = new RemoteWebDriver(command -> {
            Response response = new Response(new SessionId("page"));
            response.setState("success");
            if (command.getName().equals(DriverCommand.GET_CURRENT_URL)) {
                response.setValue("http://localhost/app");
            } else if (command.getName().equals(DriverCommand.EXECUTE_ASYNC_SCRIPT)) {
                response.setValue(page.executeAsyncScript((String) command.getParameters().get("script")));
            } else {
                response.setValue(Map.of());
            }
            return response;
        }, new ImmutableCapabilities());
        try {
            // Only the third flag differs between the two calls: true starts a scan and false
            // stops one, and a stop is expected to report scanStarted false.
            assertTrue(AccessibilitySeleniumUtilityMethods.startScanning(false, true, true, driver).get("scanStarted"));
            assertFalse(AccessibilitySeleniumUtilityMethods.startScanning(false, true, false, driver).get("scanStarted"));
            // The page recorded start before stop, showing both scripts ran in the page in call
            // order.
            assertEquals(List.of("start", "stop"), page.executeScript("return window.seen"));
        } finally {
            page.quit();
        }
    }
}
