/*
 * Runs JspCompiler end to end on a throwaway project tree in a temp directory, with its target and
 * source paths pointed there by compiler(). run() captures everything written to System.err, plus
 * the message of any IOException, as the log the tests search. The tests cover generated servlet
 * sources for nested JSPs, removal of .class files from the Java source tree, one broken webapp
 * not stopping the rest, and the order in which webapps under target and src/main are found.
 */
package com.dradelix.oxpecker.jspcompiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JspCompilerTest {
    @TempDir
    Path root;

    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes("UTF-8"));
    }

    JspCompiler compiler() {
        JspCompiler compiler = new JspCompiler();
        // The fields are set directly so the compiler reads and writes only inside the temp
        // directory.
        compiler.mvnTargetPath = root.resolve("target");
        compiler.sourceMainPath = root.resolve("src/main");
        compiler.sourceJavaPath = compiler.sourceMainPath.resolve("java");
        return compiler;
    }

    /** Runs the compiler on the sample project and returns what it logged. */
    String run() throws IOException {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Autoflush pushes each write into the buffer at once, so the log is complete even when
        // run throws part way.
        System.setErr(new PrintStream(log, true));
        try {
            compiler().run();
        } catch (IOException ex) {
            // A thrown failure is appended to the log, so tests assert on its text instead of
            // erroring out.
            log.write(ex.getMessage().getBytes("UTF-8"));
        } finally {
            // Restored in finally so later tests write to the real stderr again.
            System.setErr(err);
        }
        return log.toString();
    }

    @Test
    void writesSourcesAndRemovesClasses() throws IOException {
        Path greeter = root.resolve("Greeter.java");
        write(greeter, "package demo; public class Greeter { public static String hi() { return \"hi\"; } }");
        // Greeter is compiled into target/classes so that the import in index.jsp can resolve when
        // the JSP is compiled.
        ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", root.resolve("target/classes").toString(), greeter.toString());
        write(root.resolve("src/main/webapp/WEB-INF/web.xml"), "<web-app/>");
        write(root.resolve("src/main/webapp/index.jsp"), "<%@ page import=\"demo.Greeter\" %><%= Greeter.hi() %>");
        write(root.resolve("src/main/webapp/admin/list.jsp"), "<%= 1 + 1 %>");

        String log = run();

        Path jsp = root.resolve("src/main/java/org/apache/jsp");
        // The compiled index_jsp.class must be logged as removed and, as the walk below checks, no
        // .class file may remain under src/main/java.
        assertTrue(log.contains("removing " + jsp.resolve("index_jsp.class")), log);
        assertTrue(Files.exists(jsp.resolve("index_jsp.java")));
        assertTrue(Files.exists(jsp.resolve("admin/list_jsp.java")));
        try (Stream<Path> files = Files.walk(root.resolve("src/main/java"))) {
            assertFalse(files.anyMatch(p -> p.toString().endsWith(".class")));
        }
    }

    @Test
    void brokenWebappDoesNotStopTheOthers() throws IOException {
        // This webapp sits under target and holds a JSP with a type error, so its build must fail.
        write(root.resolve("target/broken/WEB-INF/web.xml"), "<web-app/>");
        write(root.resolve("target/broken/bad.jsp"), "<% int x = \"no\"; %>");
        write(root.resolve("src/main/webapp/WEB-INF/web.xml"), "<web-app/>");
        write(root.resolve("src/main/webapp/good.jsp"), "<%= 1 + 1 %>");

        String log = run();
        assertTrue(log.contains("jsp build error"), log);
        // Only the src/main webapp is reported as compiled; the broken one is counted in the
        // summary rather than thrown.
        assertTrue(log.contains("compiled webapps [" + root.resolve("src/main/webapp") + "]"), log);
        assertTrue(log.contains("jsp build failed for 1 webapps"), log);
        assertTrue(Files.exists(root.resolve("src/main/java/org/apache/jsp/good_jsp.java")));
    }

    @Test
    void findsWebappsUnderBothRootsButNotNested() throws IOException {
        // inner lies inside an already found webapp, so it must not be listed, and the webapp
        // under target must come before the one under src/main.
        Files.createDirectories(root.resolve("target/app/WEB-INF"));
        Files.createDirectories(root.resolve("target/app/inner/WEB-INF"));
        Files.createDirectories(root.resolve("src/main/webapp/WEB-INF"));

        assertEquals(Arrays.asList(root.resolve("target/app"), root.resolve("src/main/webapp")),
                compiler().findWebapps());
    }
}
