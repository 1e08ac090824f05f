/*
 * Checks that RedirectController.redirectStatusPage turns each kind of lookup argument into a
 * redirect to the matching status or details page. The CLI helper creates one cluster, one host,
 * three services and a NameNode role. The test then computes the expected URLs with CmfPath in a
 * read-only, rolled-back session. It compares each with the URL of the RedirectView that the
 * matching call returns. In each call only one lookup argument is non-null, and its position
 * selects the kind of entity.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public class RedirectControllerTest extends BaseTest {
  /**
   * Runs once per class, so every test in it sees the same entities.
   */
  @BeforeClass
  public static void setupTest() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cdh 5",
        "createhost air air 1.1.1.1 /default",
        "createservice hdfs1 HDFS",
        "createservice hbase1 HBASE",
        "createservice solr1 SOLR cdh",
        "createrole hdfs1-nn1 hdfs1 air NAMENODE"
        ));
  }

  @Test
  public void testStatusPageRedirects() throws Exception {
    RedirectController controller = new RedirectController();
    controller.initialize(emf, sdp, cp);

    // Pre load the urls of the entities for comparison
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    final String hostURL;
    final DbCluster cluster;
    final String clusterURL;
    final String roleURL;
    final String serviceURL;
    final String nameserviceURL;
    final String impalaQueryURL;
    final String yarnAppURL;
    final String hbaseTableURL;
    final String solrCollectionURL;
    try {
      // Read-only and rolled back, so computing the expected URLs leaves the database unchanged;
      // close in finally ends the session even if a lookup throws.
      cmfEM.beginForRollbackAndReadonly();

      hostURL = CmfPath.to(CmfPath.Type.STATUS, cmfEM.findHostByHostId("air"));
      cluster = cmfEM.findClusterByName("cdh");
      clusterURL = CmfPath.to(CmfPath.Type.STATUS, cluster);
      roleURL = CmfPath.to(CmfPath.Type.STATUS, cmfEM.findRoleByName("hdfs1-nn1"));
      serviceURL = CmfPath.to(CmfPath.Type.STATUS, cmfEM.findServiceByName("hdfs1"));
      // The extra ns argument gives the nameservice page of hdfs1; the redirect side asks for it
      // with the combined string hdfs1:ns.
      nameserviceURL =
          CmfPath.to(CmfPath.Type.STATUS,
              cmfEM.findServiceByName("hdfs1"), "ns");
      impalaQueryURL = CmfPath.Impala.getDetailsPage("queryId");
      yarnAppURL = CmfPath.Yarn.getDetailsPage("yarnAppId");
      // The hbase1 and solr1 expectations are the service subpage plus a fragment naming the item,
      // matching the service:item strings passed to the redirect below.
      hbaseTableURL = CmfPath.HBase.getSubpathUrl(cmfEM.findServiceByName("hbase1"), "tables") +
          "#entityName=table1";
      solrCollectionURL = CmfPath.Solr.getSubpathUrl(cmfEM.findServiceByName("solr1"), "collections") +
          "#entityName=collection1";
    } finally {
      cmfEM.close();
    }

    // After the session and a null that every call passes, the arguments are: host id, cluster id,
    // role name, service (optionally with :nameservice), query id, yarnAppId, service:table and
    // service:collection.
    Assert.assertEquals(
        hostURL,
        getUrl(controller.redirectStatusPage(new MockHttpSession(), null, "air",
            null, null, null, null, null, null, null)));
    Assert.assertEquals(
        clusterURL,
        getUrl(controller.redirectStatusPage(new MockHttpSession(), null, null,
            cluster.getId(), null, null, null, null, null, null)));
    Assert.assertEquals(
        roleURL,
        getUrl(controller.redirectStatusPage(new MockHttpSession(), null, null,
            null, "hdfs1-nn1", null, null, null, null, null)));
    Assert.assertEquals(
        serviceURL,
        getUrl(controller.redirectStatusPage(new MockHttpSession(), null, null,
            null, null, "hdfs1", null, null, null, null)));
    Assert.assertEquals(
        nameserviceURL,
        getUrl(controller.redirectStatusPage(new MockHttpSession(), null, null,
            null, null, "hdfs1:ns", null, null, null, null)));

    Assert.assertEquals(
        impalaQueryURL,
        getUrl(controller.redirectStatusPage(new MockHttpSession(), null, null,
            null, null, null, "queryId", null, null, null)));

    Assert.assertEquals(
        yarnAppURL,
        getUrl(controller.redirectStatusPage(new MockHttpSession(), null, null,
                null, null, null, null, "yarnAppId", null, null)));

    Assert.assertEquals(
        hbaseTableURL,
        getUrl(controller.redirectStatusPage(new MockHttpSession(), null, null,
            null, null, null, null, null, "hbase1:table1", null)));

    Assert.assertEquals(
        solrCollectionURL,
        getUrl(controller.redirectStatusPage(new MockHttpSession(), null, null, null,
            null, null, null, null, null, "solr1:collection1")));

    // Cases where we want to see failures
    try {
      // An unknown service, and a table lookup on the HDFS service, should report "not found"; the
      // message check runs only if MessageException is thrown.
      getUrl(controller.redirectStatusPage(new MockHttpSession(), null, null,
          null, null, "hdfs2", null, null, null, null));
    } catch (MessageException ex) {
      Assert.assertTrue(ex.getMessage().contains("not found"));
    }

    try {
      getUrl(controller.redirectStatusPage(new MockHttpSession(), null, null,
          null, null, null, null, null, "hdfs1:table1", null));
    } catch (MessageException ex) {
      Assert.assertTrue(ex.getMessage().contains("not found"));
    }
  }

  static String getUrl(ModelAndView modelAndView) {
    // The cast expects every redirect result to carry a RedirectView; any other view type throws
    // ClassCastException.
    RedirectView v = (RedirectView) modelAndView.getView();
    return v.getUrl();
  }
}
