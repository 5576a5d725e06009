/*
 * Collects classpath entries in insertion order: the literal "VIRTUAL_FS_FOR_JDK" first, then
 * every .jar found under the running JVM's home directory, then whatever callers add through the
 * fluent methods. build joins the collected entries into one string with the platform path
 * separator.
 */
package com.dradelix.oxpecker.jspcompiler;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

public class ClassPathUtil {
    List<String> classPaths = new ArrayList<>();

    public ClassPathUtil() {
        classPaths.add("VIRTUAL_FS_FOR_JDK");

        // Walks the whole java.home tree recursively, so each new instance scans the runtime's
        // directories once.
        addLibJars(Paths.get(System.getProperty("java.home")));
    }
    public ClassPathUtil addClassPath(String cp) {
        classPaths.add(cp);
        return this;
    }

    public ClassPathUtil addLibJars(Path path) {
        try {
            Files.walkFileTree(path, new SimplePathVisitor() {
                public FileVisitResult visitFile(Path file, BasicFileAttributes attr)
                        throws IOException {
                    // The test is a case-sensitive suffix match on the full path string.
                    if (file.toString().endsWith(".jar")) {
                        classPaths.add(file.toString());
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ex) {
            // Any I/O error from the walk is rethrown unchecked, so the fluent chain needs no try
            // block.
            throw new RuntimeException(ex);
        }
        return this;
    }

    public String build() {
        StringBuilder classpath = new StringBuilder();
        for (String s: classPaths) {
            // Null and empty entries are dropped rather than producing an empty classpath element.
            if (s != null && !s.isEmpty()) {
                // Every kept entry is followed by a separator, so the result ends with one; for
                // example, entries "a", "" and "b" on Unix give "a:b:".
                classpath.append(s).append(File.pathSeparator);
            }
        }
        return classpath.toString();
    }
}
