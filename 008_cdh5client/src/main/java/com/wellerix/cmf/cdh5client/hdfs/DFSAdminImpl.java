/*
 * Adapts the Hadoop HDFS admin tool to the common DFSAdmin interface, building it once from a
 * string map and forwarding image fetches to it.
 */
package com.wellerix.cmf.cdh5client.hdfs;

import com.wellerix.cmf.cdh5client.CDH5ObjectFactoryImpl;
import com.wellerix.cmf.cdhclient.common.hdfs.DFSAdmin;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;

public class DFSAdminImpl implements DFSAdmin {

  final org.apache.hadoop.hdfs.tools.DFSAdmin dfsAdmin;

  public DFSAdminImpl(ImmutableMap<String, String> conf) {
    Configuration hadoopConf =
        CDH5ObjectFactoryImpl.convertMapToHadoopConf(conf, false);
    // One Hadoop admin tool is built per instance and reused by every fetchImage call.
    dfsAdmin = new org.apache.hadoop.hdfs.tools.DFSAdmin(hadoopConf);
  }

  @Override
  public int fetchImage(String path) throws IOException {
    // The one-element array with index 0 makes the Hadoop tool read its target path from the
    // array's first element; its int result is returned unchanged.
    return dfsAdmin.fetchImage(new String[] { path }, 0);
  }
}
