package com.wellerix.cmf;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * File helpers beside those of commons-io.
 */
public final class FileUtils2 {
  private FileUtils2() {
  }

  /**
   * The total size in bytes of the regular files below the directory. Unlike commons-io, files
   * that vanish while the directory is walked (e.g. a live index merging) are skipped, not an
   * error.
   */
  public static long sizeOfDirectory(File directory) {
    final long[] size = {0L};
    try {
      Files.walkFileTree(directory.toPath(), new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
          if (attrs.isRegularFile()) {
            size[0] += attrs.size();
          }
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) {
          return FileVisitResult.CONTINUE;
        }
      });
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return size[0];
  }
}
