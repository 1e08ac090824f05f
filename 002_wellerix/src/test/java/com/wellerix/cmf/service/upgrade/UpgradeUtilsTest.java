/*
 * Checks UpgradeUtils.getHostForNewRole using mocked hosts. It should return a commissioned host
 * whose heartbeat reports the requested HostCDHVersion, or null when no host does. Between
 * assertions the heartbeat stubs move hosts from CDH4 to CDH5. The third argument lists h2, which
 * is returned in preference to h1 once h2 qualifies.
 */
package com.wellerix.cmf.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.Enums.HostCDHVersion;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class UpgradeUtilsTest {

  /**
   * Test for UpgradeUtils.getHostForNewRole()
   */
  @Test
  public void testGetHostForNewRole() {
    CmfEntityManager em = mock(CmfEntityManager.class);
    DbCluster c = mock(DbCluster.class);

    DbHostHeartbeat h4beat = mock(DbHostHeartbeat.class);
    when(h4beat.getHostCDHVersion()).thenReturn(HostCDHVersion.CDH4);
    DbHostHeartbeat h5beat = mock(DbHostHeartbeat.class);
    when(h5beat.getHostCDHVersion()).thenReturn(HostCDHVersion.CDH5);

    DbHost h1 = mock(DbHost.class);
    when(h1.getName()).thenReturn("h1");
    when(h1.getHeartbeat()).thenReturn(h4beat);
    when(h1.isCommissioned()).thenReturn(true);

    DbHost h2 = mock(DbHost.class);
    when(h2.getName()).thenReturn("h2");
    when(h2.getHeartbeat()).thenReturn(h4beat);
    when(h2.isCommissioned()).thenReturn(true);

    DbHost h3 = mock(DbHost.class);
    when(h3.getName()).thenReturn("h3");
    when(h3.getHeartbeat()).thenReturn(h4beat);
    when(h3.isCommissioned()).thenReturn(true);

    // Reports CDH5 but is not commissioned, so the first lookup returning null shows that
    // uncommissioned hosts are skipped.
    DbHost decom = mock(DbHost.class);
    when(decom.getName()).thenReturn("decom");
    when(decom.getHeartbeat()).thenReturn(h5beat);
    when(decom.isCommissioned()).thenReturn(false);

    // h3 is listed before h1, so the later expected h1 is not merely the first qualifying host in
    // this order.
    when(em.findHostsInCluster(c)).thenReturn(ImmutableList.of(h3, h1, h2, decom));

    // No commissioned CDH5 hosts, so nothing to return.
    assertNull(UpgradeUtils.getHostForNewRole(em, c, ImmutableList.of(h2), HostCDHVersion.CDH5));

    when(h1.getHeartbeat()).thenReturn(h5beat);
    when(h3.getHeartbeat()).thenReturn(h5beat);

    // h1 and h3 both qualify; h1 is expected.
    assertEquals("h1", UpgradeUtils.getHostForNewRole(em, c, ImmutableList.of(h2), HostCDHVersion.CDH5).getName());

    // Once h2, the host passed in the third argument, qualifies, it wins over h1.
    when(h2.getHeartbeat()).thenReturn(h5beat);
    assertEquals("h2", UpgradeUtils.getHostForNewRole(em, c, ImmutableList.of(h2), HostCDHVersion.CDH5).getName());
  }
}
