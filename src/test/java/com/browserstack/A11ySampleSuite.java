/*
 * A sample TestNG class whose driver comes from the helper, so its session passes through the
 * agent's advice and is registered for the test thread. Its three tests give a pass, a test in the
 * no-a11y group and an assertion failure.
 */
package com.browserstack;

import java.util.Map;

import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * A user's TestNG class, run by BrowserStackTestNGListenerTest.
 */
public class A11ySampleSuite {

    /**
     * Static so that the test running this suite can look up this session's hub output afterwards.
     */
    static String sessionId;
    private RemoteWebDriver driver;

    @BeforeClass
    public void startDriver() throws Exception {
        driver = AgentRunSupport.newDriver(Map.of("browserName", "chrome", "platformName", "windows", "browserVersion", "120.0"));
        sessionId = driver.getSessionId().toString();
        driver.get("https://example.com/");
    }

    @Test
    public void scanned() {
        driver.get("https://example.com/pricing");
    }

    @Test(groups = "no-a11y")
    public void excluded() {
    }

    @Test
    public void failing() {
        // Throws an AssertionError, so this test's failure type is "AssertionError".
        Assert.fail("checkout button missing");
    }

    @AfterClass
    public void quitDriver() {
        driver.quit();
    }
}
