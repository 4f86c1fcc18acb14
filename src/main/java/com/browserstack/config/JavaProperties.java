package com.browserstack.config;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;

public class JavaProperties {

    /**
     * This JVM's java.class.path. Under Surefire that is only its booter jar, whose manifest lists
     * the test class path as URLs, so those entries follow it.
     */
    public static String getClassPath() {
        String classPath = System.getProperty("java.class.path", "");
        if (classPath.contains("surefirebooter") && !classPath.contains(File.pathSeparator)) {
            try (JarFile jar = new JarFile(classPath)) {
                String manifestClassPath = jar.getManifest().getMainAttributes().getValue("Class-Path");
                if (manifestClassPath != null) {
                    classPath += File.pathSeparator + String.join(File.pathSeparator, manifestClassPath.trim().split(" +"));
                }
            } catch (Exception e) {
                // the booter jar alone is still a class path
            }
        }
        return classPath;
    }

    /**
     * The arguments this JVM was started with, empty when the platform does not tell.
     */
    public static List<String> getProcessCommandLine() {
        return ProcessHandle.current().info().arguments().map(Arrays::asList).orElse(Collections.emptyList());
    }
}
