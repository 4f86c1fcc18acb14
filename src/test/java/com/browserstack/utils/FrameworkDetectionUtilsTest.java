/*
 * Exercises the framework detection pieces directly: the class-annotation scan that picks test
 * runner and engine, version lookup from the class path or a jar, and the block timers. scan calls
 * ClassLoaderCallable with the given class names. A name that can't be loaded is expected to be
 * skipped rather than to fail the scan.
 */
package com.browserstack.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.browserstack.BrowserStackJavaAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import io.cucumber.testng.CucumberOptions;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.remote.RemoteWebDriver;

class FrameworkDetectionUtilsTest {

    @CucumberOptions
    static class CucumberOnTestNG {
        @org.testng.annotations.Test
        public void scenario() {
        }
    }

    static class PlainJupiter {
        @Test
        void test() {
        }
    }

    private static String[] scan(String... classNames) {
        return new FrameworkDetectionUtils.ClassLoaderCallable("none", "none", new ArrayList<>(Arrays.asList(classNames))).call();
    }

    @Test
    void annotationScanFindsRunnerAndEngine() {
        // A class annotated with CucumberOptions that has TestNG test methods reads as the testng
        // runner with the cucumber engine. A Jupiter test class alone gives junit5 with none.
        assertArrayEquals(new String[]{"testng", "cucumber"}, scan(CucumberOnTestNG.class.getName()));
        assertArrayEquals(new String[]{"junit5", "none"}, scan("no.such.Class", PlainJupiter.class.getName()));
    }

    @Test
    void versionsComeFromTheClassPathOrAClassJar() {
        String jar = RemoteWebDriver.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        // These versions are those of the jars this build resolves, so bumping a dependency means
        // updating the expected strings.
        assertEquals("4.53.0", FrameworkDetectionUtils.getFwDependency("selenium", jar));
        assertNull(FrameworkDetectionUtils.getFwDependency("cucumber", jar));
        assertEquals("7.12.0", FrameworkDetectionUtils.getTestngVersion());
        assertTrue(FrameworkDetectionUtils.getAllFWDependencies().containsAll(Arrays.asList("cucumber", "testng", "junit5")));
        assertFalse(FrameworkDetectionUtils.getAllFWDependencies().contains("junit4"));

        // a URL-style entry is found through the slash path, and a match without a version gives ""
        String classPath = String.join(File.pathSeparator, "/repo/classes", "file:/m2/io.cucumber/cucumber-java/7.1.0/cucumber-java-7.1.0.jar");
        // The first pattern uses a backslash separator, which this path can't contain, so the
        // match has to come from the slash pattern.
        assertEquals("7.1.0", BrowserStackJavaAgent.getDependencyJarVersion(classPath, "io.cucumber\\cucumber-java", "io.cucumber/cucumber-java"));
        assertEquals("", BrowserStackJavaAgent.getDependencyJarVersion(classPath, "repo", "repo"));
    }

    @Test
    void blockTimesHoldDurationsOfEndedBlocks() throws InterruptedException {
        FrameworkDetectionUtils.markBlockStart("block");
        Thread.sleep(20);
        FrameworkDetectionUtils.markBlockEnd("block");
        // Ending a block that never started is expected to record nothing. A finished block keeps
        // only its duration under its own name, and its start mark is removed.
        FrameworkDetectionUtils.markBlockEnd("never-started");
        assertTrue(FrameworkDetectionUtils.getSessionTimes().get("block") >= 20);
        assertFalse(FrameworkDetectionUtils.getSessionTimes().containsKey("block-start"));
        assertFalse(FrameworkDetectionUtils.getSessionTimes().containsKey("never-started"));
    }
}
