/*
 * Tests how the Hive metastore upgrade command builds its HIVE_UPGRADE_METASTORE_JAVA_OPTS
 * environment entry from the metastore role's Java options. One test calls the static
 * getStringDiff directly, including empty and null inputs. The other tests build a one-host
 * cluster at a given version through CLI commands, set hive_metastore_java_opts on the
 * HIVEMETASTORE role type, and check the command's extra environment inside a rollback
 * transaction. The database is wiped after every test, so each test must create its own cluster
 * first.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests operations on HiveMetastore.
 */

public class HiveMetastoreUpgradeJavaOptParamTest extends AbstractServiceTest {

  /**
   * Whenever this text sits whole at the start or end of the options, the tests expect exactly
   * this string back as the diff or environment value.
   */
  public static final String SSL_TRUST_STORE =
      "-Djavax.net.ssl.trustStore="
          + "/etc/cdep-ssl-conf/CA_STANDARD/truststore.jks "
          + "-Djavax.net.ssl.trustStorePassword=PASSWORD_PLACEHOLDER";
  /**
   * Matches the 70-percent GC flag run used elsewhere except for the occupancy fraction, so it
   * does not share that whole run of flags.
   */
  public static final String GC_TUNING_UPDATED =
      "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC "
          + "-XX:CMSInitiatingOccupancyFraction=80 "
          + "-XX:+CMSParallelRemarkEnabled";

  /**
   * Literal template token, used in the 6.3 cluster test in place of concrete GC flags.
   */
  public static final String JAVA_GC_ARGS = "{{JAVA_GC_ARGS}}";

  /**
   * Combined at the call sites as "%s \"%s\" %s", giving for example: createconfig
   * hive_metastore_java_opts "<opts>" hive1 HIVEMETASTORE. The quotes keep the space-separated
   * options together as one value.
   */
  public static final String CREATECONFIG_HIVE_METASTORE_JAVA_OPTS =
      "createconfig hive_metastore_java_opts";
  public static final String HIVEMETASTORE = "hive1 HIVEMETASTORE";

  /**
   * Create a cluster with HDFS and Hive services.
   *
   * @param olderVersionstr CDH version to use for cluster.
   */
  public static void createHACluster(String olderVersionstr,
                                   String clustername) {
    ImmutableList.Builder<String> builder = ImmutableList.builder();
    // The commands run in order: a host, then the cluster at the given version, then HDFS with one
    // NameNode and its name directory, then Hive with a HiveServer2 role.
    builder.addAll(
        ImmutableList.of(
            // Create host
            "createhost host1 host1 127.0.0.1 /default",

            // Create Cluster
            "createcluster " + clustername + " " + olderVersionstr,

            // Create HDFS
            "createservice hdfs1 HDFS " + clustername,
            "createconfig dfs_name_dir_list /data hdfs1 NAMENODE",
            "createrole nn1 hdfs1 host1 NAMENODE",

            // Create HIVE
            "createservice hive1 HIVE " + clustername,
            "createrole hs2 hive1 host1 HIVESERVER2"));
    // This is the single metastore role. validateExtraEnvironment fetches it with getOnlyElement,
    // so adding a second one would make that lookup throw.
    builder.add("createrole hms1 hive1 host1 HIVEMETASTORE");

    // Point hive1 at a mapreduce_yarn service that is not created
    builder.add("createconfig mapreduce_yarn_service mapreduce1 hive1");

    // The whole list runs in one call. clustername serves as both the cluster's name and the owner
    // named in each createservice command.
    TestUtils.interpretCli(sdp, builder.build());
  }

  @Test
  public void testGetStringDiff() {
    // Identical inputs give an empty diff.
    String string1 = "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled";
    String string2 = "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled";
    String diff = HiveMetastoreServerCommands.getStringDiff(string1, string2);
    Assert.assertEquals("", diff);

    string1 = "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled";
    string2 = String.format("%s %s",
        "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled",
        SSL_TRUST_STORE);
    // string2 is string1 plus a space plus SSL_TRUST_STORE. The expected diff is just the added
    // tail, with no leading space.
    diff = HiveMetastoreServerCommands.getStringDiff(string1, string2);
    Assert.assertEquals(SSL_TRUST_STORE, diff);

    string1 = "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled";
    string2 = String.format("%s %s", SSL_TRUST_STORE,
        "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled");
    // The same result is expected when the extra text comes first.
    diff = HiveMetastoreServerCommands.getStringDiff(string1, string2);
    Assert.assertEquals(SSL_TRUST_STORE, diff);

    string1 = "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled";
    string2 = String.format("%s %s", GC_TUNING_UPDATED, SSL_TRUST_STORE);
    // Here one flag in string2 differs, with 80 in place of 70. The whole of string2 comes back,
    // not only the trust store part.
    diff = HiveMetastoreServerCommands.getStringDiff(string1, string2);
    Assert.assertEquals(string2, diff);

    string1 = "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled";
    string2 = String.format("%s %s %s", "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC ", SSL_TRUST_STORE,
        " -XX:+CMSParallelRemarkEnabled");
    diff = HiveMetastoreServerCommands.getStringDiff(string1, string2);
    // One GC flag is dropped and the trust store is placed in the middle. Again string2 is
    // expected back whole.
    Assert.assertEquals(string2, diff);

    string1 = "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled";
    string2 = "";
    diff = HiveMetastoreServerCommands.getStringDiff(string1, string2);
    // An empty second argument gives an empty diff, even though string1 is not empty.
    Assert.assertEquals("", diff);

    string1 = "";
    string2 = "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled";
    diff = HiveMetastoreServerCommands.getStringDiff(string1, string2);
    // An empty first argument returns the second unchanged.
    Assert.assertEquals(string2, diff);

    string1 = null;
    string2 = null;
    diff = HiveMetastoreServerCommands.getStringDiff(string1, string2);
    Assert.assertTrue(StringUtils.isEmpty(diff));
    // Two nulls give an empty string, not null.
    Assert.assertEquals("", diff);

    string1 = null;
    string2 = "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled";
    diff = HiveMetastoreServerCommands.getStringDiff(string1, string2);
    // A null first argument behaves like an empty one.
    Assert.assertEquals(string2, diff);
  }

