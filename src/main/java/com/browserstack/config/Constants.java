/*
 * Fixed tables the agent reads at start. One maps each library name to a class that proves the
 * library is present, probed in insertion order. The other lists the classes whose session start
 * receives the agent's advice.
 */
package com.browserstack.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class Constants {

    /**
     * Framework name, as getFwDependency knows it, to a class that its jar holds.
     */
    public static final Map<String, String> DEPENDENCY_CLASS_MAP = new LinkedHashMap<>();

    static {
        DEPENDENCY_CLASS_MAP.put("cucumber", "io.cucumber.java.en.Given");
        DEPENDENCY_CLASS_MAP.put("serenity", "net.serenitybdd.core.Serenity");
        DEPENDENCY_CLASS_MAP.put("selenide", "com.codeborne.selenide.Selenide");
        DEPENDENCY_CLASS_MAP.put("jbehave", "org.jbehave.core.embedder.Embedder");
        DEPENDENCY_CLASS_MAP.put("testng", "org.testng.TestNG");
        DEPENDENCY_CLASS_MAP.put("junit4", "org.junit.runner.JUnitCore");
        DEPENDENCY_CLASS_MAP.put("junit5", "org.junit.jupiter.api.Test");
        DEPENDENCY_CLASS_MAP.put("selenium", "org.openqa.selenium.remote.RemoteWebDriver");
        DEPENDENCY_CLASS_MAP.put("appium", "io.appium.java_client.AppiumDriver");
    }

    /**
     * Internal names of the classes the agent's transformer rewrites.
     */
    public static final String[] TRANSFORM_CLASSES_ARRAY = new String[]{"org/openqa/selenium/remote/RemoteWebDriver"};
}
