/*
 * Measures how long a mock deployment takes to move through its main management operations, and
 * reports the timings through a nested stopwatch. run() first imports a JSON fixture through the
 * API and builds a search index. It then drives one mock agent per host through rounds of
 * heartbeats and command pushes until no commands remain. For each cluster it reconfigures HBase,
 * optimizes, starts, regroups the datanodes, restarts, stops and deletes two services. It ends by
 * timing validations, audit-history queries, actionables and descriptor generation. The stopwatch,
 * command pusher and heartbeat pool are fields set up in run() and shared by the helpers, so the
 * helpers work only after that setup.
 */
package com.wellerix.server.cmf;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiObjectMapper;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiDeployment;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleConfigGroupList;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.v3.RoleConfigGroupsResource;
import com.wellerix.api.v6.RootResourceV6;
import com.wellerix.api.v6.ServicesResourceV6;
import com.wellerix.cmf.ProcessInfo;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.event.publish.NullPublishClientFactory;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleConfigGroupMerger;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbRevisionDao;
import com.wellerix.cmf.protocol.AgentProtocol;
import com.wellerix.cmf.service.AbstractScatterGatherServiceRolesCommand;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.components.ProcessStalenessInterceptor;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.server.cmf.actionables.ActionableAggregator;
import com.wellerix.server.cmf.actionables.components.ActionablesProviderImpl;
import com.wellerix.server.cmf.clientprotocol.components.ClientProtocolImpl;
import com.wellerix.server.web.cmf.ControllerUtils;
import com.wellerix.server.web.cmf.search.LuceneSearchRepository;
import com.wellerix.server.web.cmf.search.SearchDocument;
import com.wellerix.server.web.cmf.search.SearchEntity;
import com.wellerix.server.web.cmf.search.SearchEntityManager;
import com.wellerix.server.web.cmf.search.SearchTemplateManager;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Joiner;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.LinkedHashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.google.common.io.Files;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.persistence.EntityManagerFactory;

import org.apache.avro.AvroRemoteException;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.hibernate.type.descriptor.sql.BasicBinder;
import org.hibernate.type.descriptor.sql.BasicExtractor;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses emf, om, shr, descriptorFactory and the transaction helpers without declaring them here, so
 * they come from ApiBaseTest.
 */
public class MeasureBigClusterRestart2Test extends ApiBaseTest {
  /**
   * Loaded with getResourceAsStream and a relative name, so it resolves inside this class's
   * package, and it can be replaced with -Dfixture=name.
   */
  private static final String DEFAULT_FIXTURE = "cm-deployment-8-fixture.json";
  /**
   * Number of separate committed transactions that queryAuditHistory uses to build up config
   * revision history before it queries it.
   */
  private static final int NUM_CONFIG_TOGGLES = 5000;

  private static final Logger LOG =
      LoggerFactory.getLogger(MeasureBigClusterRestart2Test.class.getName());

  static private final boolean INCLUDE_SQL_PARAMETERS = false;
  static private final boolean INCLUDE_THREAD_DUMPS = false;
  /**
   * Counts each distinct logged message, keeping first-seen order; every access synchronizes on
   * the set itself because appenders can fire from heartbeat threads.
   */
  private final Multiset<String> sqls = LinkedHashMultiset.create();
  /**
   * Created at the start of run(); every helper pushes and pops on it, so no helper may be called
   * before run() starts.
   */
  private NestingStopwatch stopwatch;
  /**
   * Both are built in run() before the first runCommandsAndHeartbeats call, which depends on them.
   */
  private CommandPusherThread commandPusher;
  private ExecutorService heartbeatExecutor;
  private String fixtureName;

  @Test
  public void test() throws Exception {
    currentUserMgr.setAuthenticated(false);

    // Must be set before run(), because both the log file name and importCluster read it.
    fixtureName = System.getProperty("fixture", DEFAULT_FIXTURE);

    run();

    ProcessInfo.getCurrentProcessInfo().printResults();
  }

  /**
   * Records the text of every event it receives into sqls, so repeated identical messages add up
   * to one entry with a count.
   */
  private final class SqlCountingAppender extends AppenderSkeleton {
    public boolean requiresLayout() {
      return false;
    }

    public void close() {
    }

