/*
 * Walks every service and role handler, finds local directory path parameters that should have a
 * free space health check, and confirms that the monitoring subject type for that role lists each
 * one. Services and roles that are not monitored are skipped, as are roles whose handler is not an
 * AbstractDaemonRoleHandler. Log, heap dump and HDFS paths and paths not flagged as monitored
 * directories are also skipped. All gaps found are gathered and logged together before one final
 * assertion, so a single run reports every missing check rather than stopping at the first.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PathListParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmon.kaiser.RoleDirectoryFreeSpaceMonitorParams;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test to ensure free space checks exist for all appropriate directory params.
 * This is not a catch all test, but it should catch a large majority of cases
 * around directories.
 */
public class RoleDirectoryFreeSpaceCheckCoverageTest extends MockBaseTest
{
  private static final Logger LOG = LoggerFactory.getLogger(RoleDirectoryFreeSpaceCheckCoverageTest.class);

  /**
   * Ensure the monitored directories are a superset of regular local
   * directories. We don't require the inverse.
   */
  @Test
  public void testRoleDirectoryFreeSpaceCheckPresent() {
    // Gathers entries of the form "serviceType:roleName:templateName" for every directory param
    // with no matching free space monitor.
    Set<String> failed = Sets.newHashSet();
    // Iterates every handler that shr.getAll() returns.
    for (ServiceHandler sh : shr.getAll()) {
      String serviceType = sh.getServiceType();
      if (!SubjectType.isMonitoredServiceType(serviceType)) {
        continue;
      }

      SubjectType subjectType = SubjectType.fromServiceType(serviceType);
      // A monitored service type must map to a subject type; a null here fails the test at once,
      // unlike the per-directory gaps.
      assertNotNull(serviceType + " has no subject type.", subjectType);
      for (RoleHandler rh : sh.getRoleHandlers()) {
        if (!SubjectType.isMonitoredRoleType(serviceType, rh.getRoleName())) {
          continue;
        }

        SubjectType roleType = SubjectType.fromRoleType(serviceType, rh.getRoleName());
        // Only daemon role handlers expose daemon param specs, so other handlers cannot be checked
        // and are skipped.
        if ( !(rh instanceof AbstractDaemonRoleHandler)) {
          continue;
        }

        // Passes an empty set as the argument, so the result is the handler's daemon param specs
        // for that empty input.
        Set<ParamSpec<?>> psList = ((AbstractDaemonRoleHandler)rh).getDaemonParamSpecs(ImmutableSet.<ParamSpec<?>>of());
        for (ParamSpec ps : psList) {
          if (ps instanceof PathParamSpec) {
            PathParamSpec pathPS = (PathParamSpec)ps;
            // Log and heap dump directories, HDFS paths and paths not marked as monitored
            // directories do not need a local free space check.
            if (pathPS.getPathType() == PathParamSpec.PathType.HEAP_DUMP_DIR ||
                pathPS.getPathType() == PathParamSpec.PathType.LOG_DIR ||
                pathPS.getFileSystemType() == PathParamSpec.FileSystemType.HDFS ||
                !pathPS.isMonitoredDirectory()) {
              continue;
            }
          } else if (ps instanceof PathListParamSpec) {
            PathListParamSpec pathListPS = (PathListParamSpec)ps;
            if (pathListPS.getFileSystemType() == PathParamSpec.FileSystemType.HDFS ||
                !pathListPS.isMonitoredDirectory()) {
              continue;
            }
          } else {
            // Params that are neither a single path nor a path list are not directories and are
            // not checked.
            continue;
          }

          // Rebuilt for each qualifying param from the role's monitor params; it depends only on
          // roleType, so the result is the same within one role.
          Set<String> monitoredDirectories = Sets.newHashSet();
          for (RoleDirectoryFreeSpaceMonitorParams p : roleType.getRoleDirectoryFreeSpaceMonitorParams()) {
            monitoredDirectories.add(p.getDirectoryTemplateName());
          }

          String roleDirectoryType = serviceType + ":" + rh.getRoleName() + ":" + ps.getTemplateName();
          // Matching is by template name, so a monitor whose directory template name differs from
          // the param's template name does not count.
          if (!monitoredDirectories.contains(ps.getTemplateName())) {
            failed.add(roleDirectoryType);
          }
        }
      }
    }

    // Logging the full list first shows every missing check in the output, since the assertion
    // below carries no message.
    if (!failed.isEmpty()) {
      LOG.error("The following directories need free space health checks: " +
          Joiner.on("\n").join(failed));
    }
    assertTrue(failed.isEmpty());
  }
}
