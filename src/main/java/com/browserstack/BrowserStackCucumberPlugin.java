/*
 * Records each feature file's text as Cucumber reads it. When a scenario starts, it derives from
 * that text the feature name, the outline example row and a file path, stores them in a
 * thread-local container, and starts the accessibility scan. The source text must arrive before a
 * test case from that file starts. Otherwise the lookup falls back to empty text, and the feature
 * name and example row both stay null.
 */
package com.browserstack;

import com.browserstack.utils.AccessibilitySeleniumUtilityMethods;
import com.browserstack.utils.CucumberContainer;
import com.browserstack.utils.CurrentCucumberDataMap;

import io.cucumber.plugin.ConcurrentEventListener;
import io.cucumber.plugin.event.EventPublisher;
import io.cucumber.plugin.event.TestCase;
import io.cucumber.plugin.event.TestCaseStarted;
import io.cucumber.plugin.event.TestSourceRead;

import java.net.URI;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Added to cucumber.plugin by the agent: starts the scan of each scenario on the thread that runs
 * it. The scan ends through the TestNG listener.
 */
public class BrowserStackCucumberPlugin implements ConcurrentEventListener {

    /**
     * Keyed by feature URI, and concurrent because test cases can start on several threads at
     * once.
     */
    private final Map<URI, String> featureSources = new ConcurrentHashMap<>();

    @Override
    public void setEventPublisher(EventPublisher publisher) {
        publisher.registerHandlerFor(TestSourceRead.class, event -> featureSources.put(event.getUri(), event.getSource()));
        publisher.registerHandlerFor(TestCaseStarted.class, this::onTestCaseStarted);
    }

    private void onTestCaseStarted(TestCaseStarted event) {
        TestCase testCase = event.getTestCase();
        URI uri = testCase.getUri();
        // \R splits on any line break, so a CRLF file gives the same line indexes as an LF one.
        String[] lines = featureSources.getOrDefault(uri, "").split("\\R");
        String featureName = null;
        for (String line : lines) {
            if (line.trim().startsWith("Feature:")) {
                featureName = line.trim().substring("Feature:".length()).trim();
                break;
            }
        }
        // An outline row's test case stands at its row of the examples table.
        int lineIndex = testCase.getLocation().getLine() - 1;
        String sourceLine = lineIndex < lines.length ? lines[lineIndex].trim() : "";
        String exampleRow = sourceLine.startsWith("|") ? sourceLine : null;
        String featureFile = "file".equals(uri.getScheme()) ? Paths.get(uri).toString() : uri.toString();

        CucumberContainer container = new CucumberContainer(featureName, featureFile, testCase.getName(), exampleRow);
        // Set before the scan starts so that code later running on this thread finds this
        // scenario.
        CurrentCucumberDataMap.currentCucumberTestData.set(container);
        AccessibilitySeleniumUtilityMethods.startA11yScanForCucumber(container);
    }
}
