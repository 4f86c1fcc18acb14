/*
 * Drives BrowserStackGaugeHooks the way Gauge would, with one hub-backed driver already open on a
 * cart page. Two scenarios of the same Checkout spec run through the hooks: one tagged smoke,
 * which should be scanned, and one tagged no-a11y. The test then reads the hub's printed lines for
 * the session by position. It expects the first scenario to be force-started and then ended with
 * the spec and scenario names as scope, and the second only to be force-stopped.
 */
package com.browserstack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.thoughtworks.gauge.ExecutionContext;
import com.thoughtworks.gauge.Scenario;
import com.thoughtworks.gauge.Specification;
import com.thoughtworks.gauge.StepDetails;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.remote.RemoteWebDriver;

class BrowserStackGaugeHooksTest {

    /**
     * Builds the context the hooks read: spec Checkout, tagged shop, at /specs/checkout.spec, plus
     * the given scenario name and a single tag. Before and after run back to back with no steps
     * between them.
     */
    private static void runScenario(BrowserStackGaugeHooks hooks, String scenario, String tag) {
        ExecutionContext context = new ExecutionContext(new Specification("Checkout", "/specs/checkout.spec", false, List.of("shop")),
                new Scenario(scenario, false, List.of(tag)), new StepDetails());
        hooks.beforeScenario(context);
        hooks.afterScenario(context);
    }

    @Test
    void hooksScanScenariosAsGaugeCallsThem() throws Exception {
        RemoteWebDriver driver = AgentRunSupport.newDriver(Map.of("browserName", "chrome", "platformName", "windows", "browserVersion", "120.0"));
        String sessionId = driver.getSessionId().toString();
        driver.get("https://example.com/cart");
        BrowserStackGaugeHooks hooks = new BrowserStackGaugeHooks();
        runScenario(hooks, "Pay by card", "smoke");
        runScenario(hooks, "Pay later", "no-a11y");
        driver.quit();

        List<String> hub = AgentRunSupport.hubOutput(sessionId);
        String scripts = String.join("\n", hub);
        // The indexes rely on a fixed order of hub lines, so any extra script the hooks run shifts
        // every later position.
        assertTrue(hub.get(1).contains("A11Y_FORCE_START"), scripts);
        assertTrue(hub.get(3).contains("A11Y_TEST_END"), scripts);
        String endArgs = hub.get(4);
        assertTrue(endArgs.contains("\"name\":\"Pay by card\""), endArgs);
        assertTrue(endArgs.contains("\"scopeList\":[\"Checkout\",\"Pay by card\"]"), endArgs);
        assertTrue(endArgs.contains("\"filePath\":\"/specs/checkout.spec\""), endArgs);
        // the excluded scenario is stopped at its start and not ended
        assertTrue(hub.get(5).contains("A11Y_FORCE_STOP"), scripts);
        // Splitting on the marker and subtracting one counts its occurrences; the -1 limit keeps
        // trailing empty pieces, so a match at the very end still counts.
        assertEquals(1, scripts.split("A11Y_TEST_END", -1).length - 1);
    }
}
