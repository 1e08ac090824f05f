package com.wellerix.enterprise;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Temporary files and directories, readable by their owner only: they often
 * hold keys and passwords.
 */
public class TempFileUtils {
  private static final Logger LOG = LoggerFactory.getLogger(TempFileUtils.class);

  private TempFileUtils() {
  }

  public static Path createTempDir(String prefix) throws IOException {
    return Files.createTempDirectory(prefix,
        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
  }

  public static Path createTempFile(String prefix) throws IOException {
    return Files.createTempFile(prefix, null,
        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
  }

  /** A new temporary file holding the text (UTF-8). */
  public static Path writeTempFile(String prefix, String content) throws IOException {
    Path file = createTempFile(prefix);
    Files.write(file, content.getBytes(Charsets.UTF_8));
    return file;
  }

  /** Deletes the file if there is one; a failure is only logged. */
  public static void deleteFileAndSwallowException(Path file) {
    if (file == null) {
      return;
    }
    try {
      Files.deleteIfExists(file);
    } catch (IOException e) {
      LOG.warn("Could not delete temporary file " + file, e);
    }
  }

  /** Deletes the directory and all in it; a failure is only logged. */
  public static void deleteDirAndSwallowException(Path dir) {
    if (dir == null || !Files.exists(dir)) {
      return;
    }
    try {
      Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
            throws IOException {
          Files.delete(file);
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
          Files.delete(d);
          return FileVisitResult.CONTINUE;
        }
      });
    } catch (IOException e) {
      LOG.warn("Could not delete temporary directory " + dir, e);
    }
  }
}