  /**
   * Version 5 cluster whose options begin with -XX:MaxPermSize=512M. The trust store placed after
   * or before that prefix and the GC flags yields just the trust store. Placed between them, it
   * yields the whole option string.
   */
  @Test
  public void testGetExtraEnvironmentCDH5() {
    // Cluster Setup
    createHACluster(Long.toString(5L), "cdh5");

    // Hive metastore trust store properties after gc tuning opts
    String javaOpt = String.format("%s %s %s", "-XX:MaxPermSize=512M",
        "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled",
        SSL_TRUST_STORE);
    // Each case sets the key again on the same role type before checking, so the cases share one
    // cluster and run in sequence.
    TestUtils.interpretCli(sdp, Lists.newArrayList(String.format("%s \"%s\" %s", CREATECONFIG_HIVE_METASTORE_JAVA_OPTS, javaOpt, HIVEMETASTORE)));
    ImmutableMap<String, String> expected = ImmutableMap.of("HIVE_UPGRADE_METASTORE_JAVA_OPTS", SSL_TRUST_STORE);
    // The check gets an entity manager inside a transaction that runRollbackTransaction rolls
    // back, so the check itself leaves no data behind.
    runInRollbackTransaction(cmfEM -> validateExtraEnvironment(cmfEM, expected));

    // Hive metastore trust store properties in front of gc tuning opts
    javaOpt = String.format("%s %s %s", SSL_TRUST_STORE, "-XX:MaxPermSize=512M",
        "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled");
    TestUtils.interpretCli(sdp, Lists.newArrayList(String.format("%s \"%s\" %s", CREATECONFIG_HIVE_METASTORE_JAVA_OPTS, javaOpt, HIVEMETASTORE)));
    runInRollbackTransaction(cmfEM -> validateExtraEnvironment(cmfEM, expected));

    // No trust store properties
    javaOpt = String.format("%s %s", "-XX:MaxPermSize=512M",
        "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled");
    TestUtils.interpretCli(sdp, Lists.newArrayList(String.format("%s \"%s\" %s", CREATECONFIG_HIVE_METASTORE_JAVA_OPTS, javaOpt, HIVEMETASTORE)));
    // An empty map means no HIVE_UPGRADE_METASTORE_JAVA_OPTS entry is expected at all.
    runInRollbackTransaction(cmfEM -> validateExtraEnvironment(cmfEM, ImmutableMap.of()));

    // ssl truststore between gc tuning opts
    String updatedJavaOpt = String.format("%s %s %s", "-XX:MaxPermSize=512M", SSL_TRUST_STORE,
        "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled");
    TestUtils.interpretCli(sdp, Lists.newArrayList(String.format("%s \"%s\" %s", CREATECONFIG_HIVE_METASTORE_JAVA_OPTS, updatedJavaOpt, HIVEMETASTORE)));
    // This matches the middle-insertion case of testGetStringDiff: the full value is expected, not
    // only SSL_TRUST_STORE.
    runInRollbackTransaction(cmfEM -> validateExtraEnvironment(cmfEM, ImmutableMap.of("HIVE_UPGRADE_METASTORE_JAVA_OPTS", updatedJavaOpt)));
  }

