package com.browserstack.utils;

import java.io.File;

import org.json.simple.JSONObject;

/**
 * One Cucumber scenario and the state of its accessibility scan.
 */
public class CucumberContainer {
    private final String featureName;
    private final String featureFile;
    private final String scenarioName;
    private final String exampleRow;
    private boolean a11yScanStarted = false;
    private boolean a11yScanCompleted = false;

    /**
     * exampleRow is the outline row as written in the feature file, null for a plain scenario.
     */
    public CucumberContainer(String featureName, String featureFile, String scenarioName, String exampleRow) {
        this.featureName = featureName;
        this.featureFile = featureFile;
        this.scenarioName = scenarioName;
        this.exampleRow = exampleRow;
    }

    public void startA11yScan() {
        a11yScanStarted = true;
    }

    public boolean isA11yScanStarted() {
        return a11yScanStarted;
    }

    public void completeA11yScan() {
        a11yScanCompleted = true;
    }

    public boolean isA11yScanCompleted() {
        return a11yScanCompleted;
    }

    public String getFeatureName() {
        return featureName;
    }

    /**
     * "Login as <user>" run for the row "| admin | secret |" gives
     * "Login as <user> | admin | secret |".
     */
    public String getNameWithExamples() {
        return exampleRow == null ? scenarioName : scenarioName + " " + exampleRow.trim();
    }

    /**
     * file_name is the feature file relative to gitPath, or as it is when it lies outside.
     */
    public JSONObject getFeatureFile(String gitPath) {
        JSONObject fileJson = new JSONObject();
        String fileName = featureFile;
        if (gitPath != null && featureFile.startsWith(gitPath + File.separator)) {
            fileName = featureFile.substring(gitPath.length() + 1);
        }
        fileJson.put("file_name", fileName);
        return fileJson;
    }
}
