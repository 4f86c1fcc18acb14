/*
 * Starts the agent in-process and checks what its premain leaves behind. It expects the detected
 * framework, RemoteWebDriver among the retransformed classes because it was loaded before the
 * agent, and a ret- timing entry for that class. A driver created afterwards is expected to be
 * registered as the current thread's static Cucumber driver.
 */
package com.browserstack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.FrameworkDetectionUtils;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.openqa.selenium.remote.RemoteWebDriver;

class BrowserStackJavaAgentTest {

    @Test
    void premainStoresFrameworkAndCapturesDriversLoadedBeforeIt() throws Exception {
        AgentRunSupport.startAgent();
        // JUnit 5 test classes, with Cucumber on the class path
        assertEquals("cucumber-junit5", BrowserStackConfig.getInstance().getFramework());
        assertTrue(FrameworkDetectionUtils.getRetransformedClasses().contains(RemoteWebDriver.class));
        assertTrue(FrameworkDetectionUtils.getSessionTimes().containsKey("ret-org.openqa.selenium.remote.RemoteWebDriver"));

        RemoteWebDriver driver = AgentRunSupport.newDriver(Map.of("browserName", "chrome"));
        // getId returns a long, which is narrowed here to the int the lookup takes.
        assertSame(driver, BrowserStackDriverMap.getCucumberStaticDriver((int) Thread.currentThread().getId()));
        driver.quit();
    }
}
