/*
 * Wraps one Hadoop HdfsAdmin, created for the given URI and map. Each quota call turns the string
 * path into a Hadoop Path and forwards it, and Hadoop's IOExceptions pass straight through.
 */
package com.wellerix.cmf.cdh5client.hdfs;

import com.wellerix.cmf.cdh5client.CDH5ObjectFactoryImpl;
import com.wellerix.cmf.cdhclient.common.hdfs.HdfsAdmin;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * The HdfsAdminImpl wraps the {@link org.apache.hadoop.hdfs.client.HdfsAdmin}
 * interface.
 */
public class HdfsAdminImpl implements HdfsAdmin {
  private final org.apache.hadoop.hdfs.client.HdfsAdmin hdfsAdmin;

  /**
   * Class constructor.
   * @param uri root path of HDFS
   * @param conf configuration
   * @throws IOException
   */
  public HdfsAdminImpl(URI uri, ImmutableMap<String, String> conf) throws IOException {
    // Use the FileSystem Configuration
    Configuration hadoopConf = CDH5ObjectFactoryImpl.
        convertMapToHadoopConf(conf, false);
    this.hdfsAdmin = new org.apache.hadoop.hdfs.client.HdfsAdmin(uri, hadoopConf);
  }

  @Override
  public void clearQuota(String path) throws IOException {
    hdfsAdmin.clearQuota(new Path(path));
  }

  @Override
  public void clearSpaceQuota(String path) throws IOException {
    hdfsAdmin.clearSpaceQuota(new Path(path));
  }

  /**
   * Sets the HDFS namespace quota, a limit on the number of files and directories under path;
   * clearQuota removes it.
   */
  @Override
  public void setQuota(String path, long quota) throws IOException {
    hdfsAdmin.setQuota(new Path(path), quota);
  }

  /**
   * Sets a limit in bytes of disk space, which HDFS counts across all replicas; clearSpaceQuota
   * removes it.
   */
  @Override
  public void setSpaceQuota(String path, long quota) throws IOException {
    hdfsAdmin.setSpaceQuota(new Path(path), quota);
  }
}
