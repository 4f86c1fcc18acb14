/*
 * Works out which test runner (TestNG, JUnit 4 or JUnit 5) and which test engine (Cucumber,
 * Serenity, Selenide or JBehave) the running process uses, and looks up framework versions on the
 * classpath. getAutoDetectedFramework first reads the surefire config file or the sun.java.command
 * string to get a runner, an engine and a list of test classes. It then loads those classes on a
 * worker thread to scan their annotations, and fills anything still "none" from the classpath
 * dependency checks. Classes loaded along the way go into a shared static set, which
 * retransformClasses later walks, so detection has to run before retransformation. Phase timings
 * go into a shared static map through paired markBlockStart and markBlockEnd calls.
 */
package com.browserstack.utils;

import com.browserstack.BrowserStackJavaAgent;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.logger.BrowserstackLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.annotation.Annotation;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FrameworkDetectionUtils {

    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(FrameworkDetectionUtils.class);
    /**
     * Cache for getAllFWDependencies, where null means not yet computed. Once assigned it is never
     * reset, even if an exception left the list only partly filled.
     */
    private static ArrayList<String> allFwDependencies = null;
    /**
     * Filled by getAutoDetectedDependency with the marker class it loads, and by
     * getAutoDetectedFramework with every class that first appears while the annotation scan runs.
     * retransformClasses reads this set.
     */
    public static Set<Class<?>> retransformedClasses = new HashSet<Class<?>>();
    /**
     * While a block is open, the key "<block>-start" holds its start time in milliseconds. After
     * markBlockEnd, the key "<block>" holds its duration in milliseconds instead.
     */
    private static HashMap<String, Long> sessionTimes = new HashMap<>();
    /**
     * Read from the environment once, when the class initializes. getAutoDetectedFramework also
     * overwrites it with its computed result, so it acts as the cached answer for later calls.
     */
    private static String detectedFrameworkEnv = System.getenv("BROWSERSTACK_DETECTED_FRAMEWORK");

    /**
     * Loads a Java properties file, and try-with-resources closes the stream. A missing or
     * unreadable file throws IOException to the caller instead of returning an empty Properties.
     */
    private static Properties readProperties(String path) throws IOException {

        Properties properties = new Properties();
        try (FileInputStream fis = new FileInputStream(path)) {
            properties.load(fis);
            return properties;
        }
    }

    /**
     * Returns the map field itself, so callers see later updates and can change its contents.
     */
    public static HashMap<String, Long> getSessionTimes() {
        return sessionTimes;
    }

    /**
     * A second start for the same block, before its end, replaces the earlier timestamp.
     */
    public static void markBlockStart(String block) {
        sessionTimes.put(block + "-start", System.currentTimeMillis());
    }

    /**
     * Example: a start at 1000 ms and an end at 1250 ms removes "block-start" and stores "block" =
     * 250. With no open start this does nothing, which keeps an unmatched or repeated end from
     * unboxing a null Long.
     */
    public static void markBlockEnd(String block) {
        if (!sessionTimes.containsKey(block + "-start")) {
            return;
        }
        long duration = (System.currentTimeMillis() - sessionTimes.get(block + "-start"));
        sessionTimes.remove(block + "-start");
        sessionTimes.put(block, duration);
    }

    public static Set<Class<?>> getRetransformedClasses() {
        return retransformedClasses;
    }

    /**
     * Maps a framework key to a version string. For jar-based frameworks it tries the group id
     * split into separate path segments first, then the dotted group id as a single segment.
     * TestNG and JUnit versions come from BrowserStackConfig, and osPath is ignored for them. An
     * unknown key, an empty result or any exception all give null, never an empty string.
     */
    public static String getFwDependency(String fw, String osPath) {
        String version = null;
        try {
            switch (fw) {
                case "cucumber":
                    // The third argument is the slash-joined form of the same coordinates. If this
                    // lookup returned null, the isEmpty call would throw and the catch below would
                    // turn it into a null result.
                    version = BrowserStackJavaAgent.getDependencyJarVersion(osPath, UtilityMethods.getSystemIndependentPath("io", "cucumber", "cucumber-java"), "io/cucumber/cucumber-java");
                    if (version.isEmpty()) {
                        version = BrowserStackJavaAgent.getDependencyJarVersion(osPath, UtilityMethods.getSystemIndependentPath("io.cucumber", "cucumber-java"), "io.cucumber/cucumber-java");
                    }
                    break;
                case "serenity":
                    version = BrowserStackJavaAgent.getDependencyJarVersion(osPath, UtilityMethods.getSystemIndependentPath("net", "serenity-bdd", "serenity-core"), "net/serenity-bdd/serenity-core");
                    if (version.isEmpty()) {
                        version = BrowserStackJavaAgent.getDependencyJarVersion(osPath, UtilityMethods.getSystemIndependentPath("net.serenity-bdd", "serenity-core"), "net.serenity-bdd/serenity-core");
                    }
                    break;
                case "selenide":
                    version = BrowserStackJavaAgent.getDependencyJarVersion(osPath, UtilityMethods.getSystemIndependentPath("com", "codeborne", "selenide"), "com/codeborne/selenide");
                    if (version.isEmpty()) {
                        version = BrowserStackJavaAgent.getDependencyJarVersion(osPath, UtilityMethods.getSystemIndependentPath("com.codeborne", "selenide"), "com.codeborne/selenide");
                    }
                    break;
                case "jbehave":
                    version = BrowserStackJavaAgent.getDependencyJarVersion(osPath, UtilityMethods.getSystemIndependentPath("org", "jbehave", "jbehave-core"), "org/jbehave/jbehave-core");
                    if (version.isEmpty()) {
                        version = BrowserStackJavaAgent.getDependencyJarVersion(osPath, UtilityMethods.getSystemIndependentPath("org.jbehave", "jbehave-core"), "org.jbehave/jbehave-core");
                    }
                    break;
                case "testng":
                    // These three cases skip the jar search, so the config-derived version is
                    // returned whatever osPath is.
                    version = BrowserStackConfig.getInstance().getTestNGVersion();
                    break;
                case "junit4":
                    version = BrowserStackConfig.getInstance().getJunit4Version();
                    break;
                case "junit5":
                    version = BrowserStackConfig.getInstance().getJunit5Version();
                    break;
                case "selenium":
                    version = BrowserStackJavaAgent.getDependencyJarVersion(osPath, UtilityMethods.getSystemIndependentPath("org", "seleniumhq", "selenium", "selenium-remote-driver"), "org/seleniumhq/selenium/selenium-remote-driver");
                    if (version.isEmpty()) {
                        version = BrowserStackJavaAgent.getDependencyJarVersion(osPath, UtilityMethods.getSystemIndependentPath("org.seleniumhq.selenium", "selenium-remote-driver"), "org.seleniumhq.selenium/selenium-remote-driver");
                    }
                    break;
                case "appium":
                    version = BrowserStackJavaAgent.getDependencyJarVersion(osPath, UtilityMethods.getSystemIndependentPath("io", "appium", "java-client"), "io/appium/java-client");
                    if (version.isEmpty()) {
                        version = BrowserStackJavaAgent.getDependencyJarVersion(osPath, UtilityMethods.getSystemIndependentPath("io.appium", "java-client"), "io.appium/java-client");
                    }
                    break;
                default:
                    break;

            }

            // Folds an empty string into null, so callers only have to test for null.
            if (UtilityMethods.isNullOrEmpty(version)) {
                return null;
            }
        } catch (Exception e) {
            LOGGER.debug("Couldn't get dependency: {}", e.toString());
            return null;
        }

        return version;
    }

    /**
     * Memoized scan of the whole classpath. The list holds cucumber, serenity, selenide and
     * jbehave when their jars give a version, and testng, junit4 and junit5 when the config
     * reports a version. Entries always appear in that order. Selenium and Appium are not
     * included, unlike getFwDependency.
     */
    public static ArrayList<String> getAllFWDependencies() {
        if (allFwDependencies != null) {
            return allFwDependencies;
        }

        // Assigned before scanning, so an exception partway through leaves the entries found so
        // far cached for every later call, with no retry.
        allFwDependencies = new ArrayList<String>();
        try {
            String osPath = JavaProperties.getClassPath();
            String version;
            version = BrowserStackJavaAgent.getDependencyJarVersion(osPath, UtilityMethods.getSystemIndependentPath("io", "cucumber", "cucumber-java"), "io/cucumber/cucumber-java");
            if (version.isEmpty()) {
                version = BrowserStackJavaAgent.getDependencyJarVersion(osPath, UtilityMethods.getSystemIndependentPath("io.cucumber", "cucumber-java"), "io.cucumber/cucumber-java");
            }
            if (!UtilityMethods.isNullOrEmpty(version)) {
                allFwDependencies.add("cucumber");
            }

            version = BrowserStackJavaAgent.getDependencyJarVersion(osPath, UtilityMethods.getSystemIndependentPath("net", "serenity-bdd", "serenity-core"), "net/serenity-bdd/serenity-core");
            if (version.isEmpty()) {
                version = BrowserStackJavaAgent.getDependencyJarVersion(osPath, UtilityMethods.getSystemIndependentPath("net.serenity-bdd", "serenity-core"), "net.serenity-bdd/serenity-core");
            }
            if (!UtilityMethods.isNullOrEmpty(version)) {
                allFwDependencies.add("serenity");
            }

            version = BrowserStackJavaAgent.getDependencyJarVersion(osPath, UtilityMethods.getSystemIndependentPath("com", "codeborne", "selenide"), "com/codeborne/selenide");
            if (version.isEmpty()) {
                version = BrowserStackJavaAgent.getDependencyJarVersion(osPath, UtilityMethods.getSystemIndependentPath("com.codeborne", "selenide"), "com.codeborne/selenide");
            }
            if (!UtilityMethods.isNullOrEmpty(version)) {
                allFwDependencies.add("selenide");
            }

            version = BrowserStackJavaAgent.getDependencyJarVersion(osPath, UtilityMethods.getSystemIndependentPath("org", "jbehave", "jbehave-core"), "org/jbehave/jbehave-core");
            if (version.isEmpty()) {
                version = BrowserStackJavaAgent.getDependencyJarVersion(osPath, UtilityMethods.getSystemIndependentPath("org.jbehave", "jbehave-core"), "org.jbehave/jbehave-core");
            }
            if (!UtilityMethods.isNullOrEmpty(version)) {
                allFwDependencies.add("jbehave");
            }

            // The remaining three checks use config versions, not the classpath string read above.
            version = BrowserStackConfig.getInstance().getTestNGVersion();
            if (!UtilityMethods.isNullOrEmpty(version)) {
                allFwDependencies.add("testng");
            }

            version = BrowserStackConfig.getInstance().getJunit4Version();
            if (!UtilityMethods.isNullOrEmpty(version)) {
                allFwDependencies.add("junit4");
            }

            version = BrowserStackConfig.getInstance().getJunit5Version();
            if (!UtilityMethods.isNullOrEmpty(version)) {
                allFwDependencies.add("junit5");
            }
        } catch (Exception e) {
            LOGGER.debug("Couldn't get dependencies: {}", e.toString());
        }
        return allFwDependencies;
    }

    /**
     * Looks up the TestNG version on the classpath. Any Throwable is logged at error level and the
     * method returns null.
     */
    public static  String getTestngVersion() {
        String version = null;
        try {
            String osPath = JavaProperties.getClassPath();
            String fileSeparator = System.getProperty("file.separator");
            // Forward slashes are used when the classpath contains "surefirebooter" or the
            // separator property is unset. Otherwise the platform separator is used, for example
            // "org\testng\" on Windows.
            if (fileSeparator == null || osPath.contains("surefirebooter")) {
                version = BrowserStackJavaAgent.getDependencyJarVersion(osPath, "org/testng/", "org/testng/");
            } else {
                version = BrowserStackJavaAgent.getDependencyJarVersion(osPath, "org" + fileSeparator + "testng" + fileSeparator, "org/testng/");
            }
            if (version.isEmpty()) {
                // Fallback with the dotted group id between empty segments, for layouts where
                // "org.testng" is a single directory name.
                version = BrowserStackJavaAgent.getDependencyJarVersion(osPath, UtilityMethods.getSystemIndependentPath("", "org.testng", ""), "org/testng/");
            }
        } catch (Throwable e) {
            LOGGER.error(String.format("Framework Detection failed - %s", e));
        }
        return version;
    }

    /**
     * Returns a version only when auto-detection is on and fw has an entry in
     * DEPENDENCY_CLASS_MAP. It loads that marker class and searches only the code-source location
     * of the class, its jar or class directory, instead of the whole classpath.
     */
    public static String getAutoDetectedDependency(String fw) {
        if (!BrowserStackConfig.getInstance().isAutoDetectFramework()) {
            return null;
        }
        if (!Constants.DEPENDENCY_CLASS_MAP.containsKey(fw)) {
            return null;
        }

        Class<?> clazz = null;
        try {
            try {
                // Class.forName initializes the class. Any failure, LinkageError included, is
                // swallowed, leaves clazz null and so returns null.
                clazz = Class.forName(Constants.DEPENDENCY_CLASS_MAP.get(fw));
            }  catch (Throwable e) {
                // only to catch errors here
            }
            if (clazz == null) {
                return null;
            }

            // Recorded before the version lookup, so the class is queued for retransformation even
            // if no version is found.
            retransformedClasses.add(clazz);

            // A null code source or location throws here, and the outer catch turns that into a
            // null result.
            String path = clazz.getProtectionDomain().getCodeSource().getLocation().getPath();
            // The location is a URL path, so escapes such as "%20" must be decoded before it is
            // matched against file paths. A "+" stands for itself there, not for a space.
            String decodedPath = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8.toString());
            return getFwDependency(fw, decodedPath);
        } catch (Throwable e) {
            LOGGER.debug("Couldn't detect " + fw + " " + e);
        }
        return null;

    }

    /**
     * Returns null when auto-detection is off. Otherwise it returns a framework string such as
     * "cucumber-testng", "junit5", "serenity" or "java" when nothing is found. The returned value
     * is stored in detectedFrameworkEnv, so the next call takes the early return below.
     */
    public static String getAutoDetectedFramework(Instrumentation instrumentation) {
        if (!BrowserStackConfig.getInstance().isAutoDetectFramework()) {
            return null;
        }

        // A value from the environment, or a result stored by an earlier call, skips detection
        // entirely.
        if (!UtilityMethods.isNullOrEmpty(detectedFrameworkEnv)) {
            return detectedFrameworkEnv;
        }

        // "none" is the not-yet-found sentinel, and every check compares it case-insensitively.
        String runner = "none";
        String engine = "none";
        ArrayList<String> classNames = new ArrayList<>();

        try {
            String configPath = null, targetPath = null;
            // The last matching argument wins for each path. The pattern matches names such as
            // "surefire12_34tmp" or "surefire-5tmp", but not "surefire_5tmp", because digits must
            // follow the optional hyphen.
            for (String cmd : JavaProperties.getProcessCommandLine()) {
                Pattern pattern;
                Matcher matcher;
                pattern = Pattern.compile(".*surefire[-]?[0-9]+(?:_?[0-9]+)?tmp$");
                matcher = pattern.matcher(cmd);
                if (matcher.find()) {
                    LOGGER.debug("Found the configuration path is : " + cmd);
                    configPath = cmd;
                } else if (cmd.endsWith(String.join(File.separator, "target", "surefire"))) {
                    LOGGER.debug("Found the target path is : " + cmd);
                    targetPath = cmd;
                }
            }

            if (configPath != null) {
                // A config name that does not exist as given is resolved inside the target
                // directory, if one was seen.
                if (!new File(configPath).exists() && targetPath != null) {
                    configPath = Paths.get(targetPath, configPath).toString();
                }

                // Reads tc.0, tc.1 and so on until the first missing index. With tc.0, tc.1 and
                // tc.3 present, only the first two are read.
                if (new File(configPath).exists()) {
                    Properties properties = readProperties(configPath);
                    int i = 0;
                    while (properties.getProperty("tc." + i) != null) {
                        classNames.add(properties.getProperty("tc." + i));
                        i++;
                    }
                } else {
                    LOGGER.debug("Coudln't find config path {}", configPath);
                    // Returns straight away, skipping the dependency fallback and the "java"
                    // default, and leaving detectedFrameworkEnv unset.
                    return "none";
                }
            } else {
                try {
                    // Without a surefire config, the launcher is recognised from the
                    // sun.java.command string. The checks run in order as lowercase substring
                    // tests, so the first match decides.
                    String javaCommand = System.getProperty("sun.java.command");
                    LOGGER.info("Java command - " + javaCommand);

                    if (javaCommand != null) {
                        // Example: "... JUnitStarter -junit4 com.a.FooTest,testBar" sets runner
                        // junit4 and adds "com.a.FooTest", the last space-separated token up to
                        // its first comma.
                        if (javaCommand.toLowerCase().contains("junitstarter")) {
                            if (javaCommand.toLowerCase().contains("junit4")) {
                                runner = "junit4";
                            } else if (javaCommand.toLowerCase().contains("junit5")) {
                                runner = "junit5";
                            }
                            String[] arr = javaCommand.split(" ");
                            classNames.add(arr[arr.length - 1].split(",")[0]);
                        } else if (javaCommand.toLowerCase().contains("testngstarter")) {
                            runner = "testng";
                        } else if (javaCommand.toLowerCase().contains("cucumber.core.cli")) {
                            engine = "cucumber";
                        } else if (javaCommand.toLowerCase().contains("remotetestng")) {
                            runner = "testng";
                            String[] arr = javaCommand.split(" ");
                            // The last token is taken to be the suite XML path, so a path
                            // containing spaces would be split apart.
                            String xmlFilePath = arr[arr.length - 1];
                            LOGGER.debug("testng suite xml path {}", xmlFilePath);

                            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                            // With this feature the parser rejects any DOCTYPE, which is why one
                            // on the second line is blanked below. A DOCTYPE anywhere else makes
                            // parse throw, and the catch at the end of this block handles it.
                            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

                            DocumentBuilder builder = factory.newDocumentBuilder();
                            // Decoded with the platform default charset, since no charset is
                            // given.
                            String data = new String(Files.readAllBytes(Paths.get(xmlFilePath)));
                            String[] lines = data.split("\n");
                            // blank out the DOCTYPE on the second line of the suite file before parsing
                            if (lines.length > 1 && lines[1].trim().startsWith("<!DOCTYPE")) {
                                lines[1] = "";
                            }

                            String xmlContent = String.join("\n", lines);
                            Document document = builder.parse(new InputSource(new StringReader(xmlContent)));

                            // Collects every <class> element at any depth. An element without a
                            // name attribute adds an empty string, which then fails to load in the
                            // scan.
                            NodeList classNodes = document.getElementsByTagName("class");
                            for (int i = 0; i < classNodes.getLength(); i++) {
                                Element classElement = (Element) classNodes.item(i);
                                String className = classElement.getAttribute("name");
                                classNames.add(className);
                            }

                        } else if (javaCommand.toLowerCase().contains("junit.runner.remotetestrunner")) {
                            if (javaCommand.toLowerCase().contains("junit4testloader")) {
                                runner = "junit4";
                            } else if (javaCommand.toLowerCase().contains("junit5testloader")) {
                                runner = "junit5";
                            }

                            // Example: "... -classNames a.B,c.D" adds "a.B" and "c.D". The index
                            // check keeps a trailing "-classNames" with no value from going out of
                            // bounds.
                            List<String> args = Arrays.asList(javaCommand.split(" "));
                            int classNamesIdx = args.indexOf("-classNames");
                            if (classNamesIdx != -1 && classNamesIdx+1 < args.size()) {
                                String clsString = args.get(classNamesIdx+1);
                                for (String cls: clsString.trim().split(",")) {
                                    classNames.add(cls.trim());
                                }
                            }
                        } else if (javaCommand.toLowerCase().contains("cucumber.api.cli")) {
                            engine = "cucumber";
                        }
                    }
                } catch (Exception e) {
                    // Whatever runner, engine and class names were set before the error are kept,
                    // and detection continues.
                    LOGGER.debug("Error while parsing java.command: {}", e.toString());
                }
            }

            LOGGER.debug("Test classes detected: {}", String.join(", " , classNames));

            // The annotation scan loads classes on a separate thread so the wait can be capped at
            // 5 seconds. shutdown only stops new submissions, and a timed-out task is not
            // cancelled.
            ClassLoaderCallable frameworkDetector = new ClassLoaderCallable(runner, engine, classNames);
            ExecutorService executor = Executors.newCachedThreadPool();
            Future<String[]> future = executor.submit(frameworkDetector);
            executor.shutdown();

            // Fallback if the wait fails: the values from command-line parsing.
            String[] results = new String[]{runner, engine};
            Map<String, Boolean> initialClasses = new HashMap<>();
            markBlockStart("parseLoadClass");

            // Snapshot of loaded class names. Any class whose name first shows up after the wait
            // was loaded during detection and is queued for retransformation. Because the
            // comparison is by name, a same-named class from another loader counts as already
            // loaded.
            for (Class<?> cls: instrumentation.getAllLoadedClasses()) {
                initialClasses.put(cls.getName(), true);
            }

            try {
                // A timeout, an interruption or an exception thrown inside the worker all leave
                // results at its default.
                results = future.get(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                LOGGER.debug("Time out after 5s: {}", e.toString());
            }

            for (Class<?> cls: instrumentation.getAllLoadedClasses()) {
                if (!initialClasses.containsKey(cls.getName())) {
                    retransformedClasses.add(cls);
                }
            }
            markBlockEnd("parseLoadClass");

            runner = results[0];
            engine = results[1];
            LOGGER.debug("Runner: {}, Engine: {}", runner, engine);
        } catch (Exception e) {
            LOGGER.debug("Couldn't detect framework with error: " + e.toString());
        }

        // Fills only the fields still "none", using classpath dependencies. The runner is chosen
        // in the order junit5, junit4, testng, and the engine in the order serenity, selenide,
        // jbehave, cucumber. For example, with both JUnit versions present the runner becomes
        // junit5.
        if (engine.equalsIgnoreCase("none") || runner.equalsIgnoreCase("none")) {
            markBlockStart("parseDependencies");
            ArrayList<String> fwDependencies = getAllFWDependencies();
            if (runner.equalsIgnoreCase("none")) {
                if (fwDependencies.contains("junit5")) {
                    runner = "junit5";
                }
                else if (fwDependencies.contains("junit4")) {
                    runner = "junit4";
                }
                else if (fwDependencies.contains("testng")) {
                    runner = "testng";
                }
            }

            if (engine.equalsIgnoreCase("none")) {
                if (fwDependencies.contains("serenity")) {
                    engine = "serenity";
                }
                else if (fwDependencies.contains("selenide")) {
                    engine = "selenide";
                }
                else if (fwDependencies.contains("jbehave")) {
                    engine = "jbehave";
                }
                else if (fwDependencies.contains("cucumber")) {
                    engine = "cucumber";
                }
            }
            markBlockEnd("parseDependencies");
            
            LOGGER.debug("Runner: {}, Engine: {} from dependencies", runner, engine);
        }
        // Serenity is returned on its own, without the runner, and is not stored in
        // detectedFrameworkEnv.
        if (engine.equalsIgnoreCase("serenity")) {
            return "serenity";
        }

        // Engine and runner give "cucumber-testng". Runner alone gives "junit5", engine alone
        // gives "selenide", and neither stays "none" until the default below.
        String fw = "none";
        if (!runner.equalsIgnoreCase("none")) {
            fw = runner;
            if (!engine.equalsIgnoreCase("none")) {
                fw = engine + "-" + fw;
            }
        }
        else if (!engine.equalsIgnoreCase("none")) {
            fw = engine;
        }

        LOGGER.debug("Detected final framework as: {}", fw);

        if (fw.equalsIgnoreCase("none")) {
            fw = "java";
        }

        // Cached here, so later calls return this value without detecting again.
        detectedFrameworkEnv = fw;
        return fw;

    }

    /**
     * Does nothing unless auto-detection is on. Each collected class whose internal name, with
     * dots replaced by slashes (for example "org/testng/TestNG"), is listed in
     * TRANSFORM_CLASSES_ARRAY and is modifiable is retransformed through the instrumentation. Each
     * one is timed under "ret-<class name>".
     */
    public static void retransformClasses(Instrumentation instrumentation) {
        if (!BrowserStackConfig.getInstance().isAutoDetectFramework()) {
            return;
        }
        markBlockStart("retransformClasses");
        for (Class<?> cls: FrameworkDetectionUtils.getRetransformedClasses()) {
            try {
                if (Arrays.asList(Constants.TRANSFORM_CLASSES_ARRAY).contains(cls.getName().replace(".", "/")) && instrumentation.isModifiableClass(cls)) {
                    markBlockStart("ret-" + cls.getName());
                    instrumentation.retransformClasses(cls);
                    markBlockEnd("ret-" + cls.getName());
                }
            } catch (Exception e) {
                // A failure for one class is logged and the loop moves on to the next.
                LOGGER.debug("Couldn't retransform " + cls.getName() + " " + e);
            }
        }
        markBlockEnd("retransformClasses");

    }

    /**
     * Runs the annotation scan for getAutoDetectedFramework. It starts from the runner and engine
     * found on the command line, changes only its own fields and returns them as {runner, engine}.
     */
    static class ClassLoaderCallable implements Callable<String[]> {
        private String runner;
        private String engine;
        private ArrayList<String> classNames;

        public ClassLoaderCallable(String runner, String engine, ArrayList<String> classNames) {
            this.runner = runner;
            this.engine = engine;
            this.classNames = classNames;
        }

        private String[] findFrameworks() {
            for (String className: this.classNames) {
                try {
                    Class<?> cls = Class.forName(className);
                    for (Annotation ann: cls.getAnnotations()) {
                        if (this.runner.equalsIgnoreCase("none")) {
                            String name = ann.annotationType().toString();
                            // Order matters: "junit.jupiter" and "junit.platform" must be tested
                            // before the plain "junit" check, or JUnit 5 would be reported as
                            // junit4.
                            if (name.contains("testng")) {
                                this.runner = "testng";
                            }
                            else if (name.contains("junit.jupiter") || name.contains("junit.platform")) {
                                this.runner = "junit5";
                            }
                            else if (name.contains("junit")) {
                                this.runner = "junit4";
                            }
                        }
    
                        if (this.engine.equalsIgnoreCase("none")) {
                            String name = ann.annotationType().toString();
                            if (name.contains("cucumber")) {
                                this.engine = "cucumber";
                            }
                            else {
                                name = name.toLowerCase();
                                // For RunWith and IncludeEngines the engine comes from the
                                // annotation's values, and serenity is checked before cucumber.
                                if (name.contains("org.junit.runner.runwith") || name.contains("org.junit.platform.suite.api.includeengines")) {
                                    if (ann.toString().toLowerCase().contains("serenity")) {
                                        this.engine = "serenity";
                                    } else if (ann.toString().toLowerCase().contains("cucumber")) {
                                        this.engine = "cucumber";
                                    }
                                }
                            }
                        }
    
                        if (!this.runner.equalsIgnoreCase("none") && !this.engine.equalsIgnoreCase("none")) {
                            // Leaves only the class-annotation loop, so the method scan below
                            // still runs for this class.
                            break;
                        }
                    }
    
                    for (Method method : cls.getDeclaredMethods()){
                        for (Annotation ann: method.getAnnotations()) {
                            if (this.runner.equalsIgnoreCase("none")) {
                                String name = ann.annotationType().toString();
                                if (name.contains("testng")) {
                                    this.runner = "testng";
                                }
                                else if (name.contains("junit.jupiter") || name.contains("junit.platform")) {
                                    this.runner = "junit5";
                                }
                                else if (name.contains("junit")) {
                                    this.runner = "junit4";
                                }
                            }
        
                            if (this.engine.equalsIgnoreCase("none")) {
                                String name = ann.annotationType().toString();
                                if (name.contains("cucumber")) {
                                    this.engine = "cucumber";
                                }
                                else {
                                    name = name.toLowerCase();
                                    if (name.contains("org.junit.runner.runwith") || name.contains("org.junit.platform.suite.api.includeengines")) {
                                        if (ann.toString().toLowerCase().contains("serenity")) {
                                            this.engine = "serenity";
                                        } else if (ann.toString().toLowerCase().contains("cucumber")) {
                                            this.engine = "cucumber";
                                        }
                                    }
                                }
                            }
        
                            if (!this.runner.equalsIgnoreCase("none") && !this.engine.equalsIgnoreCase("none")) {
                                // Leaves only this method's annotation loop, so the remaining
                                // methods are still iterated.
                                break;
                            }
                        }
                    }
    
                    // Stops loading further classes once both values are known.
                    if (!this.runner.equalsIgnoreCase("none") && !this.engine.equalsIgnoreCase("none")) {
                        break;
                    }
                }
                catch (ClassNotFoundException e) {
                    LOGGER.debug("Couldn't find the class: {}", e.toString()); 
                    e.printStackTrace();
                }
            }

            // With no class names, the constructor's runner and engine come back unchanged.
            return new String[]{this.runner, this.engine};
        }

        @Override
        public String[] call() {
            return findFrameworks();
        }
        
    }
}
