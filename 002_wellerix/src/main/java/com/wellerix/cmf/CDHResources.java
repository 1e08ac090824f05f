package com.wellerix.cmf;

import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Range;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;

/**
 * CDH-specific resources to deal with nodes: distributions, package repositories and the
 * packages that the host installer installs.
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

  /**
   * A distribution, broken up by OS + architecture. The suffix names the distribution in parcel
   * file names (e.g. "el7" in CDH-7.1.1-1.cdh7.1.1.p0.2602764-el7.parcel); the package
   * repositories are known only for the older ones.
   */
  public enum Distro {
    RHEL5(DistroType.RPM, "el5"),
    RHEL6(DistroType.RPM, "el6"),
    RHEL7(DistroType.RPM, "el7"),
    RHEL7_PPC64LE(DistroType.RPM, "el7_ppc64le"),
    SLES11(DistroType.RPM, "sles11"),
    SLES12(DistroType.RPM, "sles12"),
    DEBIAN_SQUEEZE(DistroType.DEB, "squeeze"),
    DEBIAN_WHEEZY(DistroType.DEB, "wheezy"),
    DEBIAN_JESSIE(DistroType.DEB, "jessie"),
    UBUNTU_LUCID(DistroType.DEB, "lucid"),
    UBUNTU_MAVERICK(DistroType.DEB, "maverick"),
    UBUNTU_PRECISE(DistroType.DEB, "precise"),
    UBUNTU_TRUSTY(DistroType.DEB, "trusty"),
    UBUNTU_XENIAL(DistroType.DEB, "xenial"),
    UBUNTU_BIONIC(DistroType.DEB, "bionic"),
    /** A distribution that none of the others matches. */
    UNKNOWN(null, "unknown");

    private final DistroType type;
    private final String suffix;

    Distro(DistroType type, String suffix) {
      this.type = type;
      this.suffix = suffix;
    }

    /** Gets the path component for repositories corresponding to this distribution. */
    public String getPath() {
      // The repository path is the constant name in lower case, for example UBUNTU_PRECISE becomes
      // ubuntu_precise.
      return this.toString().toLowerCase();
    }

    /** Gets the type corresponding to the distribution; null for UNKNOWN. */
    public DistroType getType() {
      return this.type;
    }

    /** The name of the distribution in parcel file names. */
    public String getSuffix() {
      return suffix;
    }

    /**
     * The distribution of a parcel file name suffix (ignoring case).
     *
     * @throws IllegalArgumentException if no distribution has this suffix
     */
    public static Distro valueOfSuffix(String suffix) {
      for (Distro d : values()) {
        if (d.suffix.equalsIgnoreCase(suffix)) {
          return d;
        }
      }
      throw new IllegalArgumentException("Unknown distribution suffix: " + suffix);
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
  static final Multimap<Long, String> PACKAGES = new ImmutableListMultimap.Builder<Long, String>()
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
      .putAll(5L, ALWAYS_INSTALL_PACKAGES)
      .putAll(5L, new String[] {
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
          "hadoop-kms",
          "zookeeper",
          "hbase",
          "hbase-solr",
          "hive",
          "hive-hbase",
          "hive-hcatalog",
          "hive-webhcat",
          "oozie",
          "oozie-client",
          "pig",
          "hue",
          "hue-common",
          "hue-plugins",
          "sqoop",
          "sqoop2",
          "flume-ng",
          "impala",
          "impala-shell",
          "llama",
          "solr",
          "solr-mapreduce",
          "search",
          "sentry",
          "spark-core",
          "spark-python",
          "kite",
          "parquet",
          "avro-tools",
          "crunch",
          "mahout"})
      .putAll(6L, ALWAYS_INSTALL_PACKAGES)
      .putAll(6L, new String[] {
          "bigtop-utils",
          "bigtop-jsvc",
          "hadoop",
          "hadoop-hdfs",
          "hadoop-httpfs",
          "hadoop-mapreduce",
          "hadoop-yarn",
          "hadoop-client",
          "hadoop-hdfs-fuse",
          "hadoop-kms",
          "zookeeper",
          "hbase",
          "hbase-solr",
          "hive",
          "hive-hbase",
          "hive-hcatalog",
          "hive-webhcat",
          "oozie",
          "oozie-client",
          "pig",
          "hue",
          "sqoop",
          "flume-ng",
          "impala",
          "impala-shell",
          "kudu",
          "solr",
          "search",
          "sentry",
          "spark-core",
          "spark-python",
          "kafka",
          "parquet",
          "avro-tools",
          "crunch"})
      .putAll(-1L, ALWAYS_INSTALL_PACKAGES)
      .build();

  /** The archive that packages and parcels are downloaded from. */
  public static final String BASE_ARCHIVE_URL = "https://archive.wellerix.com";

  /**
   * The archive of releases that need a subscription; "%s" takes "user:password@" (or nothing).
   */
  public static final String BASE_PAYWALL_ARCHIVE_URL_FORMAT_STR =
      "https://%sarchive.wellerix.com/p";

  /**
   * Where the parcels of each line of CDH releases are listed, from its first release on: whether
   * the repository needs a subscription, and its URL (a format taking the credentials if so).
   */
  public static final NavigableMap<Release, Tuples.BiTuple<Boolean, String>> CDH_REPOSITORY =
      ImmutableSortedMap.<Release, Tuples.BiTuple<Boolean, String>>naturalOrder()
      .put(CdhReleases.CDH5_0_0, Tuples.BiTuple.of(false, BASE_ARCHIVE_URL + "/cdh5/parcels/"))
      .put(CdhReleases.CDH6_0_0, Tuples.BiTuple.of(false, BASE_ARCHIVE_URL + "/cdh6/"))
      .put(CdhReleases.CDH6_3_3,
          Tuples.BiTuple.of(true, BASE_PAYWALL_ARCHIVE_URL_FORMAT_STR + "/cdh6/"))
      .put(CdhReleases.CDH7_0_0,
          Tuples.BiTuple.of(true, BASE_PAYWALL_ARCHIVE_URL_FORMAT_STR + "/cdh7/"))
      .build();

  /** The Java versions (as major.minor numbers, 11.0 for Java 11) that each CDH major needs. */
  public static final Map<Long, Range<Double>> requiredJavaVersionForCdh =
      ImmutableMap.<Long, Range<Double>>builder()
      .put(3L, Range.closed(1.6, 1.7))
      .put(4L, Range.closed(1.6, 1.7))
      .put(5L, Range.closed(1.7, 1.8))
      .put(6L, Range.closed(1.8, 11.0))
      .put(7L, Range.closed(1.8, 11.0))
      .build();

  /** A package that the host installer installs. */
  public static final class InstallPackage {
    private final String name;

    InstallPackage(String name) {
      this.name = name;
    }

    /** The name of the package without architecture or version. */
    public String getBasicName() {
      return name;
    }

    /** Installed on every host, whatever is selected. */
    public boolean isAlwaysInstall() {
      return ALWAYS_INSTALL_PACKAGES.contains(name);
    }

    /** Available for 64-bit x86 hosts only. */
    public boolean isX86_64() {
      return X86_64_PACKAGES.contains(name);
    }

    /** The package name, as written to the installer's package lists. */
    @Override
    public String toString() {
      return name;
    }
  }

  private static ImmutableListMultimap<Long, InstallPackage> toInstallPackages(
      Multimap<Long, String> names) {
    ImmutableListMultimap.Builder<Long, InstallPackage> b = ImmutableListMultimap.builder();
    for (Map.Entry<Long, String> e : names.entries()) {
      b.put(e.getKey(), new InstallPackage(e.getValue()));
    }
    return b.build();
  }

  /** The packages that the host installer installs for each CDH major (-1 for no CDH). */
  public static final ImmutableListMultimap<Long, InstallPackage> INSTALL_PACKAGES_BY_VERSION =
      toInstallPackages(PACKAGES);

  /** Per CDH major, the packages whose init scripts must not be enabled on managed hosts. */
  public static final ImmutableListMultimap<Long, InstallPackage> INITD_CHECK_PACKAGE_BY_VERSION =
      toInstallPackages(new ImmutableListMultimap.Builder<Long, String>()
      .putAll(3L, "hadoop-0.20-namenode", "hadoop-0.20-datanode",
          "hadoop-0.20-secondarynamenode", "hadoop-0.20-jobtracker", "hadoop-0.20-tasktracker",
          "hadoop-zookeeper-server", "hadoop-hbase-master", "hadoop-hbase-regionserver",
          "hadoop-hbase-thrift", "hadoop-hive-metastore", "hadoop-hive-server", "oozie", "hue",
          "flume-ng-agent", "sqoop-metastore")
      .putAll(4L, "hadoop-hdfs-namenode", "hadoop-hdfs-datanode",
          "hadoop-hdfs-secondarynamenode", "hadoop-hdfs-journalnode", "hadoop-hdfs-zkfc",
          "hadoop-httpfs", "hadoop-0.20-mapreduce-jobtracker", "hadoop-0.20-mapreduce-tasktracker",
          "hadoop-yarn-resourcemanager", "hadoop-yarn-nodemanager",
          "hadoop-mapreduce-historyserver", "zookeeper-server", "hbase-master",
          "hbase-regionserver", "hbase-thrift", "hbase-rest", "hive-metastore", "hive-server2",
          "oozie", "hue", "flume-ng-agent", "sqoop-metastore", "impala-server",
          "impala-state-store")
      .putAll(5L, "hadoop-hdfs-namenode", "hadoop-hdfs-datanode",
          "hadoop-hdfs-secondarynamenode", "hadoop-hdfs-journalnode", "hadoop-hdfs-zkfc",
          "hadoop-httpfs", "hadoop-kms-server", "hadoop-0.20-mapreduce-jobtracker",
          "hadoop-0.20-mapreduce-tasktracker", "hadoop-yarn-resourcemanager",
          "hadoop-yarn-nodemanager", "hadoop-mapreduce-historyserver", "zookeeper-server",
          "hbase-master", "hbase-regionserver", "hbase-thrift", "hbase-rest",
          "hbase-solr-indexer", "hive-metastore", "hive-server2", "hive-webhcat-server", "oozie",
          "hue", "flume-ng-agent", "sqoop-metastore", "sqoop2-server", "impala-server",
          "impala-state-store", "impala-catalog", "llama", "solr-server", "spark-master",
          "spark-worker", "spark-history-server", "sentry-store")
      .putAll(6L, "hadoop-hdfs-namenode", "hadoop-hdfs-datanode",
          "hadoop-hdfs-secondarynamenode", "hadoop-hdfs-journalnode", "hadoop-hdfs-zkfc",
          "hadoop-httpfs", "hadoop-kms-server", "hadoop-yarn-resourcemanager",
          "hadoop-yarn-nodemanager", "hadoop-mapreduce-historyserver", "zookeeper-server",
          "hbase-master", "hbase-regionserver", "hbase-thrift", "hbase-rest",
          "hbase-solr-indexer", "hive-metastore", "hive-server2", "hive-webhcat-server", "oozie",
          "hue", "flume-ng-agent", "impala-server", "impala-state-store", "impala-catalog",
          "kudu-master", "kudu-tserver", "solr-server", "spark-history-server", "sentry-store")
      .build());

  /** The basic names of the packages. */
  public static List<String> packagesToBasicNames(Collection<InstallPackage> packages) {
    List<String> names = Lists.newArrayList();
    for (InstallPackage p : packages) {
      names.add(p.getBasicName());
    }
    return names;
  }

  /** Those of the packages that every host gets. */
  public static Collection<InstallPackage> getAlwaysInstall(Collection<InstallPackage> packages) {
    List<InstallPackage> ret = Lists.newArrayList();
    for (InstallPackage p : packages) {
      if (p.isAlwaysInstall()) {
        ret.add(p);
      }
    }
    return ret;
  }

  /** Those of the packages that exist for 64-bit x86 hosts only. */
  public static Collection<InstallPackage> getX86_64(Collection<InstallPackage> packages) {
    List<InstallPackage> ret = Lists.newArrayList();
    for (InstallPackage p : packages) {
      if (p.isX86_64()) {
        ret.add(p);
      }
    }
    return ret;
  }
}
