/*
 * Checks that KmsAclsHelper.generateXML fills its ACL template from the services of a cluster. A
 * shared routine builds a mock cluster with ZooKeeper, HDFS, YARN roles, Hive, HBase, Oozie and
 * Hue, and gives Hive a principal and a process group. It then generates XML for a given KMS or
 * KEYTRUSTEE service mock and asserts the expected "user group" entries. The three tests vary the
 * service type and whether Kerberos is on.
 */
package com.wellerix.server.web.cmf.wizard.service.acls;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class KmsAclsHelperTest extends MockBaseTest {

  /**
   * Built once and reused by every test; each generateXML call gets the cluster, service and
   * helpers as arguments.
   */
  private static final KmsAclsHelper HELPER =
      new KmsAclsHelper("KMS", "KMS");

  /**
   * Returns the generated XML so each caller can add checks that depend on the service type.
   */
  private String testAclGenerationFromService(DbService kmsService, boolean kerberize) {
    MockTestCluster mtc = MockTestCluster.builder(this).enableKerberos(kerberize).build();
    mtc.addService("ZOOKEEPER");
    mtc.addService("HDFS");
    DbService yarn = mtc.addService("YARN");
    String serviceKey = mtc.getServiceKey(yarn);
    mtc.addRole(serviceKey, "host1", MockTestCluster.JHS_RT);
    mtc.addRole(serviceKey, "host1", MockTestCluster.RM_RT);
    mtc.addRole(serviceKey, "host1", MockTestCluster.NM_RT);

    mtc.addService("HIVE");
    mtc.addService("HBASE");
    mtc.addService("OOZIE");
    mtc.addService("HUE");

    if (kerberize) {
      mtc.enableKerberos();
    }

    // "HIVE1" is the name the cluster gives the Hive service added above; the two configs feed the
    // Hive ACL entry checked below.
    DbService hive = mtc.getService("HIVE1");
    createConfig(hive, (ParamSpec<String>)HiveParams.HIVE_KERBEROS_PRINC, "hive-princ");
    createConfig(hive, HiveParams.HIVE_PROCESS_GROUP_NAME, "hive-group");

    String result = HELPER.generateXML(em, mtc.getCluster(), kmsService,
        "test_keyadmin_user", "test_keyadmin_group", shr, sdp);

    // No unfilled {{...}} placeholder and no KEYTRUSTEE-only marker may remain, even when the
    // KEYTRUSTEE section's content is kept.
    Assert.assertFalse(result.contains("{{"));
    Assert.assertFalse(result.contains("}}"));
    Assert.assertFalse(result.contains("<!-- BEGIN KEYTRUSTEE ONLY -->"));
    Assert.assertFalse(result.contains("<!-- END KEYTRUSTEE ONLY -->"));

    Assert.assertTrue(result.contains("test_keyadmin_user test_keyadmin_group"));
    Assert.assertFalse(result.contains("solr-key"));
    Assert.assertTrue(result.contains(">hdfs supergroup<"));
    Assert.assertTrue(result.contains(">hbase hbase<"));
    // With Kerberos the Hive entry must use the configured principal "hive-princ" instead of the
    // default user "hive". Without Kerberos the principal config must not appear at all.
    if (kerberize) {
      Assert.assertTrue(result.contains(">hive-princ hive-group<"));
      Assert.assertFalse(result.contains("hive hive-group"));
    } else {
      Assert.assertTrue(result.contains(">hive hive-group<"));
      Assert.assertFalse(result.contains("hive-princ"));
    }
    // Users in a comma list have no fixed order, so both orders pass.
    Assert.assertTrue(result.contains("oozie,hue") || result.contains("hue,oozie"));
    Assert.assertTrue(result.contains(">mapred,yarn hadoop<") ||
        result.contains(">yarn,mapred hadoop<"));

    return result;
  }

  /**
   * Only getServiceType is stubbed; every other getter on the mock returns Mockito's default.
   */
  private DbService mockKMS() {
    DbService kms = Mockito.mock(DbService.class);
    Mockito.when(kms.getServiceType()).thenReturn("KMS");
    return kms;
  }

  private DbService mockKT() {
    DbService kms = Mockito.mock(DbService.class);
    Mockito.when(kms.getServiceType()).thenReturn("KEYTRUSTEE");
    return kms;
  }

  @Test
  public void testAclGenerationForKMS() {
    String result = testAclGenerationFromService(mockKMS(), false);
    Assert.assertFalse(result.contains("keytrustee"));
  }

  @Test
  public void testAclGenerationForKMSKerb() {
    String result = testAclGenerationFromService(mockKMS(), true);
    Assert.assertFalse(result.contains("keytrustee"));
  }

  /**
   * Only this test expects "keytrustee" in the output, and it runs without Kerberos.
   */
  @Test
  public void testAclGenerationForKeyTrustee() {
    String result = testAclGenerationFromService(mockKT(), false);
    Assert.assertTrue(result.contains("keytrustee"));
  }
}
