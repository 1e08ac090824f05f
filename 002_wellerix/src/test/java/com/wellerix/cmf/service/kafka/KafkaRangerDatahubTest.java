/*
 * Checks that a compute cluster's Kafka broker, built on top of an SDX cluster, writes a Ranger
 * audit Solr ZooKeeper address into ranger-kafka-audit.xml. The address is the ZooKeeper quorum
 * evaluated in the context of the SDX's ranger1 service, followed by the SDX Solr's znode.
 * ZooKeeper security and TLS flags are set on both sides before the broker's config files are
 * generated.
 */
package com.wellerix.cmf.service.kafka;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ZKQuorumPeersEvaluator;
import com.wellerix.cmf.service.csd.components.DependencyExtensionHelper;
import com.wellerix.cmf.service.sdx.AbstractMockSdxTest;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.test.matchers.EvaluatedConfigMatchers;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class KafkaRangerDatahubTest extends AbstractMockSdxTest {

  @Test
  public void testPropertiesGenerationCompute() {
    MockTestCluster sdx = createSdx(CdhReleases.CDH7_1_1);

    // The compute cluster copies the SDX's CDH version and takes hdfs1 and ranger1 from the SDX as
    // base services, so the broker's Ranger settings are resolved against SDX services.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(sdx.getCluster().getCdhVersion())
        .services("CORE_SETTINGS", "KAFKA", "ZOOKEEPER")
        .roles("kafka1", "host1", "KAFKA_BROKER")
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .baseServices(sdx.getService("hdfs1"), sdx.getService("ranger1"))
        .build();

    DbService kafkaWlc = cluster.getService("kafka1");
    DbRole brokerWlc = cluster.getRole("kafka1", "host1", "KAFKA_BROKER");

    DbService solrSdx = sdx.getService("solr1");
    // This znode, set on the SDX's Solr, must appear as the suffix of the expected audit address.
    createConfig(solrSdx, SolrParams.ZOOKEEPER_ZNODE, "/solr-infra");

    createConfigUnsafe(kafkaWlc, "zookeeper.secure.connection.enable", "true");

    DbService zkSdx = sdx.getService("zookeeper1");
    createConfig(zkSdx, ZooKeeperParams.ZOOKEEPER_TLS_ENABLED, true);

    Map<String, ConfigFile> kafkaWlcConfigFileMap = getConfigFiles(brokerWlc);

    // The expected quorum comes from the same evaluator run against the SDX's ranger1 context
    // instead of a fixed string, so the assertion checks that context and the znode suffix.
    String expectedZkQuorum = DependencyExtensionHelper.evaluateInline(
        new ZKQuorumPeersEvaluator("unused", null, true),
        ConfigEvaluationContext.of(sdp, sdx.getService("ranger1"), null)
    );

    Assert.assertThat(
        mapConfigFile(kafkaWlcConfigFileMap.get("ranger-kafka-audit.xml")),
        EvaluatedConfigMatchers.configEquals(expectedZkQuorum + "/solr-infra",
            "xasecure.audit.destination.solr.zookeepers"));

  }
}
