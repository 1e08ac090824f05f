/*
 * Checks how the S3 service handler is wired: the ACCOUNT parameter in its config spec, which
 * external account types the parameter accepts, and that it reports support for the object store
 * connector type. Clusters are built at S3ServiceHandler.SINCE with HDFS and AWS_S3, and the
 * handler is fetched from shr by service name.
 */
package com.wellerix.cmf.service.objectstore.s3;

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

public class S3ServiceHandlerTest extends MockBaseTest {

  private MockTestCluster makeCluster(Release release) {
    return MockTestCluster.builder(this)
        .cdhVersion(release)
        .services("HDFS", "AWS_S3")
        .build();
  }

  @Test
  public void testAccountParamSpec() {
    MockTestCluster cluster = makeCluster(S3ServiceHandler.SINCE);
    // Looks up the handler for the service named aws_s31, the same name the sibling S3 tests use.
    ServiceHandler sh = shr.get(cluster.getService("aws_s31"));
    Assert.assertTrue(sh.getConfigSpec().containsParam(S3Params.ACCOUNT));
    // Both AWS account types must be listed; only the Altus type is expected to be rejected below.
    Assert.assertTrue(S3Params.ACCOUNT.getAccountTypes().contains(
        DbExternalAccountType.AWS_ACCESS_KEY_AUTH));
    Assert.assertTrue(S3Params.ACCOUNT.getAccountTypes().contains(DbExternalAccountType.AWS_IAM_ROLES_AUTH));
  }

  @Test
  public void testValidAccountTypes() {
    DbExternalAccount acc1 = createExternalAccount(1L, "acc1",
        DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    DbExternalAccount acc2 = createExternalAccount(2L, "acc2",
        DbExternalAccountType.AWS_IAM_ROLES_AUTH);
    // The Altus key account is the negative case, because its type is not among the AWS types
    // checked in testAccountParamSpec.
    DbExternalAccount acc3 = createExternalAccount(3L, "acc3",
        DbExternalAccountType.ALTUS_ACCESS_KEY_AUTH);
    // These validity checks take only the account name and no cluster, so acceptance depends on
    // the type of the account created under that name.
    ParamSpecTestUtils.assertValid(shr, S3Params.ACCOUNT, acc1.getName());
    ParamSpecTestUtils.assertValid(shr, S3Params.ACCOUNT, acc2.getName());
    ParamSpecTestUtils.assertInvalid(shr, S3Params.ACCOUNT, acc3.getName());
  }

  @Test
  public void testObjectStoreSupported() {
    MockTestCluster cluster = makeCluster(S3ServiceHandler.SINCE);
    DbService service = cluster.getService("aws_s31");
    ServiceHandler sh = shr.get(service);
    // The context is built from the same service the handler was looked up for.
    Assert.assertTrue(sh.supportsConnectorType(ObjectStoreConnector.CONNECTOR_TYPE,
        ConnectorContext.of(service)));
  }
}
