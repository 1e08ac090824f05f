/*
 * Loads the echo jar into a JarBundleData, initializing it in setup, and checks its entry names,
 * single-file reads and directory-prefix lookups. It also covers the error cases for a missing
 * file, a missing directory and an unreadable jar path.
 */
package com.wellerix.csd.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.wellerix.csd.CsdTestUtils;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * Tests to check if JarBundleData reads a jar file properly and exposes it in
 * its accessors.
 */
public class JarBundleDataTest {
  private JarBundleData bundle;

  @Before
  public void setup() throws Exception {
    bundle = new JarBundleData(CsdTestUtils.ECHO_JAR);
    bundle.initialize();
  }

  @Test
  public void testAllFiles() throws FileNotFoundException {
    // Unlike the directory bundle, the jar's entries include META-INF/MANIFEST.MF, and the set
    // must match exactly.
    assertEquals(
        ImmutableSet.of(
            "descriptor/service.sdl",
            "scripts/control.sh",
            "scripts/control2.sh",
            "scripts/level2/control3.sh",
            "META-INF/MANIFEST.MF"
        ),
        bundle.getData().keySet());
  }

  @Test(expected = RuntimeException.class)
  public void badJarTest() {
    File root = new File("sdss.jar");
    // Only the constructor runs here, so the expected RuntimeException has to come from
    // construction itself, before any initialize call, for a path relative to the working
    // directory.
    bundle = new JarBundleData(root);
  }
  @Test
  public void getDescriptorData() throws Exception {
    String descriptor = bundle.getDataFileAsString("descriptor/service.sdl");
    assertNotNull(descriptor);
  }

  @Test(expected = FileNotFoundException.class)
  public void getDataNotPresent() throws Exception {
    bundle.getDataFileAsString("foo/bar");
  }

  @Test
  public void testGetDataFilesInsideDir() {
    Map<String, byte[]> actualOutput = bundle.getDataFilesInsideDir("scripts");
    Set<String> expectedFileNames = ImmutableSet.of("scripts/control.sh",
        "scripts/control2.sh", "scripts/level2/control3.sh");
    assertEquals(expectedFileNames, actualOutput.keySet());
    // Passing scripts and scripts/ must give equal maps, nested level2 entries included.
    assertEquals(actualOutput, bundle.getDataFilesInsideDir("scripts/"));
  }

  @Test
  public void testGetDataFilesInsideDirPresent() {
    assertEquals((long) 0, bundle.getDataFilesInsideDir("foo/bar").size());
  }
}
