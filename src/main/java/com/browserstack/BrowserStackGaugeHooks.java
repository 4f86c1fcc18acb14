/*
 * Starts an accessibility scan before each Gauge scenario and ends it after, passing the driver
 * this thread registered and a map describing the scenario. Both hooks build the map afresh from
 * the execution context, so the start and the end see the same scenario name, spec name, file and
 * tags.
 */
package com.browserstack;

import com.browserstack.utils.AccessibilitySeleniumUtilityMethods;
import com.browserstack.utils.BrowserStackDriverMap;

import com.thoughtworks.gauge.AfterScenario;
import com.thoughtworks.gauge.BeforeScenario;
import com.thoughtworks.gauge.ExecutionContext;

import java.util.HashMap;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Found by Gauge's runner on the class path: scans around each scenario.
 */
public class BrowserStackGaugeHooks {

    @BeforeScenario
    public void beforeScenario(ExecutionContext context) {
        AccessibilitySeleniumUtilityMethods.onAccessibilityScanStart(threadDriver(), testData(context));
    }

    @AfterScenario
    public void afterScenario(ExecutionContext context) {
        AccessibilitySeleniumUtilityMethods.onAccessibilityScanEnd(threadDriver(), testData(context));
    }

    /**
     * Null when no session was started on this thread.
     */
    private static RemoteWebDriver threadDriver() {
        return BrowserStackDriverMap.getCucumberStaticDriver((int) Thread.currentThread().getId());
    }

    private static HashMap<String, Object> testData(ExecutionContext context) {
        HashMap<String, Object> testData = new HashMap<>();
        testData.put("scenarioName", context.getCurrentScenario().getName());
        testData.put("specName", context.getCurrentSpecification().getName());
        testData.put("filePath", context.getCurrentSpecification().getFileName());
        // These tags are what the include and exclude lists are matched against.
        testData.put("tags", context.getAllTags());
        return testData;
    }
}
