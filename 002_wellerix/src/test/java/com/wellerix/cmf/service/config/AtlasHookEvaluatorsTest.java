/*
 * Checks that linking Hive, Impala and HBase to Atlas on a mock CDH 7 cluster writes the expected
 * Atlas hook settings into the config files generated for their roles. Each test builds a cluster,
 * either with createCluster or with its own builder chain. It then links client services to the
 * Atlas service through createConfig, calls generateConfigs on one role and matches named keys in
 * one output file with configEquals. The static setup loads the Atlas, Kafka, Ranger and Tez
 * bundles once, before any test builds a cluster. The tests cover a plain cluster, a Kerberos
 * cluster, two Atlas servers, a Hive on Tez server in a second cluster tied by a data context, and
 * four combinations of Kafka Kerberos and SSL with Atlas server SSL.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.server.cmf.MockTestCluster.DN_RT;
import static com.wellerix.server.cmf.MockTestCluster.HBMASTER_RT;
import static com.wellerix.server.cmf.MockTestCluster.HMS_RT;
import static com.wellerix.server.cmf.MockTestCluster.HOT_HS2_RT;
import static com.wellerix.server.cmf.MockTestCluster.HS2_RT;
import static com.wellerix.server.cmf.MockTestCluster.IMPALAD_RT;
import static com.wellerix.server.cmf.MockTestCluster.IMPCATALOG_RT;
import static com.wellerix.server.cmf.MockTestCluster.IMPSTATESTORE_RT;
import static com.wellerix.server.cmf.MockTestCluster.JHS_RT;
import static com.wellerix.server.cmf.MockTestCluster.NM_RT;
import static com.wellerix.server.cmf.MockTestCluster.NN_RT;
import static com.wellerix.server.cmf.MockTestCluster.RM_RT;
import static com.wellerix.server.cmf.MockTestCluster.RS_RT;
import static com.wellerix.server.cmf.MockTestCluster.SOLRSERVER_RT;
import static com.wellerix.server.cmf.MockTestCluster.ZKSERVER_RT;
import static com.wellerix.test.matchers.EvaluatedConfigMatchers.configEquals;
import static org.junit.Assert.assertThat;

import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import org.hamcrest.CoreMatchers;
import org.hamcrest.Matcher;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test for Atlas hook auto-wiring
 */
public class AtlasHookEvaluatorsTest extends MockBaseTest {
    /**
     * Runs once for the whole class, ahead of every test, so all tests share the bundles handed to
     * the base setup here.
     */
    @BeforeClass
    public static void setup() throws Exception {
        // Passes the Atlas, Kafka, Ranger and Tez bundles to the shared base setup. The Hive on
        // Tez test builds a TEZ service, and every other test builds ATLAS, KAFKA and RANGER
        // services.
        AbstractMockBaseTest.setup(ImmutableList.of(CsdTestUtils.getAtlasBundle(),
                CsdTestUtils.getKafkaBundle(),
                CsdTestUtils.getRangerBundle(),
                CsdTestUtils.getTezBundle()));
        // Called only after the base setup has run. No test here verifies mock call counts; they
        // only check generated config values.
        setMinimizeMockInvocationTracking(true);
    }

