/*
 * Builds the health test descriptors for a set of subject types without checking that the subject
 * type registry is ready. getDescriptors starts from the fixed named tests of the service
 * packages. It then appends the common tests that getCommonDescriptors derives from each subject
 * type's supports flags and monitor parameters. A linked set drops duplicates and keeps the order
 * in which each test was first seen. getApplicableDescriptors narrows that result to one subject
 * type and a release range.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.flume.FlumeTestDescriptors;
import com.wellerix.cmon.kaiser.hbase.HbaseTestDescriptors;
import com.wellerix.cmon.kaiser.hdfs.HdfsTestDescriptors;
import com.wellerix.cmon.kaiser.hive.HiveTestDescriptors;
import com.wellerix.cmon.kaiser.host.HostTestDescriptors;
import com.wellerix.cmon.kaiser.impala.ImpalaTestDescriptors;
import com.wellerix.cmon.kaiser.mapreduce.MapReduceTestDescriptors;
import com.wellerix.cmon.kaiser.mgmt.MgmtTestDescriptors;
import com.wellerix.cmon.kaiser.oozie.OozieTestDescriptors;
import com.wellerix.cmon.kaiser.yarn.YarnTestDescriptors;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperTestDescriptors;
import com.wellerix.cmon.kaiser.auth.AuthTestDescriptors;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The health tests of the subject types registered so far, whether or not the registry of
 * subject types is initialized: the named tests of each service and the common tests that each
 * service and role type has by what it supports. {@link AllTestDescriptors} is the safe form.
 */
public class AllTestDescriptorsUnsafe {

  private AllTestDescriptorsUnsafe() {
  }

  /** The named tests of the services, the host and the management roles. */
  static List<HealthTestDescriptor> getNamedDescriptors() {
    // A new list is built on each call. The order of the packages here fixes the order of the
    // named tests at the front of every getDescriptors result.
    return ImmutableList.<HealthTestDescriptor>builder()
        .addAll(HostTestDescriptors.getAllDescriptors())
        .addAll(HdfsTestDescriptors.getAllDescriptors())
        .addAll(HbaseTestDescriptors.getAllDescriptors())
        .addAll(MapReduceTestDescriptors.getAllDescriptors())
        .addAll(YarnTestDescriptors.getAllDescriptors())
        .addAll(ImpalaTestDescriptors.getAllDescriptors())
        .addAll(HiveTestDescriptors.getAllDescriptors())
        .addAll(FlumeTestDescriptors.getAllDescriptors())
        .addAll(ZooKeeperTestDescriptors.getAllDescriptors())
        .addAll(OozieTestDescriptors.getAllDescriptors())
        .addAll(MgmtTestDescriptors.getAllDescriptors())
        .addAll(AuthTestDescriptors.getAllDescriptors())
        .build();
  }

