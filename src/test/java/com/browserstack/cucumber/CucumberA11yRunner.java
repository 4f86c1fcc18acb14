/*
 * Cucumber-on-TestNG runner for the login feature. It opens one hub-backed driver on a login page
 * before the scenarios run and quits it after them. The session id is published in a static field
 * so the test can read the hub output for that session.
 */
package com.browserstack.cucumber;

import com.browserstack.AgentRunSupport;

import java.util.Map;

import io.cucumber.testng.AbstractTestNGCucumberTests;
import io.cucumber.testng.CucumberOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;

/**
 * A user's Cucumber-on-TestNG runner, run by BrowserStackCucumberPluginTest.
 */
@CucumberOptions(features = "resources/features/login.feature", glue = "com.browserstack.cucumber")
public class CucumberA11yRunner extends AbstractTestNGCucumberTests {

    /**
     * Static so that the test, which never holds the runner instance, can read it.
     */
    public static String sessionId;
    private RemoteWebDriver driver;

    @BeforeClass
    public void startDriver() throws Exception {
        driver = AgentRunSupport.newDriver(Map.of("browserName", "chrome", "platformName", "windows", "browserVersion", "120.0"));
        sessionId = driver.getSessionId().toString();
        driver.get("https://example.com/login");
    }

    @AfterClass
    public void quitDriver() {
        driver.quit();
    }
}
