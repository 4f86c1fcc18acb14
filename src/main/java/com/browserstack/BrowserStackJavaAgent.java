/*
 * Runs before the test code starts and wires the agent into the JVM. It records the detected
 * framework in the shared config, probes for known libraries, appends the Cucumber plugin to
 * cucumber.plugin, and installs a Byte Buddy transformer that adds exit advice to
 * RemoteWebDriver.startSession. That advice stores each started driver under its thread's id,
 * which is how the TestNG listener and the Gauge hooks later find the driver for their thread. The
 * class also offers the class path version lookup the config uses.
 */
package com.browserstack;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.FrameworkDetectionUtils;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.matcher.ElementMatchers;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;

/**
 * The agent's start, loaded with -javaagent into the JVM that runs the tests.
 */
public class BrowserStackJavaAgent {

    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(BrowserStackJavaAgent.class);

    /**
     * The lazy prefix stops at the first hyphen followed by a digit, so
     * junit-jupiter-api-5.10.0.jar yields 5.10.0.
     */
    private static final Pattern JAR_VERSION = Pattern.compile("^.*?-(\\d.*)\\.jar$");

    /**
     * The version in the jar name (artifact-VERSION.jar) of the first class path entry holding
     * path, or failing that slashPath, or "". Example: ".../testng/7.12.0/testng-7.12.0.jar" with
     * path "org/testng/" gives "7.12.0".
     */
    public static String getDependencyJarVersion(String classPath, String path, String slashPath) {
        // path uses platform separators, while slashPath catches entries written with forward
        // slashes, such as the URL-style entries of a Surefire manifest on Windows.
        for (String wanted : new String[]{path, slashPath}) {
            for (String entry : classPath.split(Pattern.quote(File.pathSeparator))) {
                if (entry.contains(wanted)) {
                    // The first matching entry decides. If its file name carries no version, the
                    // result is "" and later entries are never checked.
                    Matcher matcher = JAR_VERSION.matcher(entry.substring(Math.max(entry.lastIndexOf('/'), entry.lastIndexOf('\\')) + 1));
                    return matcher.matches() ? matcher.group(1) : "";
                }
            }
        }
        return "";
    }

    public static void premain(String agentArgs, Instrumentation instrumentation) {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        String framework = FrameworkDetectionUtils.getAutoDetectedFramework(instrumentation);
        // When nothing is detected, getFramework falls back to the settings file, or to "".
        if (framework != null) {
            config.setFramework(framework);
            LOGGER.info("Detected framework: {}", framework);
        }
        // Loads each library's probe class, which records it for retransformClasses.
        for (String fw : Constants.DEPENDENCY_CLASS_MAP.keySet()) {
            String version = FrameworkDetectionUtils.getAutoDetectedDependency(fw);
            if (version != null) {
                LOGGER.info("Found {} version {}", fw, version);
            }
        }
        String cucumberPlugins = System.getProperty("cucumber.plugin");
        String agentPlugin = "com.browserstack.BrowserStackCucumberPlugin";
        // Appending keeps any plugins already listed, so "pretty" becomes
        // "pretty,com.browserstack.BrowserStackCucumberPlugin".
        System.setProperty("cucumber.plugin", UtilityMethods.isNullOrEmpty(cucumberPlugins) ? agentPlugin : cucumberPlugins + "," + agentPlugin);
        // Byte Buddy name matchers take dotted binary names, while the constant holds slashed
        // internal names.
        String[] transformClasses = Arrays.stream(Constants.TRANSFORM_CLASSES_ARRAY).map(name -> name.replace('/', '.')).toArray(String[]::new);
        // disableClassFormatChanges keeps the rewrite within what retransformation allows. The
        // true flag registers the transformer as retransform-capable, so classes loaded before
        // this point can still be rewritten when retransformClasses runs next.
        instrumentation.addTransformer(new AgentBuilder.Default()
                .disableClassFormatChanges()
                .type(ElementMatchers.namedOneOf(transformClasses))
                .transform((builder, type, classLoader, module, domain) -> builder.visit(Advice.to(DriverSessionAdvice.class).on(ElementMatchers.named("startSession"))))
                .makeRaw(), true);
        FrameworkDetectionUtils.retransformClasses(instrumentation);
        LOGGER.debug("Session times: {}", FrameworkDetectionUtils.getSessionTimes());
    }

    /**
     * Inlined at the end of RemoteWebDriver.startSession: the started driver is kept for its thread.
     */
    public static class DriverSessionAdvice {
        /**
         * Exit advice runs only when startSession returns normally, so a failed session start
         * stores nothing.
         */
        @Advice.OnMethodExit
        public static void onSessionStarted(@Advice.This RemoteWebDriver driver) {
            BrowserStackDriverMap.setDriver(driver);
        }
    }
}
