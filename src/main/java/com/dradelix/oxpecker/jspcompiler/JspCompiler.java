/*
 * Precompiles JSPs for every web application directory found under target/ and src/main/, with
 * both paths resolved against the working directory. Generated Java sources go to src/main/java,
 * and class files there are deleted after each webapp. run builds the classpath once, runs JspC
 * per webapp, counts the failures and throws only after all webapps have been tried.
 */
package com.dradelix.oxpecker.jspcompiler;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.apache.jasper.JspC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JspCompiler {

    private static final Logger log = LoggerFactory.getLogger(JspCompiler.class);

    Path mvnTargetPath = Paths.get("target/");
    Path sourceMainPath = Paths.get("src/main/");
    Path sourceJavaPath = sourceMainPath.resolve("java");

    /**
     * Both roots are scanned, target/ first. A directory counts as a webapp when it has a WEB-INF
     * child. Its subtree is then skipped, so nested directories inside a webapp are never reported
     * as separate webapps.
     */
    List<Path> findWebapps() throws IOException {
        List<Path> webapps = new ArrayList<>();
        for (Path path: new Path[] {mvnTargetPath, sourceMainPath}) {
            Files.walkFileTree(path, new SimplePathVisitor() {
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    if (dir.resolve("WEB-INF").toFile().exists()) {
                        webapps.add(dir);
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        return webapps;
    }


    public void run() throws IOException {
        // Creates the output directory before JspC writes to it and before the class-file sweep
        // walks it.
        sourceJavaPath.toFile().mkdirs();

        List<Path> webapps = findWebapps();
        log.info("found webapps {}", webapps);

        // Entries are ordered target/classes first, then jars under target/, after the JDK entries
        // added by the constructor.
        String cp = new ClassPathUtil()
                .addClassPath(mvnTargetPath.resolve("classes").toString())
                .addLibJars(mvnTargetPath)
                .build();
        log.info("using cp {}", cp);
        List<Path> compiledWebapps = new ArrayList<>();
        for (Path webapp: webapps) {
            try {
                JspC jspc = new JspC();
                jspc.setClassPath(cp);
                jspc.setUriroot(webapp.toString());
                jspc.setOutputDir(sourceJavaPath.toString());
                jspc.setMappedFile(false);
                // Compiling the generated servlets is what needs the classpath. The compiled
                // classes are produced only to be removed by the sweep below.
                jspc.setCompile(true);

                jspc.execute();
                compiledWebapps.add(webapp);
            } catch (Exception ex) {
                // A failing webapp is logged and the remaining webapps still build; the run fails
                // at the end.
                log.error("jsp build error", ex);
            }
            // keep only the generated sources, drop the compiled classes
            Files.walkFileTree(sourceJavaPath, new SimplePathVisitor() {
                // The sweep runs after each webapp, whether or not it failed, and removes every
                // .class file under src/main/java, not only those produced by JspC.
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException {
                    if (file.toString().endsWith(".class")) {
                        log.info("removing {}", file);
                        file.toFile().delete();
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        log.info("compiled webapps {}", compiledWebapps);
        // For example, 3 webapps with 2 successes throws "jsp build failed for 1 webapps".
        if (compiledWebapps.size() < webapps.size()) {
            throw new IOException("jsp build failed for " + (webapps.size() - compiledWebapps.size()) + " webapps");
        }
    }


    /**
     * Must be launched from the project root, because every path is relative.
     */
    public static void main(String[] args) throws Exception {
        new JspCompiler().run();
    }
}
