package com.wellerix.cmf.cdh5client.hdfs;

import com.wellerix.cmf.common.StringTableExtractor;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.hadoop.fs.XAttr;
import org.apache.hadoop.fs.permission.PermissionStatus;
import org.apache.hadoop.hdfs.server.namenode.FSImageFormatPBINode;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto.INodeSection.XAttrFeatureProto;
import org.apache.hadoop.hdfs.server.namenode.SerialNumberManager;
import org.apache.hadoop.hdfs.server.namenode.SerialNumberManager.StringTable;

/**
 * Keeps the string table of one fsimage; a viewer takes a new instance for each image it reads.
 */
public class StringTableExtractorImpl implements StringTableExtractor {
  private StringTable stringTable = null;

  @Override
  public List<XAttr> loadXAttr(XAttrFeatureProto xAttrFeatureProto) {
    return FSImageFormatPBINode.Loader.loadXAttrs(xAttrFeatureProto, stringTable);
  }

  @Override
  public PermissionStatus loadPermissionStatus(long permission) {
    return FSImageFormatPBINode.Loader.loadPermission(permission, stringTable);
  }

  /**
   * Loads the table once; later calls keep the first table.
   */
  @Override
  public void loadStringTable(InputStream in) throws IOException {
    if (stringTable != null) {
      return;
    }
    FsImageProto.StringTableSection s = FsImageProto.StringTableSection.parseDelimitedFrom(in);
    stringTable = SerialNumberManager.newStringTable(s.getNumEntry(), s.getMaskBits());
    // The section header gives the entry count, and that many delimited entries follow it.
    for (int i = 0; i < s.getNumEntry(); i++) {
      FsImageProto.StringTableSection.Entry e =
          FsImageProto.StringTableSection.Entry.parseDelimitedFrom(in);
      stringTable.put(e.getId(), e.getStr());
    }
  }
}
