/*
 * Tests SimpleConfigFile in five areas: splitting a path into parent directory and file name,
 * holding unsectioned configs and named sections, equality by content, the copy constructor, and
 * merging another file through addAll. Each test builds its own objects, so no state is shared
 * between tests.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class SimpleConfigFileTest {
  @Test
  public void testEquals() {
    SimpleConfigFile file = new SimpleConfigFile("/foo/bar");
    SimpleConfigSection section = new SimpleConfigSection("baz");
    EvaluatedConfig cfg = new EvaluatedConfig("one", "one");
    section.addConfig(cfg);
    file.addSection(section);

    SimpleConfigFile file2 = new SimpleConfigFile("/foo/bar");
    SimpleConfigSection section2 = new SimpleConfigSection("baz");
    section2.addConfig(cfg);
    file2.addSection(section2);

    // The files hold different section objects, yet they compare equal, so equality goes by
    // content: same path, same section name, same config.
    assertEquals(file, file2);

    // section2 was already added to file2, and this addition still changes file2, so the file
    // holds the section object itself.
    section2.addConfig(new EvaluatedConfig("extra", "config"));

    assertNotEquals(file, file2);
  }

  @Test
  public void testSimple() {
    // Create a SimpleConfigFile
    SimpleConfigFile file = new SimpleConfigFile("/foo/bar");
    assertEquals("/foo/bar", file.getPath());
    assertEquals("bar", file.getFilename());
    assertEquals("/foo", file.getParentDir());

    // Test relative paths
    file.setParentDir(null);
    // With a null parent the path is just the file name.
    assertEquals("bar", file.getPath());
    assertEquals("bar", file.getFilename());
    assertEquals(null, file.getParentDir());

    // Test moving to a different directory
    file.setParentDir("boo");
    file.setFilename("baz.xml");
    // A relative parent is joined with "/", giving "boo/baz.xml".
    assertEquals("boo" + "/" + "baz.xml", file.getPath());
    assertEquals("baz.xml", file.getFilename());
    assertEquals("boo", file.getParentDir());

    // Add unsectioned configs, then sections
    EvaluatedConfig ec1 = new EvaluatedConfig("one", "one");
    EvaluatedConfig ec2 = new EvaluatedConfig("two", "two");
    // Configs added from a list keep the list's order, as the index checks show.
    file.addAll(ImmutableList.of(ec1, ec2));
    assertEquals(2, file.getConfigs().size());
    assertEquals(ec1, file.getConfigs().get(0));
    assertEquals(ec2, file.getConfigs().get(1));

    SimpleConfigSection section1 = new SimpleConfigSection("one");
    SimpleConfigSection section2 = new SimpleConfigSection("two");
    file.addSection(section1);
    file.addSection(section2);

    assertEquals(2, file.getSections().size());
    assertTrue(file.getSections().contains(section1));
    assertTrue(file.getSections().contains(section2));
  }

  @Test
  public void testCopy() {
    SimpleConfigFile file = new SimpleConfigFile("/foo/bar");
    SimpleConfigSection section = new SimpleConfigSection("one");
    EvaluatedConfig cfg = new EvaluatedConfig("one", "one");
    section.addConfig(cfg);
    file.addSection(section);
    // Copy the file
    SimpleConfigFile copy = new SimpleConfigFile(file);
    // The copy equals the original right after construction.
    assertEquals(file, copy);
    // Make a change to the original file
    section.addConfig(new EvaluatedConfig("another", "underneath"));
    // The change goes into the original's section, yet only the original changes; so the copy
    // holds its own section and not the shared object.
    assertNotEquals(file, copy);
  }

  @Test
  public void testAddAll() {
    String path = "/foo/bar";
    // Add an unsectioned config from another file
    SimpleConfigFile file1 = new SimpleConfigFile(path);
    EvaluatedConfig cfg1 = new EvaluatedConfig("one", "one");
    file1.addConfig(cfg1);
    SimpleConfigFile file2 = new SimpleConfigFile(file1.getPath());
    EvaluatedConfig cfg2 = new EvaluatedConfig("two", "two");
    file2.addConfig(cfg2);
    // Merging a file with only unsectioned configs appends them after file1's own and creates no
    // sections.
    file1.addAll(file2);
    assertEquals(path, file1.getPath());
    assertEquals(0, file1.getSections().size());
    assertEquals(2, file1.getConfigs().size());
    assertEquals(cfg1, file1.getConfigs().get(0));
    assertEquals(cfg2, file1.getConfigs().get(1));
  }

  @Test
  public void testAddAllMergeSection() {
    String path = "/foo/bar";
    // Add a section from another file
    SimpleConfigFile file1 = new SimpleConfigFile(path);
    SimpleConfigSection section1 = new SimpleConfigSection("one");
    EvaluatedConfig cfg1 = new EvaluatedConfig("one", "one");
    section1.addConfig(cfg1);
    file1.addSection(section1);
    SimpleConfigFile file2 = new SimpleConfigFile(file1.getPath());
    SimpleConfigSection section2 = new SimpleConfigSection("one");
    EvaluatedConfig cfg2 = new EvaluatedConfig("two", "two");
    section2.addConfig(cfg2);
    file2.addSection(section2);
    // A section with the same name is merged into the existing one instead of being added beside
    // it, giving one section with cfg1 then cfg2.
    file1.addAll(file2);
    assertEquals(path, file1.getPath());
    assertEquals(1, file1.getSections().size());
    SimpleConfigSection merged = new SimpleConfigSection("one");
    merged.addConfig(cfg1);
    merged.addConfig(cfg2);
    assertEquals(merged, file1.getSections().get(0));
  }

  /**
   * getConfigs returns a list that rejects changes, so adding must go through addConfig or addAll.
   */
  @Test(expected = UnsupportedOperationException.class)
  public void testMisuse() {
    SimpleConfigFile file = new SimpleConfigFile("/foo/bar");
    EvaluatedConfig ec1 = new EvaluatedConfig("one", "one");
    // The return value shouldn't be modifiable.
    file.getConfigs().add(ec1);
  }
}
