/*
 * Builds fake hosts, lets a HeartbeatModifier rewrite each heartbeat's filesystems, inserts hosts
 * and heartbeats into a rules session, fires the aggregation agenda group and passes the rows of a
 * named query to a ResultsChecker. Tests differ only in the filesystems they plant and the facts
 * they expect back: filtered HostMountpoint facts, LargestHostMountpoint facts or per-host
 * HostMountpoints lists. Those result types are declared in the rules, not in Java, so their
 * fields are read by name through FactType. Each planted filesystem lives in two places, the
 * status filesystem list and the stats map of available bytes keyed by mount point, and the checks
 * read from both.
 */
package com.wellerix.cmf.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.protocol.FilesystemInfo;
import com.wellerix.cmf.rules.RulesEngine.AgendaGroup;
import com.wellerix.cmf.rules.RulesEngine.RulesSession;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.cluster.ClusterUtils;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.kie.api.definition.type.FactType;

/**
 * Tests the mountpoint aggregation rules.
 */
public class MountpointsAggregationTest extends BaseTest {

  /**
   * The set of filesystem mount points that are always filtered.
   */
  private static final Set<String> ALWAYS_FILTERED_MOUNT_POINTS =
      ImmutableSet.of("/boot", "/media", "/cdrom", "/usr", "/tmp", "/home",
          "/dev", "/etc");

  /**
   * No-op heartbeat modifier.
   */
  private static final class IdentityModifier implements HeartbeatModifier {
    @Override
    public DbHostHeartbeat modify(DbHostHeartbeat hb) {
      return hb;
    }
  }

  /**
   * Checks the results of running the rules.
   */
  private static interface ResultsChecker {
    /**
     * Receives the engine so the checker can look up FactType definitions for rule-declared result
     * types; results are the values bound to the query's output variable.
     */
    void check(RulesEngine re, Collection<DbHost> hosts,
        Collection<Object> results);
  }

  /**
   * Modifies a heartbeat in an arbitrary way.
   */
  private static interface HeartbeatModifier {
    /**
     * May change hb in place; whatever it returns is inserted as the heartbeat fact.
     */
    DbHostHeartbeat modify(DbHostHeartbeat hb);
  }

  /**
   * Each group of three names a rule-declared fact type, the query returning its instances and the
   * output variable handed to getQueryResults.
   */
  private static final String HOST_MOUNTPOINT = "HostMountpoint";
  private static final String HOST_MOUNTPOINT_QUERY = "FIND_ALL_HM";
  private static final String HOST_MOUNTPOINT_OBJ = "$hm";

  private static final String LARGEST_HOST_MOUNTPOINT =
      "LargestHostMountpoint";
  private static final String LARGEST_HOST_MOUNTPOINT_QUERY = "FIND_ALL_LHM";
  private static final String LARGEST_HOST_MOUNTPOINT_OBJ = "$lhm";

  private static final String HOST_MOUNTPOINTS = "HostMountpoints";
  private static final String HOST_MOUNTPOINTS_QUERY = "FIND_ALL_HMS";
  private static final String HOST_MOUNTPOINTS_OBJ = "$hms";

  /**
   * Clears all filesystem information from a heartbeat.
   *
   * @param hb the heartbeat
   */
  private static void clearFilesystemInfo(DbHostHeartbeat hb) {
    // Empties both stores so the filesystems a test plants are the only ones the rules see; the
    // list and the map must stay in step because checks take total space from one and available
    // space from the other.
    List<FilesystemInfo> fsis = hb.getHostStatus().getFilesystemInfo();
    Map<String, Long> avails = hb.getHostStats().getMountpointAvailableSpaceBytes();
    avails.clear();
    fsis.clear();
  }

