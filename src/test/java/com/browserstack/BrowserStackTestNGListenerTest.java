/*
 * Runs sample TestNG classes with the agent and checks two outputs: the scripts the hub printed
 * for the suite's session and the events the agent logged to standard error. runTestNG is shared
 * with the Cucumber plugin test. It swaps in the requested framework and a capturing System.err
 * for the run, restores both afterwards, and echoes the captured log. events parses each logged
 * event line into JSON keyed by test or hook name, so assertions can pick out one test's start or
 * finish payload.
 */
package com.browserstack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.browserstack.config.BrowserStackConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.testng.TestNG;

class BrowserStackTestNGListenerTest {

    /**
     * Runs the classes under TestNG with the agent, for the given framework, and gives what the
     * agent logged.
     */
    static String runTestNG(String framework, Class<?>... classes) {
        AgentRunSupport.startAgent();
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        String detected = config.getFramework();
        // The framework is set after startAgent so it overrides what detection found. The finally
        // block puts the detected value back, so later tests see the real one.
        config.setFramework(framework);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush makes each print reach the buffer as it happens.
        System.setErr(new PrintStream(log, true));
        try {
            TestNG testng = new TestNG();
            // Without default listeners TestNG writes no report files.
            testng.setUseDefaultListeners(false);
            testng.setTestClasses(classes);
            testng.run();
        } finally {
            System.setErr(err);
            config.setFramework(detected);
        }
        // The captured log is replayed on the real stderr once it is restored, so the run's output
        // stays visible.
        err.print(log);
        return log.toString();
    }

    /**
     * Payloads of one event, by the name of the test or hook.
     */
    private static Map<String, JSONObject> events(String log, String eventName) throws Exception {
        Map<String, JSONObject> events = new HashMap<>();
        for (String line : log.split("\\R")) {
            // A match looks like "... - TestRunStarted {json}". Adding the name length plus 4
            // skips " - ", the name and the following space. For TestRunStarted, 14 characters,
            // the JSON starts 18 characters after at.
            int at = line.indexOf(" - " + eventName + " ");
            if (at >= 0) {
                JSONObject event = (JSONObject) new JSONParser().parse(line.substring(at + eventName.length() + 4));
                // A later event with the same name replaces an earlier one.
                events.put((String) event.get("name"), event);
            }
        }
        return events;
    }

    @Test
    void testNGRunScansTestsAndLogsTheirEvents() throws Exception {
        String log = runTestNG("testng", A11ySampleSuite.class);
        List<String> hub = AgentRunSupport.hubOutput(A11ySampleSuite.sessionId);

        // excluded, failing and scanned run in that order
        String scripts = String.join("\n", hub);
        assertEquals(1, scripts.split("A11Y_FORCE_STOP", -1).length - 1);
        assertEquals(2, scripts.split("A11Y_FORCE_START", -1).length - 1);
        assertTrue(scripts.indexOf("A11Y_FORCE_STOP") < scripts.indexOf("A11Y_FORCE_START"));
        // The second-to-last hub line is taken as the scanned test's end arguments, so the order
        // of printed lines matters here.
        String endArgs = hub.get(hub.size() - 2);
        assertTrue(endArgs.contains("\"name\":\"scanned\""), endArgs);
        assertTrue(endArgs.contains("\"scopeList\":[\"com.browserstack.A11ySampleSuite\"]"), endArgs);
        assertTrue(endArgs.contains("\"filePath\":\"test/java/com/browserstack/A11ySampleSuite.java\""), endArgs);
        assertTrue(endArgs.contains("\"os_name\":\"windows\""), endArgs);

        Map<String, JSONObject> started = events(log, "TestRunStarted");
        Map<String, JSONObject> finished = events(log, "TestRunFinished");
        assertEquals("pending", started.get("scanned").get("result"));
        assertEquals(started.get("scanned").get("uuid"), finished.get("scanned").get("uuid"));
        assertEquals("passed", finished.get("scanned").get("result"));
        assertEquals(List.of("no-a11y"), finished.get("excluded").get("tags"));
        assertEquals("java/com/browserstack/A11ySampleSuite.java", finished.get("scanned").get("file_name"));
        assertEquals("src/test/java/com/browserstack/A11ySampleSuite.java", finished.get("scanned").get("vc_filepath"));
        assertEquals(A11ySampleSuite.sessionId, ((JSONObject) finished.get("scanned").get("integrations")).get("session_id"));

        JSONObject failure = finished.get("failing");
        assertEquals("failed", failure.get("result"));
        assertEquals("AssertionError", failure.get("failure_type"));
        // failure is a list whose first entry holds a backtrace list; the first item of that list
        // is expected to carry the assertion message.
        String backtrace = ((List<?>) ((JSONObject) ((List<?>) failure.get("failure")).get(0)).get("backtrace")).get(0).toString();
        assertTrue(backtrace.contains("checkout button missing"), backtrace);

        assertEquals("hook", events(log, "HookRunStarted").get("startDriver").get("type"));
        assertEquals("passed", events(log, "HookRunFinished").get("quitDriver").get("result"));
    }
}