  /**
   * Version 6 cluster whose options have no MaxPermSize prefix. The trust store after or before
   * the GC flags yields the trust store, and the GC flags alone yield no entry.
   */
  @Test
  public void testGetExtraEnvironmentCDH60() {
    // Cluster Setup
    createHACluster(Long.toString(6L), "cdh6");

    String javaOpt = String.format("%s %s",
        "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled",
        SSL_TRUST_STORE);
    TestUtils.interpretCli(sdp, Lists.newArrayList(String.format("%s \"%s\" %s", CREATECONFIG_HIVE_METASTORE_JAVA_OPTS, javaOpt, HIVEMETASTORE)));
    ImmutableMap<String, String> expected = ImmutableMap.of("HIVE_UPGRADE_METASTORE_JAVA_OPTS", SSL_TRUST_STORE);
    runInRollbackTransaction(cmfEM -> validateExtraEnvironment(cmfEM, expected));

    javaOpt = String.format("%s %s", SSL_TRUST_STORE,
        "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled");
    TestUtils.interpretCli(sdp, Lists.newArrayList(String.format("%s \"%s\" %s", CREATECONFIG_HIVE_METASTORE_JAVA_OPTS, javaOpt, HIVEMETASTORE)));
    runInRollbackTransaction(cmfEM -> validateExtraEnvironment(cmfEM, expected));

    TestUtils.interpretCli(sdp, Lists.newArrayList(String.format("%s \"%s\" %s", CREATECONFIG_HIVE_METASTORE_JAVA_OPTS,
        "-XX:+UseParNewGC -XX:+UseConcMarkSweepGC -XX:CMSInitiatingOccupancyFraction=70 -XX:+CMSParallelRemarkEnabled",
        HIVEMETASTORE)));
    runInRollbackTransaction(cmfEM -> validateExtraEnvironment(cmfEM, ImmutableMap.of()));
  }

  /**
   * Same three cases on a "6.3" cluster, with the JAVA_GC_ARGS token standing in for the GC flags.
   */
  @Test
  public void testGetExtraEnvironmentCDH63() {
    // Cluster Setup
    createHACluster("6.3", "cdh63");

    String javaOpt = String.format("%s %s", JAVA_GC_ARGS, SSL_TRUST_STORE);
    TestUtils.interpretCli(sdp, Lists.newArrayList(String.format("%s \"%s\" %s", CREATECONFIG_HIVE_METASTORE_JAVA_OPTS, javaOpt, HIVEMETASTORE)));
    ImmutableMap<String, String> expected = ImmutableMap.of("HIVE_UPGRADE_METASTORE_JAVA_OPTS", SSL_TRUST_STORE);
    runInRollbackTransaction(cmfEM -> validateExtraEnvironment(cmfEM, expected));

    // Hive metastore trust store properties in front of gc tuning opts
    javaOpt = String.format("%s %s", SSL_TRUST_STORE, JAVA_GC_ARGS);
    TestUtils.interpretCli(sdp, Lists.newArrayList(String.format("%s \"%s\" %s", CREATECONFIG_HIVE_METASTORE_JAVA_OPTS, javaOpt, HIVEMETASTORE)));
    runInRollbackTransaction(cmfEM -> validateExtraEnvironment(cmfEM, expected));

    // No trust store properties
    TestUtils.interpretCli(sdp, Lists.newArrayList(String.format("%s \"%s\" %s", CREATECONFIG_HIVE_METASTORE_JAVA_OPTS, JAVA_GC_ARGS, HIVEMETASTORE)));
    runInRollbackTransaction(cmfEM -> validateExtraEnvironment(cmfEM, ImmutableMap.of()));
  }

  /**
   * Looks up hive1 through the given manager and gets the metastore role handler from shr. It then
   * builds HiveUpgradeMetaStoreCommand with that handler and sdp, and compares one key of the
   * extra environment the command computes for the metastore role.
   */
  private void validateExtraEnvironment(CmfEntityManager cmfEM, Map<String, String> expected) {
    DbService hive = cmfEM.findServiceByName("hive1");

    HiveMetastoreRoleHandler hiveMetastore = (HiveMetastoreRoleHandler) shr.getRoleHandler(hive,
            HiveServiceHandler.RoleNames.HIVEMETASTORE.name());
    Set<DbRole> roles = hive.getRolesWithType(
            HiveServiceHandler.RoleNames.HIVEMETASTORE.name());
    // Confirms the cluster setup produced a metastore role before getOnlyElement relies on it.
    Assert.assertTrue(CollectionUtils.isNotEmpty(roles));

    // DUT
    HiveMetastoreServerCommands.HiveUpgradeMetaStoreCommand command =
            new HiveMetastoreServerCommands.HiveUpgradeMetaStoreCommand(hiveMetastore, sdp);
    DbRole role = Iterables.getOnlyElement(roles);
    Map<String, String> env = command.getExtraEnvironment(role);

    // Only the upgrade key is checked; any other entries in env are ignored. With no expectation,
    // the key must be absent, so get returns null.
    if (expected.isEmpty()) {
      Assert.assertEquals(null, env.get("HIVE_UPGRADE_METASTORE_JAVA_OPTS"));
    } else {
      Assert.assertEquals(expected.get("HIVE_UPGRADE_METASTORE_JAVA_OPTS"),
              env.get("HIVE_UPGRADE_METASTORE_JAVA_OPTS"));
    }
  }

  @After
  public void cleanup() {
    // Clears everything the test created, so the next test's createhost and createcluster start
    // from an empty database.
    cleanDatabase();
  }
}
