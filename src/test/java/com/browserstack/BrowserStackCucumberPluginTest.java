/*
 * Runs the Cucumber-on-TestNG runner under the agent, with the framework forced to
 * cucumber-testng, and then reads what the hub printed for that runner's session. The test expects
 * one forced start and one end payload for each of the two scenarios of the login feature. Each
 * end payload carries the feature name as its scope and the feature file path, in scenario order.
 */
package com.browserstack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.browserstack.cucumber.CucumberA11yRunner;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class BrowserStackCucumberPluginTest {

    @Test
    void scenariosAreScannedWithFeatureLevelDetails() throws Exception {
        BrowserStackTestNGListenerTest.runTestNG("cucumber-testng", CucumberA11yRunner.class);
        List<String> hub = AgentRunSupport.hubOutput(CucumberA11yRunner.sessionId);

        assertEquals(2, hub.stream().filter(line -> line.contains("A11Y_FORCE_START")).count());
        // Only lines holding a testDetails key count as end payloads, so script lines and other
        // hub output are left out.
        List<String> endArgs = hub.stream().filter(line -> line.contains("\"testDetails\"")).collect(Collectors.toList());
        assertEquals(2, endArgs.size(), String.join("\n", hub));
        for (String args : endArgs) {
            assertTrue(args.contains("\"scopeList\":[\"Login page\"]"), args);
            assertTrue(args.contains("\"filePath\":\"src/test/resources/features/login.feature\""), args);
        }
        assertTrue(endArgs.get(0).contains("\"name\":\"Open the login page\""), endArgs.get(0));
        // The second scenario's name is expected to carry its example row appended.
        assertTrue(endArgs.get(1).contains("\"name\":\"Log in as admin | admin |\""), endArgs.get(1));
    }
}
