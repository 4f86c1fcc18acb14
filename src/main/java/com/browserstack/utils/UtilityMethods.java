package com.browserstack.utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.stream.Stream;

public class UtilityMethods {

    /**
     * The absolute path of the first file under dir whose path ends in relativePath + ".java",
     * compared by whole path segments, or null.
     */
    public static String findFileMatcher(String dir, String relativePath) {
        Path wanted = Paths.get(relativePath + ".java");
        try (Stream<Path> files = Files.walk(Paths.get(dir))) {
            Optional<Path> match = files.filter(p -> p.endsWith(wanted) && Files.isRegularFile(p)).findFirst();
            return match.map(p -> p.toAbsolutePath().toString()).orElse(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * dir or its nearest parent that holds .git, or null.
     */
    public static String findGitConfigPath(String dir) {
        for (Path path = Paths.get(dir).toAbsolutePath(); path != null; path = path.getParent()) {
            if (Files.exists(path.resolve(".git"))) {
                return path.toString();
            }
        }
        return null;
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static String getSystemIndependentPath(String... parts) {
        return String.join(File.separator, parts);
    }

    public static Boolean castNullToBoolean(Boolean value) {
        return value != null && value;
    }
}