    @Override
    protected void append(LoggingEvent event) {
      String msg = event.getMessage().toString();
      synchronized (sqls) {
        sqls.add(msg);
      }
    }

    /**
     * Builds a compact stack of com.wellerix frames only, leaving out this appender's own class.
     */
    private String customThreadDump() {
      // Produces lines such as "   com.wellerix.a.B.m(B.java:42)" and skips frames from other
      // packages and from this appender class.
      StringBuilder trace = new StringBuilder();
      for (StackTraceElement x : Thread.currentThread().getStackTrace()) {
        if (x.getClassName().startsWith("com.wellerix")
            && !x.getClassName().equals(getClass().getName())) {
          trace.append("   ");
          trace.append(x.getClassName()).append(".");
          trace.append(x.getMethodName()).append("(").append(x.getFileName()).append(":")
              .append(Integer.toString(x.getLineNumber()));
          trace.append(")\n");
        }
      }
      return trace.toString();
    }
  }

  void run() throws Exception {
    destructivelySetUpLogging();
    stopwatch = new NestingStopwatch("measure");
    // Every push must be matched by a pop, and replace ends the current step and starts a sibling;
    // the two pops at the end close the last step and "Test".
    stopwatch.push("Test");

    stopwatch.push("Import cluster");
    ApiDeployment deployment = importCluster();

    // Build the search repository to make it visible in the profile
    stopwatch.replace("Build Search Repository");
    buildSearchRepository();

    stopwatch.replace("Setup mock agents");
    // Handles the mock agents' heartbeats against the same entity manager factory and operations
    // manager that the API uses.
    AgentProtocolImpl impl = new AgentProtocolImpl(emf, om, new HeartbeatHandlerInfoCache("cache",
        emf, shr.getMgmtHandler()), null, app, scmParamTrackerStore, descriptorFactory,
        new ProcessStalenessInterceptor(shr, emf), stalenessCheckerMock);

    // Each agent gets a sequential index starting at 0 and the host id from the imported
    // deployment, so the number of agents equals the number of hosts.
    List<AgentMock> agents = Lists.newArrayList();
    int i = 0;
    for (ApiHost host : deployment.getHosts()) {
      agents.add(new AgentMock(i++, host.getHostId(), "http://some-host"));
    }
    // Ten daemon threads named heartbeat-0, heartbeat-1 and so on send the heartbeats in parallel,
    // and as daemons they do not hold the JVM open after the test.
    heartbeatExecutor = Executors.newFixedThreadPool(10, new ThreadFactoryBuilder().setDaemon(true)
        .setNameFormat("heartbeat-%d").build());
    commandPusher = new CommandPusherThread(emf, shr, null, SupportedLocale.ENGLISH,
        new NullPublishClientFactory(), om, null);

    stopwatch.replace("First heartbeat");
    runCommandsAndHeartbeats(emf, shr, impl, agents, om);
    // Closes "First heartbeat", leaving only "Test" open before the per-cluster steps nest under
    // each cluster name.
    stopwatch.pop();

    for (ApiCluster cluster : deployment.getClusters()) {
      RootResourceV6 rootResource = getRootProxy().getRootV6();
      stopwatch.push(cluster.getName());
      stopwatch.push("Reconfigure HBase");
      reconfigureHbase(rootResource, cluster.getName());
      stopwatch.replace("Optimize Cluster");
      runOptimizeCluster(cluster.getName());

      stopwatch.replace("Cluster start");
      // The API only queues the start; runCommandsAndHeartbeats drives it to completion, and
      // checkCommand then reads it back by id.
      ApiCommand currentCommand = rootResource.getClustersResource().startCommand(cluster.getName());
      runCommandsAndHeartbeats(emf, shr, impl, agents, om);
      checkCommand(rootResource, currentCommand);

      stopwatch.replace("RoleConfigGroup lookup");
      // Create a new roleconfiggroup out of the datanodes
      String serviceName = null;
      // If several HDFS services exist the last one wins; the lookup below needs at least one.
      for (ApiService service : rootResource.getClustersResource()
          .getServicesResource(cluster.getName()).readServices(DataView.FULL)) {
        if (service.getType().equals("HDFS")) {
          serviceName = service.getName();
        }
      }

      RoleConfigGroupsResource rcg = rootResource.getClustersResource()
          .getServicesResource(cluster.getName()).getRoleConfigGroupsResource(serviceName);

      ApiRoleConfigGroupList oldRCGs = rcg.readRoleConfigGroups();
      ApiRoleConfigGroup sourceRCG = null;
      // The last DATANODE group found is used as the template, and the code after this requires
      // one to exist.
      for (ApiRoleConfigGroup group : oldRCGs.getGroups()) {
        if (group.getRoleType().equals("DATANODE")) {
          sourceRCG = group;
        }
      }

      // Reads the members under the group's original name, which must happen before the rename
      // below.
      ApiRoleList sourceRoles = rcg.readRoles(sourceRCG.getName());

      stopwatch.replace("RoleConfigGroup create");
      ApiRoleConfigGroupList arcgl = new ApiRoleConfigGroupList();
      // Aliases sourceRCG instead of copying it, so the renames below also change sourceRCG; for
      // cluster "c1" the new group is named "test_datanode_c1".
      ApiRoleConfigGroup test1 = sourceRCG;
      test1.setName("test_datanode_" + cluster.getName());
      test1.setDisplayName("test_datanode_" + cluster.getDisplayName());
      test1.setBase(false);
      arcgl.add(test1);
      rcg.createRoleConfigGroups(arcgl);

      stopwatch.replace("RoleConfigGroup move");
      // Now move all the roles over to this new dummy group
      ApiRoleNameList roleNames = new ApiRoleNameList();
      for (ApiRole role : sourceRoles.getRoles()) {
        roleNames.add(role.getName());
      }

      // Moves every role that was in the original datanode group into the new non-base group.
      rcg.moveRoles(test1.getName(), roleNames);

      stopwatch.replace("Cluster restart");
      currentCommand = rootResource.getClustersResource().restartCommand(cluster.getName());
      runCommandsAndHeartbeats(emf, shr, impl, agents, om);
      checkCommand(rootResource, currentCommand);

      stopwatch.replace("Cluster stop");
      currentCommand = rootResource.getClustersResource().stopCommand(cluster.getName());
      runCommandsAndHeartbeats(emf, shr, impl, agents, om);
      checkCommand(rootResource, currentCommand);

      stopwatch.replace("Delete Hue");
      // Runs only after the stop command has been checked, so the services are removed from a
      // cluster that has been stopped.
      deleteServiceOfType(rootResource, cluster.getName(), "HUE");
      
      stopwatch.replace("Delete Hbase");
      deleteServiceOfType(rootResource, cluster.getName(), "HBASE");
      // Closes "Delete Hbase"; the next pop closes the cluster's own step.
      stopwatch.pop();

      stopwatch.pop();
    }

    stopwatch.push("Run all validations");
    runAllValidations(shr);

    stopwatch.replace("Query audit history");
    queryAuditHistory(shr);

    stopwatch.replace("Compute actionables");
    // Each aggregator is timed as its own step, "actionables 0", "actionables 1" and so on, and
    // the rollback discards any writes.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        int i = 0;
        for (ActionableAggregator aa : new ActionablesProviderImpl(null, null, scmDbValueStore, null)
            .getActionableAggregators()) {
          stopwatch.push("actionables " + (i++));
          aa.getActionables(cmfEM, shr);
          stopwatch.pop();
        }
      }
    });

    stopwatch.replace("Compute current descriptor");
    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Generates the non-complete form of the descriptor inside a read-only transaction that
        // rolls back.
        descriptorFactory.generateScmDescriptor(cmfEM, /* complete = */false);
      }
    });

    stopwatch.replace("Compute readonly descriptor");
    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Asks for the read-only descriptor as of the current time.
        descriptorFactory.getReadOnlyConfigDescriptor(cmfEM, new Instant().getMillis());
      }
    });

    stopwatch.pop();
    stopwatch.pop();
    stopwatch.logResults();
  }

  /**
   * Runs in a committed transaction and asserts straight afterwards that the command is finished
   * and succeeded, so the call must complete without agent heartbeats.
   */
  private void runOptimizeCluster(final String clusterName) {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = cmfEM.findClusterByName(clusterName);
        DbCommand cmd = om.executeClusterCmd(cmfEM, cluster, "OptimizeCluster",
            BasicCmdArgs.of());
        Assert.assertEquals(true, cmd.isSuccess());
        Assert.assertEquals(false, cmd.isActive());
      }
    });
  }

  /**
   * Deletes service of a certain type from the cluster.
   * @param proxy the api root resource
   * @param clusterName the cluster to remove from
   * @param typeName the type of service to remove.
   */
  private void deleteServiceOfType(RootResourceV6 proxy, String clusterName, String typeName) {
    // Deletes every service of the type, or none if there is no match, and logs each name.
    ServicesResourceV6 sr = proxy.getClustersResource().getServicesResource(clusterName);
    for (ApiService service : sr.readServices(DataView.FULL)) {
      if (service.getType().equals(typeName)) {
        sr.deleteService(service.getName());
        LOG.info("Deleted service: " + service.getName());
      }
    }
  }

  /**
   * Times the three stages of building an index from every search entity, then deletes the
   * temporary directory that holds it.
   */
  private void buildSearchRepository() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          stopwatch.push("Initializing...");
          SearchTemplateManager stm = new SearchTemplateManager();
          stm.initialize();

          stopwatch.replace("Generating entities");
          SearchEntityManager sem = new SearchEntityManager(shr, cmfEM, viewFactory);
          sem.generate();
          List<SearchEntity> searchEntities = sem.getEntities();
          LOG.info("Num entities:" + searchEntities.size());

          stopwatch.replace("Generating docs");
          List<SearchDocument> docs = stm.createDocuments(searchEntities);
          LOG.info("Num docs:" + docs.size());

          stopwatch.replace("Constructing repo");
          File dir = Files.createTempDir();
          // The repository object is not kept, since only building it is measured.
          new LuceneSearchRepository(dir, docs);
          stopwatch.pop();

          // Cleanup.

          LuceneSearchRepository.delete(dir);
        } catch (IOException e) {
          // The run override declares no checked exceptions, so the IOException is wrapped.
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * Reads the command again by id and fails with its result message unless it is both inactive and
   * successful.
   */
  private void checkCommand(RootResourceV6 rootResource, ApiCommand currentCommand) {
    ApiCommand result = rootResource.getCommandsResource().readCommand(currentCommand.getId());
    Assert.assertFalse(result.getResultMessage(), result.isActive());
    Assert.assertTrue(result.getResultMessage(), result.getSuccess());
  }

  /**
   * Parses the fixture into an ApiDeployment and sends it through the API, then returns the
   * deployment the server gives back, whose hosts and clusters drive the rest of run().
   */
  private ApiDeployment importCluster() throws JsonParseException, JsonMappingException, IOException {
    InputStream fixture = getClass().getResourceAsStream(fixtureName);
    ApiDeployment deployment = new ApiObjectMapper().readValue(fixture, ApiDeployment.class);

    return getRootProxy().getRootV6().getClouderaManagerResource()
        .updateDeployment(deployment, true);
  }

  /**
   * For every HBase service, reads the summary config, adds a graceful stop timeout of "1" to it
   * and writes the list back with a change message.
   */
  private void reconfigureHbase(RootResourceV6 proxy, String clusterName) {
    for (ApiService service : proxy.getClustersResource().getServicesResource(clusterName)
        .readServices(DataView.FULL)) {
      if (service.getType().equals("HBASE")) {
        ApiConfig config = new ApiConfig();
        config.setName(HbaseParams.HBASE_GRACEFUL_STOP_TIMEOUT.getTemplateName());
        config.setValue("1");

        ApiServiceConfig configs = proxy.getClustersResource().getServicesResource(clusterName)
            .readServiceConfig(service.getName(), DataView.SUMMARY);
        configs.getConfigs().add(config);
        proxy.getClustersResource().getServicesResource(clusterName)
            .updateServiceConfig(service.getName(), "setting graceful timeout low", configs);
      }
    }
  }

  /**
   * Changes log4j levels for the whole JVM and adds a root file appender that is never removed,
   * which is why it is called destructive.
   */
  void destructivelySetUpLogging() throws IOException {
    org.apache.log4j.Logger.getLogger(ServiceHandlerRegistry.class.getName()).setLevel(Level.WARN);
    org.apache.log4j.Logger.getLogger(ClientProtocolImpl.class.getName()).setLevel(Level.WARN);
    org.apache.log4j.Logger.getLogger(AbstractScatterGatherServiceRolesCommand.class.getName()).setLevel(Level.WARN);
    // The agent protocol is cut to ERROR only, which is stricter than the WARN used for the other
    // components.
    org.apache.log4j.Logger.getLogger(AgentProtocolImpl.class.getName()).setLevel(Level.ERROR);
    org.apache.log4j.Logger.getLogger(RoleConfigGroupMerger.class.getName()).setLevel(Level.WARN);

    org.apache.log4j.Logger.getLogger(BasicBinder.class.getName()).setLevel(Level.ERROR);
    org.apache.log4j.Logger.getLogger(BasicExtractor.class.getName()).setLevel(Level.ERROR);

    // The logger to debug all JPA sql queries
    org.apache.log4j.Logger.getLogger("org.hibernate.SQL");

    // Writes to a file named like
    // /tmp/measure_big_cluster_restart.txt.cm-deployment-8-fixture.json.<millis>, so fixtureName
    // must already be set.
    org.apache.log4j.Logger.getRootLogger().addAppender(
        new FileAppender(new SimpleLayout(), "/tmp/measure_big_cluster_restart.txt." + fixtureName
            + "." + System.currentTimeMillis()));
  }

  /**
   * Each round sends one heartbeat per agent in parallel, waits for all of them, then pushes
   * commands; the do-while always runs at least one round and stops once a push reports 0.
   */
  void runCommandsAndHeartbeats(final EntityManagerFactory emf, final ServiceHandlerRegistry shr,
      final AgentProtocol agentProtocol, List<AgentMock> agents, final OperationsManager om)
      throws AvroRemoteException, InterruptedException, ExecutionException {
    do {
      stopwatch.push("heartbeats");

      List<Future<?>> allFutures = Lists.newArrayList();
      for (final AgentMock agent : agents) {
        allFutures.add(heartbeatExecutor.submit(new Runnable() {
          @Override
          public void run() {
            try {
              // The Runnable cannot throw checked exceptions, so failures are wrapped and come
              // back out of Future.get as an ExecutionException.
              agent.sendHeartbeat(agentProtocol);
            } catch (AvroRemoteException e) {
              throw new RuntimeException(e);
            } catch (UnsupportedEncodingException e) {
              throw new RuntimeException(e);
            }
          }
        }));
      }

      // Waits in submission order, and the first failed heartbeat throws out of the test before
      // the remaining futures are awaited.
      for (Future<?> f : allFutures) {
        f.get();
      }
      stopwatch.pop();
    } while (0 != pushCommands(emf, shr, om));
  }

  /**
   * Lists the active commands only to label the timing step, then runs one pass of the command
   * pusher and returns its count, which decides whether another heartbeat round follows.
   */
  int pushCommands(final EntityManagerFactory emf, ServiceHandlerRegistry shr2,
      OperationsManager om2) {
    final List<String> interestingCommands = Lists.newArrayList();
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        for (DbCommand command : cmfEM.getCommandDao().getActiveCommands()) {
          interestingCommands.add(command.toString());
        }
      }
    });

    // With no active commands the label is just "Command pusher:".
    stopwatch.push("Command pusher:" + Joiner.on(",").join(interestingCommands));
    int ret = commandPusher.innerLoop();
    stopwatch.pop();
    return ret;
  }

  /**
   * When a stopwatch step closes, logs every SQL message counted during that step and then clears
   * the counts so the next step starts from zero.
   */
  private class Listener implements NestingStopwatch.Listener {
    @Override
    public void onPush() {
    }

    @Override
    public void onPop(String name) {
      synchronized (sqls) {
        List<Multiset.Entry<String>> sqlsList = Lists.newArrayList(sqls.entrySet());
        Collections.sort(sqlsList, new Comparator<Multiset.Entry<String>>() {
          @Override
          public int compare(Multiset.Entry<String> o1, Multiset.Entry<String> o2) {
            // Sorts by count from highest to lowest, then by text; counts A=3, B=5, C=3 log as B,
            // A, C.
            return ComparisonChain.start().compare(o2.getCount(), o1.getCount())
                .compare(o1.getElement(), o2.getElement()).result();
          }
        });
        for (Multiset.Entry<String> e : sqlsList) {
          LOG.info("SQL {} {} {}",
              new Object[] { name, e.getCount(), e.getElement().replace("\n", " ") });
        }
        sqls.clear();
      }
    }
  }

  /**
   * Times validations for each service by name, then for hosts, then for scm, all inside one
   * transaction that rolls back.
   */
  private void runAllValidations(final ServiceHandlerRegistry shr) {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        for (DbService service : cmfEM.findAllServices()) {
          stopwatch.push(service.getName());
          ControllerUtils.getAllValidations(shr, service, true);
          stopwatch.pop();
        }

        stopwatch.push("hosts");
        ControllerUtils.getAllHostsValidations(shr, cmfEM);
        stopwatch.replace("scm");
        ControllerUtils.getAllScmValidations(shr, cmfEM);
        stopwatch.pop();
      }
    });
  }

  private void queryAuditHistory(final ServiceHandlerRegistry shr) {
    // The collected entities serve only for their ids and names; each later transaction loads its
    // own copy with findService.
    final List<DbService> services = Lists.newArrayList();
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        for (DbService s : cmfEM.findAllServices()) {
          services.add(s);
        }
      }
    });

    stopwatch.push("Writing lots of configs");
    // A fixed seed repeats the same sequence of choices on each run, provided findAllServices
    // returns the services in the same order.
    final Random r = new Random(12345);
    for (int i = 0; i < NUM_CONFIG_TOGGLES; i++) {
      runInTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          // Shuffles the shared list in place, so the audit loop below also visits the services in
          // the last shuffled order.
          Collections.shuffle(services, r);
          DbService s = cmfEM.findService(services.get(0).getId());
          // Copied into a list so it can be shuffled; the first group is used, so each chosen
          // service needs at least one group.
          List<DbRoleConfigGroup> groups = Lists.newArrayList(s.getRoleConfigGroups());
          Collections.shuffle(groups, r);
          DbRoleConfigGroup g = groups.get(0);

          ParamSpec<Boolean> ps = MonitoringParams.buildConfigAlertsEnabled().build();
          DbConfig c = om.getConfig(cmfEM, ps, s, null, g, null, null);
          // If the param is missing it is set to true; if present, half the time it is deleted,
          // otherwise its value is flipped, for example "true" becomes false.
          if (c != null) {
            if (r.nextBoolean()) {
              om.deleteConfig(cmfEM, ps, s, null, g, null, null);
            } else {
              om.setConfig(cmfEM, ps, !Boolean.parseBoolean(c.getValue()), s, null, g, null, null);
            }
          } else {
            om.setConfig(cmfEM, ps, true, s, null, g, null, null);
          }
        }
      });
    }
    stopwatch.pop();

    stopwatch.push("Running audit queries");
    // Each service gets its own nested step, and every query runs in a separate rollback
    // transaction so it is timed on its own.
    for (DbService s : services) {
      stopwatch.push(s.getName());

      stopwatch.push("getCurrentRevision");
      runInRollbackTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          cmfEM.getRevisionDao().getCurrentRevision(cmfEM.findService(s.getId()));
        }
      });

      stopwatch.replace("getRevisions");
      final List<DbRevisionDao.RevisionDetail> rds = Lists.newArrayList();
      runInRollbackTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          // The results are collected so that getChanges can be timed once for each revision.
          for (DbRevisionDao.RevisionDetail rd : cmfEM.getRevisionDao().getRevisions(
              cmfEM.findService(s.getId()), -1, /*limit*/-1)) {
            rds.add(rd);
          }
        }
      });

      stopwatch.replace("getChanges");
      runInRollbackTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          for (DbRevisionDao.RevisionDetail rd : rds) {
            // Asks for the CONFIG changes of each collected revision, one call per revision.
            cmfEM.getRevisionDao().getChanges(cmfEM.findService(s.getId()),
                rd.getRev().getId(), DbRevisionDao.ChangeClass.CONFIG);
          }
        }
      });

      stopwatch.replace("getFullConfigs");
      runInRollbackTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          cmfEM.getRevisionDao().getFullConfigs(cmfEM.findService(s.getId()),
              -1 /* until == most recent */);
        }
      });
      // Closes "getFullConfigs" and then the service's name step.
      stopwatch.pop();
      stopwatch.pop();
    }
    // Closes "Running audit queries".
    stopwatch.pop();

  }
}
