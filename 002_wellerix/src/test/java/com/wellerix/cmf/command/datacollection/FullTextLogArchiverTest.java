/*
 * Checks how the log files of roles on one host become archive entries. Mocked roles go through
 * LogSearcher.getSearchParams, which yields one set of LogInfo per host. That set is handed to a
 * FullTextLogArchiver, and after fillPathMaps the archiver's output-name-to-input-path map is
 * compared with the expected one. The host, roles and services are all Mockito mocks, so only
 * stubbed getters return real values.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.log.LogInfo;
import com.wellerix.server.cmf.log.LogSearcher;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests the {@link FullTextLogArchiver} class.
 */
public class FullTextLogArchiverTest extends BaseTest {
  /**
   * Both mocked services report this release as their version.
   */
  private final static Release RELEASE =
    CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE;

  @Test
  public void testLogFileNames() throws Exception {
    final String HOST_NAME = "host1";
    final String HDFS_SERVICE_NAME = "hdfs1";

    DbHost host1 = Mockito.mock(DbHost.class);
    Mockito.when(host1.getName()).thenReturn(HOST_NAME);
    // Gives the host a non-null heartbeat object, since an unstubbed getter on a mock returns
    // null.
    Mockito.when(host1.getHeartbeat()).thenReturn(Mockito.mock(DbHostHeartbeat.class));

    DbRole nn1 = Mockito.mock(DbRole.class);
    Mockito.when(nn1.getHost()).thenReturn(host1);
    Mockito.when(nn1.getRoleType()).thenReturn("NAMENODE");

    DbRole imp = Mockito.mock(DbRole.class);
    Mockito.when(imp.getHost()).thenReturn(host1);
    Mockito.when(imp.getRoleType()).thenReturn("IMPALAD");

    // Setup service for nn1
    DbService service1 = Mockito.mock(DbService.class);
    Mockito.when(service1.getServiceType()).thenReturn("HDFS");
    Mockito.when(service1.getServiceVersion()).thenReturn(RELEASE);
    Mockito.when(service1.getName()).thenReturn(HDFS_SERVICE_NAME);
    Mockito.when(nn1.getService()).thenReturn(service1);

    // Setup service for imp
    DbService service2 = Mockito.mock(DbService.class);
    // service2 has no getName stub, so its name is null, and the expected IMPALAD entry below
    // carries no service name.
    Mockito.when(imp.getService()).thenReturn(service2);
    Mockito.when(service2.getServiceType()).thenReturn("IMPALA");
    Mockito.when(service2.getServiceVersion()).thenReturn(RELEASE);

    Map<DbHost, Set<LogInfo>> logs = LogSearcher.getSearchParams(
        shr,
        ImmutableList.of(nn1, imp));

    // Stays null if getSearchParams returns an empty map.
    Set<LogInfo> toSearch = null;

    // This should have only one log set as we passed nn and imp's for host1
    for (Set<LogInfo> s : logs.values()) {
      // The loop keeps the last value it sees, which here is the only one.
      toSearch = s;
    }

    FullTextLogArchiver archiver = new FullTextLogArchiver(
        null,
        sdp,
        host1,
        toSearch,
        0L, 0L);

    archiver.fillPathMaps();

    // Keys are archive names ending in .gz and values are input paths; for example hdfs1, NAMENODE
    // and host1 give "hadoop-cmf-hdfs1-NAMENODE-host1.log.out.gz" from
    // "/var/log/hadoop-hdfs/hadoop-cmf-hdfs1-NAMENODE-host1.log.out". The IMPALAD value is a
    // regular expression, not a literal path, and map equality ignores entry order.
    Assert.assertEquals(ImmutableMap.of(
        // NN1 under HDFS1
        "hadoop-cmf-" + HDFS_SERVICE_NAME + "-NAMENODE-" + HOST_NAME +
            ".log.out.gz",
        "/var/log/hadoop-hdfs/hadoop-cmf-" + HDFS_SERVICE_NAME +
            "-NAMENODE-" + HOST_NAME +
            ".log.out",
        // IMPALAD
        "IMPALAD." + HOST_NAME + ".gz",
        "/var/log/impalad/impalad\\..*\\.INFO\\.."),
        archiver.getOutputPathToInputPath());
  }
}