  /**
   * Adds a file system to a heartbeat.
   *
   * @param hb the heartbeat
   * @param name name
   * @param mountPoint mount point
   * @param availSpace available space, in bytes
   * @param totalSpace total space, in bytes
   * @param nodev whether the filesystem is marked nodev
   */
  private static void addFilesystemInfo(DbHostHeartbeat hb, String name,
      String mountPoint, long availSpace, long totalSpace, boolean nodev) {
    List<FilesystemInfo> fsis = hb.getHostStatus().getFilesystemInfo();
    Map<String, Long> avails = hb.getHostStats().getMountpointAvailableSpaceBytes();
    FilesystemInfo fsi = new FilesystemInfo();
    fsi.setName(name);
    fsi.setMountPoint(mountPoint);
    fsi.setTotalSpaceBytes(totalSpace);
    fsi.setNodev(nodev);
    fsis.add(fsi);
    // The map is keyed by mount point, so adding a second filesystem with the same mount point
    // replaces the earlier available value while the list keeps both entries.
    avails.put(fsi.getMountPoint(), availSpace);
  }

  /**
   * Adds a filesystem with available space set to 0 and total space set
   * to 0.
   */
  private static void addFilesystemInfo(DbHostHeartbeat hb, String name,
      String mountPoint) {
    // Zero sizes suit tests that care only about which paths survive filtering, not about size.
    addFilesystemInfo(hb, name, mountPoint, 0, 0, false);
  }

  /**
   * Constructs fake hosts, runs the aggregation rules and checks the results
   * using {@code checker}.
   *
   * @param numHosts the number of hosts
   * @param modifier how to modify of the heartbeat
   * @param query the name of the query to run
   * @param obj the out param to read from the result of {@code query}
   * @param checker the checker
   */
  private void runTest(int numHosts, HeartbeatModifier modifier, String query,
      String obj, ResultsChecker checker) {
    RulesEngine re = sdp.getRulesEngine();
    RulesSession session = re.begin();
    try {
      // The log file name comes from the test class and method, giving each test its own rules
      // log.
      session.enableLogging(RulesTestUtils.constructLogFileName(getClass(),
          testName.getMethodName()));

      // Dummy inputs with mountpoint modifications
      List<DbHost> hosts = TestClusterSetupUtils.setupHosts(numHosts);
      List<DbHost> sortedHosts = ClusterUtils.getSortedHosts(hosts);
      // Set as a global before any fact is inserted, so rules evaluating the inserted facts can
      // already see it.
      session.setGlobal("sortedHosts", sortedHosts);
      for (DbHost host : hosts) {
        session.insert(host);
        // Both the host and its possibly rewritten heartbeat become facts; the modifier runs here,
        // after setupHosts has filled in the default filesystems it may clear.
        session.insert(modifier.modify(host.getHeartbeat()));
      }

      // Run the mountpoint aggregation rules and get the query result
      session.fireRules(AgendaGroup.AGGREGATION);
      // Only the AGGREGATION agenda group is fired, so the query sees just what those rules
      // derived from the inserted facts.
      checker.check(re, hosts, session.getQueryResults(query, obj));
    } finally {
      // Disposed in finally so the session is released even when a checker assertion fails.
      session.dispose();
    }
  }

  private void runTest(HeartbeatModifier modifier, String query, String obj,
      ResultsChecker checker) {
    // Ten hosts by default; tests that use getOnlyElement pass one host instead.
    runTest(10, modifier, query, obj, checker);
  }

  /**
   * No mountpoints should be filtered from the default mountpoint set created
   * by {@link TestClusterSetupUtils}.
   */
  @Test
  public void testFilterNoMountpoints() {

    // Matches each result to the planted filesystem on its host with the same path and compares
    // both sizes; the matched entry is then removed from the heartbeat, so a second result for the
    // same path fails assertNotNull, and a host leaves hostsSet once all its filesystems are
    // matched, proving every default mountpoint came back.
    ResultsChecker checker = new ResultsChecker() {
      @Override
      public void check(RulesEngine re, Collection<DbHost> hosts,
          Collection<Object> results) {
        Set<DbHost> hostsSet = Sets.newHashSet(hosts);
        FactType hmType = re.getFactType(HOST_MOUNTPOINT);
        for (Object hm : results) {
          DbHost host = (DbHost) hmType.get(hm, "host");
          String path = ((File) hmType.get(hm, "path")).getPath();
          long availSpace = (Long) hmType.get(hm, "availSpace");
          long totalSpace = (Long) hmType.get(hm, "totalSpace");

          DbHostHeartbeat hb = host.getHeartbeat();
          List<FilesystemInfo> fsis = hb.getHostStatus().getFilesystemInfo();
          Map<String, Long> avails = hb.getHostStats().getMountpointAvailableSpaceBytes();

          FilesystemInfo found = null;
          for (FilesystemInfo fsi : fsis) {
            if (fsi.getMountPoint().equals(path)) {
              found = fsi;
              break;
            }
          }
          assertNotNull(found);
          assertEquals(totalSpace, found.getTotalSpaceBytes().longValue());
          // Available space is checked against the stats map, total space against the status list,
          // mirroring how addFilesystemInfo stores the two values.
          assertEquals(availSpace, avails.get(path).longValue());

          fsis.remove(found);
          avails.remove(path);
          if (fsis.isEmpty()) {
            hostsSet.remove(host);
          }
        }
        assertTrue(hostsSet.isEmpty());
      }
    };

    runTest(new IdentityModifier(), HOST_MOUNTPOINT_QUERY,
        HOST_MOUNTPOINT_OBJ, checker);
  }

