/*
 * Wraps every TestNG test with an accessibility scan on the driver its thread started. It also
 * turns test and configuration callbacks into started and finished events, logged as JSON at debug
 * level. The event built at start is kept on the ITestResult, so the finish call adds the outcome
 * to that same object and its start time. Passes, failures and skips all end in finishEvent, where
 * a null outcome means skipped.
 */
package com.browserstack;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.EventData;
import com.browserstack.testOps.Result;
import com.browserstack.utils.AccessibilitySeleniumUtilityMethods;
import com.browserstack.utils.BrowserStackDriverMap;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.simple.JSONObject;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.testng.IConfigurationListener;
import org.testng.ITestListener;
import org.testng.ITestResult;

/**
 * Loaded by TestNG from the agent jar (META-INF/services): scans around each test, and the
 * started and finished events of each test and configuration method.
 */
public class BrowserStackTestNGListener implements ITestListener, IConfigurationListener {

    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(BrowserStackTestNGListener.class);
    /**
     * Shared by startEvent and finishEvent. If only one side changed, every finish would build a
     * fresh event with a new start time.
     */
    private static final String EVENT_DATA_ATTRIBUTE = "browserstackEventData";

    /**
     * Null when this thread started no session.
     */
    private static RemoteWebDriver threadDriver() {
        return BrowserStackDriverMap.getCucumberStaticDriver((int) Thread.currentThread().getId());
    }

    @Override
    public void onTestStart(ITestResult result) {
        AccessibilitySeleniumUtilityMethods.onAccessibilityScanStart(result, threadDriver(), BrowserStackConfig.getInstance());
        startEvent(result, "test", "TestRunStarted");
    }

    @Override
    public void onTestSuccess(ITestResult result) {
        endTest(result, Result.passed());
    }

    @Override
    public void onTestFailure(ITestResult result) {
        endTest(result, Result.failed(result.getThrowable()));
    }

    @Override
    public void onTestSkipped(ITestResult result) {
        endTest(result, null);
    }

    @Override
    public void beforeConfiguration(ITestResult result) {
        // Configuration methods get events only; scans are started and ended from the test
        // callbacks alone.
        startEvent(result, "hook", "HookRunStarted");
    }

    @Override
    public void onConfigurationSuccess(ITestResult result) {
        finishEvent(result, "hook", Result.passed(), "HookRunFinished");
    }

    @Override
    public void onConfigurationFailure(ITestResult result) {
        finishEvent(result, "hook", Result.failed(result.getThrowable()), "HookRunFinished");
    }

    @Override
    public void onConfigurationSkip(ITestResult result) {
        finishEvent(result, "hook", null, "HookRunFinished");
    }

    /**
     * Ends the scan before the finish event is logged, for every test outcome including skips.
     */
    private void endTest(ITestResult result, Result outcome) {
        AccessibilitySeleniumUtilityMethods.onAccessibilityScanEnd(BrowserStackConfig.getInstance(), result, threadDriver());
        finishEvent(result, "test", outcome, "TestRunFinished");
    }

    /**
     * Tags come from the method's TestNG groups and the scope from its class name. For example, a
     * method of example.ExampleTest in group no-a11y gets tags [no-a11y] and scope
     * [example.ExampleTest]. Each list is copied into its own ArrayList.
     */
    private static EventData newEventData(ITestResult result, String eventType) {
        String className = result.getTestClass().getName();
        return new EventData()
                .setName(result.getMethod().getMethodName())
                .setEventType(eventType)
                .setFramework(BrowserStackConfig.getInstance().getFramework())
                .setTags(new ArrayList<>(Arrays.asList(result.getMethod().getGroups())))
                .setScope(new ArrayList<>(Arrays.asList(className)))
                .setFilePathFromClassName(className)
                .setStartedAt();
    }

    private void startEvent(ITestResult result, String eventType, String eventName) {
        EventData eventData = newEventData(result, eventType);
        result.setAttribute(EVENT_DATA_ATTRIBUTE, eventData);
        logEvent(eventName, eventData);
    }

    /**
     * A null outcome is a skip. A test skipped without having started gets its event here.
     */
    private void finishEvent(ITestResult result, String eventType, Result outcome, String eventName) {
        EventData eventData = (EventData) result.getAttribute(EVENT_DATA_ATTRIBUTE);
        if (eventData == null) {
            eventData = newEventData(result, eventType);
        }
        if (outcome == null) {
            eventData.skip();
        } else {
            eventData.stop(outcome);
        }
        logEvent(eventName, eventData);
    }

    private void logEvent(String eventName, EventData eventData) {
        // The payload is turned into JSON on every call, whatever the log level.
        LOGGER.debug("{} {}", eventName, JSONObject.toJSONString(eventData.dataForEvent(eventName)));
    }
}
