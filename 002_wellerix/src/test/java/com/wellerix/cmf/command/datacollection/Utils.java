package com.wellerix.cmf.command.datacollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Utils class for the test suite.
 */
public class Utils {

  static final String RESOURCE_DIR = "fixtures/";

  /**
   * Read fixture at the path.
   */
  public static String readFixtureAtPath(File relativePath) throws IOException {
    return FileUtils.readFileToString(
        FileUtils.toFile(
            Utils.class.getResource(RESOURCE_DIR + relativePath)));
  }

  /**
   * Read a file under the archive directory.
   */
  public static String readFileInArchive(File archiveDir, File fileInArchive) throws IOException {
    return FileUtils.readFileToString(new File(archiveDir, fileInArchive.getPath()));
  }

  /**
   * Check whether directory structures of expected and actual are equal.
   */
  public static void assertDirsEqual(File expectedDir, File actualDir, final File rootDir) {
    // listFiles() returns null for a path that is not a directory, so both arguments must be
    // existing directories.
    List<File> expectedFiles = Lists.newArrayList(expectedDir.listFiles());
    List<File> actualFiles = Lists.newArrayList(actualDir.listFiles());

    // Sorting both lists lets files be paired by index below once the path sets match.
    Collections.sort(expectedFiles);
    Collections.sort(actualFiles);

    // Verify that both sides have the same number of files
    assertEquals(expectedFiles.size(), actualFiles.size());

    // Transform temporary rendered paths into normalized paths
    // for their relative path under each archive.
    Function<File, String> normalizePaths = new Function<File, String>() {
      // Cuts each path down to the part starting at the last occurrence of rootDir's path, so the
      // two trees compare under different parents. E.g. with rootDir "stacks", "/tmp/a/stacks/x"
      // becomes "stacks/x". The path must contain rootDir's path, or substring gets -1 and throws.
      @Override
      public String apply(File file) {
        String denormalizedPath = file.getPath();
        return denormalizedPath.substring(denormalizedPath.lastIndexOf(rootDir.getPath()));
      }
    };

    Set<String> expectedPaths =
        Sets.newHashSet(Collections2.transform(expectedFiles, normalizePaths));
    Set<String> actualPaths =
        Sets.newHashSet(Collections2.transform(actualFiles, normalizePaths));

    // Verify all files & directories are present in both sides
    assertEquals(expectedPaths, actualPaths);

    // The pairing by index is only sound because the sizes and normalized path sets were asserted
    // equal above.
    int index = 0;
    for (File currExpectedFile : expectedFiles) {
      File currActualFile = actualFiles.get(index);
      // Check that the file should both be directories or both be files
      assertTrue(
          (currExpectedFile.isFile() && currActualFile.isFile())
              || (currExpectedFile.isDirectory() && currActualFile.isDirectory()));
      // Recursively check subdirectories
      if (currExpectedFile.isDirectory()) {
        // Recurses with the same rootDir so nested paths normalize the same way; file contents are
        // not compared, only structure.
        Utils.assertDirsEqual(currExpectedFile, currActualFile, rootDir);
      }
      index++;
    }
  }

}
