/*
 * A plain TestNG class that drives one remote browser session and never refers to the agent. The
 * session opens once before the class's tests, each test navigates it, and it is quit after them.
 * The hub address comes from the hub.url system property, or a local default when that property is
 * unset.
 */
package example;

import java.net.URL;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class ExampleTest {

    /**
     * Shared by every test method, so startDriver must run before any test uses it.
     */
    private RemoteWebDriver driver;

    @BeforeClass
    public void startDriver() throws Exception {
        MutableCapabilities capabilities = new MutableCapabilities();
        capabilities.setCapability("browserName", "chrome");
        capabilities.setCapability("platformName", "windows");
        capabilities.setCapability("browserVersion", "120.0");
        driver = new RemoteWebDriver(new URL(System.getProperty("hub.url", "http://localhost:4444")), capabilities);
        driver.get("https://example.com/");
    }

    @Test
    public void opensPricing() {
        driver.get("https://example.com/pricing");
    }

    @Test(groups = "no-a11y")
    public void opensStatus() {
        driver.get("https://example.com/status");
    }

    @AfterClass
    public void quitDriver() {
        driver.quit();
    }
}
