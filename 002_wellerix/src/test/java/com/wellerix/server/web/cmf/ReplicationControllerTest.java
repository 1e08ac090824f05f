/*
 * Exercises ReplicationController.runHiveExport against a small cluster built by the CLI helper on
 * hosts foo and bar. It holds a Hive service with a metastore, an HDFS service with two NameNodes
 * in one federated nameservice, and MapReduce. Hosts get heartbeats once per class and again
 * before each test, and the heartbeat store and database are cleared at the end. The single test
 * checks that a valid export starts an active command. It also checks that unknown cluster and
 * service names set a 404 status on the response.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.api.ApiObjectMapper;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.HeartbeatStore;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hive.HiveReplicationCmdArgs;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;

import java.util.function.BiConsumer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;
import org.springframework.http.ResponseEntity;

public class ReplicationControllerTest extends AbstractServiceTest {

  @BeforeClass
  public static void init() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createcluster cdh4 5",

        "createservice hive1 HIVE cdh4",
        "createrole hms hive1 foo HIVEMETASTORE",

        "createservice hdfs1 HDFS cdh4",

        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole dn1 hdfs1 foo DATANODE",
        "createrole sbn1 hdfs1 bar NAMENODE",

        "createservice mr1 MAPREDUCE cdh4",
        "createrole jt1 mr1 foo JOBTRACKER",
        "createrole tt1 mr1 foo TASKTRACKER",
        "createconfig hdfs_service hdfs1 mr1",
        "createconfig mapreduce_yarn_service mr1 hive1",
        "createconfig hive_bypass_metastore_server true hive1",

        "createconfig dfs_name_dir_list /data hdfs1 nn1",
        "createconfig dfs_name_dir_list /data hdfs1 sbn1",
        "createconfig dfs_data_dir_list /data hdfs1 DATANODE",

        "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 nn1",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 sbn1",
        "createconfig dfs_namenode_shared_edits_dir /dfs/shared hdfs1 nn1",
        "createconfig dfs_namenode_shared_edits_dir /dfs/shared hdfs1 sbn1"
    ));

    // Committed once, so host foo has a heartbeat record before any test runs.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbHost foo = em.findHostByHostId("foo");
        DbHostHeartbeat hb = new DbHostHeartbeat();
        hb.setLastSeen(Instant.now());
        foo.setHeartbeat(hb);
      }
    });
  }

  @Before
  public void before() {
    // Finds a host by host name and stamps it as last seen one second ago.
    BiConsumer<CmfEntityManager, String> setHb = (em, h) -> {
      DbHost host = em.findHostByHostName(h);
      DbHostHeartbeat hb = new DbHostHeartbeat();
      hb.setLastSeen(Instant.now().minus(Duration.millis(1000)));
      host.setHeartbeat(hb);
    };

    // Applied to both hosts before every test, inside runInRollbackTransaction.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        setHb.accept(em, "foo");
        setHb.accept(em, "bar");
      }
    });
  }

  @AfterClass
  public static void cleanUp() {
    // The heartbeat store is a singleton, so it is cleared together with the database to keep
    // these hosts' heartbeats from reaching later test classes.
    HeartbeatStore.getInstance().clear();
    cleanDatabase();
  }

  @Test
  public void testHiveExportCmd() throws Exception {
    // The controller is called as the user named by this string.
    currentUserMgr.setUsername("__cloudera_internal_user__replicator");
    HttpServletRequest request = Mockito.mock(HttpServletRequest.class);
    HttpServletResponse response = Mockito.mock(HttpServletResponse.class);

    HiveReplicationCmdArgs args = new HiveReplicationCmdArgs();
    args.sourcePeer = "foo";
    args.sourceCluster = "cdh4";
    args.sourceService = "hive1";
    args.exportDir = "/foo";
    args.replicateData = false;

    ReplicationController controller = new ReplicationController();
    controller.initialize(emf, sdp, cp);
    // Exports hive1 in cluster cdh4 from peer foo with replicateData false; the body of the
    // returned ResponseEntity is expected to be an active ApiCommand.
    ResponseEntity data = controller.runHiveExport(request, response, args);
    System.err.println("Return value from controller: " + data);
    ApiObjectMapper mapper = new ApiObjectMapper();
    ApiCommand cmd = (ApiCommand) data.getBody();
    Assert.assertTrue(cmd.isActive());

    // test that a non-existing cluster and service will return an HTTP 404.
    response = Mockito.mock(HttpServletResponse.class);
    // A new mock response is in place, so the verify below sees only this call; neither cluster
    // bar nor service baz exists in the setup.
    args.sourceCluster = "bar";
    args.sourceService = "baz";
    controller.runHiveExport(request, response, args);
    // The 404 is checked on the servlet response, not read from the returned ResponseEntity.
    Mockito.verify(response).setStatus(Response.Status.NOT_FOUND.getStatusCode());
  }
}
