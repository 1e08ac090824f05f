/*
 * Builds one DirBundleData on the echo directory and one reached through the symlink_to_echo path,
 * and checks that both expose the same slash-separated relative paths. Further tests read a single
 * file by path and collect the files under a directory prefix. They also compare how a missing
 * file and a missing directory are reported.
 */
package com.wellerix.csd.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.wellerix.csd.CsdTestUtils;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * Tests to check if DirBundleData reads the files exploded properly and exposes
 * them in its accessors.
 */
public class DirBundleDataTest {
  private DirBundleData bundle;
  private DirBundleData sym_bundle;

  @Before
  public void setup() throws Exception {
    bundle = new DirBundleData(CsdTestUtils.ECHO_DIR);
    // The accessors are used only after initialize has run, and that happens here for both
    // bundles.
    bundle.initialize();

    sym_bundle = new DirBundleData(new File(CsdTestUtils.CSD_FILES_PATH, "symlink_to_echo"));
    sym_bundle.initialize();
  }

  @Test
  public void testAllFiles() throws FileNotFoundException {
    // Files within the "expected" directory are left out of the comparison.
    Set<String> expectedFiles = ImmutableSet.of(
        "descriptor/service.sdl",
        "descriptor/service.mdl",
        "scripts/control.sh",
        "scripts/control2.sh",
        "aux/someconfig.json",
        "aux/someconfig.sh",
        "scripts/level2/control3.sh"
    );

    assertEquals(expectedFiles, getFilesIgnoreExpected(bundle));
    assertEquals(expectedFiles, getFilesIgnoreExpected(sym_bundle));
  }

  private Set<String> getFilesIgnoreExpected(DirBundleData bundle) {
    Set<String> files = Sets.newHashSet();
    for (String file : bundle.getData().keySet()) {
      // Entries under expected/ are dropped by prefix, so only the remaining data files are
      // compared.
      if (!file.startsWith("expected/")) {
        files.add(file);
      }
    }

    return files;
  }

  @Test
  public void getDescriptorData() throws Exception {
    String descriptor = bundle.getDataFileAsString("descriptor/service.sdl");
    assertNotNull(descriptor);
  }

  @Test(expected = FileNotFoundException.class)
  public void getDataNotPresent() throws Exception {
    // A missing single file is reported with FileNotFoundException, unlike the missing directory
    // in the last test.
    bundle.getDataFileAsString("foo/bar");
  }

  @Test
  public void testGetDataFilesInsideDir() {
    Map<String, byte[]> actualOutput = bundle.getDataFilesInsideDir("scripts");
    Set<String> expectedFileNames = ImmutableSet.of("scripts/control.sh",
        "scripts/control2.sh", "scripts/level2/control3.sh");
    assertEquals(expectedFileNames, actualOutput.keySet());
    // The prefix yields the same map with or without a trailing slash, and nested entries such as
    // scripts/level2 are included.
    assertEquals(actualOutput, bundle.getDataFilesInsideDir("scripts/"));
  }

  @Test
  public void testGetDataFilesInsideDirPresent() {
    // An unknown directory yields an empty map rather than an exception.
    assertEquals((long) 0, bundle.getDataFilesInsideDir("foo/bar").size());
  }

}