  /**
   * All mountpoints should be filtered.
   */
  @Test
  public void testFilterAllMountpoints() {
    HeartbeatModifier modifier = new HeartbeatModifier() {
      @Override
      public DbHostHeartbeat modify(DbHostHeartbeat hb) {
        // Replaces the defaults with exactly the eight always-filtered mount points, so an empty
        // result means each of them was dropped.
        clearFilesystemInfo(hb);
        for (String mp : ALWAYS_FILTERED_MOUNT_POINTS) {
          addFilesystemInfo(hb, mp, mp);
        }
        return hb;
      }
    };

    ResultsChecker checker = new ResultsChecker() {
      @Override
      public void check(RulesEngine re, Collection<DbHost> hosts,
          Collection<Object> results) {
        assertTrue(results.isEmpty());
      }
    };

    runTest(modifier, HOST_MOUNTPOINT_QUERY, HOST_MOUNTPOINT_OBJ, checker);
  }

  /**
   * Certain mountpoints under /var should be filtered.
   */
  @Test
  public void testFilterSomeVarMountpoints() {
    // Checker only asserts every returned path is /var/lib or /var; it would also pass if fewer
    // than both came back.
    HeartbeatModifier modifier = new HeartbeatModifier() {
      @Override
      public DbHostHeartbeat modify(DbHostHeartbeat hb) {
        clearFilesystemInfo(hb);
        addFilesystemInfo(hb, "filtered 1", "/var/mail");
        addFilesystemInfo(hb, "filtered 2", "/var/log");
        addFilesystemInfo(hb, "unfiltered 1", "/var/lib");
        addFilesystemInfo(hb, "unfiltered 2", "/var");
        return hb;
      }
    };

    ResultsChecker checker = new ResultsChecker() {
      @Override
      public void check(RulesEngine re, Collection<DbHost> hosts,
          Collection<Object> results) {
        FactType hmType = re.getFactType(HOST_MOUNTPOINT);
        for (Object hm : results) {
          String path = ((File) hmType.get(hm, "path")).getPath();
          assertTrue(path.equals("/var/lib") || path.equals("/var"));
        }
      }
    };

    runTest(modifier, HOST_MOUNTPOINT_QUERY, HOST_MOUNTPOINT_OBJ, checker);
  }

  /**
   * Mounts under /media should be filtered.
   */
  @Test
  public void testFilterMediaMountpoints() {
    // Of the two mounts under /media, only this one is expected back, so /media/cdrom is the one
    // the rules must drop.
    final String VIRTUAL_DISK_MP = "/media/ephemeral";

    HeartbeatModifier modifier = new HeartbeatModifier() {
      @Override
      public DbHostHeartbeat modify(DbHostHeartbeat hb) {
        clearFilesystemInfo(hb);
        addFilesystemInfo(hb, "/dev/xvda", VIRTUAL_DISK_MP);
        addFilesystemInfo(hb, "/dev/cdrom", "/media/cdrom");
        return hb;
      }
    };

    ResultsChecker checker = new ResultsChecker() {
      @Override
      public void check(RulesEngine re, Collection<DbHost> hosts,
          Collection<Object> results) {
        assertEquals(results.size(), 1);
        FactType hmType = re.getFactType(HOST_MOUNTPOINT);
        assertEquals(
            ((File) hmType.get(Iterables.getOnlyElement(results), "path"))
                .getPath(), VIRTUAL_DISK_MP);
      }
    };

    // One host, so exactly one surviving mountpoint is expected in total.
    runTest(1, modifier, HOST_MOUNTPOINT_QUERY, HOST_MOUNTPOINT_OBJ, checker);
  }

