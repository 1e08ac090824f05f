package com.wellerix.cmf.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.hadoop.fs.XAttr;
import org.apache.hadoop.fs.permission.PermissionStatus;
import org.apache.hadoop.hdfs.server.namenode.FsImageProto.INodeSection.XAttrFeatureProto;

/**
 * Reads the string table section of a protobuf fsimage and resolves the permission and extended
 * attribute fields of the inodes through it. The image format of each Hadoop release keeps its
 * table differently, so each client library supplies its own.
 */
public interface StringTableExtractor {
  /**
   * Loads the string table from the stream positioned at the string table section.
   */
  void loadStringTable(InputStream in) throws IOException;

  PermissionStatus loadPermissionStatus(long permission);

  List<XAttr> loadXAttr(XAttrFeatureProto xAttrFeatureProto);
}
