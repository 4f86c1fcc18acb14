/*
 * Test helper that installs the agent into the running JVM once and, on the first driver request,
 * starts one hub process whose URL later drivers share. A daemon thread copies every later hub
 * output line into a list that tests filter by session id. The agent is installed before any
 * driver is created, so the session-start advice is already in place.
 */
package com.browserstack;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.bytebuddy.agent.ByteBuddyAgent;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Starts the agent once in this JVM, as -javaagent would, and the stand-in hub of stubs/ as a
 * process whose printed lines the tests read.
 */
public class AgentRunSupport {

    /**
     * Ensures premain runs only once, however many test classes ask for a driver.
     */
    private static boolean agentStarted = false;
    private static String hubUrl;
    private static final List<String> hubLines = new ArrayList<>();

    public static synchronized void startAgent() {
        if (!agentStarted) {
            agentStarted = true;
            // ByteBuddyAgent.install attaches to this JVM and returns its Instrumentation, in
            // place of the -javaagent start.
            BrowserStackJavaAgent.premain("", ByteBuddyAgent.install());
        }
    }

    public static synchronized RemoteWebDriver newDriver(Map<String, Object> capabilities) throws Exception {
        startAgent();
        if (hubUrl == null) {
            String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
            String source = Paths.get(System.getProperty("basedir"), "stubs", "WebDriverHub.java").toString();
            // The java launcher runs the hub's single source file directly. Error output is merged
            // so that one reader sees every line.
            Process hub = new ProcessBuilder(java, source, "0").redirectErrorStream(true).start();
            BufferedReader output = new BufferedReader(new InputStreamReader(hub.getInputStream()));
            String line;
            // Lines before the listening line, such as compiler notes, are thrown away. The port
            // is the last word of that line, so "... port 50123" gives a hub URL ending in :50123.
            while (!(line = output.readLine()).startsWith("WebDriver hub listening on port ")) {
                // compiler notes
            }
            hubUrl = "http://localhost:" + line.substring(line.lastIndexOf(' ') + 1);
            Thread reader = new Thread(() -> output.lines().forEach(printed -> {
                synchronized (hubLines) {
                    hubLines.add(printed);
                }
            }));
            reader.setDaemon(true);
            reader.start();
            // The hub process is destroyed when this JVM exits, and the daemon reader never holds
            // the JVM open.
            Runtime.getRuntime().addShutdownHook(new Thread(hub::destroy));
        }
        return new RemoteWebDriver(new URL(hubUrl), new MutableCapabilities(capabilities));
    }

    /**
     * What the hub printed for a session, once its last request has been answered.
     */
    public static List<String> hubOutput(String sessionId) throws InterruptedException {
        // A fixed pause gives the reader thread time to copy the lines for the last request. Only
        // lines starting with "Session " plus the id are kept.
        Thread.sleep(300);
        synchronized (hubLines) {
            return hubLines.stream().filter(line -> line.startsWith("Session " + sessionId)).collect(Collectors.toList());
        }
    }
}
