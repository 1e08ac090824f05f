package com.wellerix.server.cmf.node;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;

import java.util.Map;
import java.util.Set;

/**
 * CDH-specific resources to deal with nodes.
 *
 */
public class CDHResources {

  /**
   * Default key locations used to verify packages, one for each distro type.
   */
  public static final String DEFAULT_RPM_GPG_URL =
      "http://archive.vendor.example/redhat/cdh/RPM-GPG-KEY-vendor";
  public static final String DEFAULT_DEB_GPG_URL =
      "http://archive.vendor.example/debian/archive.key";

  /** A distribution, broken up by OS + architecture. */
  public enum Distro {
    RHEL5(DistroType.RPM),
    RHEL6(DistroType.RPM),
    SLES11(DistroType.RPM),
    DEBIAN_SQUEEZE(DistroType.DEB),
    UBUNTU_LUCID(DistroType.DEB),
    UBUNTU_MAVERICK(DistroType.DEB),
    UBUNTU_PRECISE(DistroType.DEB);

    private final DistroType type;

    Distro(DistroType type) {
      this.type = type;
    }

    /** Gets the path component for repositories corresponding to this distribution. */
    public String getPath() {
      // The repository path is the constant name in lower case, for example UBUNTU_PRECISE becomes
      // ubuntu_precise.
      return this.toString().toLowerCase();
    }

    /** Gets the type corresponding to the distribution. */
    public DistroType getType() {
      return this.type;
    }
  }

  /** The 2 distribution types, RPM- and Debian-derived. */
  public enum DistroType {
    /**
     * The suffix is the extension of the repository file written for this packaging system: "repo"
     * for RPM and "list" for Debian.
     */
    RPM("repo", DEFAULT_RPM_GPG_URL),
    DEB("list", DEFAULT_DEB_GPG_URL);

    private final String suffix;
    private final String gpgUrl;

    DistroType(String suffix, String gpgUrl) {
      this.suffix = suffix;
      this.gpgUrl = gpgUrl;
    }

    /** Gets the repository filename suffix appropriate for this distro type. */
    public String getSuffix() {
      return suffix;
    }

    /** Gets the default gpg key URL appropriate for this distro type. */
    public String getGpgUrl() {
      return gpgUrl;
    }
  }

  static final Map<Distro, String> CDH3_URL_FORMATS =
      new ImmutableMap.Builder<Distro, String>()
      .put(Distro.RHEL5, "http://archive.vendor.example/redhat/cdh/%s/")
      .put(Distro.RHEL6, "http://archive.vendor.example/redhat/6/x86_64/cdh/%s/")
      .put(Distro.SLES11, "http://archive.vendor.example/sles/11/x86_64/cdh/%s/")
      .put(Distro.DEBIAN_SQUEEZE, "deb http://archive.vendor.example/debian squeeze-cdh%s contrib")
      .put(Distro.UBUNTU_LUCID, "deb http://archive.vendor.example/debian lucid-cdh%s contrib")
      .put(Distro.UBUNTU_MAVERICK,
          "deb http://archive.vendor.example/debian maverick-cdh%s contrib")
      .put(Distro.UBUNTU_PRECISE,
          "deb [arch=amd64] http://archive.vendor.example/debian precise-cdh%s contrib")
      .build();

  public static final Map<Distro, String> CDH4_URL_FORMATS =
      new ImmutableMap.Builder<Distro, String>()
      .put(Distro.RHEL5, "http://archive.vendor.example/cdh4/redhat/5/x86_64/cdh/%s/")
      .put(Distro.RHEL6, "http://archive.vendor.example/cdh4/redhat/6/x86_64/cdh/%s/")
      .put(Distro.SLES11, "http://archive.vendor.example/cdh4/sles/11/x86_64/cdh/%s/")
      .put(Distro.DEBIAN_SQUEEZE,
          "deb http://archive.vendor.example/cdh4/debian/squeeze/amd64/cdh/ squeeze-cdh%s contrib")
      .put(Distro.UBUNTU_LUCID,
          "deb http://archive.vendor.example/cdh4/ubuntu/lucid/amd64/cdh/ lucid-cdh%s contrib")
      .put(Distro.UBUNTU_MAVERICK,
          "deb http://archive.vendor.example/cdh4/ubuntu/maverick/amd64/cdh/ maverick-cdh%s contrib")
      .put(Distro.UBUNTU_PRECISE,
          "deb [arch=amd64] http://archive.vendor.example/cdh4/ubuntu/precise/amd64/cdh/ " +
          "precise-cdh%s contrib")
      .build();

