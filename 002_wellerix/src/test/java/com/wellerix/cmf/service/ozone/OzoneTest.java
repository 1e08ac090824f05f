/*
 * Checks Ozone client configuration generation on mock clusters built from internal CSD bundles.
 * createMockCluster builds a three-host Kerberos cluster with HDFS and Ozone and places up to
 * three Ozone Manager roles. It also sets the service id, OM port, replication, the security flags
 * and two safety-valve snippets. The tests generate client configs for ozone-site.xml or
 * core-site.xml and compare them with expected values, most of which assertOzoneConfigs holds for
 * reuse. Other tests check that OZONE handlers cover disjoint release ranges and that core-site
 * gets no ozone or hdds keys when the cluster has no Ozone roles.
 */
package com.wellerix.cmf.service.ozone;

import static com.wellerix.test.matchers.EvaluatedConfigMatchers.configEquals;
import static org.hamcrest.CoreMatchers.allOf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes.RoleTypes;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.TreeRangeSet;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OzoneTest extends AbstractMockBaseTest {

  protected Release RELEASE = CdhReleases.LATEST_CDH_RELEASE;

  private static final Logger LOG = LoggerFactory.getLogger(OzoneTest.class);

  private static final String TEST_REALM = "OZONE_KERBEROS_TEST.COM";
  private static final String OZONE_SERVICE_ID = "svc1";
  private static final String OM_RPC_PORT = "9566";

  @BeforeClass
  public static void setupClass() throws Exception {
    // Runs once for the whole class and loads the internal CSD bundles from the build output
    // directory target/classes/csd, so every test here depends on those bundles being present.
    setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  /**
   * Verifies that the supported release ranges of the registered Ozone
   * service handlers do not overlap.
   */
  @Test
  public void testOzoneCSDExistence() {
    // Collects the release ranges accepted so far, so each OZONE handler's range can be checked
    // against all of the earlier ones.
    TreeRangeSet<Release> releases = TreeRangeSet.create();
    for (ServiceHandler sh : shr.getAll()) {
      if (sh.getServiceType().equals("OZONE")) {
        LOG.info("Found Ozone service handler: {}", sh);
        Range<Release> supported = sh.getSupportedReleaseRange();
        // An empty sub-range set means the new range shares no release with any earlier one. For
        // example, two handlers covering [7.0, 7.2) and [7.1, 7.3) would fail here on whichever
        // comes second.
        Assert.assertTrue(releases.subRangeSet(supported).isEmpty());
        releases.add(supported);
      }
    }
  }

  @Test
  public void testGateway() throws ConfigGenException {
    // With one OM host, only host1 runs OZONE_MANAGER, so assertOzoneConfigs can expect a single
    // ozone.om.address of host1's display name plus port 9566.
    MockTestCluster cluster  = createMockCluster(1);

    final String confDir = "hadoop-conf";
    final String ozoneSitePath = new File(confDir, "ozone-site.xml").getPath();

    Map<String, EvaluatedConfig> configs =
        generateClientConfigs(cluster.getService("ozone1"), ozoneSitePath);

    assertOzoneConfigs(cluster, configs);
    // The count equals the map size only if every key in the generated ozone-site config starts
    // with ozone or hdds.
    Assert.assertEquals(configs.size(), configs.keySet().stream()
        .filter(k -> k.startsWith("ozone") || k.startsWith("hdds"))
        .count());

    final String coreSitePath = new File(confDir, "core-site.xml").getPath();

    Map<String, EvaluatedConfig> hdfsConfigs =
        generateClientConfigs(cluster.getService("hdfs1"), coreSitePath);

    assertOzoneConfigs(cluster, hdfsConfigs);
    // Compares against the ozone-site size, not the core-site size, so core-site must carry
    // exactly as many ozone and hdds keys as ozone-site has in total, while its other keys are not
    // counted.
    Assert.assertEquals(configs.size(), hdfsConfigs.keySet().stream()
        .filter(k -> k.startsWith("ozone") || k.startsWith("hdds"))
        .count());
  }

  /**
   * Expected values follow from createMockCluster. The SCM list is host1,host3 because those hosts
   * run STORAGE_CONTAINER_MANAGER. Principals keep the literal _HOST placeholder with the test
   * realm. Both safety-valve keys read back as testvalue from the XML snippets set there.
   */
  private void assertOzoneConfigs(MockTestCluster cluster,
      Map<String, EvaluatedConfig> configs) {
    // Validate ozone.scm.names
    Assert.assertThat(configs, allOf(configEquals(
        String.format("%s,%s",
            cluster.getHost("host1").getDisplayName(),
            cluster.getHost("host3").getDisplayName()),
        "ozone.scm.names")));

    // Validate ozone.om.address
    Assert.assertThat(configs, allOf(configEquals(
        String.format("%s:%s", cluster.getHost("host1").getDisplayName(), OM_RPC_PORT),
        "ozone.om.address")));

    // Validate ozone.scm.client.address
    Assert.assertThat(configs, allOf(configEquals(
        String.format("%s,%s",
            cluster.getHost("host1").getDisplayName(),
            cluster.getHost("host3").getDisplayName()),
        "ozone.scm.client.address")));

    // Validate ozone.om.kerberos.principal
    Assert.assertThat(configs, allOf(configEquals(
        String.format("om/%s@%s", "_HOST", TEST_REALM),
        "ozone.om.kerberos.principal")));

    // Validate hdds.scm.kerberos.principal
    Assert.assertThat(configs, allOf(configEquals(
        String.format("scm/%s@%s", "_HOST", TEST_REALM),
        "hdds.scm.kerberos.principal")));

    // Validate ozone.security.enabled
    Assert.assertThat(configs, allOf(configEquals("true",
        "ozone.security.enabled")));

    // Validate ozone.security.http.kerberos.enabled
    Assert.assertThat(configs, allOf(configEquals("true",
        "ozone.security.http.kerberos.enabled")));

    // Validate ozone.replication
    Assert.assertThat(configs, allOf(configEquals("1",
        "ozone.replication")));

    // Verify gateway config safeval.
    Assert.assertThat(configs, allOf(configEquals("testvalue",
        "ozone.test.gateway.safety.valve")));

    // Verify service config safeval.
    Assert.assertThat(configs, allOf(configEquals("testvalue",
        "ozone.test.service.safety.valve")));
  }

  /**
   * Declares the OZONE service but assigns it no roles and sets no Ozone config, so the HDFS
   * client core-site must contain no key starting with ozone or hdds.
   */
  @Test
  public void testClientCoreSiteWithoutOzone() throws ConfigGenException {
    final String confDir = "hadoop-conf";
    MockTestCluster cluster = MockTestCluster
        .builder(this)
        .cdhVersion(CdhReleases.CDH7_1_0)
        .hostCount(3)
        .services("OZONE", "HDFS")
        .roles("hdfs1", "host1",
            MockTestCluster.NN_RT,
            MockTestCluster.DN_RT)
        .roles("hdfs1", "host2",
            MockTestCluster.SNN_RT,
            MockTestCluster.DN_RT)
        .flags(MockTestCluster.FLAGS.CONFIGURE_HDFS)
        .enableKerberos(true)
        .build();

    Map<String, EvaluatedConfig> hdfsConfigs =
        generateClientConfigs(cluster.getService("hdfs1"),
            new File(confDir, "core-site.xml").getPath());

    Assert.assertTrue(hdfsConfigs.keySet().stream()
        .noneMatch(k -> k.startsWith("ozone") || k.startsWith("hdds")));
  }

  /**
   * With three OM hosts, the client config switches to service-id form, listing the OM node names
   * under svc1 and giving one address key per node.
   */
  @Test
  public void testGatewayWithThreeOMHosts() throws ConfigGenException {
    MockTestCluster cluster = createMockCluster(3);

    final String confDir = "hadoop-conf";
    final String ozoneSitePath = new File(confDir, "ozone-site.xml").getPath();

    Map<String, EvaluatedConfig> configs =
        generateClientConfigs(cluster.getService("ozone1"), ozoneSitePath);

    // Validate ozone.om.service.ids
    Assert.assertThat(configs, allOf(configEquals(OZONE_SERVICE_ID,
        "ozone.om.service.ids")));

    // Validate ozone.om.nodes.svc1
    // There should be 3 OMs in node.
    Assert.assertThat(configs, allOf(configEquals("om1,om2,om3",
        "ozone.om.nodes." + OZONE_SERVICE_ID)));

    // Validate ozone.om.address.svc1.om(i)
    for (int idx = 1; idx <= 3; idx += 1) {
      // For idx 2 this expects key ozone.om.address.svc1.om2 with the value of host2's display
      // name followed by :9566.
      Assert.assertThat(configs, allOf(configEquals(
          String.format("%s:%s",
              cluster.getHost("host" + idx).getDisplayName(),
              OM_RPC_PORT),
          ("ozone.om.address." + OZONE_SERVICE_ID + ".om" + idx))));
    }
  }

  /**
   * Any value of zero or less leaves the cluster without OZONE_MANAGER, and any value above 3
   * behaves like 3.
   */
  private MockTestCluster createMockCluster(int numOfOMHosts)
      throws ConfigGenException {

    // Sets up a minimal cluster with the following state:
    // - Three hosts.
    // - 1 HDFS
    //    - host1: NN & DN
    //    - host2: SNN & DN
    // - 1 Ozone
    //    - host1: SCM & Gateway
    //    - host2: Gateway & Recon
    //    - host3: Datanode & SCM
    //    - OZONE_MANAGER on the first numOfOMHosts hosts (at most 3).
    // The following config is also set:
    //    - ozone service id and OM RPC port
    //    - ozone.security.enabled: true
    //    - ozone.security.http.kerberos.enabled: true
    //    - ozone.replication: 1
    //    - Gateway config safeval.
    //    - Service config safeval.
    CsdTestUtils.createServiceHandlerFromBundle(
        CsdTestUtils.getOzoneBundle(), sdp, CdhReleases.CDH7_1_0);
    // The HDFS roles and Kerberos are set on the builder here, while the Ozone roles are added per
    // host below, once the OM count has been applied.
    MockTestCluster.Builder clusterBuilder = MockTestCluster
        .builder(this)
        .cdhVersion(CdhReleases.CDH7_1_0)
        .hostCount(3)
        .services("OZONE", "HDFS")
        .roles("hdfs1", "host1",
            MockTestCluster.NN_RT,
            MockTestCluster.DN_RT)
        .roles("hdfs1", "host2",
            MockTestCluster.SNN_RT,
            MockTestCluster.DN_RT)
        .flags(MockTestCluster.FLAGS.CONFIGURE_HDFS)
        .enableKerberos(true);

    List<String> host1Roles = Lists.newArrayList();
    List<String> host2Roles = Lists.newArrayList();
    List<String> host3Roles = Lists.newArrayList();

    host1Roles.add("STORAGE_CONTAINER_MANAGER");
    host1Roles.add("GATEWAY");
    host2Roles.add("OZONE_RECON");
    host2Roles.add("GATEWAY");
    host3Roles.add("OZONE_DATANODE");
    host3Roles.add("STORAGE_CONTAINER_MANAGER");

    // The nested checks add OM to hosts in order. For example, 2 gives host1 and host2, and host3
    // gets none.
    if (numOfOMHosts > 0) {
      host1Roles.add("OZONE_MANAGER");
      if (numOfOMHosts > 1) {
        host2Roles.add("OZONE_MANAGER");
        if (numOfOMHosts > 2) {
          host3Roles.add("OZONE_MANAGER");
        }
      }
    }

    // Each host's collected role list is registered under the ozone1 service in a single call.
    clusterBuilder.roles("ozone1", "host1", host1Roles);
    clusterBuilder.roles("ozone1", "host2", host2Roles);
    clusterBuilder.roles("ozone1", "host3", host3Roles);

    MockTestCluster cluster = clusterBuilder.build();
    // The configs below are written to the built service, so they must follow build().
    DbService ozone1 = cluster.getService("ozone1");

    // Set ozone service id.
    createConfigUnsafe(ozone1,
        RoleTypes.OZONE_SERVICE_ID.getTemplateName(),
        OZONE_SERVICE_ID);

    // This port value is what the tests expect after the host name in every OM address.
    createConfigUnsafe(ozone1,
        RoleTypes.OZONE_OM_RPC_PORT.getTemplateName(),
        OM_RPC_PORT);

    createConfigUnsafe(ozone1,
        RoleTypes.OZONE_REPLICATION.getTemplateName(),
        "1");

    createConfigUnsafe(ozone1,
        RoleTypes.OZONE_SECURITY_ENABLED.getTemplateName(),
        "true");

    createConfigUnsafe(ozone1,
        RoleTypes.OZONE_SECURITY_HTTP_ENABLED.getTemplateName(),
        "true");

    // Written to the GATEWAY base role config group rather than the service. The snippet's
    // property name and value are what assertOzoneConfigs expects to see in the client config.
    createConfigUnsafe(ozone1.getBaseRoleConfigGroup("GATEWAY"),
        RoleTypes.OZONE_GATEWAY_SAFETY_VALVE_ID.getTemplateName(),
        "<property>" +
            "<name>ozone.test.gateway.safety.valve</name>" +
            "<value>testvalue</value>" +
            "</property>");

    createConfigUnsafe(ozone1,
        RoleTypes.OZONE_SERVICE_SAFETY_VALVE_ID.getTemplateName(),
        "<property>" +
            "<name>ozone.test.service.safety.valve</name>" +
            "<value>testvalue</value>" +
            "</property>");

    // Set kerberos realm.
    createScmConfig(ScmParams.SECURITY_REALM, TEST_REALM);

    // The realm above is set through createScmConfig rather than on the cluster, and the principal
    // checks rely on it.
    return cluster;
  }
}
