/*
 * Tests the rack-diversity validators by building hosts in clusters and checking the states and
 * messages of the validations they return. setup mocks a validation context at config-container
 * scope for the all-hosts container. It also installs a mocked CmfEntityManager as the current
 * one, with findAllClusters starting empty. Each create call with a cluster name adds that cluster
 * to what findAllClusters returns, so clusters built within one test accumulate. teardown clears
 * the current entity manager, and assertContains checks the results.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.Enums.ConfigContainerType;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class RackDiversityValidatorTest {

  private ValidationContext allHostsVc;
  private CmfEntityManager cmfEm;

  /**
   * Builds size hosts with ids offset to offset+size-1, each named "a"+id at address "1.1.1."+id
   * on rack "/default". For example, create(2, 2, null) makes a2 and a3 with no cluster.
   */
  private List<DbHost> create(int size, int offset, String clusterName) {
    // A null name leaves the hosts outside any cluster, and findAllClusters is not re-stubbed.
    DbCluster cluster = (clusterName == null ? null : new DbCluster(clusterName, 4L));

    List<DbHost> ret = Lists.newArrayList();
    for (int ii = 0; ii < size; ii++) {
      long id = ii + offset;
      DbHost host = new DbHost("a" + id, "a" + id, "1.1.1." + id, "/default");
      host.setId(id);
      if (null != cluster) {
        cluster.addHost(host);
      }
      ret.add(host);
    }
    if (cluster != null) {
      // The current stubbed list is read before re-stubbing, so the new cluster is appended rather
      // than replacing clusters from earlier calls.
      List<DbCluster> allClusters = cmfEm.findAllClusters();
      Mockito.when(cmfEm.findAllClusters()).thenReturn(
          ImmutableList.<DbCluster>builder().addAll(allClusters).add(cluster).build());
    }

    return ret;
  }

  @Before
  public void setup() {
    allHostsVc = Mockito.mock(ValidationContext.class);
    Mockito.when(allHostsVc.getLevel()).thenReturn(
        ConfigScope.CONFIG_CONTAINER);

    DbConfigContainer cc = Mockito.mock(DbConfigContainer.class);
    Mockito.when(cc.getConfigTypeEnum()).thenReturn(ConfigContainerType.ALL_HOSTS);
    Mockito.when(allHostsVc.getConfigContainer()).thenReturn(cc);

    this.cmfEm = Mockito.mock(CmfEntityManager.class);
    Mockito.when(cmfEm.findAllClusters()).thenReturn(ImmutableList.<DbCluster>of());
    // Set globally so that code asking for the current entity manager sees this mock; teardown
    // resets it to null so one test's state does not reach the next.
    CmfEntityManager.setCurrentCmfEntityManager(cmfEm);
  }

  @After
  public void teardown() {
    CmfEntityManager.setCurrentCmfEntityManager(null);
  }

  private List<DbHost> create(int size) {
    return create(size, 0, "TestCluster");
  }

  @Test
  public void testSmallCluster() {
    // All 39 hosts share "/default", so every rack path has one component; this yields a CHECK
    // rather than a warning.
    create(39);
    Collection<Validation> vals = new AllHostsRackDiversityValidator().validate(
        null, allHostsVc);
    assertContains("or has a multi-level", ValidationState.CHECK, vals);
    assertEquals(2, vals.size());
  }

  @Test
  public void testBigCluster() {
    // With 40 single-rack hosts the result becomes a WARNING. Together with the 39-host test, this
    // pins the switch between 39 and 40 hosts.
    create(40);
    Collection<Validation> vals = new AllHostsRackDiversityValidator().validate(
        null, allHostsVc);
    assertContains("configured with the same rack", ValidationState.WARNING, vals);
    assertEquals(2, vals.size());
  }

  @Test
  public void testBigClusterWithDiversity() {
    List<DbHost> s = create(41);
    // Moving one of 41 hosts to another one-component rack is enough to avoid the warning.
    s.get(0).setRackId("/some_other_rack");
    Collection<Validation> vals = new AllHostsRackDiversityValidator().validate(
        null, allHostsVc);
    assertContains("multi-level", ValidationState.CHECK, vals);
    assertEquals(2, vals.size());
  }

  @Test
  public void testInconsistentRacks() {
    List<DbHost> s = create(5);
    // A three-component path mixed with one-component "/default" paths must give an ERROR naming
    // both paths.
    s.get(0).setRackId("/some/deep/rack");
    Collection<Validation> vals = new AllHostsRackDiversityValidator().validate(
        null, allHostsVc);
    assertContains("/some/deep/rack", ValidationState.ERROR, vals);
    assertContains("/default", ValidationState.ERROR, vals);
    assertContains("Not all racks", ValidationState.ERROR, vals);
    assertEquals(2, vals.size());
  }

  @Test
  public void testConsistentRacks() {
    create(2);
    Collection<Validation> vals = new AllHostsRackDiversityValidator().validate(
        null, allHostsVc);
    assertContains("same number of path components", ValidationState.CHECK, vals);
    assertEquals(2, vals.size());
  }

  @Test
  public void testMultipleClusters() {
    String consistentClusterName = "Small Consistent Test Cluster";
    String inconsistentClusterName = "Large Inconsistent Test Cluster";
    String deepRackName = "/some/deep/rack";

    create(2, 0, consistentClusterName);
    // Some hosts that don't belong to any cluster.
    create(2, 2, null);

    // Offset 4 keeps these ids apart from hosts 0 to 3 created above.
    List<DbHost> inconsistentCluster = create(41, 4, inconsistentClusterName);
    inconsistentCluster.get(0).setRackId(deepRackName);

    Collection<Validation> vals = new AllHostsRackDiversityValidator().validate(
        null, allHostsVc);

    List<Validation> consistentClusterVals = Lists.newArrayList();
    List<Validation> inconsistentClusterVals = Lists.newArrayList();
    for (Validation val : vals) {
      String message = val.getMessage();
      if (message.contains(consistentClusterName)) {
        consistentClusterVals.add(val);
      } else if (message.contains(inconsistentClusterName)) {
        inconsistentClusterVals.add(val);
      } else {
        fail("Validation message does not mention cluster name: " + message);
      }
    }

    assertContains("or has a multi-level", ValidationState.CHECK, consistentClusterVals);
    assertContains("same number of path components", ValidationState.CHECK,
        consistentClusterVals);
    assertEquals(2, consistentClusterVals.size());

    assertContains("or has a multi-level", ValidationState.CHECK, inconsistentClusterVals);
    assertContains(deepRackName, ValidationState.ERROR, inconsistentClusterVals);
    assertContains("/default", ValidationState.ERROR, inconsistentClusterVals);
    assertContains("Not all racks", ValidationState.ERROR, inconsistentClusterVals);
    assertEquals(2, inconsistentClusterVals.size());
  }

  @Test
  public void testSingleClusterNoWarning() {
    List<DbHost> hosts = create(40);
    Collection<Validation> vals = new ClusterRackDiversityValidator().validate(
        null, ValidationContext.of(hosts.get(0).getCluster()));
    assertContains("same number of path components", ValidationState.CHECK, vals);
    assertEquals(1, vals.size());
  }

  @Test
  public void testIgnoreOtherClusterError() {
    List<DbHost> hosts = create(40);
    // A second cluster, also named "TestCluster", reuses ids 0 to 3. Validating each cluster
    // separately shows that one cluster's bad topology does not show up in the other's results.
    List<DbHost> otherClusterHosts = create(4);

    otherClusterHosts.get(0).setRackId("/illegal/topology");

    Collection<Validation> vals = new ClusterRackDiversityValidator().validate(
        null, ValidationContext.of(hosts.get(0).getCluster()));
    assertContains("same number of path components", ValidationState.CHECK, vals);
    assertEquals(1, vals.size());
    vals = new ClusterRackDiversityValidator().validate(
        null, ValidationContext.of(otherClusterHosts.get(0).getCluster()));
    assertContains("Not all racks", ValidationState.ERROR, vals);
    assertEquals(1, vals.size());
  }

  /**
   * Passes as soon as any validation has the exact state and a message containing expected.
   * Otherwise it fails, listing all validations.
   */
  private static void assertContains(String expected, ValidationState state,
      Collection<Validation> validations) {
    for (Validation v : validations) {
      if (v.getState().equals(state)) {
        if (v.getMessage().contains(expected)) {
          return;
        }
      }
    }
    fail("Expected " + state + ":" + expected + " in: " + validations);
  }
}