  /**
   * A mapping from a CDH version to its URL format.
   *
   * -1 stands for "No CDH".
   */
  static final Map<Long, Map<Distro, String>> CDH_URL_FORMATS =
      ImmutableMap.of(3L, CDH3_URL_FORMATS, 4L, CDH4_URL_FORMATS, -1L, ImmutableMap.<Distro, String>of());

  public static final Map<Distro, String> CM_URL_FORMATS =
      new ImmutableMap.Builder<Distro, String>()
      .put(Distro.RHEL5, "http://archive.vendor.example/cm4/redhat/5/x86_64/cm/%s/")
      .put(Distro.RHEL6, "http://archive.vendor.example/cm4/redhat/6/x86_64/cm/%s/")
      .put(Distro.SLES11, "http://archive.vendor.example/cm4/sles/11/x86_64/cm/%s/")
      .put(Distro.DEBIAN_SQUEEZE,
          "deb http://archive.vendor.example/cm4/debian/squeeze/amd64/cm/ squeeze-cm%s contrib")
      .put(Distro.UBUNTU_LUCID,
          "deb http://archive.vendor.example/cm4/ubuntu/lucid/amd64/cm/ lucid-cm%s contrib")
      .put(Distro.UBUNTU_MAVERICK,
          "deb http://archive.vendor.example/cm4/ubuntu/maverick/amd64/cm/ maverick-cm%s contrib")
      .put(Distro.UBUNTU_PRECISE,
          "deb [arch=amd64] http://archive.vendor.example/cm4/ubuntu/precise/amd64/cm/ " +
          "precise-cm%s contrib")
      .build();

  /**
   * Only RHEL5 and RHEL6 have entries here, so looking up any other distro returns null.
   */
  public static final Map<Distro, String> IMPALA_URL_FORMATS =
      new ImmutableMap.Builder<Distro, String>()
      .put(Distro.RHEL5, "http://beta.vendor.example/impala/redhat/5/x86_64/impala/%s/")
      .put(Distro.RHEL6, "http://beta.vendor.example/impala/redhat/6/x86_64/impala/%s/")
          .build();

  /**
   * Enum with different CDH releases.
   */
  public enum CDHRelease {
    /**
     * dir fills the %s in the URL formats, and version selects the format map and the package set.
     * The LATEST entries use a bare major number, CUSTOM uses 0, and NONE uses -1. There is no 0
     * key in CDH_URL_FORMATS or PACKAGES.
     */
    LATEST_4("4", 4L),
    CDH4_1_2("4.1.2", 4L),
    CDH4_1_1("4.1.1", 4L),
    CDH4_1_0("4.1.0", 4L),
    CDH4_0_1("4.0.1", 4L),
    CDH4_0_0("4.0.0", 4L),
    LATEST_3("3", 3L),
    CDH3u5("3u5", 3L),
    CDH3u4("3u4", 3L),
    CDH3u3("3u3", 3L),
    CDH3u2("3u2", 3L),
    CDH3u1("3u1", 3L),
    CDH3u0("3u0", 3L),
    CUSTOM("(Custom)", 0L),
    NONE("(None)", -1L);

    private static final String I18N_PREFIX = "label.cdhRelease.";

    public final String dir;
    public final long version;

    CDHRelease(String dir, long version) {
      this.dir = dir;
      this.version = version;
    }

