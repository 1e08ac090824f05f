/*
 * Runs the shared role resource tests of RolesResourceBaseTest against the v31 API by supplying
 * the v31 root and a 6.1.0 cluster version through the two overridden hooks, and adds one test for
 * the role diagnostics command. That test first asks for diagnostics on a REGIONSERVER role and
 * expects a BadRequestException whose response body names that role type. It then creates an
 * IMPALA service with an IMPALAD role and expects a command named ImpalaRoleDiagnosticsCollection.
 */
package com.wellerix.api.v31.impl;

import com.wellerix.api.RolesResourceBaseTest;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiImpalaRoleDiagnosticsArgs;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.v31.RolesResourceV31;
import com.wellerix.api.v31.RootResourceV31;

import java.io.IOException;
import java.io.InputStream;

import javax.ws.rs.BadRequestException;

import org.apache.cxf.helpers.IOUtils;
import org.junit.Assert;
import org.junit.Test;
import org.python.google.common.collect.Iterables;

public class RolesResourceV31Test extends RolesResourceBaseTest {

  @Override
  protected RootResourceV31 getProxyRootResource() {
    return getRootProxy().getRootV31();
  }

  @Override
  protected void setClusterVersion(ApiCluster cluster) {
    cluster.setFullVersion("6.1.0");
  }

  @Test
  public void testImpalaRoleDiags() throws IOException {
    RolesResourceV31 r = getProxyRootResource().getClustersResource().
        getServicesResource(cluster1.getClusterName()).
        getRolesResource(service_hbase.getName());
    ApiImpalaRoleDiagnosticsArgs args = new ApiImpalaRoleDiagnosticsArgs();
    ApiRole hbaseRole = createRole(service_hbase, "REGIONSERVER",
        0, null);
    try {
      // The same empty args object is used for both calls, so only the role type decides whether
      // the command is accepted.
      r.impalaDiagnostics(hbaseRole.getName(), args);
      Assert.fail("Should have thrown an exception running impala diags on hbase");
    } catch (BadRequestException e) {
      // The error text is read from the response entity, which is cast to an InputStream.
      String errMsg = IOUtils.readStringFromStream(
          (InputStream) e.getResponse().getEntity());
      Assert.assertTrue(errMsg.contains("Command not valid for REGIONSERVER"));
    }

    // Add Impala to the cluster
    ApiService svc = new ApiService();
    svc.setName("impala");
    svc.setType("IMPALA");
    ApiServiceList services = new ApiServiceList();
    services.add(svc);
    // createServices takes a list and returns what it created; getOnlyElement throws, failing the
    // test, unless exactly one service came back.
    ApiServiceList createdServices = servicesResource.createServices(services);
    svc = Iterables.getOnlyElement(createdServices.getServices());

    ApiRole impalaRole = createRole(svc, "IMPALAD", 0, null);
    // A second roles resource is needed because getRolesResource is bound to a single service
    // name.
    RolesResourceV31 r2 = getProxyRootResource().getClustersResource().
        getServicesResource(cluster1.getClusterName()).
        getRolesResource(svc.getName());
    ApiCommand ret = r2.impalaDiagnostics(impalaRole.getName(), args);
    Assert.assertEquals(ret.getName(), "ImpalaRoleDiagnosticsCollection");
  }
}
