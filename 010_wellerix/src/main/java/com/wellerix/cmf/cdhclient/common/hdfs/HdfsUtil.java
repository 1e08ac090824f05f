package com.wellerix.cmf.cdhclient.common.hdfs;

import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the WebHDFS conversion; the config rewrite order is fixed here and cannot be
 * overridden because the entry point is final.
 */
public abstract class HdfsUtil {

  private static final Logger LOG = LoggerFactory.getLogger(HdfsUtil.class);

  private static final String FS_DEFAULT_NAME_KEY = "fs.defaultFS";
  private static final String CONFIG_VIEWFS_PREFIX = "fs.viewfs.mounttable";

  /**
   * Get a WebHDFS Hadoop URI which is equivalent to the HDFS namenode in the
   * input path. The input path may be HDFS or any other path with an HDFS path
   * prefix.
   *
   * @param path The path containing an HDFS namenode URI.
   * @param newRetainHASupport When transforming a namenode URI to a WebHDFS
   *        URI, whether HDFS HA nameservices should be retained in the URI.
   * @return An equivalent WebHDFS path
   * @throws IOException
   */
  protected abstract String getWebHdfsPathForPath(String path,
      boolean newRetainHASupport) throws IOException;

  /**
   * Transform any HDFS namenode URIs in this configuration with WebHDFS URIs.
   *
   * @param config The configuration to transform to WebHDFS
   * @param retainHASupport
   */
  public final void transformHdfsConfigToWebHdfs(HadoopConfiguration config,
      boolean retainHASupport) throws IOException {

    // Update the value of "fs.defaultFS", if any
    String defaultFS = config.getString(FS_DEFAULT_NAME_KEY);
    // A null or empty default filesystem is left untouched rather than converted.
    if (!Strings.isNullOrEmpty(defaultFS)) {
      // Any failure converting the default filesystem propagates as IOException, unlike mount
      // table entries, which are logged and skipped.
      config.setProperty(FS_DEFAULT_NAME_KEY,
          getWebHdfsPathForPath(defaultFS, retainHASupport));
    }
    transformViewFsToWebHdfs(config, retainHASupport);

  }

  /**
   * Transform any ViewFs mount table paths in the configuration to WebHDFS
   * paths.
   *
   * @param config The configuration to transform.
   */
  private void transformViewFsToWebHdfs(HadoopConfiguration config,
      boolean retainHANameservice) {
    // The trailing dot matches only keys under the mount table namespace, not other keys that
    // merely share the prefix text.
    String mtPrefix = CONFIG_VIEWFS_PREFIX + ".";
    for (Map.Entry<String, Object> e : config.getMap().entrySet()) {
      String key = e.getKey();
      // Null values are skipped so the type check below never sees null.
      if (key.startsWith(mtPrefix) && e.getValue() != null) {

        // Get the value as a list
        List<String> pathsList;
        // A single string is wrapped in a fresh mutable list so set() below works and the entry
        // ends up holding a list.
        if (e.getValue() instanceof String) {
          pathsList = Lists.newArrayList((String) e.getValue());
        } else { // Assume a List<String>
          // Any non-string value is cast unchecked; a list of another element type fails later at
          // get(), not here.
          pathsList = (List<String>) e.getValue();
        }

        // Convert each path to WebHDFS
        for (int i = 0; i < pathsList.size(); i++) {
          String pathStr = pathsList.get(i);
          try {
            // Replaced in place, so a list taken from the config is changed even before setValue.
            pathsList.set(i, getWebHdfsPathForPath(pathStr, retainHANameservice));
          } catch (Exception ex) {
            // This can happen for some key/paths which might not correspond to
            // actual paths. Just log an INFO message and continue.
            LOG.info(String.format(
                "Ignoring bad path '%s' found for ViewFs key '%s'.", pathStr,
                key), ex);
          }
        }

        // Set the list on the config as the result.
        e.setValue(pathsList);
      }
    }
  }
}
