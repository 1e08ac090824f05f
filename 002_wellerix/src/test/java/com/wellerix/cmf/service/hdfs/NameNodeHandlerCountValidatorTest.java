package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * Checks that the handler-count recommendation for each NameNode is based on the DataNode count of
 * its own service, not the whole cluster.
 */
public class NameNodeHandlerCountValidatorTest {

  private static final int NUM_HOSTS = 100;


  @Test
  public void testHandlerCountRecommendations() throws ParamParseException {
    // Create 100 hosts, with each have a datanode. The first 20 will be in one
    // service, and the last 80 in another service.
    List<DbHost> hosts = TestClusterSetupUtils.setupHosts(NUM_HOSTS);
    DbCluster cluster = new DbCluster("default", CdhReleases.CDH5_6_0);
    DbService hdfs1 = new DbService(cluster, "hdfs1", "HDFS");
    DbService hdfs2 = new DbService(cluster, "hdfs2", "HDFS");
    // 20 datanodes on hdfs1, 80 on hdfs2
    int numDNsInFirstService = 20;
    int numDNsInSecondService = NUM_HOSTS - numDNsInFirstService;
    int i = 0;
    for (DbHost host : hosts) {
      // The first 20 hosts go to hdfs1 and the other 80 to hdfs2, so the two services get
      // different DataNode counts.
      DbService s = i++ < numDNsInFirstService ? hdfs1 : hdfs2;
      String dnType = HdfsServiceHandler.RoleNames.DATANODE.name();
      DbTestUtils.createRole("dn" + host.getId(), host, dnType, s);
    }
    // Both namenodes are placed on the first host
    DbRole nn1 = DbTestUtils.createRole("nn1", hosts.get(0),
        HdfsServiceHandler.RoleNames.NAMENODE.name(), hdfs1);
    // Both NameNodes share host 0, so any difference in recommendations can only come from service
    // membership, not host placement.
    DbRole nn2 = DbTestUtils.createRole("nn2", hosts.get(0),
        HdfsServiceHandler.RoleNames.NAMENODE.name(), hdfs2);
    // Expected values come from the same static formula the validator uses, so the test pins the
    // per-service input count rather than the formula's numbers.
    Map<DbService, Long> expectedValues = Maps.newHashMap();
    expectedValues.put(hdfs1, NameNodeRoleHandler.NameNodeHandlerCountRecommendation
        .handlerCountRecommendation(numDNsInFirstService));
    expectedValues.put(hdfs2, NameNodeRoleHandler.NameNodeHandlerCountRecommendation
        .handlerCountRecommendation(numDNsInSecondService));

    // Need testable instances of recommendation classes
    NameNodeRoleHandler.NameNodeHandlerCountRecommendation handlerValidator = new
        NameNodeRoleHandler.NameNodeHandlerCountRecommendation();
    NameNodeRoleHandler.NameNodeServiceHandlerCountRecommendation serviceHandlerValidator = new
        NameNodeRoleHandler.NameNodeServiceHandlerCountRecommendation();

    // And validation contexts based off nn1 and nn2
    ValidationContext nn1Context = ValidationContext.of(nn1);
    ValidationContext nn2Context = ValidationContext.of(nn2);

    // Should have different recommendations for each namenode
    Assert.assertEquals(expectedValues.get(hdfs1),
        handlerValidator.getMinRecommendedValue(nn1Context));
    Assert.assertEquals(expectedValues.get(hdfs2),
        handlerValidator.getMinRecommendedValue(nn2Context));
    // And no service handler count necessary right now
    Assert.assertNull(serviceHandlerValidator.getMinRecommendedValue(nn1Context));
    Assert.assertNull(serviceHandlerValidator.getMinRecommendedValue(nn2Context));

    // Upon setting the service RPC port, should have corresponding recs
    String servicePortTemplate = HdfsParams.NAMENODE_HDFS_SERVICE_RPC_PORT.getTemplateName();
    // Should just be able to add these
    hdfs1.addConfig(new DbConfig(nn1, servicePortTemplate, "8022"));
    // Setting the service RPC port on each NameNode is what enables the service handler
    // recommendation; the port value itself is not checked.
    hdfs2.addConfig(new DbConfig(nn2, servicePortTemplate, "8022"));
    // Namenode recs should be the same and service handler recs should live now
    Assert.assertEquals(expectedValues.get(hdfs1),
        serviceHandlerValidator.getMinRecommendedValue(nn1Context));
    // Once enabled, the service handler recommendation is expected to equal the main handler
    // recommendation for the same service.
    Assert.assertEquals(expectedValues.get(hdfs2),
        serviceHandlerValidator.getMinRecommendedValue(nn2Context));
  }

}