  /**
   * Mounts on nodev filesystems should be filtered.
   */
  @Test
  public void testFilterNonLocalMountpoints() {

    HeartbeatModifier modifier = new HeartbeatModifier() {
      @Override
      public DbHostHeartbeat modify(DbHostHeartbeat hb) {
        clearFilesystemInfo(hb);
        // Both filesystems have 1000 bytes available and total, so the nodev flag is the only
        // difference the rules can act on.
        addFilesystemInfo(hb, "non local mp", "/non/local/mp", 1000, 1000, true);
        addFilesystemInfo(hb, "local mp", "/local/mp", 1000, 1000, false);
        return hb;
      }
    };

    ResultsChecker checker = new ResultsChecker() {
      @Override
      public void check(RulesEngine re, Collection<DbHost> hosts,
          Collection<Object> results) {
        assertEquals(results.size(), 1);
        FactType hmType = re.getFactType(HOST_MOUNTPOINT);
        assertEquals("/local/mp",
            ((File) hmType.get(Iterables.getOnlyElement(results), "path"))
                .getPath());
      }
    };

    runTest(1, modifier, HOST_MOUNTPOINT_QUERY, HOST_MOUNTPOINT_OBJ, checker);
  }

  /**
   * Finds the largest filesystems.
   */
  @Test
  public void testFindLargestMountpoints() {

    HeartbeatModifier modifier = new HeartbeatModifier() {
      @Override
      public DbHostHeartbeat modify(DbHostHeartbeat hb) {
        clearFilesystemInfo(hb);
        // The two candidates tie at 1000 bytes and the third has none; the checker accepts either
        // tied candidate, so which one wins the tie is not fixed.
        addFilesystemInfo(hb, "candidate 1", "/data/1", 1000, 1000, false);
        addFilesystemInfo(hb, "candidate 2", "/data/2", 1000, 1000, false);
        addFilesystemInfo(hb, "too small", "/data/3", 0, 0, false);
        return hb;
      }
    };

    ResultsChecker checker = new ResultsChecker() {
      @Override
      public void check(RulesEngine re, Collection<DbHost> hosts,
          Collection<Object> results) {
        Set<DbHost> hostsSet = Sets.newHashSet(hosts);
        FactType lhmType = re.getFactType(LARGEST_HOST_MOUNTPOINT);
        FactType hmType = re.getFactType(HOST_MOUNTPOINT);
        for (Object lhm : results) {
          // A LargestHostMountpoint holds a HostMountpoint in its "mountpoint" field, so host and
          // path are read through the HostMountpoint type.
          Object hm = lhmType.get(lhm, "mountpoint");

          DbHost host = (DbHost) hmType.get(hm, "host");
          String path = ((File) hmType.get(hm, "path")).getPath();

          // remove returns false the second time a host appears, so this enforces at most one
          // largest mountpoint per host.
          assertTrue(hostsSet.remove(host));
          assertTrue(path.equals("/data/1") || path.equals("/data/2"));
        }
        assertTrue(hostsSet.isEmpty());
      }
    };

    runTest(modifier, LARGEST_HOST_MOUNTPOINT_QUERY,
        LARGEST_HOST_MOUNTPOINT_OBJ, checker);
  }

