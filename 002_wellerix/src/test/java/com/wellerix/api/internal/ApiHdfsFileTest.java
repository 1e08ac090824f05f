/*
 * Tests the HDFS file model by building two files with the same path and attributes, checking that
 * equals and hashCode agree and that path and length each affect equality, then round-tripping one
 * file through checkJsonXML.
 */
package com.wellerix.api.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.api.model.ApiModelTest;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;

public class ApiHdfsFileTest {
  /**
   * Both files are rebuilt before every test, so changes one test makes never leak into another.
   */
  private ApiHdfsFile t1, t2;

  @Before
  public void setup() {
    t1 = new ApiHdfsFile("t1");
    setFileAttributes(t1);

   t2 = new ApiHdfsFile("t1");
    setFileAttributes(t2);
  }

  @Test
  public void testEquals() {
    assertTrue(t1.equals(t2));
    assertEquals(t1.hashCode(), t2.hashCode());

    t2.setAbsolutePath("t2");
    assertFalse(t1.equals(t2));
    t2.setAbsolutePath(t1.getAbsolutePath());

    // Length is left changed because setup builds fresh objects for the next test.
    t2.setLength(20);
    assertFalse(t1.equals(t2));
  }

  @Test
  public void testSerialization() throws Exception {
    ApiModelTest.checkJsonXML(t1);
  }

  /**
   * Package-private so the snapshottable directory test can fill its nested file status with the
   * same values.
   */
  static void setFileAttributes(ApiHdfsFile f) {
    f.setLength(10);
    f.setDir(true);
    f.setReplication((short)3);
    f.setBlockSize(128);
    f.setModificationTime(new Date(1));
    f.setAccessTime(new Date(2));
    f.setPermission((short)777);
    f.setOwner("hdfs");
    f.setGroup("supergroup");
  }
}