    /**
     * Returns the label for display purposes. The {@link #toString()} method
     * should not be used.
     */
    public String getLabel() {
      // Returns an i18n key for the generic releases and literal text for the named ones, for
      // example CDH4_1_2 gives "CDH 4.1.2".
      switch (this) {
        case LATEST_3:
        case LATEST_4:
        case CUSTOM:
          return I18N_PREFIX + name().toLowerCase();
        default:
          return "CDH " + dir;
      }
    }
  }


  /**
   * Enum wrapper for CM releases that does not name specific versions, only a general concept.
   */
  public enum CMRelease {
    MATCHING,
    CUSTOM;

    private static final String I18N_PREFIX = "label.cmRelease.";

    /**
     * Returns the label for display purposes. The {@link #toString()} method
     * should not be used.
     */
    public String getLabel() {
      // Every constant is handled by a case above, so the default branch is never taken with the
      // current constants.
      switch (this) {
        case MATCHING:
        case CUSTOM:
          return I18N_PREFIX + name().toLowerCase();
        default:
          return name();
      }
    }
  }

  /**
   * Enum wrapper for Impala releases.
   */
  public enum ImpalaRelease {
    /**
     * Unlike CDHRelease, NONE here gets its own shared key "label.none".
     */
    LATEST("0"),
    CUSTOM("(Custom)"),
    NONE("(None)");

    private static final String I18N_PREFIX = "label.impalaRelease.";

    public final String dir;

    ImpalaRelease(String dir) {
      this.dir = dir;
    }

    /**
     * Returns the label for display purposes. The {@link #toString()} method
     * should not be used.
     */
    public String getLabel() {
      switch (this) {
        case LATEST:
        case CUSTOM:
          return I18N_PREFIX + name().toLowerCase();
        case NONE:
          return "label.none";
        default:
          return "Impala " + dir;
      }
    }
  }

  /** Packages to always install. */
  static final Set<String> ALWAYS_INSTALL_PACKAGES = ImmutableSet.of(
      "jdk",
      "cloudera-manager-agent",
      "cloudera-manager-daemons");

  /** Packages that require 64-bit architecture. */
  static final Set<String> X86_64_PACKAGES = ImmutableSet.of(
      "jdk",
      "hue-common",
      "hue-shell");

  /** Packages specific for each version of CDH */
  static final Multimap<Long, String> PACKAGES = new ImmutableMultimap.Builder<Long, String>()
      .putAll(3L, ALWAYS_INSTALL_PACKAGES)
      .putAll(3L, new String[] {
          "hadoop-0.20",
          "hadoop-0.20-native",
          "hadoop-0.20-sbin",
          "hadoop-0.20-fuse",
          "hadoop-zookeeper",
          "hadoop-hbase",
          "hadoop-hive",
          "hadoop-hive-hbase",
          "hadoop-pig",
          "oozie-client",
          "oozie",
          "hue-plugins",
          "hue-common",
          "hue-proxy",
          "hue-about",
          "hue-help",
          "hue-filebrowser",
          "hue-jobbrowser",
          "hue-jobsub",
          "hue-beeswax",
          "hue-useradmin",
          "hue",
          "sqoop",
          "flume-ng"})
      .putAll(4L, ALWAYS_INSTALL_PACKAGES)
      .putAll(4L, new String[] {
          "bigtop-utils",
          "bigtop-jsvc",
          "bigtop-tomcat",
          "hadoop",
          "hadoop-hdfs",
          "hadoop-httpfs",
          "hadoop-mapreduce",
          "hadoop-yarn",
          "hadoop-client",
          "hadoop-0.20-mapreduce",
          "hadoop-hdfs-fuse",
          "zookeeper",
          "hbase",
          "hive",
          "oozie",
          "oozie-client",
          "pig",
          "hue-plugins",
          "hue-common",
          "hue-proxy",
          "hue-about",
          "hue-help",
          "hue-filebrowser",
          "hue-jobbrowser",
          "hue-jobsub",
          "hue-beeswax",
          "hue-useradmin",
          "hue-shell",
          "hue",
          "sqoop",
          "flume-ng",
          "impala",
          "impala-shell"})
      .putAll(-1L, ALWAYS_INSTALL_PACKAGES)
      .build();
}