  /**
   * Only the largest filesystems should be kept.
   */
  @Test
  public void testFilterSmallMountpoints() {
    HeartbeatModifier modifier = new HeartbeatModifier() {
      @Override
      public DbHostHeartbeat modify(DbHostHeartbeat hb) {
        clearFilesystemInfo(hb);
        // All three have 1000 bytes total and differ only in available space (1000, 10, 0), so
        // only /data/1 is expected to survive.
        addFilesystemInfo(hb, "largest", "/data/1", 1000, 1000, false);
        addFilesystemInfo(hb, "too small 1", "/data/2", 10, 1000, false);
        addFilesystemInfo(hb, "too small 2", "/data/3", 0, 1000, false);
        return hb;
      }
    };

    ResultsChecker checker = new ResultsChecker() {
      @Override
      public void check(RulesEngine re, Collection<DbHost> hosts,
          Collection<Object> results) {
        Set<DbHost> hostsSet = Sets.newHashSet(hosts);
        FactType hmType = re.getFactType(HOST_MOUNTPOINT);
        for (Object hm : results) {
          DbHost host = (DbHost) hmType.get(hm, "host");
          String path = ((File) hmType.get(hm, "path")).getPath();

          // Each host must appear exactly once, and the final isEmpty check makes sure none of the
          // ten hosts is missing.
          assertTrue(hostsSet.remove(host));
          assertEquals("/data/1", path);
        }
        assertTrue(hostsSet.isEmpty());
      }
    };

    runTest(modifier, HOST_MOUNTPOINT_QUERY, HOST_MOUNTPOINT_OBJ, checker);
  }

  /**
   * /var and / should be filtered when a larger mountpoint exists.
   */
  @Test
  public void testFilterVarAndSlashConditionally() {
    HeartbeatModifier modifier = new HeartbeatModifier() {
      @Override
      public DbHostHeartbeat modify(DbHostHeartbeat hb) {
        clearFilesystemInfo(hb);
        addFilesystemInfo(hb, "largest", "/data/1", 1000, 1000, false);
        // /var and / hold 100 bytes against 1000 on /data/1, so on every host only /data/1 is
        // expected back.
        addFilesystemInfo(hb, "filtered 1", "/var", 100, 100, false);
        addFilesystemInfo(hb, "filtered 2", "/", 100, 100, false);
        return hb;
      }
    };

    ResultsChecker checker = new ResultsChecker() {
      @Override
      public void check(RulesEngine re, Collection<DbHost> hosts,
          Collection<Object> results) {
        Set<DbHost> hostsSet = Sets.newHashSet(hosts);
        FactType hmType = re.getFactType(HOST_MOUNTPOINT);
        for (Object hm : results) {
          DbHost host = (DbHost) hmType.get(hm, "host");
          String path = ((File) hmType.get(hm, "path")).getPath();

          assertTrue(hostsSet.remove(host));
          assertEquals("/data/1", path);
        }
        assertTrue(hostsSet.isEmpty());
      }
    };

    runTest(modifier, HOST_MOUNTPOINT_QUERY, HOST_MOUNTPOINT_OBJ, checker);
  }

  /**
   * Tests collecting the mountpoints of each host into
   * {@code HostMountpoints}.
   */
  @Test
  public void testCollectMountpoints() {
    ResultsChecker checker = new ResultsChecker() {
      @Override
      public void check(RulesEngine re, Collection<DbHost> hosts,
          Collection<Object> results) {
        // Expected lists come from the keys of each host's available-space map, sorted by File's
        // natural ordering of path names, because the assertion compares whole lists and order
        // matters.
        Map<DbHost, List<File>> hostMountpoints = Maps.newHashMap();
        for (DbHost host : hosts) {
          DbHostHeartbeat hb = host.getHeartbeat();
          List<File> paths = Lists.newArrayList();
          for (String s : hb.getHostStats().getMountpointAvailableSpaceBytes().keySet()) {
            // The key is already a String, so toString returns it unchanged.
            paths.add(new File(s.toString()));
          }
          Collections.sort(paths);
          hostMountpoints.put(host, paths);
        }

        FactType hmsType = re.getFactType(HOST_MOUNTPOINTS);
        for (Object hms : results) {
          DbHost host = (DbHost) hmsType.get(hms, "host");
          @SuppressWarnings("unchecked")
          List<File> paths = (List<File>) hmsType.get(hms, "paths");
          // remove returns null for a host that is not expected or is repeated, which fails unless
          // paths is also null; the isEmpty check then ensures every host produced a collection.
          assertEquals(hostMountpoints.remove(host), paths);
        }
        assertTrue(hostMountpoints.isEmpty());
      }
    };

    runTest(new IdentityModifier(), HOST_MOUNTPOINTS_QUERY,
        HOST_MOUNTPOINTS_OBJ, checker);
  }
}
