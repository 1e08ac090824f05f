package com.wellerix.server.web.cmf.upgrade;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.Distro;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.version.VersionString;

import java.util.Collection;

/**
 * Helper class for determining whether a given host will be included in the agent upgrade.
 */
public class HostUpgradeHelper {
  private static final String COMP_CM_AGENT = "cm_agent";

  /**
   * Determine wether a given host should be included in the upgrade. A host is included when:
   *
   * <ul>
   * <li>
   * If includeUpgradedAgent is false, its agent version differs from the server version
   * </li>
   * <li>
   * If distroName || distroMajorVersion is null, then all the distro type can be included
   * in the upgrade
   * </li>
   * </ul>
   *
   * @param host Info of the host
   * @param cmServerVersion Current version of cloudera manager
   * @param distroName The distro name the user selected, can be null
   * @param distroMajorVersion The distro version the user selected, can be null
   * @param includeUpgradedAgent If false, skip host with cloudera manage agent already updated. This is
   *                             useful if this job is ran multiple times.
   * @return true if the host should be included in the upgrade
   */
  public static boolean includeHostToUpgrade(DbHost host,
                                             String cmServerVersion,
                                             String distroName,
                                             Integer distroMajorVersion,
                                             boolean includeUpgradedAgent) {

    // The distro is read even when no distro filter is given, and a null distro is fine in that
    // case.
    Distro   d = getDistro(host);
    String agentVersion = getAgentVersion(host);

    if (!includeUpgradedAgent) {
      // The agent version has -SNAPSHOT stripped, so "5.1.0-SNAPSHOT" equals a server version of
      // "5.1.0". A host with no agent component gives null and is never skipped here.
      if (cmServerVersion.equals(agentVersion)) {
        // agent already upgraded, we just skip this host.
        return false;
      }
    }

    // The distro filter applies only when both the name and the major version are given. If only
    // one is given, every host passes.
    if (distroName != null && distroMajorVersion != null) {
      return matchDistro(d, distroName, distroMajorVersion);
    } else {
      return true;
    }
  }

  /**
   * Only the first version part is compared as text. For example, distro version "7.9" matches
   * distroMajorVersion 7, and a host with no distro never matches.
   */
  private static boolean matchDistro(Distro d, String distroName, Integer distroMajorVersion) {
    if (d != null) {
      VersionString distroVersion = VersionString.of(d.getVersion());
      boolean nameMatches     = distroName.equals(d.getName());
      boolean versionMatches  = String.valueOf(distroMajorVersion).equals(
        distroVersion.getNthPart(0).toString());
      return nameMatches && versionMatches;
    }
    return false;
  }

  private static String getAgentVersion(DbHost host) {
    Collection<ComponentInfo> components = host.safeGetActiveComponents();
    for (ComponentInfo component: components) {
      if (component != null && COMP_CM_AGENT.equals(component.getName())) {
        String result = component.getComponentVersion();
        if (result != null) {
          // Only the first cm_agent component with a non-null version is used.
          return result.replace("-SNAPSHOT", "");
        }
      }
    }
    return null;
  }

  private static Distro getDistro(DbHost host) {
    DbHostHeartbeat hb = host.getHeartbeat();
    if (hb != null) {
      HostStatus status = hb.getHostStatus();
      if (status != null) {
        return status.getDistroInfo();
      }
    }
    return null;
  }
}
