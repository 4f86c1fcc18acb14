/*
 * Starts and ends accessibility scans in a remote browser session by running async JavaScript that
 * dispatches custom window events, for TestNG results, Cucumber scenarios and Gauge data maps. On
 * start, the session config, driver compatibility (desktop Chrome above version 94, read through
 * fetchPlatformDetails) and the per-test scan decision lead startScanning to dispatch either a
 * force-start or a force-stop event. On end, the state recorded at start is checked before
 * finishScanning sends the test details and platform and, when results are saved, waits for the
 * page's reply. That state is the "accessibilityScanStarted" result attribute, the Cucumber
 * container flags, or the per-thread Gauge map. A start call must therefore precede the end call
 * for the same test on the same thread.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.testng.ITestResult;

public class AccessibilitySeleniumUtilityMethods {

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(AccessibilitySeleniumUtilityMethods.class);
    private static final Logger stdoutLogger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
    private static String fileSeparator = File.separator;
    /**
     * Maps thread id to scenario name to "started". Entries are written by
     * persistGaugeScanningInfo and read by the Gauge end handler. Each inner map is a plain
     * HashMap that is touched only from its own thread.
     */
    private static Map<Long,HashMap<String,String>> scanStatusByThread = new ConcurrentHashMap<>();

    /**
     * Logs the reason as a warning whenever the driver is rejected.
     */
    public static Boolean isDriverCompatibleForAccessibility(RemoteWebDriver driver){
        return isDriverCompatibleForAccessibility(driver, true);
    }

    /**
     * Checks run in order: OS, absence of a device name, browser, then major version. For example
     * "Windows" upper-cases to "WINDOWS" and passes, while any deviceName capability fails,
     * because String.valueOf(null) is "null". Version "95.0.4638.69" parses to 95 and passes, and
     * "94.0" fails. A missing version turns into "null", which makes parseInt throw, so the catch
     * returns false.
     */
    public static Boolean isDriverCompatibleForAccessibility(RemoteWebDriver driver, Boolean logAsWarning){
        try{
            List<String> compatibleOS = Arrays.asList("OS X", "WINDOWS");
            List<String> compatibleBrowsers = Arrays.asList("chrome");
            JSONObject platformDetails = fetchPlatformDetails(driver);
            if (!compatibleOS.contains(String.valueOf(platformDetails.get("os_name")).toUpperCase()) || !String.valueOf(driver.getCapabilities().getCapability("deviceName")).equals("null")) {
                if (logAsWarning) stdoutLogger.warn("Accessibility Automation will run only on Desktop browsers.");
                return false;
            }
            if (!compatibleBrowsers.contains(String.valueOf(platformDetails.get("browser_name")))) {
                if (logAsWarning) stdoutLogger.warn("Accessibility Automation will run only on Chrome browsers.");
                return false;
            }
            String browserVersion = String.valueOf(platformDetails.get("browser_version"));
            Integer browserVersionInt = Integer.parseInt(browserVersion.split(Pattern.quote("."))[0]);
            if (browserVersionInt  <= 94) {
                if (logAsWarning) stdoutLogger.warn("Accessibility Automation will run only on Chrome browser version greater than 94.");
                return false;
            }
        }catch (Throwable e){
            return false;
        }

        return true;
    }

    /**
     * Produces os_name, os_version, browser_name and browser_version. On an exception the error is
     * only logged at debug level, and whatever was filled in so far is returned.
     */
    public static JSONObject fetchPlatformDetails(RemoteWebDriver driver) {
        JSONObject platformDetails = new JSONObject();
        try {
            Capabilities cap = driver.getCapabilities();
            String osName = String.valueOf(cap.getCapability("platformName"));
            if (osName.equals("null")) {
            } else if (osName.equalsIgnoreCase("MAC") || osName.equalsIgnoreCase("mac os x")) {
                osName = "OS X";
            } else if (osName.equals("LINUX")) {
                Object desiredCap = cap.getCapability("desired");
                if (desiredCap != null) {
                    Map desiredCapMap = new ObjectMapper().convertValue(desiredCap, Map.class);
                    String platformName = String.valueOf(desiredCapMap.get("platformName"));
                    if(!platformName.equals("null")){
                        osName = platformName;
                    }
                }
            }
            // On OS X with a device name set, the device name replaces the OS name
            if (osName.equals("OS X") && !String.valueOf(cap.getCapability("deviceName")).equals("null") && (osName = String.valueOf(cap.getCapability("deviceName"))).contains("iPhone")) {
                osName = "iOS";
            }
            platformDetails.put("os_name",osName);
            platformDetails.put("os_version",cap.getCapability("platformVersion"));
            platformDetails.put("browser_name",String.valueOf(cap.getBrowserName()));
            platformDetails.put("browser_version",cap.getCapability("browserVersion"));
        } catch (Throwable e) {
            logger.debug(String.format("Exception in fetching platform details for the Accessibility session with error: %s", e.toString()));
        }
        return platformDetails;
    }

    /**
     * Ends the scan for a TestNG result or the current Cucumber scenario. For Cucumber it returns
     * early once the scan is completed, so a second call does not finish twice, and it falls back
     * to the result stored at start. The Cucumber started flag takes precedence over the result
     * attribute.
     */
    public static void onAccessibilityScanEnd(BrowserStackConfig config, ITestResult result, RemoteWebDriver driver) {
        if(config!=null && AccessibilityUtilityMethods.isAccessibilityAutomationSession(config)){
            try{

                CucumberContainer cucumberTestData = CurrentCucumberDataMap.currentCucumberTestData.get();
                if(cucumberTestData != null){
                    if(cucumberTestData.isA11yScanCompleted()){
                        return;
                    }
                    if(result == null){
                        result = CurrentCucumberDataMap.a11yCucumberBeforeTests.get();
                    }
                }
                if(result == null && cucumberTestData == null){
                    return;
                }

                Boolean a11yScanStarted = UtilityMethods.castNullToBoolean((Boolean) result.getAttribute("accessibilityScanStarted"));
                if(cucumberTestData != null){
                    a11yScanStarted = cucumberTestData.isA11yScanStarted();
                }
                if(!a11yScanStarted){
                    return;
                }

                Boolean isDriverAvailable = driver != null && driver.getSessionId() != null;
                // The compatibility check logs its own warning, so an unsupported browser ends
                // here without an error.
                if(isDriverAvailable && isDriverCompatibleForAccessibility(driver) == false){
                    return;
                }

                Boolean shouldScan = AccessibilityUtilityMethods.shouldScanTestForAccessibility(config, result);

                // A missing driver is only an error when the test should have been scanned. The
                // exception is caught below and logged.
                if(isDriverAvailable == false){
                    if(shouldScan == false){
                        return;
                    }
                    throw new RuntimeException("Driver is not available.");
                }

                if(shouldScan){
                    stdoutLogger.info("Automate test case execution has ended. Processing for accessibility testing is underway.");
                }
                ArrayList<String> scopeList = new ArrayList<String>(Arrays.asList(result.getTestClass().getName()));
                // The test file is found from the outer class name, and then the parent of the
                // working directory is stripped. With a working directory of "/ws/proj" and a file
                // at "/ws/proj/src/T.java", the path becomes "proj/src/T.java".
                String testAbsolutePath = UtilityMethods.findFileMatcher(Paths.get(".").toAbsolutePath().normalize().toString(), result.getMethod().getTestClass().getName().split("\\$")[0].replace(".", fileSeparator));
                String newPath = testAbsolutePath.replace(Paths.get("../").toAbsolutePath().normalize().toString(), "").substring(1);
                // Runs even when shouldScan is false, so the page still receives the end event,
                // with saveResults false.
                finishScanning(shouldScan, driver, result.getMethod().getMethodName(), newPath, scopeList, cucumberTestData);
            }catch (Throwable e){
                stdoutLogger.error(String.format("Accessibility results could not be processed for the test case. Error: %s", e.toString()));
            }

        }
    }

    /**
     * Gauge variant: it finishes only when this thread recorded the scenario as started, and
     * results are always saved.
     */
    public static void onAccessibilityScanEnd(RemoteWebDriver driver, HashMap<String, Object> finalGaugeData){
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        try {
                if (config == null || !AccessibilityUtilityMethods.isAccessibilityAutomationSession(config)) return;
                Long threadId = Thread.currentThread().getId();
                HashMap<String, String> gaugeScanningInfo = scanStatusByThread.get(threadId);
                if(gaugeScanningInfo == null) return;
                String scenarioName = (String) finalGaugeData.get("scenarioName");
                if (scenarioName == null) return;
                Boolean shouldScan = AccessibilityUtilityMethods.shouldScanTestForAccessibility(config, finalGaugeData);
                String scanStatus = gaugeScanningInfo.get(scenarioName);
                Boolean isDriverAvailable;
                if (scanStatus != null && scanStatus == "started") {
                    isDriverAvailable = driver != null && driver.getSessionId() != null && isDriverCompatibleForAccessibility(driver);
                    if (isDriverAvailable && shouldScan) {
                        String filePath = (String) finalGaugeData.get("filePath");
                        ArrayList<String> scopeList = new ArrayList<String>(Arrays.asList((String) finalGaugeData.get("specName"), scenarioName));
                        Boolean shouldCollectAccessibilityResults = true;
                        finishScanning(shouldCollectAccessibilityResults, driver, scenarioName, filePath, scopeList, null);
                    }
                }
            } catch (Exception e) {
                logger.error(String.format(" Unable to stop test - %s", e.toString()));
            }

    }

    /**
     * Starts the scan and returns true only when the force-start event was dispatched. Under
     * Cucumber, a call with a result only stores that result for later and returns false. The scan
     * itself then starts through startA11yScanForCucumber, whose all-null call picks up the stored
     * result and the driver kept for this thread. getFramework must not return null here.
     */
    public static Boolean onAccessibilityScanStart(ITestResult result, RemoteWebDriver driver, BrowserStackConfig config){

        if (config == null) {
            config = BrowserStackConfig.getInstance();
        }
        Boolean scanStarted = false;
        if(config!=null && config.getFramework().contains("cucumber") && result != null){
            CurrentCucumberDataMap.a11yCucumberBeforeTests.set(result);
            return scanStarted;
        } else if(config!=null && config.getFramework().contains("cucumber")){
            if(result == null){
                result = CurrentCucumberDataMap.a11yCucumberBeforeTests.get();
            }
            if(driver == null){
                driver = BrowserStackDriverMap.getCucumberStaticDriver((int) Thread.currentThread().getId());
            }
        }
        try{
            if(result != null && config != null && AccessibilityUtilityMethods.isAccessibilityAutomationSession(config)) {
                // Set to true before the driver check so that end handling still runs when no live
                // driver exists yet. When a driver is present, it is overwritten with the per-test
                // scan decision.
                result.setAttribute("accessibilityScanStarted", true);
                HashMap<String, Boolean> startStatus;
                if(driver != null && driver.getSessionId() != null){
                    Boolean isDriverCompatible = isDriverCompatibleForAccessibility(driver);
                    Boolean shouldScanTest = AccessibilityUtilityMethods.shouldScanTestForAccessibility(config, result);
                    startStatus = startScanning(scanStarted, isDriverCompatible, shouldScanTest, driver);
                    Boolean shouldScanTestStatus = startStatus.get("shouldScan");
                    scanStarted = startStatus.get("scanStarted");
                    result.setAttribute("accessibilityScanStarted", shouldScanTestStatus);
                }
            }
        }
        catch (Throwable e){
            stdoutLogger.error(String.format("Exception in starting accessibility automation scan for this test case. Error: %s", e.toString()));
        }
        return scanStarted;
    }

    /**
     * shouldScan starts as true, so the scenario is recorded as started unless the scan decision
     * for a live driver says no. This happens even outside an accessibility session, where the end
     * handler then returns at its session check.
     */
    public static void onAccessibilityScanStart(RemoteWebDriver driver, HashMap<String, Object> testData){
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        HashMap<String, Boolean> startStatus;
        Boolean scanStarted = false;
        Boolean shouldScan = true;
        try {

            if (config != null && AccessibilityUtilityMethods.isAccessibilityAutomationSession(config)) {
                if (driver != null && driver.getSessionId() != null) {
                    Boolean isDriverCompatible = isDriverCompatibleForAccessibility(driver);
                    Boolean shouldScanTest = AccessibilityUtilityMethods.shouldScanTestForAccessibility(config, testData);
                    startStatus = startScanning(scanStarted, isDriverCompatible, shouldScanTest, driver);
                    shouldScan = startStatus.get("shouldScan");
                    scanStarted = startStatus.get("scanStarted");
                }
            }
            persistGaugeScanningInfo(testData, shouldScan);
        }catch (Exception e){
            stdoutLogger.error(String.format("Exception in starting accessibility automation scan for this test case. Error: %s", e.toString()));
        }
    }

    /**
     * No script runs unless the driver is compatible and its current URL is valid. The returned
     * "shouldScan" always echoes the input, and "scanStarted" changes only when the start script
     * was dispatched.
     */
    public static HashMap<String, Boolean> startScanning(Boolean scanStarted, Boolean isDriverCompatible, Boolean shouldScanTest, RemoteWebDriver driver){
        HashMap<String, Boolean> statusMap = new HashMap<>();
        String url = "";
        if(isDriverCompatible) {
            url =  driver.getCurrentUrl();
            if(AccessibilityUtilityMethods.isValidURL(url)) {
                if(shouldScanTest){
                    stdoutLogger.info("Setup for Accessibility testing has started. Automate test case execution will begin momentarily.");
                    // The callback fires only after the page answers with A11Y_TAP_STARTED, so
                    // executeAsyncScript blocks the test until the scanner is ready, or until the
                    // script timeout.
                    String functionToExecute = "const callback = arguments[arguments.length - 1]; const fn = () => { window.addEventListener('A11Y_TAP_STARTED', fn2); const e = new CustomEvent('A11Y_FORCE_START'); window.dispatchEvent(e); }; const fn2 = () => { window.removeEventListener('A11Y_TAP_STARTED', fn2); callback(); }; fn();";
                    driver.executeAsyncScript(functionToExecute);
                    scanStarted = true;
                }else{
                    String functionToExecute = "const callback = arguments[arguments.length - 1]; const e = new CustomEvent('A11Y_FORCE_STOP'); window.dispatchEvent(e); callback();";
                    driver.executeAsyncScript(functionToExecute);
                }
            }
        }

        statusMap.put("shouldScan", shouldScanTest);
        statusMap.put("scanStarted", scanStarted);
        return statusMap;
    }

    /**
     * Builds the argument object for A11Y_TEST_END. The test run id is the third element of the
     * accessibility auth data. For Cucumber, the scan is marked completed first, and the name,
     * file path and scope are replaced with the scenario name with examples, the feature file and
     * the feature name.
     */
    public static void finishScanning(Boolean shouldCollectAccessibilityResults,  RemoteWebDriver driver, String testName, String filePath, ArrayList<String> scopeList, CucumberContainer cucumberTestData){
        try{
            JSONObject testEndArgs = new JSONObject();
            testEndArgs.put("saveResults", shouldCollectAccessibilityResults);
            HashMap<String, Object> testDetails = new HashMap<>();
            testDetails.put("name", testName);
            testDetails.put("testRunId", AccessibilityUtilityMethods.getAccessibilityAuthData().get(2));
            testDetails.put("filePath", filePath);
            testDetails.put("scopeList", scopeList);
            testEndArgs.put("testDetails", testDetails);
            if(cucumberTestData != null){
                cucumberTestData.completeA11yScan();
                JSONObject fileJson = cucumberTestData.getFeatureFile(UtilityMethods.findGitConfigPath(Paths.get(".").toAbsolutePath().normalize().toString()));
                testDetails.put("name", cucumberTestData.getNameWithExamples());
                testDetails.put("testRunId", AccessibilityUtilityMethods.getAccessibilityAuthData().get(2));
                testDetails.put("filePath", fileJson.get("file_name"));
                testDetails.put("scopeList", new ArrayList<String>(Arrays.asList(cucumberTestData.getFeatureName())));
                testEndArgs.put("testDetails", testDetails);
            }
            testEndArgs.put("platform", fetchPlatformDetails(driver));
            // When saveResults is true, the listener is registered before the event is dispatched,
            // and the callback waits for the A11Y_TAP_TRANSPORTER reply. Otherwise the callback
            // fires right after the dispatch.
            String functionToExecute = "const callback = arguments[arguments.length - 1];" +
                    "this.res = null;" +
                    "if (arguments[0].saveResults) {window.addEventListener('A11Y_TAP_TRANSPORTER', (event) => {window.tapTransporterData = event.detail;this.res = window.tapTransporterData;callback(this.res);});}" +
                    "const e = new CustomEvent('A11Y_TEST_END', {detail: arguments[0]});window.dispatchEvent(e);if (arguments[0].saveResults !== true ) {callback();}";
            driver.executeAsyncScript(functionToExecute, testEndArgs);

            if(shouldCollectAccessibilityResults){
                stdoutLogger.info("Accessibility testing for this test case has ended.");
            }
        }catch (Exception e){
            logger.error(String.format("Unable to mark test finish for accessibility - %s", e.toString()));
        }
    }

    /**
     * Creates the thread's map on first use. A repeated scenario name on the same thread simply
     * stays "started".
     */
    public static void persistGaugeScanningInfo(HashMap<String, Object> testData, boolean shouldScan){
        if(!shouldScan) {
            return;
        }
        try{
            String scenarioName = (String) testData.get("scenarioName");
            Long threadId = Thread.currentThread().getId();
            if(scanStatusByThread.containsKey(threadId)){
                HashMap<String, String> gaugeScanningStatus = scanStatusByThread.get(threadId);
                gaugeScanningStatus.put(scenarioName, "started");
            } else {
                HashMap<String, String> gaugeScanningStatus = new HashMap<>();
                gaugeScanningStatus.put(scenarioName, "started");
                scanStatusByThread.put(threadId, gaugeScanningStatus);
            }
        }catch(Exception e){
            logger.error(String.format("Unable to persist scanning start information - %s", e.toString()));
        }
    }

    /**
     * Marks the container as started only when the force-start event was actually dispatched,
     * which the end handler later checks before finishing.
     */
    public static void startA11yScanForCucumber(CucumberContainer cucumberTestData) {
        if(onAccessibilityScanStart(null, null, null)){
            cucumberTestData.startA11yScan();
        }
    }

}
