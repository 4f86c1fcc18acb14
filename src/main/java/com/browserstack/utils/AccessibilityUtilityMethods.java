/*
 * Decides whether accessibility scanning applies. For the run, it checks the accessibility flag
 * and the credentials in the settings; for each test, it matches tags against the configured
 * include and exclude lists. TestNG groups and the tags in Gauge data maps go through the same
 * filter. It also hands out the credentials together with one test run id per JVM.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.testng.ITestResult;

public class AccessibilityUtilityMethods {

    private static final Logger stdoutLogger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
    /**
     * One random id per class load, so every scan in this JVM reports the same run.
     */
    private static final String testRunId = UUID.randomUUID().toString();
    /**
     * Makes the missing-credentials warning print once, however many tests ask.
     */
    private static boolean credentialsWarned = false;

    public static boolean isAccessibilityAutomationSession(BrowserStackConfig config) {
        if (!config.isAccessibility()) {
            return false;
        }
        if (UtilityMethods.isNullOrEmpty(config.getUserName()) || UtilityMethods.isNullOrEmpty(config.getAccessKey())) {
            if (!credentialsWarned) {
                credentialsWarned = true;
                stdoutLogger.warn("Accessibility Automation needs userName and accessKey in browserstack.yml.");
            }
            return false;
        }
        return true;
    }

    /**
     * userName, accessKey and the id of this test run, in that order.
     */
    public static List<String> getAccessibilityAuthData() {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        return new ArrayList<>(Arrays.asList(config.getUserName(), config.getAccessKey(), testRunId));
    }

    public static boolean isValidURL(String url) {
        try {
            String protocol = new URL(url).getProtocol();
            return protocol.equals("http") || protocol.equals("https");
        } catch (Exception e) {
            return false;
        }
    }

    public static Boolean shouldScanTestForAccessibility(BrowserStackConfig config, ITestResult result) {
        return shouldScanTags(config, Arrays.asList(result.getMethod().getGroups()));
    }

    public static Boolean shouldScanTestForAccessibility(BrowserStackConfig config, Map<String, Object> testData) {
        List<?> tags = (List<?>) testData.get("tags");
        // A map with no tags entry counts as untagged, so it is scanned only when the include list
        // is empty.
        return shouldScanTags(config, tags != null ? tags : new ArrayList<>());
    }

    /**
     * An excluded tag stops the scan. A non-empty include list admits only its tags.
     */
    private static Boolean shouldScanTags(BrowserStackConfig config, List<?> tags) {
        // Exclusion is checked first. Tags [smoke, no-a11y] with exclude [no-a11y] and include
        // [smoke] give false, and tags [] with include [smoke] also give false.
        List<String> excludeTags = config.getExcludeTags();
        List<String> includeTags = config.getIncludeTags();
        for (Object tag : tags) {
            if (excludeTags.contains(String.valueOf(tag))) {
                return false;
            }
        }
        if (includeTags.isEmpty()) {
            return true;
        }
        for (Object tag : tags) {
            if (includeTags.contains(String.valueOf(tag))) {
                return true;
            }
        }
        return false;
    }
}
