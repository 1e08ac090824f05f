/*
 * Checks the Kerberos HTTP principal that the HttpFS role handler requires. Without a load
 * balancer the principal uses the role's host; once a load balancer is configured it uses the
 * balancer's host. The test creates the configuration in between the two calls.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.common.KerberosAuthentication;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class HttpfsRoleHandlerTest extends MockBaseTest {

  @Test
  public void testKerberosPrincipal() {
    DbCluster cluster = createCluster(1L, "cluster", 5L);
    DbHost h1 = createHost(1L, "h1", "h1", cluster);
    DbService hdfs = createService(1L, "hdfs", "HDFS", cluster);
    DbRole httpfs = createRole(1L, "HTTPFS", h1,
        hdfs);

    RoleHandler rh = shr.getRoleHandler(httpfs);
    Map<String, String> principalMap =
        rh.getRequiredPrincipals(httpfs, null);
    Assert.assertEquals("HTTP/h1@HADOOP.COM",
        principalMap.get(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL));

    // Add a load balancer
    createConfig(httpfs, HdfsParams.HTTPFS_LOAD_BALANCER, "foo:1234");
    // Expects the load balancer host
    principalMap =
        rh.getRequiredPrincipals(httpfs, null);
    Assert.assertEquals("HTTP/foo@HADOOP.COM",
        principalMap.get(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL));
  }
}
