/*
 * Checks that the ClassPathUtil builder skips null and empty entries, keeps the order parts were
 * added in, and takes only .jar files from a library tree, subdirectories included.
 */
package com.dradelix.oxpecker.jspcompiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassPathUtilTest {
    @Test
    void keepsOrderSkipsEmptyAndTakesOnlyJars(@TempDir Path lib) throws IOException {
        Files.createDirectories(lib.resolve("sub"));
        for (String name: new String[] {"x.jar", "sub/y.jar", "notes.txt"}) {
            Files.createFile(lib.resolve(name));
        }

        // The null and "" entries are there to prove they leave no empty segment; "a" must land
        // just before the jars.
        String cp = new ClassPathUtil().addClassPath(null).addClassPath("").addClassPath("a")
                .addLibJars(lib).build();

        // Each entry is followed by the separator, so the string ends with one; split drops that
        // trailing empty piece.
        assertTrue(cp.endsWith(File.pathSeparator));
        List<String> parts = Arrays.asList(cp.split(File.pathSeparator));
        int n = parts.size();
        assertFalse(parts.contains(""));
        assertEquals("VIRTUAL_FS_FOR_JDK", parts.get(0));
        assertTrue(parts.get(1).startsWith(System.getProperty("java.home")));
        assertEquals("a", parts.get(n - 3));
        // Jar order is not checked, so the last two entries are compared as a set; notes.txt must
        // not appear.
        assertEquals(new HashSet<>(Arrays.asList(lib.resolve("x.jar").toString(), lib.resolve("sub/y.jar").toString())),
                new HashSet<>(parts.subList(n - 2, n)));
    }
}
