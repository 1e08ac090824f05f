/*
 * Tests how host names or IP addresses of HDFS roles are chosen when a config value is built for a
 * caller role. Setup places NameNodes on host1 and host2 and a DataNode on host3, puts an HBase
 * master on every host, and makes HBase depend on hdfs. Each test goes through evaluateConfig,
 * which resolves the caller's service, role and handler. It then builds a HostNameEvaluator for
 * NameNode, or for HTTPFS when aliasing, and returns the evaluated configs. Cases cover a
 * downstream master, a gateway client, a NameNode itself, a DataNode answering through an alias,
 * caller-supplied filters and the bind-wildcard setting.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.CmfEm;
import com.wellerix.server.cmf.CmfEmBaseTest;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.SetMultimap;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class HostNameEvaluatorTest extends CmfEmBaseTest {

  @Before
  public void createCluster() {
    TestUtils.createCluster(emf, sdp, "cluster", 5L);
    TestUtils.createHost(emf, sdp, "host1", "host1", "1.1.1.1");
    TestUtils.createHost(emf, sdp, "host2", "host2", "2.2.2.2");
    TestUtils.createHost(emf, sdp, "host3", "host3", "3.3.3.3");

    TestUtils.createService(emf, sdp, "hdfs", "HDFS", "cluster");
    TestUtils.createRole(emf, sdp,  "nn1", "hdfs", "host1", HdfsServiceHandler.RoleNames.NAMENODE.name());
    TestUtils.createRole(emf, sdp,  "nn2", "hdfs", "host2", HdfsServiceHandler.RoleNames.NAMENODE.name());
    TestUtils.createRole(emf, sdp,  "dn1", "hdfs", "host3", HdfsServiceHandler.RoleNames.DATANODE.name());

    TestUtils.createService(emf, sdp, "hbase", "HBASE", "cluster");
    TestUtils.createRole(emf, sdp,  "hmaster1", "hbase", "host1", HbaseServiceHandler.RoleNames.MASTER.name());
    TestUtils.createRole(emf, sdp,  "hmaster2", "hbase", "host2", HbaseServiceHandler.RoleNames.MASTER.name());
    TestUtils.createRole(emf, sdp,  "hmaster3", "hbase", "host3", HbaseServiceHandler.RoleNames.MASTER.name());
    // Makes HBase depend on the hdfs service, so HBase roles are downstream of the NameNodes.
    TestUtils.createConfig(emf, sdp, "hdfs_service", "hdfs", "hbase", "");
  }

  @After
  public void teardownCluster() {
    cleanDatabase();
  }

  /**
   * Shorthand with no alias and no filter.
   */
  private List<EvaluatedConfig> evaluateConfig(CmfEntityManager cmfEM, String evalService, String evalRole,
      boolean emitIpAddress, String propertyName) {
    return evaluateConfig(cmfEM, evalService, evalRole, emitIpAddress, propertyName, false);
  }

  private List<EvaluatedConfig> evaluateConfig(CmfEntityManager cmfEM, String evalService, String evalRole,
                                                            boolean emitIpAddress, String propertyName, boolean useAlias) {
    return evaluateConfig(cmfEM, evalService, evalRole, emitIpAddress, propertyName, useAlias, null);
  }

  private List<EvaluatedConfig> evaluateConfig(CmfEntityManager cmfEM, String evalService, String evalRole,
                                               boolean emitIpAddress, String propertyName, boolean useAlias,
                                               HostNameEvaluator.Filter filter) {
    DbService service = om.getService(cmfEM, evalService);
    DbRole role = null;
    RoleHandler rh;
    if (evalRole == null) {
      rh = shr.getRoleHandler(service, "GATEWAY");
    } else {
      role = om.getRole(cmfEM, evalRole);
      rh = shr.getRoleHandler(role);
    }

    // With useAlias the evaluator looks for HTTPFS roles, which the alias map below lets a
    // DataNode answer for.
    Enum<?> roleType = useAlias ?
        HdfsServiceHandler.RoleNames.HTTPFS : HdfsServiceHandler.RoleNames.NAMENODE;

    HostNameEvaluator evaluator;

    // A null filter selects the constructor without a filter argument; otherwise the given filter
    // is passed last.
    if (filter == null) {
      evaluator = new HostNameEvaluator("HDFS",
        roleType,
        HdfsParams.NAMENODE_BIND_WILDCARD,
        null,
        ((ImmutableRangeMap.Builder) ImmutableRangeMap.builder())
            .put(Constants.SERVICE_CDH3_VERSION_RANGE, "cdh3_hostname")
            .put(Constants.SERVICE_CDH4_VERSION_RANGE, "cdh4_hostname")
            .build(),
        emitIpAddress);
    } else {
      evaluator = new HostNameEvaluator("HDFS",
          roleType,
          HdfsParams.NAMENODE_BIND_WILDCARD,
          null,
          ((ImmutableRangeMap.Builder) ImmutableRangeMap.builder())
              .put(Constants.SERVICE_CDH3_VERSION_RANGE, "cdh3_hostname")
              .put(Constants.SERVICE_CDH4_VERSION_RANGE, "cdh4_hostname")
              .build(),
          emitIpAddress,
          filter);
    }
    try {
      // HTTPFS maps to DATANODE only when aliasing; otherwise the map stays empty.
      SetMultimap<Enum<?>, Enum<?>> alias = HashMultimap.create();
      if (useAlias) {
        alias.put(HdfsServiceHandler.RoleNames.HTTPFS, HdfsServiceHandler.RoleNames.DATANODE);
      }
      ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, service, role, rh,
          HandlerUtil.getConfigs(sdp, service, role, rh), alias);
      return evaluator.evaluateConfig(ctx, propertyName);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Test
  @CmfEm(readOnly = true)
  public void testEvalForDownstream() {
    List<EvaluatedConfig> ecs = evaluateConfig(getEm(), "hbase", "hmaster1", true, "foo");
    Assert.assertEquals(1, ecs.size());
    Assert.assertEquals("foo", ecs.get(0).getName());
    Assert.assertEquals("1.1.1.1", ecs.get(0).getValue());

    // With IP output off and no property name, the result keeps a null name and gives the host
    // name.
    ecs = evaluateConfig(getEm(), "hbase", "hmaster1", false, null);
    Assert.assertEquals(1, ecs.size());
    Assert.assertEquals(null, ecs.get(0).getName());
    Assert.assertEquals("host1", ecs.get(0).getValue());

    ecs = evaluateConfig(getEm(), "hbase", "hmaster2", true, "foo");
    Assert.assertEquals(1, ecs.size());
    Assert.assertEquals("2.2.2.2", ecs.get(0).getValue());

    // host3 runs no NameNode, and the test expects host1's address rather than host2's.
    ecs = evaluateConfig(getEm(), "hbase", "hmaster3", true, "foo");
    Assert.assertEquals(1, ecs.size());
    Assert.assertEquals("1.1.1.1", ecs.get(0).getValue());
  }

  @Test
  @CmfEm(readOnly = true)
  public void testEvalForClient() {
    // A gateway caller has no host, so either NameNode is accepted.
    List<EvaluatedConfig> ecs = evaluateConfig(getEm(), "hbase", null, true, "foo");
    Assert.assertEquals(1, ecs.size());
    Assert.assertEquals("foo", ecs.get(0).getName());
    Assert.assertTrue(ImmutableSet.of("1.1.1.1", "2.2.2.2").contains(ecs.get(0).getValue()));

    ecs = evaluateConfig(getEm(), "hbase", null, false, null);
    Assert.assertEquals(1, ecs.size());
    Assert.assertTrue(ImmutableSet.of("host1", "host2").contains(ecs.get(0).getValue()));
  }

  @Test
  @CmfEm(readOnly = true)
  public void testEvalForSelf() {
    List<EvaluatedConfig> ecs = evaluateConfig(getEm(), "hdfs", "nn1", true, "foo");
    Assert.assertEquals(1, ecs.size());
    Assert.assertEquals("1.1.1.1", ecs.get(0).getValue());
  }

  @Test
  @CmfEm(readOnly = true)
  public void testEvalForSelfAsDnWithAlias() {
    List<EvaluatedConfig> ecs = evaluateConfig(getEm(), "hdfs", "dn1", true, "foo", true);
    Assert.assertEquals(1, ecs.size());
    Assert.assertEquals("3.3.3.3", ecs.get(0).getValue());
  }

 /**
  * With no role the caller is a gateway. A filter admitting every role leaves host1 chosen, while
  * one rejecting roles on host1 moves the choice to host2.
  */
 @Test
  @CmfEm(readOnly = true)
  public void testWithFilter() {
    // No filtering
    List<EvaluatedConfig> ecs = evaluateConfig(getEm(), "hbase", null, false, "foo", false,
        new HostNameEvaluator.Filter() {
          @Override
          public boolean allow(DbRole role) {
            return true;
          }
        });
    Assert.assertEquals(1, ecs.size());
    Assert.assertEquals("host1", ecs.get(0).getValue());

    // Filter Host1
    ecs = evaluateConfig(getEm(), "hbase", null, false, "foo", false,
        new HostNameEvaluator.Filter() {
          @Override
          public boolean allow(DbRole role) {
            return !role.getHost().getName().equals("host1");
          }
        });
    Assert.assertEquals(1, ecs.size());
    Assert.assertEquals("host2", ecs.get(0).getValue());

  }

  @Test
  public void testEvalWildcard() {
    // Turns on the NameNode bind-wildcard setting in hdfs before the rollback transaction starts.
    TestUtils.createConfig(emf, sdp, HdfsParams.NAMENODE_BIND_WILDCARD.getTemplateName(),
        "true", "hdfs", HdfsServiceHandler.RoleNames.NAMENODE.name());

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        List<EvaluatedConfig> ecs = evaluateConfig(cmfEM, "hdfs", "nn1", true, "foo");
        Assert.assertEquals(1, ecs.size());
        Assert.assertEquals("foo", ecs.get(0).getName());
        Assert.assertEquals("0.0.0.0", ecs.get(0).getValue());

        ecs = evaluateConfig(cmfEM, "hdfs", "nn1", false, "foo");
        Assert.assertEquals(1, ecs.size());
        Assert.assertEquals("0.0.0.0", ecs.get(0).getValue());

        // The wildcard does not reach the downstream HBase master, which still gets host1.
        ecs = evaluateConfig(cmfEM, "hbase", "hmaster1", false, "foo");
        Assert.assertEquals(1, ecs.size());
        Assert.assertEquals("host1", ecs.get(0).getValue());
      }
    });
  }
}