    /**
     * Builds the three host cluster shared by four tests and seeds the config they rely on, and
     * enableKerberos picks the plain or Kerberos variant. Host layout drives the assertions:
     * Kafka, Hive and HBase roles sit on host1, Ranger and Atlas on host2, and Impala on host3.
     * Expected Kafka addresses and principals therefore use host1, and the Atlas REST address uses
     * host2.
     */
    private MockTestCluster createCluster(boolean enableKerberos) {
        // Each listed service gets an instance such as hdfs1 or atlas1, which the later getService
        // and getRole calls look up by that name. The avoidAutoDependency call names hbase1 and
        // ATLAS, and HBase is never given an Atlas service link in these tests, only the hook flag
        // set below.
        MockTestCluster c = MockTestCluster.builder(this)
                .cdhVersion(CdhReleases.LATEST_CDH7_RELEASE)
                .services("HDFS", "HBASE", "HIVE", "RANGER", "SOLR",
                        "YARN", "ZOOKEEPER", "IMPALA", "ATLAS", "KAFKA")
                .avoidAutoDependency("hbase1", "ATLAS")
                .hostCount(3)
                .roles("hdfs1", "host1", NN_RT, DN_RT)
                .roles("hbase1", "host1", HBMASTER_RT, RS_RT)
                .roles("zookeeper1", "host1", ZKSERVER_RT)
                .roles("solr1", "host1", SOLRSERVER_RT)
                .roles("kafka1", "host1", "KAFKA_BROKER")
                .roles("yarn1", "host1", RM_RT, NM_RT, JHS_RT)
                .roles("hive1", "host1", HS2_RT, HMS_RT)
                .roles("impala1", "host3", IMPALAD_RT,
                        IMPCATALOG_RT, IMPSTATESTORE_RT)
                .roles("ranger1", "host2", "RANGER_ADMIN")
                .roles("atlas1", "host2", "ATLAS_SERVER")
                .enableKerberos(enableKerberos)
                .build();
        // HDFS gets one NameNode directory and one DataNode directory. The data directory entry
        // pairs an empty prefix with the path /dfs/data/dir.
        DbService hdfs = c.getService("hdfs1");
        createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST,
                ImmutableList.of("/namedir1"));
        createConfig(hdfs, HdfsParams.DFS_DATA_DIR_LIST,
                ImmutableList.of(new PrefixedPathListParamSpec.PrefixAndPath("",
                        "/dfs/data/dir")));
        // Kafka's ZooKeeper root is set to /kafka-root2 by passing the template name string of the
        // KAFKA_ZNODE constant to createConfigUnsafe, rather than a typed parameter object.
        DbService kafka = c.getService("kafka1");
        createConfigUnsafe(kafka,
                FirstPartyCsdServiceTypes.RoleTypes.KAFKA_ZNODE.getTemplateName(),
                "/kafka-root2");
        // The HBase Atlas hook flag is turned on here, so every cluster from this method already
        // expects the HBase coprocessor and HBase atlas-application.properties checks to hold.
        DbService hbase = c.getService("hbase1");
        createConfig(hbase, HbaseParams.HBASE_ATLAS_HOOK_ENABLE, true);
        // Returns the built cluster. Callers add service links such as HiveParams.ATLAS themselves
        // before generating configs.
        return c;
    }

    /**
     * Test Atlas dependency in unsecure cluster
     */
    @Test
    public void testUnsecureCluster() {
        // Kerberos is off, so the assertions below check no JAAS or SASL keys, and Kafka is
        // expected on port 9092.
        MockTestCluster cluster = createCluster(false);

        // Services are looked up by the instance names given to the builder. hive1, impala1 and
        // hbase1 are the three Atlas clients checked below, and atlas1 is the server they point
        // at.
        DbService hive = cluster.getService("hive1");
        DbService impalad = cluster.getService("impala1");
        DbService hbase = cluster.getService("hbase1");
        DbService atlas = cluster.getService("atlas1");
        // The Impala daemon is on host3 and the HBase master on host1, matching where the builder
        // placed them.
        DbRole impaladR = cluster.getRole("impala1", "host3", IMPALAD_RT);
        DbRole hbaseR = cluster.getRole("hbase1", "host1", HBMASTER_RT);


        // Hive and Impala each get an explicit reference to the atlas1 service, while HBase relies
        // on the boolean hook flag instead.
        createConfig(hive, HiveParams.ATLAS, atlas);
        createConfig(impalad, ImpalaParams.ATLAS, atlas);
        createConfig(hbase, HbaseParams.HBASE_ATLAS_HOOK_ENABLE, true);

        // Each client gets a one line key=value safety valve entry with its own key. The
        // assertions then expect that key verbatim in the same client's
        // atlas-application.properties, e.g. test.hive.simple.key=hive_simple_value in both Hive
        // role files.
        createConfig(hive, HiveParams.ATLAS_APPLICATION_PROPERTIES_SAFETY_VALVE,
                "test.hive.simple.key=hive_simple_value");
        createConfig(impalad, ImpalaParams.ATLAS_APPLICATION_PROPERTIES_SAFETY_VALVE,
                "test.impalad.simple.key=impala_simple_value");
        createConfig(hbase, HbaseParams.ATLAS_APPLICATION_PROPERTIES_SAFETY_VALVE,
                "test.hbase.simple.key=hbase_simple_value");

        // Both Hive roles were placed on host1, so the HiveServer2 and Metastore checks share one
        // host.
        DbRole hs2 = cluster.getRole("hive1", "host1", HS2_RT);
        DbRole hms = cluster.getRole("hive1", "host1", HMS_RT);
        String host1= cluster.getHost("host1").getName();
        String host2 = cluster.getHost("host2").getName();
        // HiveServer2's post execution hooks are expected as one comma joined string: the proto
        // logging hook first, then the Atlas HiveHook appended after it. The expected value is the
        // whole string, so the order matters.
        assertThat(generateConfigs(hs2, "hive-site.xml"),
                CoreMatchers.allOf(
                        configEquals("org.apache.hadoop.hive.ql.hooks.HiveProtoLoggingHook" +
                                ",org.apache.atlas.hive.hook.HiveHook",
                                "hive.exec.post.hooks")));

        // The Metastore role gets the Atlas metastore hook as its event listener, instead of the
        // HiveServer2 post hook.
        assertThat(generateConfigs(hms, "hive-site.xml"),
                CoreMatchers.allOf(
                        configEquals("org.apache.atlas.hive.hook.HiveMetastoreHook",
                                "hive.metastore.event.listeners")));
        // Check that Atlas config options are in Hive configs
        assertThat(generateConfigs(hs2, "atlas-application.properties"),
                CoreMatchers.allOf(
                        configEquals("cm", "atlas.metadata.namespace"),
                        configEquals(String.format("http://%s:31000/", host2),
                                "atlas.rest.address"),
                        configEquals("10", "atlas.hook.hive.keepAliveTime"),
                        configEquals(String.format("%s:9092", host1),
                                "atlas.kafka.bootstrap.servers"),
                        configEquals("hive_simple_value",
                                "test.hive.simple.key")));
        // The Metastore's atlas-application.properties is expected to match HiveServer2's key for
        // key, including the hive keepAliveTime key and the Hive safety valve entry.
        assertThat(generateConfigs(hms, "atlas-application.properties"),
                CoreMatchers.allOf(
                        configEquals("cm", "atlas.metadata.namespace"),
                        configEquals(String.format("http://%s:31000/", host2),
                                "atlas.rest.address"),
                        configEquals("10", "atlas.hook.hive.keepAliveTime"),
                        configEquals(String.format("%s:9092", host1),
                                "atlas.kafka.bootstrap.servers"),
                        configEquals("hive_simple_value",
                                "test.hive.simple.key")));

        // Impala
        assertThat(generateConfigs(impaladR, "impala-conf/impalad_flags"),
                CoreMatchers.allOf(
                        configEquals("org.apache.atlas.impala.hook.ImpalaLineageHook",
                                "query_event_hook_classes")));

        // Impala's Atlas file is read from the impala-conf directory and uses
        // atlas.hook.impala.keepAliveTime. The same five kinds of key are checked as for Hive.
        assertThat(generateConfigs(impaladR,
                "impala-conf/atlas-application.properties"),
                CoreMatchers.allOf(
                        configEquals("cm", "atlas.metadata.namespace"),
                        configEquals(String.format("http://%s:31000/", host2),
                                "atlas.rest.address"),
                        configEquals("10", "atlas.hook.impala.keepAliveTime"),
                        configEquals(String.format("%s:9092", host1),
                                "atlas.kafka.bootstrap.servers"),
                        configEquals("impala_simple_value",
                                "test.impalad.simple.key")));

        // HBase
        assertThat(generateConfigs(hbaseR, "hbase-site.xml"),
                CoreMatchers.allOf(
                        configEquals("org.apache.atlas.hbase.hook.HBaseAtlasCoprocessor" +
                                        "," +
                                        "org.apache.ranger.authorization.hbase.RangerAuthorizationCoprocessor",
                                "hbase.coprocessor.master.classes")));

        // The coprocessor check just above expects the Atlas coprocessor ahead of the Ranger one
        // in the master class list. The HBase master's Atlas file uses the hbase keepAliveTime key
        // and carries the HBase safety valve key.
        assertThat(generateConfigs(hbaseR,
                "atlas-application.properties"),
                CoreMatchers.allOf(
                        configEquals("cm", "atlas.metadata.namespace"),
                        configEquals(String.format("http://%s:31000/", host2),
                                "atlas.rest.address"),
                        configEquals("10", "atlas.hook.hbase.keepAliveTime"),
                        configEquals(String.format("%s:9092", host1),
                                "atlas.kafka.bootstrap.servers"),
                        configEquals("hbase_simple_value",
                                "test.hbase.simple.key")));
    }

    /**
     * Test Atlas dependency in secure cluster
     */
    @Test
    public void testSecureCluster() {
        // Same cluster with Kerberos on, so the expected Atlas files also carry JAAS and SASL keys
        // for the Kafka client. Kafka stays on port 9092, matching the Kerberos only case in
        // testWiredCluster.
        MockTestCluster cluster = createCluster(true);

        DbService hive = cluster.getService("hive1");
        DbService impalad = cluster.getService("impala1");
        DbService hbase = cluster.getService("hbase1");
        DbService atlas = cluster.getService("atlas1");

        // Wiring matches the plain test; only the safety valve keys and values differ.
        createConfig(hive, HiveParams.ATLAS, atlas);
        createConfig(impalad, ImpalaParams.ATLAS, atlas);
        createConfig(hbase, HbaseParams.HBASE_ATLAS_HOOK_ENABLE, true);

        createConfig(hive, HiveParams.ATLAS_APPLICATION_PROPERTIES_SAFETY_VALVE,
                "test.hive.secure.key=hive_secure_value");
        createConfig(impalad, ImpalaParams.ATLAS_APPLICATION_PROPERTIES_SAFETY_VALVE,
                "test.impalad.secure.key=impala_secure_value");
        createConfig(hbase, HbaseParams.ATLAS_APPLICATION_PROPERTIES_SAFETY_VALVE,
                "test.hbase.secure.key=hbase_secure_value");

        // Roles are resolved after all config is written. generateConfigs reflects the config at
        // the time it is called, as testWiredCluster shows by changing flags between calls.
        DbRole hs2 = cluster.getRole("hive1", "host1", HS2_RT);
        DbRole hms = cluster.getRole("hive1", "host1", HMS_RT);
        DbRole impaladR = cluster.getRole("impala1", "host3", IMPALAD_RT);
        DbRole hbaseR = cluster.getRole("hbase1", "host1", HBMASTER_RT);
        // Same host layout as the plain test: the Kafka broker is on host1 and the Atlas server on
        // host2.
        String host1 = cluster.getHost("host1").getName();
        String host2 = cluster.getHost("host2").getName();
        assertThat(generateConfigs(hs2, "hive-site.xml"),
                CoreMatchers.allOf(
                        configEquals("org.apache.hadoop.hive.ql.hooks.HiveProtoLoggingHook" +
                                        ",org.apache.atlas.hive.hook.HiveHook",
                                "hive.exec.post.hooks")));

        // The principal is expected as hive/<host1>@HADOOP.COM: the service part hive, the Hive
        // roles' host and the realm HADOOP.COM. The JAAS keys ask for a required Krb5LoginModule
        // that uses a keytab, and Kafka is reached over SASL_PLAINTEXT with kafka as the Kerberos
        // service name.
        assertThat(generateConfigs(hs2, "atlas-application.properties"),
                CoreMatchers.allOf(
                        configEquals("cm", "atlas.metadata.namespace"),
                        configEquals(String.format("http://%s:31000/", host2),
                                "atlas.rest.address"),
                        configEquals("10", "atlas.hook.hive.keepAliveTime"),
                        configEquals("required",
                                "atlas.jaas.ticketBased-KafkaClient.loginModuleControlFlag"),
                        configEquals("True",
                                "atlas.jaas.KafkaClient.option.useKeyTab"),
                        configEquals(
                                "com.sun.security.auth.module.Krb5LoginModule",
                                "atlas.jaas.ticketBased-KafkaClient.loginModuleName"),
                        configEquals("kafka",
                                "atlas.kafka.sasl.kerberos.service.name"),
                        configEquals("SASL_PLAINTEXT",
                                "atlas.kafka.security.protocol"),
                        configEquals(String.format("hive/%s@HADOOP.COM", host1),
                                "atlas.jaas.KafkaClient.option.principal"),
                        configEquals(String.format("%s:9092", host1),
                                "atlas.kafka.bootstrap.servers"),
                        configEquals("hive_secure_value",
                                "test.hive.secure.key")));
        // The Metastore event listener is the same as in the plain cluster; Kerberos does not
        // change it.
        assertThat(generateConfigs(hms, "hive-site.xml"),
                CoreMatchers.allOf(
                        configEquals("org.apache.atlas.hive.hook.HiveMetastoreHook",
                                "hive.metastore.event.listeners")));

        // The Metastore expects the same principal as HiveServer2, since both run on host1 under
        // the hive service part.
        assertThat(generateConfigs(hms, "atlas-application.properties"),
                CoreMatchers.allOf(
                        configEquals("cm", "atlas.metadata.namespace"),
                        configEquals(String.format("http://%s:31000/", host2),
                                "atlas.rest.address"),
                        configEquals("10", "atlas.hook.hive.keepAliveTime"),
                        configEquals("required",
                                "atlas.jaas.ticketBased-KafkaClient.loginModuleControlFlag"),
                        configEquals("True",
                                "atlas.jaas.KafkaClient.option.useKeyTab"),
                        configEquals(
                                "com.sun.security.auth.module.Krb5LoginModule",
                                "atlas.jaas.ticketBased-KafkaClient.loginModuleName"),
                        configEquals("kafka",
                                "atlas.kafka.sasl.kerberos.service.name"),
                        configEquals("SASL_PLAINTEXT",
                                "atlas.kafka.security.protocol"),
                        configEquals(String.format("hive/%s@HADOOP.COM", host1),
                                "atlas.jaas.KafkaClient.option.principal"),
                        configEquals(String.format("%s:9092", host1),
                                "atlas.kafka.bootstrap.servers"),
                        configEquals("hive_secure_value",
                                "test.hive.secure.key")));
        // Impala
        assertThat(generateConfigs(impaladR, "impala-conf/impalad_flags"),
                CoreMatchers.allOf(
                        configEquals("org.apache.atlas.impala.hook.ImpalaLineageHook",
                                "query_event_hook_classes")));
        // Impala's Atlas file is checked only for the shared keys and its safety valve entry. No
        // JAAS or principal key is asserted for Impala here.
        assertThat(generateConfigs(impaladR,
                "impala-conf/atlas-application.properties"),
                CoreMatchers.allOf(
                        configEquals("cm", "atlas.metadata.namespace"),
                        configEquals(String.format("http://%s:31000/", host2),
                                "atlas.rest.address"),
                        configEquals("10", "atlas.hook.impala.keepAliveTime"),
                        configEquals(String.format("%s:9092", host1),
                                "atlas.kafka.bootstrap.servers"),
                        configEquals("impala_secure_value",
                                "test.impalad.secure.key")));

        // HBase
        assertThat(generateConfigs(hbaseR, "hbase-site.xml"),
                CoreMatchers.allOf(
                        configEquals("org.apache.atlas.hbase.hook.HBaseAtlasCoprocessor" +
                                        "," +
                                        "org.apache.ranger.authorization.hbase.RangerAuthorizationCoprocessor",
                                "hbase.coprocessor.master.classes")));
        // HBase's principal uses hbase as the service part, e.g. hbase/<host1>@HADOOP.COM, because
        // the HBase master runs on host1.
        assertThat(generateConfigs(hbaseR, "atlas-application.properties"),
                CoreMatchers.allOf(
                        configEquals("cm", "atlas.metadata.namespace"),
                        configEquals(String.format("http://%s:31000/", host2),
                                "atlas.rest.address"),
                        configEquals("10", "atlas.hook.hbase.keepAliveTime"),
                        configEquals("required",
                                "atlas.jaas.ticketBased-KafkaClient.loginModuleControlFlag"),
                        configEquals("True",
                                "atlas.jaas.KafkaClient.option.useKeyTab"),
                        configEquals(
                                "com.sun.security.auth.module.Krb5LoginModule",
                                "atlas.jaas.ticketBased-KafkaClient.loginModuleName"),
                        configEquals("kafka",
                                "atlas.kafka.sasl.kerberos.service.name"),
                        configEquals("SASL_PLAINTEXT",
                                "atlas.kafka.security.protocol"),
                        configEquals(String.format("hbase/%s@HADOOP.COM", host1),
                                "atlas.jaas.KafkaClient.option.principal"),
                        configEquals(String.format("%s:9092", host1),
                                "atlas.kafka.bootstrap.servers"),
                        configEquals("hbase_secure_value",
                                "test.hbase.secure.key")));
    }

    /**
     * Test Atlas with HA in secure cluster
     */
    @Test
    public void testSecureHACluster() {
        // Kerberos cluster with a second ATLAS_SERVER role added on host3 after the build. The
        // REST address is then expected to list both servers.
        MockTestCluster cluster = createCluster(true);

        // Add additional Atlas instance
        cluster.addRole("atlas1", "host3", "ATLAS_SERVER");

        // No safety valves are set in this test, so no test.* keys are asserted.
        DbService hive = cluster.getService("hive1");
        DbService impalad = cluster.getService("impala1");
        DbService hbase = cluster.getService("hbase1");
        DbService atlas = cluster.getService("atlas1");

        // Only Hive is linked before its files are generated. Impala and HBase are set up later,
        // just before their own checks.
        createConfig(hive, HiveParams.ATLAS, atlas);

        DbRole hs2 = cluster.getRole("hive1", "host1", HS2_RT);
        DbRole hms = cluster.getRole("hive1", "host1", HMS_RT);
        DbRole impaladR = cluster.getRole("impala1", "host3", IMPALAD_RT);
        DbRole hbaseR = cluster.getRole("hbase1", "host1", HBMASTER_RT);

        // host3 now carries both the Impala daemon and the second Atlas server.
        String host1 = cluster.getHost("host1").getName();
        String host2 = cluster.getHost("host2").getName();
        String host3 = cluster.getHost("host3").getName();

        assertThat(generateConfigs(hs2, "hive-site.xml"),
                CoreMatchers.allOf(
                        configEquals("org.apache.hadoop.hive.ql.hooks.HiveProtoLoggingHook" +
                                        ",org.apache.atlas.hive.hook.HiveHook",
                                "hive.exec.post.hooks")));
        assertThat(generateConfigs(hms, "hive-site.xml"),
                CoreMatchers.allOf(
                        configEquals("org.apache.atlas.hive.hook.HiveMetastoreHook",
                                "hive.metastore.event.listeners")));

        // These locals hold the file name and key names reused by the three client checks below.
        String atlasAppProps = "atlas-application.properties";
        String listOfAtlasHosts = String.format("http://%s:31000/,http://%s:31000/",
                host2, host3);
        // A format pattern filled with the client name, so "hive" gives
        // atlas.hook.hive.keepAliveTime and "hbase" gives atlas.hook.hbase.keepAliveTime.
        String atlasKeepAliveTime = "atlas.hook.%s.keepAliveTime";
        String atlasKafkaBootstrapServers = "atlas.kafka.bootstrap.servers";
        String atlasMetadataNamespace = "atlas.metadata.namespace";
        String atlasRestAddress = "atlas.rest.address";

        // HiveServer2 expects the two server list together with the same Kerberos Kafka client
        // keys as in the single server test.
        assertThat(generateConfigs(hs2, atlasAppProps),
                CoreMatchers.allOf(
                        configEquals("cm", atlasMetadataNamespace),
                        configEquals(listOfAtlasHosts,atlasRestAddress),
                        configEquals("10", String.format(atlasKeepAliveTime, "hive")),
                        configEquals("required",
                                "atlas.jaas.ticketBased-KafkaClient.loginModuleControlFlag"),
                        configEquals("True",
                                "atlas.jaas.KafkaClient.option.useKeyTab"),
                        configEquals(
                                "com.sun.security.auth.module.Krb5LoginModule",
                                "atlas.jaas.ticketBased-KafkaClient.loginModuleName"),
                        configEquals("kafka",
                                "atlas.kafka.sasl.kerberos.service.name"),
                        configEquals("SASL_PLAINTEXT",
                                "atlas.kafka.security.protocol"),
                        configEquals(String.format("hive/%s@HADOOP.COM", host1),
                                "atlas.jaas.KafkaClient.option.principal"),
                        configEquals(String.format("%s:9092", host1),
                                "atlas.kafka.bootstrap.servers")
                        ));

        // Impala is linked only now; its files are generated after this call, so the link is in
        // place when they are built.
        createConfig(impalad, ImpalaParams.ATLAS, atlas);
        assertThat(generateConfigs(impaladR,
                "impala-conf/impalad_flags"),
                CoreMatchers.allOf(
                        configEquals("org.apache.atlas.impala.hook.ImpalaLineageHook",
                                "query_event_hook_classes")));
        // Impala's file is checked only for the two server list and the shared keys, using the
        // impala keepAliveTime name.
        assertThat(generateConfigs(impaladR,
                        "impala-conf/atlas-application.properties"),
                CoreMatchers.allOf(
                        configEquals("cm", atlasMetadataNamespace),
                        configEquals(listOfAtlasHosts, atlasRestAddress),
                        configEquals("10", String.format(atlasKeepAliveTime, "impala")),
                        configEquals(String.format("%s:9092", host1),
                                atlasKafkaBootstrapServers)));
        // Sets the HBase hook flag again. createCluster already turned it on, so the HBase
        // expectations here are those of the enabled state.
        createConfig(hbase, HbaseParams.HBASE_ATLAS_HOOK_ENABLE, true);
        // HBase when ENABLED
        assertThat(generateConfigs(hbaseR, "hbase-site.xml"),
                CoreMatchers.allOf(
                        configEquals("org.apache.atlas.hbase.hook.HBaseAtlasCoprocessor" +
                                        "," +
                                        "org.apache.ranger.authorization.hbase.RangerAuthorizationCoprocessor",
                                "hbase.coprocessor.master.classes")));
        // HBase expects the two server list plus the Kerberos Kafka keys, with hbase as the
        // principal's service part.
        assertThat(generateConfigs(hbaseR, "atlas-application.properties"),
                CoreMatchers.allOf(
                        configEquals("cm", atlasMetadataNamespace),
                        configEquals(listOfAtlasHosts, atlasRestAddress),
                        configEquals("10", String.format(atlasKeepAliveTime, "hbase")),
                        configEquals("required",
                                "atlas.jaas.ticketBased-KafkaClient.loginModuleControlFlag"),
                        configEquals("True",
                                "atlas.jaas.KafkaClient.option.useKeyTab"),
                        configEquals(
                                "com.sun.security.auth.module.Krb5LoginModule",
                                "atlas.jaas.ticketBased-KafkaClient.loginModuleName"),
                        configEquals("kafka",
                                "atlas.kafka.sasl.kerberos.service.name"),
                        configEquals("SASL_PLAINTEXT",
                                "atlas.kafka.security.protocol"),
                        configEquals(String.format("hbase/%s@HADOOP.COM", host1),
                                "atlas.jaas.KafkaClient.option.principal"),
                        configEquals(String.format("%s:9092", host1),
                                atlasKafkaBootstrapServers)
                        ));
    }

    /**
     * Test that the Hive on Tez HS2 uses the hive principal for the Atlas Kafka client
     */
    @Test
    public void testKerbPrincipalHiveOnTez() {
        // The base cluster spans two hosts. Kafka, HBase, HDFS, ZooKeeper and Solr are on host1,
        // and the Hive Metastore, Ranger and Atlas are on host2. It has no HiveServer2 of its own.
        MockTestCluster baseCluster = MockTestCluster.builder(this)
                .cdhVersion(CdhReleases.LATEST_CDH7_RELEASE)
                .enableKerberos(true)
                .hostCount(2)
                .services("HDFS", "HBASE", "HIVE", "RANGER", "SOLR",
                        "ZOOKEEPER", "ATLAS", "KAFKA")
                .avoidAutoDependency("hbase1", "ATLAS")
                .roles("hdfs1", "host1", NN_RT, DN_RT)
                .roles("hbase1", "host1", HBMASTER_RT, RS_RT)
                .roles("zookeeper1", "host1", ZKSERVER_RT)
                .roles("solr1", "host1", SOLRSERVER_RT)
                .roles("kafka1", "host1", "KAFKA_BROKER")
                .roles("hive1", "host2", HMS_RT)
                .roles("ranger1", "host2", "RANGER_ADMIN")
                .roles("atlas1", "host2", "ATLAS_SERVER")
                .build();

        // HDFS gets the same NameNode and DataNode directories as in createCluster.
        DbService hdfs = baseCluster.getService("hdfs1");
        createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST,
                ImmutableList.of("/namedir1"));
        createConfig(hdfs, HdfsParams.DFS_DATA_DIR_LIST,
                ImmutableList.of(new PrefixedPathListParamSpec.PrefixAndPath("",
                        "/dfs/data/dir")));

        // A data context with id 1 and name dc1 is created over the base cluster and then passed
        // to the second cluster's builder. In this test it is the only link between the two
        // clusters.
        DbDataContext dc1 = createDataContext(1L, "dc1", baseCluster.getCluster());
        // The second cluster has one host and runs a Hive on Tez HiveServer2 alongside HDFS, YARN,
        // Tez, ZooKeeper and a data context connector service, built with the CONFIGURE_HDFS flag.
        MockTestCluster c2 = MockTestCluster.builder(this)
                .cdhVersion(CdhReleases.LATEST_CDH7_RELEASE)
                .enableKerberos(true)
                .hostCount(1)
                .dataContext(dc1)
                .services("DATA_CONTEXT_CONNECTOR", "HDFS", "TEZ", "HIVE_ON_TEZ", "YARN", "ZOOKEEPER")
                .roles("hdfs1", "host1", NN_RT, DN_RT)
                .roles("tez1", "host1", "GATEWAY")
                .roles("hive_on_tez1", "host1", HOT_HS2_RT)
                .roles("yarn1", "host1", RM_RT, NM_RT, JHS_RT)
                .flags(MockTestCluster.FLAGS.CONFIGURE_HDFS)
                .build();

        // This host1 is the second cluster's host, not the base cluster's host1.
        String host1 = c2.getHost("host1").getName();
        // The HiveServer2 role of hive_on_tez1 on the second cluster's host.
        DbRole hs2 = c2.getRole("hive_on_tez1", "host1", HS2_RT);

        // The Kafka client principal is expected to use hive as its service part with the Hive on
        // Tez host, e.g. hive/<c2 host1>@HADOOP.COM. Only this one key is checked.
        assertThat(generateConfigs(hs2, "atlas-application.properties"),
                configEquals(String.format("hive/%s@HADOOP.COM", host1), "atlas.jaas.KafkaClient.option.principal"));
    }

    /**
     * Walks Kafka Kerberos, Kafka SSL and Atlas server SSL through four combinations on one
     * cluster, checking protocol, port and Atlas URL each time. Kerberos and SSL give SASL_SSL on
     * 9093, Kerberos only gives SASL_PLAINTEXT on 9092, SSL only gives SSL on 9093, and neither
     * gives PLAINTEXT on 9092. Atlas SSL moves the REST address from http on 31000 to https on
     * 31443.
     */
    @Test
    public void testWiredCluster() {
        // Kerberos is enabled on the cluster, and the first two combinations also set the Kafka
        // Kerberos flag to true.
        MockTestCluster cluster = createCluster(true);
        DbService hive = cluster.getService("hive1");
        // The HBase master role is both the target of truststore settings and the source of the
        // HBase service name below.
        DbRole hbaseMaster = cluster.getRole("hbase1","host1", HBMASTER_RT);
        DbService atlas = cluster.getService("atlas1");
        DbService kafka = cluster.getService("kafka1");

        createConfig(hive, HiveParams.ATLAS, atlas);
        DbRole hs2 = cluster.getRole("hive1", "host1", HS2_RT);
        String host1 = cluster.getHost("host1").getName();
        String host2 = cluster.getHost("host2").getName();

        createConfig(hive, HiveParams.ATLAS, atlas);
        // Atlas's hbase_service config is set by raw name to the HBase master's service name,
        // hbase1.
        createConfigUnsafe(atlas, "hbase_service", hbaseMaster.getService().getName());
        // Atlas truststore
        createConfig(hive, HiveParams.HS2_TRUSTSTORE_FILE, "/etc/some/file.jks");
        // HiveServer2 and the HBase master each get the same truststore path and password. Both
        // files are later expected to report that path under truststore.file and
        // atlas.kafka.ssl.truststore.location.
        createConfig(hive, HiveParams.HS2_TRUSTSTORE_PASSWORD, "ts_pass");
        createConfig(hbaseMaster, HbaseParams.HBASE_MASTER_TRUSTSTORE_FILE, "/etc/some/file.jks");
        createConfig(hbaseMaster, HbaseParams.HBASE_MASTER_TRUSTSTORE_PASSWORD, "ts_pass");
        // First combination: the Kafka Kerberos and SSL flags are both true.
        createConfigUnsafe(kafka, FirstPartyCsdServiceTypes.RoleTypes.KAFKA_BROKER_KERB_ENABLED.getTemplateName(), "true");
        createConfigUnsafe(kafka, FirstPartyCsdServiceTypes.RoleTypes.KAFKA_BROKER_SSL_ENABLED.getTemplateName(), "true");
        // Atlas SSL is set both on the ATLAS_SERVER role on host2 and on the atlas1 service. The
        // later combinations change only the service level value.
        DbRole atlasSrv = cluster.getRole("atlas1","host2", "ATLAS_SERVER");
        createConfigUnsafe(atlasSrv, FirstPartyCsdServiceTypes.RoleTypes.ATLAS_SERVER_SSL_ENABLED.getTemplateName(), "true");
        createConfigUnsafe(atlas, FirstPartyCsdServiceTypes.RoleTypes.ATLAS_SERVER_SSL_ENABLED.getTemplateName(), "true");
        // JCEKS truststore password file
        createConfigUnsafe(hive, "role_jceks_password", "secretPass123");
        // The HBase service also gets the role_jceks_password value. The generated truststore
        // password keys are expected as eight asterisks, not as ts_pass.
        createConfigUnsafe(hbaseMaster.getService(), "role_jceks_password", "secretPass123");
        assertThat(generateConfigs(hbaseMaster, "atlas-application.properties"),
                CoreMatchers.allOf(
                        configEquals(String.format("https://%s:31443/", host2),"atlas.rest.address"),
                        configEquals("SASL_SSL", "atlas.kafka.security.protocol"),
                        configEquals("/etc/some/file.jks", "truststore.file"),
                        // Parameterized truststore from HBase
                        configEquals("/etc/some/file.jks", "atlas.kafka.ssl.truststore.location"),
                        // Parameterized truststore password from HBase
                        configEquals("********", "atlas.kafka.ssl.truststore.password"),
                        configEquals("********", "truststore.password"),
                        configEquals(String.format("%s:9093", host1), "atlas.kafka.bootstrap.servers")
                ));
        // HiveServer2 expects the same first combination, though
        // atlas.kafka.ssl.truststore.password is not checked for Hive.
        assertThat(generateConfigs(hs2, "atlas-application.properties"),
                CoreMatchers.allOf(
                        configEquals(String.format("https://%s:31443/", host2),"atlas.rest.address"),
                        configEquals("SASL_SSL", "atlas.kafka.security.protocol"),
                        configEquals("/etc/some/file.jks", "truststore.file"),
                        configEquals("/etc/some/file.jks", "atlas.kafka.ssl.truststore.location"),
                        configEquals("********", "truststore.password"),
                        configEquals(String.format("%s:9093", host1), "atlas.kafka.bootstrap.servers")
                ));

        // Second combination: Kerberos on, Kafka SSL off, Atlas SSL still on. The Kerberos and
        // Atlas flags are written again with their current values.
        createConfigUnsafe(kafka, FirstPartyCsdServiceTypes.RoleTypes.KAFKA_BROKER_KERB_ENABLED.getTemplateName(), "true");
        createConfigUnsafe(kafka, FirstPartyCsdServiceTypes.RoleTypes.KAFKA_BROKER_SSL_ENABLED.getTemplateName(), "false");
        createConfigUnsafe(atlas, FirstPartyCsdServiceTypes.RoleTypes.ATLAS_SERVER_SSL_ENABLED.getTemplateName(), "true");
        // The protocol drops to SASL_PLAINTEXT and the port to 9092, while the REST address stays
        // https on 31443. This shows the Atlas URL follows only the Atlas SSL flag. The truststore
        // keys are still expected.
        assertThat(generateConfigs(hs2, "atlas-application.properties"),
                CoreMatchers.allOf(
                        configEquals(String.format("https://%s:31443/", host2),"atlas.rest.address"),
                        configEquals("SASL_PLAINTEXT", "atlas.kafka.security.protocol"),
                        configEquals("/etc/some/file.jks", "truststore.file"),
                        configEquals("********", "truststore.password"),
                        configEquals(String.format("%s:9092", host1), "atlas.kafka.bootstrap.servers")
                ));

        // Third combination: Kafka Kerberos off, Kafka SSL on, Atlas SSL off.
        createConfigUnsafe(kafka, FirstPartyCsdServiceTypes.RoleTypes.KAFKA_BROKER_KERB_ENABLED.getTemplateName(), "false");
        createConfigUnsafe(kafka, FirstPartyCsdServiceTypes.RoleTypes.KAFKA_BROKER_SSL_ENABLED.getTemplateName(), "true");
        createConfigUnsafe(atlas, FirstPartyCsdServiceTypes.RoleTypes.ATLAS_SERVER_SSL_ENABLED.getTemplateName(), "false");
        assertThat(generateConfigs(hs2, "atlas-application.properties"),
                CoreMatchers.allOf(
                        configEquals(String.format("http://%s:31000/", host2),"atlas.rest.address"),
                        configEquals("SSL", "atlas.kafka.security.protocol"),
                        configEquals(String.format("%s:9093", host1), "atlas.kafka.bootstrap.servers")
                ));

        // Fourth combination: all three flags are false.
        createConfigUnsafe(kafka, FirstPartyCsdServiceTypes.RoleTypes.KAFKA_BROKER_KERB_ENABLED.getTemplateName(), "false");
        createConfigUnsafe(kafka, FirstPartyCsdServiceTypes.RoleTypes.KAFKA_BROKER_SSL_ENABLED.getTemplateName(), "false");
        createConfigUnsafe(atlas, FirstPartyCsdServiceTypes.RoleTypes.ATLAS_SERVER_SSL_ENABLED.getTemplateName(), "false");
        // Expects PLAINTEXT on 9092 and http on 31000, the same protocol port and address pattern
        // as the plain cluster test.
        assertThat(generateConfigs(hs2, "atlas-application.properties"),
                CoreMatchers.allOf(
                        configEquals(String.format("http://%s:31000/", host2),"atlas.rest.address"),
                        configEquals("PLAINTEXT", "atlas.kafka.security.protocol"),
                        configEquals(String.format("%s:9092", host1), "atlas.kafka.bootstrap.servers")
                ));
    }
}
