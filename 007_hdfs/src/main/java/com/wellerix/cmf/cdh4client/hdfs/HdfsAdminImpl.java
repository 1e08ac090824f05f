/*
 * Exposes HDFS quota administration through the interface's HdfsAdmin type. A Hadoop HdfsAdmin is
 * bound once to a given URI and configuration, and each method turns the string path into a Hadoop
 * Path and forwards it.
 */
package com.wellerix.cmf.cdh4client.hdfs;

import com.wellerix.cmf.cdh4client.CDH4ObjectFactoryImpl;
import com.wellerix.cmf.cdhclient.common.hdfs.HdfsAdmin;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public class HdfsAdminImpl implements HdfsAdmin {
  private final org.apache.hadoop.hdfs.client.HdfsAdmin hdfsAdmin;

  /**
   * Create by a uri and a base configuration.
   *
   * @param uri         The given uri.
   * @param conf        Want to apply specific configuration for this situation.
   * @throws IOException
   */
  public HdfsAdminImpl(URI uri, ImmutableMap<String, String> conf)
      throws IOException {
    Configuration hadoopConf = CDH4ObjectFactoryImpl.convertMapToHadoopConf(conf,
        false);
    // Hadoop's HdfsAdmin rejects a URI that does not resolve to an HDFS file system.
    hdfsAdmin = new org.apache.hadoop.hdfs.client.HdfsAdmin(uri, hadoopConf);
  }

  @Override
  public void clearQuota(String path) throws IOException {
    // This clears the namespace quota, the limit on the number of names; clearSpaceQuota below
    // clears the byte limit.
    hdfsAdmin.clearQuota(new Path(path));
  }

  @Override
  public void clearSpaceQuota(String path) throws IOException {
    hdfsAdmin.clearSpaceQuota(new Path(path));
  }

  @Override
  public void setQuota(String path, long quota) throws IOException {
    // A namespace quota counts files and directories, including the directory itself. For example,
    // a quota of 1000 allows the directory plus 999 entries beneath it.
    hdfsAdmin.setQuota(new Path(path), quota);
  }

  @Override
  public void setSpaceQuota(String path, long quota) throws IOException {
    // A space quota is in bytes and counts every replica.
    hdfsAdmin.setSpaceQuota(new Path(path), quota);
  }
}
