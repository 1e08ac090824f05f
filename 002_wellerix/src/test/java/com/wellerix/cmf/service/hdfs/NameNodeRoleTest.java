/*
 * Checks how the NameNode role handler reads its web UI port and RPC port, and how the NameNode
 * heap-size check responds to the number of datanodes. The two port tests share one flow. Each
 * opens a transaction and persists a cluster, a host, an HDFS service and a single NAMENODE role
 * through createServiceAndRole. It then asserts the default port, adds a DbConfig override,
 * reloads the service and asserts the override. The finally block rolls back and closes, so
 * nothing persists between tests. The heap test builds its model in memory with hand-set ids and
 * calls the validator directly.
 */
package com.wellerix.cmf.service.hdfs;

import static com.wellerix.cmf.service.hdfs.HdfsServiceHandler.RoleNames.DATANODE;
import static com.wellerix.cmf.service.hdfs.HdfsServiceHandler.RoleNames.NAMENODE;
import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.CdhReleases;

import org.junit.Test;

public class NameNodeRoleTest extends AbstractServiceTest {
  public static String NAMENODE_ROLENAME = NAMENODE.name();
  public static String DATANODE_ROLENAME = DATANODE.name();

  /**
   * Persists host and service, attaches one NAMENODE role "nn1", and flushes so the role is
   * written before findService reloads the service by id; callers rely on there being exactly one
   * NAMENODE role in the returned service.
   */
  private DbService createServiceAndRole(CmfEntityManager cmfEM, DbCluster c) {
    DbHost host1 = new DbHost("h1", "myhost", "5.5.5.5", "/default");
    cmfEM.persistHost(host1);
    DbService service = new DbService(c, "myservice", "HDFS");
    cmfEM.persistService(service);
    DbTestUtils.createRole("nn1", host1, NAMENODE.name(), service);
    cmfEM.flush();
    return cmfEM.findService(service.getId());
  }

  @Test
  public void httpPortShouldMatchConfiguration() throws ParamParseException {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbCluster c = new DbCluster("c", CdhReleases.CDH5_0_0);
      cmfEM.persistCluster(c);
      DbService service = createServiceAndRole(cmfEM, c);
      // iterator().next() takes the only NAMENODE role that createServiceAndRole made; an empty
      // set would throw NoSuchElementException here.
      DbRole nnRole = service.getRolesWithType(NAMENODE.name()).iterator().next();

      HdfsServiceHandler serviceHandler = new HdfsServiceHandler(sdp, CdhReleases.CDH3_0_0);
      NameNodeRoleHandler rh = new NameNodeRoleHandler(serviceHandler, sdp);
      rh.initialize();
      // The expected default comes from extracting the parameter on the still-unconfigured role,
      // so the assertion checks that the handler agrees with the parameter rather than with a
      // fixed number.
      Integer defaultPort =
          HdfsParams.NAMENODE_WEB_UI_PORT.extract(nnRole).intValue();
      assertEquals(defaultPort, rh.getWebUIPort(nnRole));

      // 2021 is a boxed Integer so that assertEquals compares it as an object with the Integer
      // from getWebUIPort.
      Integer PORT = 2021;
      DbConfig config = new DbConfig(nnRole,
          HdfsParams.NAMENODE_WEB_UI_PORT.getTemplateName(),
          Integer.toString(PORT));
      service.addConfig(config);
      // The service is reloaded and the role fetched again, so the second assertion reads the role
      // with the newly added config.
      service = cmfEM.findService(service.getId());
      nnRole = service.getRolesWithType(NAMENODE.name()).iterator().next();
      assertEquals(PORT, rh.getWebUIPort(nnRole));
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void portShouldMatchConfiguration() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbCluster cluster = new DbCluster("c", CdhReleases.CDH3_0_0);
      cmfEM.persistCluster(cluster);
      DbService service = createServiceAndRole(cmfEM, cluster);
      DbRole dnRole = service.getRolesWithType(NAMENODE.name()).iterator().next();

      HdfsServiceHandler serviceHandler = new HdfsServiceHandler(sdp, CdhReleases.CDH3_0_0);
      NameNodeRoleHandler rh = new NameNodeRoleHandler(serviceHandler, sdp);
      rh.initialize();
      // The default is looked up for the handler's version, unboxed to long and narrowed to int so
      // both sides of assertEquals are primitives.
      int defaultPort = (int)(long)HdfsParams.NAMENODE_HDFS_PORT.getDefaultValue(serviceHandler.getVersion());
      assertEquals(defaultPort, rh.getPort(dnRole));

      int PORT = 2022;
      // The override is keyed by the literal parameter name "namenode_port" with value 2022.
      DbConfig config = new DbConfig(dnRole, "namenode_port",
          Integer.toString(PORT));
      service.addConfig(config);
      service = cmfEM.findService(service.getId());
      dnRole = service.getRolesWithType(NAMENODE_ROLENAME).iterator()
          .next();
      assertEquals(PORT, rh.getPort(dnRole));
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void heapsizeRecommendation() {
    // Nothing here is persisted; the cluster, service and roles exist only in memory.
    DbCluster cluster = new DbCluster("heapsizeRecommendationCluster", 4L);
    DbService service = new DbService(cluster, "hdfs1", "HDFS");
    service.setId(-1L);// service needs an id

    DbRole role = new DbRole(NAMENODE_ROLENAME, NAMENODE.name());
    role.setId(1L);
    service.addRole(role);

    // if there are no dns, there should be no warning.
    Validation v =
        new NameNodeRoleHandler.NameNodeHeapRecommendation().validate(null,
            ValidationContext.of(role)).iterator().next();
    // validate is given a null first argument and a context for the NameNode role; only the first
    // validation returned is examined.
    assertEquals("No datanodes, no warning.", ValidationState.CHECK, v.getState());

    // add 100 datanodes
    // this will cause the heapsize warning to get generated
    for (int i = 0; i < 100; i++) {
      // Each of the 100 datanodes gets its own host, x0 through x99, all sharing one IP address.
      DbHost h = new DbHost("x" + i, "x" + i, "1.1.1.1", "/default");
      DbRole role2 =
          new DbRole(DATANODE_ROLENAME + i, DATANODE.name());
      service.addRole(role2);
      h.addRole(role2);
    }

    // 1 MB heapsize
    // now we should get a warning
    DbConfig c = new DbConfig(role,
        HdfsParams.NAMENODE_HEAPSIZE.getTemplateName(), Long.toString(1048576L));
    service.addConfig(c);
    v =
        new NameNodeRoleHandler.NameNodeHeapRecommendation().validate(null,
                ValidationContext.of(role)).iterator().next();
    assertEquals("Small heapsize should have triggered warning.",
        ValidationState.WARNING, v.getState());

    // Forget this config. Set it to a ton of memory and than we'll get the
    // check mark
    service.removeConfig(c);
    service.addConfig(new DbConfig(role,
        HdfsParams.NAMENODE_HEAPSIZE.getTemplateName(), Long.toString(4294967296l)));
    v =
        new NameNodeRoleHandler.NameNodeHeapRecommendation().validate(null,
                ValidationContext.of(role)).iterator().next();
    assertEquals("Increased heapsize should have checked out.",
        ValidationState.CHECK, v.getState());
  }
}
