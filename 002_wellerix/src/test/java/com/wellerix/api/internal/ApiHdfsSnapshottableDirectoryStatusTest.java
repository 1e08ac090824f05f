/*
 * Tests the HDFS snapshottable directory status model: two statuses with identical paths, nested
 * file status and snapshot counts must be equal with the same hash; changing the path or the
 * snapshot number breaks equality; and checkJsonXML round-trips one of them.
 */
package com.wellerix.api.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.api.model.ApiModelTest;

import org.junit.Before;
import org.junit.Test;

public class ApiHdfsSnapshottableDirectoryStatusTest {
  private ApiHdfsSnapshottableDirectoryStatus t1, t2;

  @Before
  public void setup() {
    t1 = new ApiHdfsSnapshottableDirectoryStatus("t1");
    setStatusAttributes(t1);

   t2 = new ApiHdfsSnapshottableDirectoryStatus("t1");
    setStatusAttributes(t2);
  }

  @Test
  public void testEquals() {
    assertTrue(t1.equals(t2));
    assertEquals(t1.hashCode(), t2.hashCode());

    t2.setAbsolutePath("t2");
    assertFalse(t1.equals(t2));
    t2.setAbsolutePath(t1.getAbsolutePath());

    // Only the snapshot number differs now, after the path was restored.
    t2.setSnapshotNumber(20);
    assertFalse(t1.equals(t2));
  }

  @Test
  public void testSerialization() throws Exception {
    ApiModelTest.checkJsonXML(t1);
  }

  private static void setStatusAttributes(ApiHdfsSnapshottableDirectoryStatus f) {
    // The nested file status reuses the directory's path and the file test's attribute helper, so
    // both statuses get identical nested state.
    ApiHdfsFile dirStatus = new ApiHdfsFile(f.getAbsolutePath());
    ApiHdfsFileTest.setFileAttributes(dirStatus);
    f.setDirStatus(dirStatus);
    f.setParentFullPath("/a");
    f.setSnapshotNumber(2);
    f.setSnapshotQuota(4);
  }
}
