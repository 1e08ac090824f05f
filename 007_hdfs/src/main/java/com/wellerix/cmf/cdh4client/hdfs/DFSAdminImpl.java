/*
 * Gives callers a Hadoop DFSAdmin tool built from a plain string map. The map is turned into a
 * Hadoop Configuration once, and the single wrapped tool object serves every later call.
 */
package com.wellerix.cmf.cdh4client.hdfs;

import com.wellerix.cmf.cdh4client.CDH4ObjectFactoryImpl;
import com.wellerix.cmf.cdhclient.common.hdfs.DFSAdmin;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;

/**
 * Implementation of the DFSAdmin interface.
 */
public class DFSAdminImpl implements DFSAdmin {
  final org.apache.hadoop.hdfs.tools.DFSAdmin dfsAdmin;
  /**
   * Constructor.
   *
   * @param conf
   *          The Configuration with which to create this DFSAdmin.
   */
  public DFSAdminImpl(ImmutableMap<String, String> conf) {
    Configuration hadoopConf = CDH4ObjectFactoryImpl.convertMapToHadoopConf(conf,
        false);
    this.dfsAdmin = new org.apache.hadoop.hdfs.tools.DFSAdmin(hadoopConf);
  }

  @Override
  public int fetchImage(String path) throws IOException {
    // The path is wrapped as a one-element argument array, and index 0 tells the tool to read its
    // argument from that first slot. The int it returns is passed straight back to the caller.
    return this.dfsAdmin.fetchImage(new String[] { path }, 0);
  }
}
