/*
 * Creates a host and sets up the management service through the v2 proxy, then adds a service
 * monitor role on that host. It checks that reading the service in the SUMMARY view leaves roles
 * null, while the EXPORT view includes them.
 */
package com.wellerix.api.v2.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v2.MgmtServiceResourceV2;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class MgmtServiceResourceV2Test extends ApiBaseTest {

  private MgmtServiceResourceV2 getProxy() {
    return getRootProxy().getRootV2().getClouderaManagerResource().getMgmtServiceResource();
  }

  @Test
  public void testReadService() {
    // The host must exist before the role references it by the name aHost.
    TestUtils.createHost(sdp.getEntityManagerFactory(), sdp, "aHost", "aHost", "1.2.3.4");

    ApiService mgmt = new ApiService();
    mgmt.setType("MGMT");
    getProxy().setupCMS(mgmt);

    ApiRole smon = new ApiRole();
    smon.setType(MgmtServiceHandler.RoleNames.SERVICEMONITOR.toString());
    smon.setHostRef(new ApiHostRef("aHost"));
    getProxy().getRolesResource().createRoles(new ApiRoleList(Arrays.asList(smon)));

    // If summary, no roles. If export, the roles are expected.
    ApiService summary = getProxy().readService(DataView.SUMMARY);
    Assert.assertNull(summary.getRoles());

    ApiService export = getProxy().readService(DataView.EXPORT);
    Assert.assertNotNull(export.getRoles());
  }
}
