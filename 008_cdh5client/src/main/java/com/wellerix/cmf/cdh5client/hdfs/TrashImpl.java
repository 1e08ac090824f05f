package com.wellerix.cmf.cdh5client.hdfs;

import com.wellerix.cmf.cdh5client.CDH5ObjectFactoryImpl;
import com.wellerix.cmf.cdhclient.common.hdfs.Trash;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * The TrashImpl wraps the {@link org.apache.hadoop.fs.Trash} Java HDFS Trash class.
 * This class provides all of the methods on {@link Trash} interface
 */
public class TrashImpl implements Trash {
  /**
   * Bound at construction to the default file system of the given configuration.
   */
  final org.apache.hadoop.fs.Trash trash;

  public TrashImpl(ImmutableMap<String, String> conf) throws IOException {
    Preconditions.checkNotNull(conf);

    // Use the FileSystem Configuration.
    Configuration hadoopConf = CDH5ObjectFactoryImpl.
        convertMapToHadoopConf(conf, true);

    trash = new org.apache.hadoop.fs.Trash(hadoopConf);
  }

  @Override
  public boolean moveToTrash(String path) throws IOException {
    // Returns false, rather than throwing, when trash does not take the path, for example when
    // trash is disabled.
    return trash.moveToTrash(new Path(path));
  }

  @Override
  public boolean isEnabled() {
    return trash.isEnabled();
  }
}