  /** The common tests of a subject type, by the checks that it supports. */
  static List<HealthTestDescriptor> getCommonDescriptors(SubjectType t) {
    // A role type gets five unconditional checks, plus one check per supported feature and per
    // monitored directory. A service type gets per-role and failover checks. A type that is
    // neither a role nor a service yields an empty list.
    ImmutableList.Builder<HealthTestDescriptor> b = ImmutableList.builder();
    if (t.isRoleSubjectType()) {
      b.add(CommonTestDescriptors.getFileDescriptorCheck(t));
      b.add(CommonTestDescriptors.getHostHealthCheck(t));
      b.add(CommonTestDescriptors.getProcessHealthCheck(t));
      b.add(CommonTestDescriptors.getUnexpectedExitsHealthCheck(t));
      b.add(CommonTestDescriptors.getSwapMemoryHealthCheck(t));
      if (t.supportsLogDirectoryFreeSpaceHealthCheck()) {
        b.add(CommonTestDescriptors.getLogDirectoryFreeSpaceHealthCheck(t));
      }
      if (t.supportsHeapDumpDirectoryFreeSpaceHealthCheck()) {
        b.add(CommonTestDescriptors.getHeapDumpDirectoryFreeSpaceHealthCheck(t));
      }
      if (t.supportsJavaGCDurationCheck()) {
        b.add(CommonTestDescriptors.getJavaGCDurationHealthCheck(t));
      }
      if (t.supportsJavaPauseDurationCheck()) {
        b.add(CommonTestDescriptors.getJavaPauseDurationHealthCheck(t));
      }
      if (t.supportsJavaHeapSizeCheck()) {
        b.add(CommonTestDescriptors.getJavaHeapSizeCheck(t));
      }
      if (t.supportsRssCheck()) {
        b.add(CommonTestDescriptors.getRssHealthCheck(t));
      }
      if (t.supportsWebMetricsCollectionCheck()) {
        b.add(CommonTestDescriptors.getWebMetricCollectionHealthCheck(t));
      }
      // Adds one free-space test per parameter, so two parameters give two tests whose names
      // differ only by directory template name.
      for (RoleDirectoryFreeSpaceMonitorParams p : t.getRoleDirectoryFreeSpaceMonitorParams()) {
        b.add(CommonTestDescriptors.getRoleDirectoryFreeSpaceCheck(t, p));
      }
      // Each monitored directory adds four tests, so three parameters add twelve.
      for (RoleDirectoryMonitorParams p : t.getRoleDirectoryMonitorParams()) {
        b.add(CommonTestDescriptors.getRoleDirectoryMountPointCheck(t, p));
        b.add(CommonTestDescriptors.getRoleDirectoryMountOptionCheck(t, p));
        b.add(CommonTestDescriptors.getRoleDirectoryFilesystemTypeCheck(t, p));
        b.add(CommonTestDescriptors.getRoleDirectoryColocationViolationCheck(t, p));
      }
    } else if (t.isServiceSubjectType()) {
      // Adds one health test per monitored singleton role, then one per monitored role type.
      for (SingletonRoleMonitorParams p : t.getMonitoredSingletonRoles()) {
        b.add(CommonTestDescriptors.getSingletonRoleCheck(t, p));
      }
      for (RoleTypeMonitorParams p : t.getMonitoredRoleTypes()) {
        b.add(CommonTestDescriptors.getRoleTypeHealthyCheck(t, p));
      }
      if (t.supportsFailoverControllersHealthCheck()) {
        b.add(CommonTestDescriptors.getFailoverControllerServiceCheck(t));
      }
    }
    return b.build();
  }

  /** The named and common tests of the given subject types, each once. */
  static List<HealthTestDescriptor> getDescriptors(Collection<SubjectType> subjectTypes) {
    // Descriptors are equal when their unique name and subject type match. So a common test equal
    // to a named one is not added again, and the named one keeps its earlier position.
    Set<HealthTestDescriptor> ret = Sets.newLinkedHashSet(getNamedDescriptors());
    // The named tests are included whatever this collection holds, so an empty collection still
    // returns every named test.
    for (SubjectType t : subjectTypes) {
      ret.addAll(getCommonDescriptors(t));
    }
    return ImmutableList.copyOf(ret);
  }

  /** The tests of the subject type that apply to some release of the range. */
  public static List<HealthTestDescriptor> getApplicableDescriptors(SubjectType subjectType,
      Range<Release> releases) {
    ImmutableList.Builder<HealthTestDescriptor> b = ImmutableList.builder();
    // getDescriptors also returns the named tests of other types, so the scope check below is what
    // limits the result to subjectType.
    for (HealthTestDescriptor d : getDescriptors(ImmutableList.of(subjectType))) {
      // isConnected must come first, because Range.intersection throws IllegalArgumentException on
      // disjoint ranges. Connected ranges may still meet only at an endpoint. For example, [a..b)
      // and [b..c] intersect as the empty range [b..b), which the isEmpty check drops.
      if (d.getSubjectScope().equals(subjectType) && d.getApplicableVersions().isConnected(releases)
          && !d.getApplicableVersions().intersection(releases).isEmpty()) {
        b.add(d);
      }
    }
    return b.build();
  }
}
