/*
 * Checks HostUpgradeHelper.includeHostToUpgrade, which decides whether a host takes part in an
 * agent upgrade. It goes by the agent version the host reports, the server version, an optional
 * distro name and major version filter, and an includeUpgradedAgent flag. Two helpers build a
 * mocked host whose active components hold a single "cm_agent" entry and whose heartbeat status
 * carries the given distro, possibly null. Each test then asserts the boolean result.
 */
package com.wellerix.server.web.cmf.upgrade;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.Distro;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import org.junit.Test;

public class HostUpgradeHelperTest extends BaseTest {

  /**
   * Passes a null filter and a null distro, so only the version comparison and the flag decide the
   * result.
   */
  private boolean testServerAndAgentVersion(
      String cmServerVersion,
      String agentVersion,
      boolean includeUpgradedAgent) {
    return testMatchingCondition(
        cmServerVersion,
        agentVersion,
        null,
        null,
        includeUpgradedAgent,
        null /* distro */);
  }

  /**
   * Stubs the chain host → heartbeat → status → distro, so the helper can read d, and makes the
   * host's active components hold just the agent component.
   */
  private boolean testMatchingCondition(
      String cmServerVersion,
      String agentVersion,
      String distroName,
      Integer distroMajorVersion,
      boolean includeUpgradedAgent,
      Distro d) {
    ComponentInfo agentComp = new ComponentInfo();
    agentComp.setName("cm_agent");
    agentComp.setComponentVersion(agentVersion);
    Collection<ComponentInfo> components = ImmutableList.of(agentComp);
    DbHost host = mock(DbHost.class);
    DbHostHeartbeat hb = mock(DbHostHeartbeat.class);
    HostStatus hs = mock(HostStatus.class);
    when(hs.getDistroInfo()).thenReturn(d);
    when(hb.getHostStatus()).thenReturn(hs);
    when(host.safeGetActiveComponents()).thenReturn(components);
    when(host.getHeartbeat()).thenReturn(hb);
    return HostUpgradeHelper.includeHostToUpgrade(
        host,
        cmServerVersion,
        distroName,
        distroMajorVersion,
        includeUpgradedAgent);
  }

  /**
   * The host is left unstubbed, so its getters return Mockito defaults. With the flag false it is
   * still expected to be included.
   */
  @Test
  public void testIncludeUpgradeAgentFlag() {
    boolean includeUpgradedAgent = false;
    DbHost host = mock(DbHost.class);
    boolean result = HostUpgradeHelper.includeHostToUpgrade(
        host,
        "dontcare",
        null,
        1,  // dontcare
        includeUpgradedAgent);
    assertEquals(true, result);
  }

  @Test
  public void testServerMatchingAgentVersion() {
    boolean includeUpgradedAgent = false;
    // Equal server and agent versions with the flag off mean the host is left out.
    boolean result = testServerAndAgentVersion("5.15", "5.15", includeUpgradedAgent);
    assertEquals(false, result);
  }

  @Test
  public void testServerMatchingAgentVersionButIncludeAnyways() {
    boolean includeUpgradedAgent = true;
    // The same equal versions are included once includeUpgradedAgent is true.
    boolean result = testServerAndAgentVersion("5.15", "5.15", includeUpgradedAgent);
    assertEquals(true, result);
  }

  @Test
  public void testServerNotMatchingAgentVersion() {
    boolean includeUpgradedAgent = false;
    // The agent string "5,14" differs from "5.15", so the host counts as needing an upgrade.
    boolean result = testServerAndAgentVersion("5.15", "5,14", includeUpgradedAgent);
    assertEquals(true, result);
  }

  @Test
  public void testAgentMatchingDistro() {
    Distro d = mock(Distro.class);
    // Version "7.1" has major 7 and the name "redhat" matches the filter, so the host passes the
    // distro check.
    when(d.getVersion()).thenReturn("7.1");
    when(d.getName()).thenReturn("redhat");
    boolean includeUpgradedAgent = false;
    boolean result = testMatchingCondition(
        "5.15",
        "5,14",
        "redhat",
        7,
        includeUpgradedAgent,
        d);
    assertEquals(true, result);
  }

  @Test
  public void testAgentNotMatchingDistroByName() {
    Distro d = mock(Distro.class);
    // The name "ubuntu" fails the "redhat" filter, which excludes the host even though its agent
    // version differs from the server's.
    when(d.getVersion()).thenReturn("16.04");
    when(d.getName()).thenReturn("ubuntu");
    boolean includeUpgradedAgent = false;
    boolean result = testMatchingCondition(
        "5.15",
        "5,14",
        "redhat",
        7,
        includeUpgradedAgent,
        d);
    assertEquals(false, result);
  }

  @Test
  public void testAgentNotMatchingDistroByVersion() {
    Distro d = mock(Distro.class);
    // Major version 6 fails the filter of 7, so the host is excluded.
    when(d.getVersion()).thenReturn("6.5");
    when(d.getName()).thenReturn("redhat");
    boolean includeUpgradedAgent = false;
    boolean result = testMatchingCondition(
        "5.15",
        "5,14",
        "redhat",
        7,
        includeUpgradedAgent,
        d);
    assertEquals(false, result);
  }

  @Test
  public void testAgentNotMatchingDistroByVersionButAlreadyUpgraded() {
    Distro d = mock(Distro.class);
    when(d.getVersion()).thenReturn("6.5");
    when(d.getName()).thenReturn("redhat");
    // A set includeUpgradedAgent flag does not override a failed distro check, so the result stays
    // false.
    boolean includeUpgradedAgent = true;
    boolean result = testMatchingCondition(
        "5.15",
        "5,15",
        "redhat",
        7,
        includeUpgradedAgent,
        d);
    assertEquals(false, result);
  }

  @Test
  public void testAgentWithNullDistro() {
    // With a distro filter given but no distro reported, the host is expected to be excluded.
    Distro d = null;
    boolean includeUpgradedAgent = true;
    boolean result = testMatchingCondition(
        "5.15",
        "5,15",
        "redhat",
        7,
        includeUpgradedAgent,
        d);
    assertEquals(false, result);
  }
}
