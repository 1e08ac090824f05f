/*
 * Runs CdhClientPBImageViewer over fsimage files on the test classpath, with a Mockito mock as the
 * visitor, and captures every FileStatus passed to visit. The tests check how many statuses
 * arrive, that some paths appear and others never do, and whether extended attributes come through
 * depending on what fetchXAttrs returns. The inner StringTableExtractorImpl holds one string table
 * that permission and xattr decoding both read through Hadoop's FSImageFormatPBINode loader. That
 * table stays null until loadStringTable has run.
 */
package com.wellerix.cmf.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.OfflineImageVisitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.XAttr;
import org.apache.hadoop.fs.permission.PermissionStatus;
import org.apache.hadoop.hdfs.server.namenode.FSImageFormatPBINode;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto.INodeSection.XAttrFeatureProto;
import org.apache.hadoop.hdfs.server.namenode.SerialNumberManager;
import org.apache.hadoop.hdfs.server.namenode.SerialNumberManager.StringTable;
import org.apache.hadoop.hdfs.tools.offlineImageViewer.CdhClientPBImageViewer;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class CdhClientPBImageViewerTest {
  /**
   * Paths that must never reach the visitor; the test fails if either, or anything under
   * DELETED_DIR, is seen.
   */
  private static final String DELETED_FILE = "/tmp/snapshot_test";
  /**
   * Must be visited, with the exact modification time and length asserted below.
   */
  private static final String MODIFIED_FILE = "/tmp/snapshot_test_with_contents";
  private static final String DELETED_DIR = "/snapshot_dir";

  @Test
  public void testReadImage() throws Exception {
    String imagePath = getClass().getResource("/fsimage.cdh.pb").getPath();
    OfflineImageVisitor visitor = mock(OfflineImageVisitor.class);

    CdhClientPBImageViewer viewer = new CdhClientPBImageViewer(
            new Configuration(), imagePath, visitor, new StringTableExtractorImpl());
    viewer.go();

    ArgumentCaptor<FileStatus> captor = ArgumentCaptor.forClass(FileStatus.class);
    // times(297) fails on any other visit count, and the captor then holds all 297 arguments in
    // call order.
    verify(visitor, times(297)).visit(captor.capture());

    boolean foundRoot = false;
    boolean foundDir = false;
    boolean foundModified = false;

    for (FileStatus fs : captor.getAllValues()) {
      // fetchXAttrs is not stubbed here, so the mock returns Mockito's default of false and no
      // status should carry xattrs.
      assertTrue(fs.getxAttrs().size() == 0);

      // Compares only the URI path component, so a scheme or authority in the Path does not affect
      // matching.
      String path = fs.getPath().toUri().getPath();
      if (path.equals("/")) {
        foundRoot = true;
      } else if (path.equals("/tmp")) {
        foundDir = true;
      } else if (path.equals(MODIFIED_FILE)) {
        foundModified = true;
        assertEquals(1395167626003L, fs.getModificationTime());
        assertEquals(26L, fs.getLen());
      } else if (path.equals(DELETED_FILE)) {
        fail("Should not have found deleted file " + DELETED_FILE);
      } else if (path.equals(DELETED_DIR) || path.startsWith(DELETED_DIR + "/")) {
        fail("Should not have found deleted directory " + DELETED_DIR);
      }
    }
    assertTrue(foundRoot);
    assertTrue(foundDir);
    assertTrue(foundModified);
  }

  @Test
  public void testReadXAttrs() throws Exception {
    String imagePath = getClass().getResource("/fsimage.navigator").getPath();
    OfflineImageVisitor visitor = mock(OfflineImageVisitor.class);

    CdhClientPBImageViewer viewer = new CdhClientPBImageViewer(
        new Configuration(), imagePath, visitor, new StringTableExtractorImpl());

    // Stubbed before go() so the viewer sees true from the start of the read.
    when(visitor.fetchXAttrs()).thenReturn(true);
    readFsImage(viewer, visitor, false);
  }

  @Test
  public void testNoReadXAttrs() throws Exception {
    String imagePath = getClass().getResource("/fsimage.navigator").getPath();
    OfflineImageVisitor visitor = mock(OfflineImageVisitor.class);

    CdhClientPBImageViewer viewer = new CdhClientPBImageViewer(
        new Configuration(), imagePath, visitor, new StringTableExtractorImpl());

    when(visitor.fetchXAttrs()).thenReturn(false);
    readFsImage(viewer, visitor, true);
  }

  private void readFsImage(CdhClientPBImageViewer viewer,
      OfflineImageVisitor visitor, boolean initialState) throws IOException {

    viewer.go();

    ArgumentCaptor<FileStatus> captor = ArgumentCaptor.forClass(FileStatus.class);
    verify(visitor, times(29)).visit(captor.capture());

    // The flag starts at initialState and flips to its opposite if any status has xattrs. With
    // false (xattrs expected), it ends true only if one was seen. With true (none expected), a
    // single xattr makes it false and the assert fails.
    boolean noXAttrsRead = initialState;
    for (FileStatus fs : captor.getAllValues()) {
      if (fs.getxAttrs().size() != 0) {
        noXAttrsRead = !initialState;
      }
    }

    assertTrue(noXAttrsRead);
  }

  public class StringTableExtractorImpl implements StringTableExtractor {
    /**
     * Shared by both loaders below; null until loadStringTable reads a section.
     */
    private StringTable stringTable = null;

    public List<XAttr> loadXAttr(XAttrFeatureProto xAttrFeatureProto) {
      // Decodes names through the shared table, so the result depends on loadStringTable having
      // run first.
      List<XAttr> list = FSImageFormatPBINode.Loader.loadXAttrs(xAttrFeatureProto,
              stringTable);
      return list;
    }

    public PermissionStatus loadPermissionStatus(long permission) {
      PermissionStatus p = FSImageFormatPBINode.Loader.loadPermission(permission,
              stringTable);
      return p;
    }

    /**
     * Load the string table from input stream.
     */
    public void loadStringTable(InputStream in) throws IOException {
      // A repeat call returns before reading, so it consumes nothing from the stream and keeps the
      // first table.
      if (stringTable != null) {
        return;
      }

      FsImageProto.StringTableSection s = FsImageProto.StringTableSection
              .parseDelimitedFrom(in);

      // The section header gives the entry count and mask bits used to size the table.
      stringTable = SerialNumberManager.newStringTable(s.getNumEntry(), s.getMaskBits());

      // Exactly getNumEntry length-delimited entries follow the header, so the stream ends up just
      // past the last one.
      for (int i = 0; i < s.getNumEntry(); i++) {
        FsImageProto.StringTableSection.Entry e = FsImageProto.StringTableSection.Entry
                .parseDelimitedFrom(in);
        stringTable.put(e.getId(), e.getStr());
      }
    }
  }
}
