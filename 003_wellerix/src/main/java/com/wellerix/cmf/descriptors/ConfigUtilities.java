/*
 * Reads cluster settings out of descriptor config values. The two HDFS methods each look up one
 * role's directory-list setting and split it on commas into a list of paths. The monitor methods
 * find the single role of the given type in the management service, read its firehose_listen_port
 * setting, and fall back to a fixed default port when the value is missing or unreadable. Failures
 * are logged through a throttled logger, and the caller receives null.
 */
package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.net.InetSocketAddress;
import java.util.List;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigUtilities {
  private static Logger LOG
      = LoggerFactory.getLogger(ConfigUtilities.class);
  /**
   * Wraps LOG in a ThrottlingLogger with a 30-minute interval. Both failure messages in
   * getMonitorAddress go through it.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  public static List<String> getNameNodeNameDirectories(
      final ReadOnlyConfigDescriptor descriptor, final String roleName,
      final Release serviceVersion) {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(roleName);
    Preconditions.checkNotNull(serviceVersion);

    List<String> directories = Lists.newArrayList();

    // The config value is a comma-separated list of directories.
    String configString = descriptor.getConfigForRole(roleName, "HDFS",
        "NAMENODE", serviceVersion, "dfs_name_dir_list");

    // A missing setting gives an empty, mutable list rather than null.
    if (configString == null) {
      return directories;
    }

    // split does not trim, and it drops only trailing empty strings. "/a,/b," gives [/a, /b],
    // "/a,,/b" keeps an empty middle entry, and "" gives a single empty string.
    for (String path : configString.split(",")) {
      directories.add(path);
    }

    return directories;
  }

  public static List<String> getSecondaryNameNodeCheckpointDirectories(
      final ReadOnlyConfigDescriptor descriptor, final String roleName,
      final Release serviceVersion) {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(roleName);
    Preconditions.checkNotNull(serviceVersion);

    List<String> directories = Lists.newArrayList();

    // The config value is a comma-separated list of directories.
    String configString = descriptor.getConfigForRole(roleName, "HDFS",
        "SECONDARYNAMENODE", serviceVersion, "fs_checkpoint_dir_list");

    // Same handling as the NameNode method: null gives an empty list, and the split rules are
    // identical.
    if (configString == null) {
      return directories;
    }

    for (String path : configString.split(",")) {
      directories.add(path);
    }

    return directories;
  }

  private static InetSocketAddress getMonitorAddress(
      ReadOnlyScmDescriptorPlus descriptor, String roleType, int defaultPort) {
    Preconditions.checkNotNull(descriptor);

    ReadOnlyRoleDescriptor role = descriptor.findMgmtServiceSingletonRole(
        roleType);

    // Returning null means callers of the public address getters must check for null.
    if (role == null) {
      THROTTLED_LOG.info("Could not get " + roleType +
          " address: could not find " + roleType + " role in descriptor.");
      return null;
    }

    int port = defaultPort;
    String portString =
        descriptor.getConfigForRole(role.getName(), "MGMT", roleType,
        descriptor.getVersion(role), "firehose_listen_port");

    // An unparseable value keeps the default. For example, "abc" for HOSTMONITOR still yields port
    // 9995, with only a log message.
    if (portString != null) {
      try {
        port = Integer.parseInt(portString);
      } catch (NumberFormatException e) {
        THROTTLED_LOG.info("Could not get " + roleType +
            " address: could not parse " + roleType + " port string: " +
            portString);
      }
    }

    // InetSocketAddress throws IllegalArgumentException for ports outside 0 to 65535, so a parsed
    // value such as 70000 fails here rather than in the catch above.
    return new InetSocketAddress(descriptor.getHostname(role), port);
  }

  public static InetSocketAddress getHMONAddress(ReadOnlyScmDescriptorPlus
      cluster) {
    // The host monitor's default port is 9995.
    return getMonitorAddress(cluster, "HOSTMONITOR", 9995);
  }

  public static InetSocketAddress getSMONAddress(ReadOnlyScmDescriptorPlus
      cluster) {
    // The service monitor's default port is 9997.
    return getMonitorAddress(cluster, "SERVICEMONITOR", 9997);
  }
}
