package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.common.KerberosAuthentication;

import org.junit.Assert;
import org.junit.Test;

/**
 * Checks that a load balancer adds its own Kerberos principal and leaves the role principal
 * unchanged.
 */
public class HiveServer2RoleHandlerTest extends MockBaseTest {

  @Test
  public void test() {
    DbCluster cluster = createCluster(1L, "cluster", 5L);
    DbHost h1 = createHost(1L, "h1", "h1", cluster);
    DbService hive = createService(1L, "hive", "HIVE", cluster);
    DbRole hs2 = createRole(1L, "HIVESERVER2", h1, hive);
    RoleHandler rh = shr.getRoleHandler(hs2);

    Assert.assertEquals("hive/h1@HADOOP.COM",
        rh.getRequiredPrincipals(hs2, null).get(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL));

    createConfig(hs2, (ParamSpec) HiveParams.HS2_LOAD_BALANCER, "foo:1234");
    Assert.assertEquals("hive/h1@HADOOP.COM",
        rh.getRequiredPrincipals(hs2, null).get(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL));
    Assert.assertEquals("hive/foo@HADOOP.COM",
        rh.getRequiredPrincipals(hs2, null).get("loadbalancer"));

    // A value with no port is used whole as the host, and this new value replaces the earlier one.
    createConfig(hs2, (ParamSpec) HiveParams.HS2_LOAD_BALANCER, "bar");
    Assert.assertEquals("hive/h1@HADOOP.COM",
        rh.getRequiredPrincipals(hs2, null).get(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL));
    Assert.assertEquals("hive/bar@HADOOP.COM",
        rh.getRequiredPrincipals(hs2, null).get("loadbalancer"));
  }

}
