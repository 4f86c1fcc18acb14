package com.browserstack.utils;

import org.testng.ITestResult;

/**
 * The Cucumber scenario running on each thread, and the TestNG result that runs it.
 */
public class CurrentCucumberDataMap {

    public static ThreadLocal<CucumberContainer> currentCucumberTestData = new ThreadLocal<>();
    public static ThreadLocal<ITestResult> a11yCucumberBeforeTests = new ThreadLocal<>();
}
