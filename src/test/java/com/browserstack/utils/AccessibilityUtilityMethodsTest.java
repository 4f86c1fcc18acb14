/*
 * Checks the accessibility helpers that need only a config: tag filtering for a test, whether a
 * session counts as accessibility-enabled, and which URLs may be scanned. config builds an enabled
 * config with both credentials and the given include and exclude tags. scans passes a test whose
 * only detail is its tag list.
 */
package com.browserstack.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.browserstack.config.BrowserStackConfig;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AccessibilityUtilityMethodsTest {

    private static BrowserStackConfig config(List<String> includeTags, List<String> excludeTags) {
        return new BrowserStackConfig(Map.of("accessibility", true, "userName", "user", "accessKey", "key",
                "accessibilityOptions", Map.of("includeTags", includeTags, "excludeTags", excludeTags)));
    }

    private static boolean scans(BrowserStackConfig config, String... tags) {
        return AccessibilityUtilityMethods.shouldScanTestForAccessibility(config, Map.of("tags", List.of(tags)));
    }

    @Test
    void excludedTagsWinAndIncludedTagsNarrow() {
        // With no include tags, every test is scanned unless it has an exclude tag, even alongside
        // other tags. Once include tags are set, a test needs one of them and still no exclude
        // tag.
        BrowserStackConfig excludeOnly = config(List.of(), List.of("slow"));
        assertTrue(scans(excludeOnly));
        assertFalse(scans(excludeOnly, "smoke", "slow"));

        BrowserStackConfig includeAndExclude = config(List.of("smoke"), List.of("slow"));
        assertTrue(scans(includeAndExclude, "smoke"));
        assertFalse(scans(includeAndExclude, "regression"));
        assertFalse(scans(includeAndExclude, "smoke", "slow"));
    }

    @Test
    void sessionNeedsAccessibilityAndBothCredentials() {
        assertTrue(AccessibilityUtilityMethods.isAccessibilityAutomationSession(config(List.of(), List.of())));
        // A missing accessKey, or a missing accessibility flag, each make the session not count.
        assertFalse(AccessibilityUtilityMethods.isAccessibilityAutomationSession(new BrowserStackConfig(Map.of("accessibility", true, "userName", "user"))));
        assertFalse(AccessibilityUtilityMethods.isAccessibilityAutomationSession(new BrowserStackConfig(Map.of("userName", "user", "accessKey", "key"))));
    }

    @Test
    void onlyHttpUrlsCanBeScanned() {
        assertTrue(AccessibilityUtilityMethods.isValidURL("https://example.com/a"));
        // Non-http schemes such as about and data are refused.
        assertFalse(AccessibilityUtilityMethods.isValidURL("about:blank"));
        assertFalse(AccessibilityUtilityMethods.isValidURL("data:,"));
    }
}
