package com.browserstack;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BrowserStackJavaAgent {

    private static final Pattern JAR_VERSION = Pattern.compile("^.*?-(\\d.*)\\.jar$");

    /**
     * The version in the jar name (artifact-VERSION.jar) of the first class path entry holding
     * path, or failing that slashPath, or "". Example: ".../testng/7.12.0/testng-7.12.0.jar" with
     * path "org/testng/" gives "7.12.0".
     */
    public static String getDependencyJarVersion(String classPath, String path, String slashPath) {
        for (String wanted : new String[]{path, slashPath}) {
            for (String entry : classPath.split(Pattern.quote(File.pathSeparator))) {
                if (entry.contains(wanted)) {
                    Matcher matcher = JAR_VERSION.matcher(entry.substring(Math.max(entry.lastIndexOf('/'), entry.lastIndexOf('\\')) + 1));
                    return matcher.matches() ? matcher.group(1) : "";
                }
            }
        }
        return "";
    }
}
