package com.wellerix.cmf.cdh5client.hdfs;

import com.wellerix.cmf.cdh5client.CDH5ObjectFactoryImpl;
import com.wellerix.cmf.cdhclient.common.hdfs.HdfsUtil;
import com.wellerix.cmf.common.PathImpl;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.DFSUtil;
import org.apache.hadoop.hdfs.HAUtil;
import org.apache.hadoop.hdfs.HAUtilClient;
import org.apache.hadoop.hdfs.server.namenode.NameNode;
import org.apache.hadoop.net.NetUtils;

/**
 * HDFS utility methods backed by the org.apache.hadoop.hdfs classes.
 */
public class HdfsUtilImpl extends HdfsUtil {
  private static final String  WEBHDFS_HTTP_SCHEME = "http";

  private final Configuration conf;

  /**
   * Expects a single parameter, the FileSystem configuration that defines
   * the default FS as well as the high availability configs.
   *
   * @param conf
   *          the configuration as a map
   */
  public HdfsUtilImpl(ImmutableMap<String, String> conf) {
    // Use the FileSystem Configuration.
    this.conf = CDH5ObjectFactoryImpl.convertMapToHadoopConf(conf, true);
  }

  /**
   * Method to convert a FS (potentially) HDFS URI to a WebHDFS URI.
   *
   * Paths whose scheme is not hdfs are returned unchanged.
   *
   * @param path FS path (file, symlink or directory)
   * @param retainHANameservice true to skip HA name service to IP address
   *   conversion
   * @return dir path for use with webhdfs://
   */
  @Override
  protected String getWebHdfsPathForPath(String path,
      boolean retainHANameservice) throws IOException {
    URI uri = new PathImpl(path).toUri();
    // Returns non-HDFS paths, including paths with no scheme, unchanged.
    if (!"hdfs".equals(uri.getScheme())) {
      return path;
    }

    InetSocketAddress namenodeAddr = null;

    if (HAUtilClient.isLogicalUri(this.conf, uri)) {
      // HA mode
      if (retainHANameservice) {
        // no need to resolve the HA Nameservice to an IP
        namenodeAddr = null;
      } else {
        // resolve the HA Nameservice to the address of the active NN
        // NOTE: HAUtil.getAddressOfActive() queries the NN.
        namenodeAddr = HAUtil.getAddressOfActive(FileSystem.get(uri, this.conf));
      }
    } else {
      // non-HA mode
      namenodeAddr = NetUtils.createSocketAddr(uri.getHost(),
          uri.getPort() == -1 ? NameNode.DEFAULT_PORT : uri.getPort());
    }

    URI webhdfsUri;
    if (namenodeAddr != null) {
      // if there is a namenode address, look up the NN's info server
      webhdfsUri = DFSUtil.getInfoServer(
          namenodeAddr, this.conf, WEBHDFS_HTTP_SCHEME);
    } else {
      // if there is no namenode address (HA nameservice retained), then use
      // the filesystem URI directly (which contains the HA nameservice). This
      // will be used to construct the final web HDFS URI
      webhdfsUri = uri;
    }
    return "webhdfs" + "://" + webhdfsUri.getAuthority() +
        uri.getPath();
  }

}
