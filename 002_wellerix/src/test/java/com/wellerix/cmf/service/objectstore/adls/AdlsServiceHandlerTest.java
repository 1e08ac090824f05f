/*
 * Checks that the ADLS connector service handler exposes an ACCOUNT parameter and accepts only
 * accounts of the ADLS service-principal type. It also checks that the handler reports itself able
 * to act as an object-store connector. Handlers are looked up from shr by service, on a mock
 * cluster with HDFS and ADLS_CONNECTOR at AdlsServiceHandler.SINCE.
 */
package com.wellerix.cmf.service.objectstore.adls;

import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ParamSpecTestUtils;
import com.wellerix.cmf.service.objectstore.ObjectStoreConnector;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Assert;
import org.junit.Test;

public class AdlsServiceHandlerTest extends MockBaseTest {

  private MockTestCluster makeCluster(Release release) {
    return MockTestCluster.builder(this)
        .cdhVersion(release)
        .services("HDFS", "ADLS_CONNECTOR")
        .build();
  }

  @Test
  public void testAccountParamSpec() {
    MockTestCluster cluster = makeCluster(AdlsServiceHandler.SINCE);
    // The parameter must appear in this handler's config spec, not merely exist as a constant in
    // AdlsParams.
    ServiceHandler sh = shr.get(cluster.getService("adls_connector1"));
    Assert.assertTrue(sh.getConfigSpec().containsParam(AdlsParams.ACCOUNT));
    Assert.assertTrue(AdlsParams.ACCOUNT.getAccountTypes().contains(
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH));
  }

  @Test
  public void testValidAccountTypes() {
    // Two accounts of different types are created. Validating ACCOUNT by name passes for the ADLS
    // type and fails for the other, so the param checks the named account's type, not only that it
    // exists.
    DbExternalAccount acc1 = createExternalAccount(1L, "acc1",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    DbExternalAccount acc2 = createExternalAccount(2L, "acc2",
        DbExternalAccountType.ALTUS_ACCESS_KEY_AUTH);

    ParamSpecTestUtils.assertValid(shr, AdlsParams.ACCOUNT, acc1.getName());
    ParamSpecTestUtils.assertInvalid(shr, AdlsParams.ACCOUNT, acc2.getName());
  }

  @Test
  public void testObjectStoreSupported() {
    MockTestCluster cluster = makeCluster(AdlsServiceHandler.SINCE);
    DbService service = cluster.getService("adls_connector1");
    ServiceHandler sh = shr.get(service);
    // ConnectorContext.of(service) ties the check to this particular connector service.
    Assert.assertTrue(sh.supportsConnectorType(ObjectStoreConnector.CONNECTOR_TYPE,
        ConnectorContext.of(service)));
  }
}
