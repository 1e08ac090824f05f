/*
 * Checks ResourceFile against the same named resource loaded through the test class. A missing
 * name must fail on getInputStream with FileNotFoundException and report a length of -1. A present
 * name must match the classpath bytes, length and name.
 */
package com.wellerix.server.cmf.node;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.Test;

public class ResourceFileTest {
  private static final String BAD_RESOURCE_NAME = "asdfgjk";
  private static final String GOOD_RESOURCE_NAME = "sample_resource.txt";

  @Test(expected = FileNotFoundException.class)
  public void testBadGetInputStream() throws IOException {
    ResourceFile file = new ResourceFile(BAD_RESOURCE_NAME);
    file.getInputStream();
  }

  @Test
  public void testBadGetLength() throws IOException {
    ResourceFile file = new ResourceFile(BAD_RESOURCE_NAME);
    // A missing resource reports -1 for its length instead of throwing.
    Assert.assertEquals(-1L, file.getLength());
  }

  @Test
  public void testGoodGetInputStream() throws IOException {
    ResourceFile file = new ResourceFile(GOOD_RESOURCE_NAME);
    InputStream is = getClass().getResourceAsStream(GOOD_RESOURCE_NAME);
    Assert.assertTrue(IOUtils.contentEquals(is, file.getInputStream()));
    Assert.assertEquals(GOOD_RESOURCE_NAME, file.getName());
  }

  @Test
  public void testGoodGetLength() throws IOException {
    ResourceFile file = new ResourceFile(GOOD_RESOURCE_NAME);
    InputStream is = getClass().getResourceAsStream(GOOD_RESOURCE_NAME);
    byte[] bytes = IOUtils.toByteArray(is);
    is = getClass().getResourceAsStream(GOOD_RESOURCE_NAME);
    Assert.assertEquals((long) bytes.length, file.getLength());
    Assert.assertTrue(IOUtils.contentEquals(is, file.getInputStream()));
    Assert.assertEquals(GOOD_RESOURCE_NAME, file.getName());
  }
}
