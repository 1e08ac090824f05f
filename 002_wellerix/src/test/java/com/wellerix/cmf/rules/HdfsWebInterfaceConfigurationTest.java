/*
 * Checks which value the configuration rules give Hue's web-HDFS parameter, using mocked base and
 * compute clusters and a mocked DFS connector. The setup builds one HUE and one HDFS service (a
 * namenode and an httpfs role) in each cluster. It also links the compute cluster to the base
 * cluster's Hue and HDFS through a data context. Each test first fixes the base HDFS role set,
 * then compares the rules' output with a single expected DbConfig whose value is the chosen role's
 * name.
 */
package com.wellerix.cmf.rules;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.HdfsWebInterfaceRoleParamSpec;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.DfsWebInterface;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import org.junit.Before;
import org.junit.Test;

/**
 * Test the dynamic configuration on the web interfaces on HDFS services.
 */
public class HdfsWebInterfaceConfigurationTest extends RulesBaseTest {

  /**
   * One release is used for every mocked service, group and role, so release differences play no
   * part in which role is chosen.
   */
  private static final Release RELEASE = CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE;

  /**
   * Base-cluster objects; only hdfs has its role set stubbed, by setupBaseClusterRoles.
   */
  private DbService hue;
  private DbService hdfs;
  private DbRole namenode;
  private DbRole httpfs;

  /**
   * Compute-cluster objects; the compute HDFS service itself stays local because only its roles
   * are passed as facts.
   */
  private DbService computeHue;
  private DbRole computeNamenode;
  private DbRole computeHttpfs;

  /** Setup base and compute clusters. */
  @Before
  public void setupClusters() {
    DbCluster baseCluster = mock(DbCluster.class);
    hue = mockService(baseCluster, "HUE", RELEASE);

    hdfs = mockService(baseCluster, "HDFS", RELEASE);
    DbRoleConfigGroup hdfsRCG = mockGroup(hdfs, HdfsServiceHandler.RoleNames.NAMENODE.name(), RELEASE);
    namenode = mockRole(hdfs, hdfsRCG, "namenode1", RELEASE);
    httpfs = mockRole(hdfs, hdfsRCG, "httpfs1", RELEASE);
    // this is needed to convert parameters - both the dfs role admin web port and
    // the dfs roles of the Hue service
    ServiceHandler sh = mock(ServiceHandler.class);
    when(shr.get(hdfs)).thenReturn(sh);
    when(sh.getConfigSpec()).thenReturn(mock(ConfigSpec.class));

    DbCluster computeCluster = mock(DbCluster.class);
    DbDataContext dataContext = mock(DbDataContext.class);
    // Marking the cluster as compute and giving it a data context whose base services are the base
    // Hue and HDFS lets the rules reach the base roles from computeHue.
    when(computeCluster.isCompute()).thenReturn(true);
    when(computeCluster.getFromDataContext()).thenReturn(dataContext);
    // TODO: We could make this more generic, and have other types of services in the
    // base cluster, but really only need HDFS and Hue
    when(dataContext.getBaseServices()).thenReturn(ImmutableSet.of(hue, hdfs));

    computeHue = mockService(computeCluster, "HUE", RELEASE);
    DbService computeHdfs = mockService(computeCluster, "HDFS", RELEASE);
    DbRoleConfigGroup computeHdfsRCG = mockGroup(computeHdfs, HdfsServiceHandler.RoleNames.NAMENODE.name(), RELEASE);
    computeNamenode = mockRole(computeHdfs, computeHdfsRCG, "namenode2", RELEASE);
    computeHttpfs = mockRole(computeHdfs, computeHdfsRCG, "httpfs2", RELEASE);

  }

  /** Setup the roles of the base cluster - either NN only or NN + HTTPFS */
  private void setupBaseClusterRoles(boolean withHttpfs) {
    // Each test must call this before asserting, since it decides which role set the rules see for
    // the base HDFS service.
    if (withHttpfs) {
      when(hdfs.getRoles()).thenReturn(ImmutableSet.of(namenode, httpfs));
    } else {
      when(hdfs.getRoles()).thenReturn(ImmutableSet.of(namenode));
    }
  }

  /**
   * The expected result names the role, so with the base roles it reads "namenode1" or "httpfs1".
   */
  private void assertWebHdfsConfig(DbService hueService, DbRole hdfsRole,
      ImmutableList<Object> facts) {
    // Expected value: Hue's WEBHDFS template set to the given role's name.
    DbConfig webHdfsConfig = new DbConfig(hueService,
        HueParams.WEBHDFS.getTemplateName(), hdfsRole.getName());
    assertResults(ImmutableList.of(RulesEngine.AgendaGroup.CONFIGURATION), shr,
        ImmutableSet.of(webHdfsConfig), facts.toArray());
  }

