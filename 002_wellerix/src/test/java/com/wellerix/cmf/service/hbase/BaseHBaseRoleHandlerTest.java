/*
 * Checks which Kerberos principal prefixes the HBase region server role handler reports for a
 * given release. Each test builds a mock cluster for one release, with HBase service hbase1 and a
 * region server and gateway on host1. It then asks the role handler for the region server's
 * prefixes. Release 7.0.3 must yield only the role principal "hbase", while 7.1.1 must also yield
 * the HTTP principal "HTTP".
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.common.KerberosAuthentication;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class BaseHBaseRoleHandlerTest extends MockBaseTest {

  /**
   * A new mock cluster is built on every call, so the two tests do not share state. The version
   * passed to getPrincipalPrefixes comes from the service handler, not from cdhRelease directly.
   */
  private Map<String, String> getPrincipalPrefixes(Release cdhRelease) {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(cdhRelease)
        .services("HBASE")
        .roles("hbase1", "host1", MockTestCluster.HBRS_RT, MockTestCluster.HBGW_RT)
        .build();
    DbService hbase = cluster.getService("hbase1");
    DbRole role = cluster.getRole("hbase1", "host1", MockTestCluster.HBRS_RT);
    ServiceHandler sh = shr.get(hbase);
    // The cast throws ClassCastException if the handler for the region server role type is not a
    // BaseHbaseRoleHandler.
    BaseHbaseRoleHandler rh =
        (BaseHbaseRoleHandler)sh.getRoleHandler(MockTestCluster.HBRS_RT);
    return rh.getPrincipalPrefixes(sh.getServiceVersion(), role);
  }

  @Test
  public void testPrincipalsPre711() {
    Map<String, String> principals = getPrincipalPrefixes(CdhReleases.CDH7_0_3);
    // Checking a size of exactly 1 also rules out an HTTP prefix for this release.
    Assert.assertEquals(1, principals.size());
    Assert.assertTrue(principals.containsKey(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL));
    Assert.assertEquals("hbase", principals.get(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL));
  }

  @Test
  public void testPrincipals711() {
    Map<String, String> principals = getPrincipalPrefixes(CdhReleases.CDH7_1_1);
    // A size of 2 means the role and HTTP principals are the only prefixes returned.
    Assert.assertEquals(2, principals.size());
    Assert.assertTrue(principals.containsKey(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL));
    Assert.assertEquals("hbase", principals.get(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL));
    Assert.assertTrue(principals.containsKey(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL));
    Assert.assertEquals("HTTP", principals.get(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL));
  }
}
