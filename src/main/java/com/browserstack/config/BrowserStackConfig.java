/*
 * Holds this JVM's settings as a map that getInstance loads lazily and every caller shares, plus
 * the framework premain detected and a cached TestNG version. Getters read the map on each call
 * and turn values into strings, so YAML numbers and booleans come back as text. A missing,
 * unreadable or empty file leaves an empty map. Every getter then falls back to null, false, an
 * empty list or "".
 */
package com.browserstack.config;

import com.browserstack.BrowserStackJavaAgent;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.FrameworkDetectionUtils;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.yaml.snakeyaml.Yaml;

/**
 * The settings of this run, read once per JVM from browserstack.yml in the working directory.
 */
public class BrowserStackConfig {

    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(BrowserStackConfig.class);
    private static BrowserStackConfig instance;

    private final Map<String, Object> settings;
    private String detectedFramework;
    private String testNGVersion;
    private boolean testNGVersionRead = false;

    public BrowserStackConfig(Map<String, Object> settings) {
        // An empty YAML document loads as null, and this guard turns it into an empty map.
        this.settings = settings != null ? settings : Collections.emptyMap();
    }

    /**
     * Synchronized so that threads asking at the same moment share one instance and the file is
     * read once.
     */
    public static synchronized BrowserStackConfig getInstance() {
        if (instance == null) {
            Map<String, Object> settings = null;
            File file = new File("browserstack.yml");
            if (file.exists()) {
                try (Reader reader = Files.newBufferedReader(file.toPath())) {
                    // A document whose top level is not a mapping fails the cast on this
                    // assignment. It is then logged like a read error and the defaults stay.
                    settings = new Yaml().load(reader);
                } catch (Exception e) {
                    LOGGER.error("Couldn't read {}: {}", file.getAbsolutePath(), e.toString());
                }
            }
            instance = new BrowserStackConfig(settings);
        }
        return instance;
    }

    private String getString(Map<String, Object> map, String key) {
        Object value = map.get(key);
        // For example, accessibility: true loads as a Boolean and comes back as "true".
        return value != null ? String.valueOf(value) : null;
    }

    public String getUserName() {
        return getString(settings, "userName");
    }

    public String getAccessKey() {
        return getString(settings, "accessKey");
    }

    public boolean isAccessibility() {
        // A missing key gives parseBoolean(null), which is false.
        return Boolean.parseBoolean(getString(settings, "accessibility"));
    }

    public List<String> getIncludeTags() {
        return getAccessibilityTags("includeTags");
    }

    public List<String> getExcludeTags() {
        return getAccessibilityTags("excludeTags");
    }

    private List<String> getAccessibilityTags(String key) {
        List<String> tags = new ArrayList<>();
        Object options = settings.get("accessibilityOptions");
        // Only a list under accessibilityOptions counts; a single string or a missing section
        // gives an empty list. Each element is turned into a string, so 7 becomes "7", and each
        // call builds a new list.
        if (options instanceof Map && ((Map<?, ?>) options).get(key) instanceof List) {
            for (Object tag : (List<?>) ((Map<?, ?>) options).get(key)) {
                tags.add(String.valueOf(tag));
            }
        }
        return tags;
    }

    /**
     * The framework the settings file names, else the detected one, else "".
     */
    public String getFramework() {
        String framework = getString(settings, "framework");
        if (!UtilityMethods.isNullOrEmpty(framework)) {
            return framework;
        }
        return detectedFramework != null ? detectedFramework : "";
    }

    public void setFramework(String framework) {
        this.detectedFramework = framework;
    }

    public boolean isAutoDetectFramework() {
        return UtilityMethods.isNullOrEmpty(getString(settings, "framework"));
    }

    /**
     * The flag caches a null result too, so a missing TestNG is looked up only once.
     */
    public synchronized String getTestNGVersion() {
        if (!testNGVersionRead) {
            testNGVersion = FrameworkDetectionUtils.getTestngVersion();
            testNGVersionRead = true;
        }
        return testNGVersion;
    }

    public String getJunit4Version() {
        // On Unix the first path is "junit/junit/", because the empty last part leaves a trailing
        // separator. On Windows it uses backslashes, and the slash form catches URL-style entries.
        return BrowserStackJavaAgent.getDependencyJarVersion(JavaProperties.getClassPath(), UtilityMethods.getSystemIndependentPath("junit", "junit", ""), "junit/junit/");
    }

    public String getJunit5Version() {
        return BrowserStackJavaAgent.getDependencyJarVersion(JavaProperties.getClassPath(), UtilityMethods.getSystemIndependentPath("org", "junit", "jupiter", "junit-jupiter-api"), "org/junit/jupiter/junit-jupiter-api");
    }
}