  // Base cluster with just NN, compute with NN only
  @Test
  public void testBaseWithNNOnlyComputeWithNNOnly() {
    setupBaseClusterRoles(false);
    assertWebHdfsConfig(hue, namenode, ImmutableList.of(hue, namenode, new ServiceConfiguration(hue)));
    // Even the compute Hue expects base "namenode1" and not its own "namenode2", so the base
    // cluster's roles win over compute roles passed as facts.
    assertWebHdfsConfig(computeHue, namenode, ImmutableList.of(computeHue, computeNamenode, new ServiceConfiguration(computeHue)));
  }

  // Base cluster with just NN, compute with NN and httpfs
  @Test
  public void testBaseWithNNOnlyComputeWithNNAndHttpfs() {
    setupBaseClusterRoles(false);
    assertWebHdfsConfig(hue, namenode, ImmutableList.of(hue, namenode, new ServiceConfiguration(hue)));
    // computeHttpfs is among the facts, yet the expected value is still the base namenode, because
    // the base cluster has no httpfs here.
    assertWebHdfsConfig(computeHue, namenode,
        ImmutableList.of(computeHue, computeHttpfs, computeNamenode,
            new ServiceConfiguration(computeHue)));
  }

  // Base cluster with NN and httpfs, compute with NN only
  @Test
  public void testBaseWithNNAndHttpfsComputeWithNNOnly() {
    setupBaseClusterRoles(true);
    // With both base roles present, httpfs is expected over the namenode, so the value becomes
    // "httpfs1".
    assertWebHdfsConfig(hue, httpfs, ImmutableList.of(hue, httpfs, namenode, new ServiceConfiguration(hue)));
    // The compute Hue follows the base choice of httpfs even though only the compute namenode is
    // listed as a fact.
    assertWebHdfsConfig(computeHue, httpfs, ImmutableList.of(computeHue, computeNamenode, new ServiceConfiguration(computeHue)));
  }

  // Base cluster with NN and httpfs, compute with NN and httpfs
  @Test
  public void testBaseWithNNAndHttpfsComputeWithNNAndHttpfs() {
    setupBaseClusterRoles(true);
    assertWebHdfsConfig(hue, httpfs, ImmutableList.of(hue, httpfs, namenode, new ServiceConfiguration(hue)));
    assertWebHdfsConfig(computeHue, httpfs,
        ImmutableList.of(computeHue, computeHttpfs, computeNamenode,
            new ServiceConfiguration(computeHue)));
  }

  /**
   * Covers a DFS service of another type ("FOO_DFS") that reaches Hue only through a DfsConnector,
   * with no HDFS service among the facts.
   */
  @Test
  public void testWithDfsConnector() {
    // This local registry shadows the inherited shr, so the stubbing from setupClusters does not
    // apply to it.
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    ServiceHandler dfsSH = mock(ServiceHandler.class);
    when(dfsSH.getServiceType()).thenReturn("FOO_DFS");
    DbService dfs = mock(DbService.class);
    // Mockito matches these stubs only when the rules pass arguments equal to
    // ConnectorContext.of(hue) and DfsConnector.TYPE.
    when(dfsSH.supportsConnectorType(DfsConnector.TYPE, ConnectorContext.of(hue))).thenReturn(true);
    when(shr.getServiceHandlersSupportingConnectorTypes(
        HdfsWebInterfaceRoleParamSpec.DFS_CONNECTORS, ConnectorContext.of(hue))).thenReturn(ImmutableSet.of(dfsSH));
    when(dfs.getServiceType()).thenReturn("FOO_DFS");
    DfsConnector connector = mock(DfsConnector.class);
    when(shr.createServiceConnector(DfsConnector.TYPE, dfs)).thenReturn(connector);
    // The connector offers one web interface, and the expected config takes its first constructor
    // argument, "foo", as its value.
    when(connector.getAvailableWebInterfaces()).thenReturn(ImmutableList.of(new DfsWebInterface("foo", "bar", "baz")));
    DbConfig expected = new DbConfig(hue, HueParams.WEBHDFS.getTemplateName(), "foo");
    assertResults(ImmutableList.of(RulesEngine.AgendaGroup.CONFIGURATION), shr, ImmutableSet.of(expected), hue, dfs, new ServiceConfiguration(hue));
  }

}
