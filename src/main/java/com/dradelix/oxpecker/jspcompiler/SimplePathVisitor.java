package com.dradelix.oxpecker.jspcompiler;

import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;

/**
 * A path visitor whose callers override only what they need.
 */
public class SimplePathVisitor extends SimpleFileVisitor<Path> {
}
