/*
 * Runs cluster template import end to end against the test database. Each test builds a
 * ClusterTemplate with the nested service builders and a ClusterTemplateInstantiator with the
 * parameter builders. The instantiator names the cluster, variables, hosts and role config groups;
 * the test then calls importClusterTemplate inside a transaction. When the import is accepted, the
 * returned command id goes to waitForCompletion, which drives the shared CommandPusherThreadTestEx
 * one iteration at a time until the command is no longer active; read-only transactions then check
 * the stored cluster, tags, hosts or repository config. Validation tests instead expect
 * IllegalArgumentException. Every test starts from a cleaned database holding the hosts localhost
 * and test-host-1.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiDataContext;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.cmf.cluster.DeployClientConfigsOfClusterCommand;
import com.wellerix.cmf.command.ClusterTemplate;
import com.wellerix.cmf.command.ClusterTemplateInstantiator;
import com.wellerix.cmf.command.ClusterTemplateValidationsErrorI18nKeys;
import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.event.publish.EventPublishClientFactory;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.model.ClusterType;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTag;
import com.wellerix.cmf.model.EntityType;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.CDHVersion;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.LocaleTestBase;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.server.cmf.CommandPusherThread;
import com.wellerix.server.cmf.MockEventPublisher;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.persistence.EntityManagerFactory;

import org.apache.htrace.fasterxml.jackson.databind.ObjectMapper;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Uses emf, shr, evPub, om and the transaction helpers (runInTransaction,
 * runInRollbackAndReadOnlyTransaction, cleanDatabase) from ApiBaseTest; none of them is declared
 * in this class.
 */
public class ClusterTemplateImportTest extends ApiBaseTest {

  /**
   * Service reference names link the parts of a template: the HDFS and HBase services point their
   * zookeeper_service config at ZOOKEEPER_SERVICE_REF, so the ZooKeeper service has to be in the
   * same template for that reference to resolve.
   */
  private static final String ZOOKEEPER_SERVICE_REF = "zookeeper-service-ref";

  private static final String HDFS_SERVICE_REF = "hdfs-service-ref";

  private static final String HBASE_SERVICE_REF = "hbase-service-ref";

  /**
   * Has to stay equal to the literal "testcluster" that the tests pass to setClusterName, because
   * afterTest deletes by this constant and testClusterWithTags looks the cluster up with it.
   */
  private static final String CLUSTER_NAME = "testcluster";

  /**
   * Has to stay equal to the "computetest" name that testComputeClusterImport creates, so that
   * afterTest removes the compute cluster too.
   */
  private static final String COMPUTE_CLUSTER_NAME = "computetest";

  /**
   * One pusher shared by every test and built once in beforeClass; waitForCompletion calls its
   * innerLoop on the test thread to move submitted commands forward.
   */
  private static CommandPusherThreadTestEx cpt;

  @BeforeClass
  public static void beforeClass() {
    // Locale setup runs before the pusher is built, and the pusher is given the English locale.
    LocaleTestBase.beforeClass();
    // The command-request semaphore and the command storage are passed as null; events go to the
    // mock publisher through the factory built below.
    cpt = new CommandPusherThreadTestEx(emf, shr, null, SupportedLocale.ENGLISH,
        createMockEventPubClientFactory(evPub),
        om, null);
  }

  @AfterClass
  public static void afterClass() {
    LocaleTestBase.afterClass();
  }

  /**
   * Subclass whose only change is a public innerLoop override that delegates to the parent, so
   * waitForCompletion can run a single pusher iteration on demand.
   */
  public static class CommandPusherThreadTestEx extends CommandPusherThread {

    public CommandPusherThreadTestEx(
        final EntityManagerFactory emf,
        final ServiceHandlerRegistry shr,
        final Semaphore commandRequests,
        SupportedLocale locale,
        final EventPublishClientFactory ef,
        final OperationsManager operationsManager,
        final CommandStorage commandStorage) {
      super(emf, shr, commandRequests, locale, ef, operationsManager, commandStorage);
    }

    @Override
    public int innerLoop() {
      return super.innerLoop();
    }
  }

  @After
  public void afterTest() throws Exception {
    // Removes both possible clusters after each test inside one transaction.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Each deletion has its own try, so a cluster that was never created (for example after a
        // rejected import) neither fails the test nor stops the second deletion.
        try {
          om.deleteCluster(em, CLUSTER_NAME);
        } catch (Exception e) {
          //ignore
        }
        try {
          om.deleteCluster(em, COMPUTE_CLUSTER_NAME);
        } catch (Exception e) {
          //ignore
        }
      }
    });
  }

  @Before
  public void prepare() {
    // Each test starts from an empty database, then gets the two hosts that the instantiators and
    // host templates refer to by name.
    cleanDatabase();
    addHostForTesting();
  }

  @After
  public void tearDown() {
    // Runs after every test, like afterTest; the cluster deletions there already ignore failures,
    // so afterTest does not need any cluster to still exist.
    cleanDatabase();
  }

  @Test
  public void testI18n() {
    // Iterables.concat joins every constant of both enums into one sequence, so each key of the
    // deploy-client-configs command and each template validation error key goes through
    // I18nKeyTestHelper.t.
    for (I18nKey key : Iterables.concat(
        EnumSet.allOf(DeployClientConfigsOfClusterCommand.I18nKeys.class),
        EnumSet.allOf(ClusterTemplateValidationsErrorI18nKeys.class))) {
      I18nKeyTestHelper.t(key);
    }
  }

  @Test
  public void testZookeeperClusterTemplate() throws Exception {
    // Smallest import case: one ZooKeeper service, one host template and one host.
    ClusterTemplate template = new ClusterTemplate()
        .setCdhVersion("5.7.0")
        .setDisplayName("testZookeeperClusterTemplate");
    new ZookeeperClusterTemplateBuilder().populate(template);

    // The host template ties the ref name master-ref to the ZooKeeper base role config group; the
    // HostInfo below places localhost on master-ref.
    ClusterTemplate.HostTemplate ht = new ClusterTemplate.HostTemplate();
    ht.setRefName("master-ref");
    ht.setRoleConfigGroupsRefNames(Lists.newArrayList("ZOOKEEPER-SERVER-BASE"));
    template.getHostTemplates().add(ht);

    ClusterTemplateInstantiator params = new ClusterTemplateInstantiator()
        .setClusterName("testcluster");
    new ZookeeperTemplateParametersBuilder().populate(params);
    ClusterTemplateInstantiator.HostInfo h = new ClusterTemplateInstantiator.HostInfo();
    h.setHostName("localhost");
    h.setHostTemplateRefName("master-ref");
    // Names the role ref created by createZkServer, which places the ZooKeeper server role
    // instance on localhost.
    h.getRoleRefNames().add("zookeeper-server-1");
    params.getHosts().add(h);

    assertImportedCluster(template, params);
  }

  @Test
  public void testHDFSClusterTemplate() throws Exception {
    ClusterTemplate template = new ClusterTemplate()
        .setCdhVersion("5.7.0")
        .setDisplayName("testHDFSClusterTemplate");
    // ZooKeeper is populated before HDFS, so the zookeeper_service reference in the HDFS service
    // points at a service already in the template.
    new ZookeeperClusterTemplateBuilder().populate(template);
    new HdfsClusterTemplateBuilder().populate(template);

    // Only the NameNode, DataNode and SecondaryNameNode base groups of HDFS are placed on the
    // host; the other HDFS base groups stay in the template without a host template.
    template.getHostTemplates().add(new ClusterTemplate.HostTemplate()
        .setRefName("master-ref")
        .setRoleConfigGroupsRefNames(
            Lists.newArrayList("HDFS-NAMENODE-BASE", "HDFS-DATANODE-BASE",
                "ZOOKEEPER-SERVER-BASE", "HDFS-SECONDARYNAMENODE-BASE"))
    );

    ClusterTemplateInstantiator params = new ClusterTemplateInstantiator()
        .setClusterName("testcluster");
    new ZookeeperTemplateParametersBuilder().populate(params);
    new HdfsTemplateParametersBuilder().populate(params);

    // The fluent setters build the same host assignment as the step-by-step form in
    // testZookeeperClusterTemplate.
    params.getHosts().add(new ClusterTemplateInstantiator.HostInfo()
        .setHostName("localhost")
        .setHostTemplateRefName("master-ref")
        .setRoleRefNames(Sets.newHashSet("zookeeper-server-1"))
    );

    assertImportedCluster(template, params);
  }

  @Test
  public void testHbaseClusterTemplate() throws Exception {
    ClusterTemplate template = new ClusterTemplate()
        .setCdhVersion("5.7.0")
        .setDisplayName("testHbaseClusterTemplate");
    // Builds on the HDFS case with an HBase service whose master and region server base groups are
    // added to master-ref as well.
    new ZookeeperClusterTemplateBuilder().populate(template);
    new HdfsClusterTemplateBuilder().populate(template);
    new HBaseClusterTemplateBuilder().populate(template);

    template.getHostTemplates().add(new ClusterTemplate.HostTemplate()
        .setRefName("master-ref")
        .setRoleConfigGroupsRefNames(
            Lists.newArrayList("HDFS-NAMENODE-BASE", "HDFS-DATANODE-BASE",
                "ZOOKEEPER-SERVER-BASE", "HDFS-SECONDARYNAMENODE-BASE",
                "HBASE-MASTER-BASE", "HBASE-REGIONSERVER-BASE"))
    );

    ClusterTemplateInstantiator params = new ClusterTemplateInstantiator()
        .setClusterName("testcluster");
    new ZookeeperTemplateParametersBuilder().populate(params);
    new HdfsTemplateParametersBuilder().populate(params);
    new HBaseTemplateParametersBuilder().populate(params);

    params.getHosts().add(new ClusterTemplateInstantiator.HostInfo()
        .setHostName("localhost")
        .setHostTemplateRefName("master-ref")
        .setRoleRefNames(Sets.newHashSet("zookeeper-server-1"))
    );

    assertImportedCluster(template, params);
  }

  @Test
  public void testLenientClusterTemplate() throws Exception {
    // Same services and host template as testHbaseClusterTemplate, plus one config on the HBase
    // master group that is not a real parameter name.
    ClusterTemplate template = new ClusterTemplate()
        .setCdhVersion("5.7.0")
        .setDisplayName("testHbaseClusterTemplate");
    new ZookeeperClusterTemplateBuilder().populate(template);
    new HdfsClusterTemplateBuilder().populate(template);
    new HBaseClusterTemplateBuilder().populate(template);
    template.getHostTemplates().add(new ClusterTemplate.HostTemplate()
        .setRefName("master-ref")
        .setRoleConfigGroupsRefNames(
            Lists.newArrayList("HDFS-NAMENODE-BASE", "HDFS-DATANODE-BASE",
                "ZOOKEEPER-SERVER-BASE", "HDFS-SECONDARYNAMENODE-BASE",
                "HBASE-MASTER-BASE", "HBASE-REGIONSERVER-BASE"))
    );
    // Finds the HBASE service the builder just added; assertNotNull fails the test at once if the
    // lookup misses, instead of a later NullPointerException.
    ClusterTemplate.Service hbase = template.getServices().stream()
        .filter(s -> s.getServiceType().equals("HBASE")).findFirst().orElse(null);
    Assert.assertNotNull(hbase);
    // Picks the HBase group whose role type is MASTER, which is HBASE-MASTER-BASE from
    // HBaseClusterTemplateBuilder.
    ClusterTemplate.RoleConfigGroup hbaseCfgGroup = hbase.getRoleConfigGroups().stream()
        .filter(s -> s.getRoleType().equals(HbaseServiceHandler.RoleNames.MASTER.name()))
        .findFirst().orElse(null);
    Assert.assertNotNull(hbaseCfgGroup);
    // Adds the unknown config name whose handling the lenient flag is meant to change.
    hbaseCfgGroup.getConfigs().add(new ClusterTemplate.Config()
        .setName("invalid_config_parameter").setValue("random value"));

    ClusterTemplateInstantiator params = new ClusterTemplateInstantiator()
        .setClusterName("testcluster");
    // With lenient set, the import still has to succeed: assertImportedCluster waits for the
    // returned command, so a rejected template makes the test fail.
    params.setLenient(true);
    new ZookeeperTemplateParametersBuilder().populate(params);
    new HdfsTemplateParametersBuilder().populate(params);
    new HBaseTemplateParametersBuilder().populate(params);

    params.getHosts().add(new ClusterTemplateInstantiator.HostInfo()
        .setHostName("localhost")
        .setHostTemplateRefName("master-ref")
        .setRoleRefNames(Sets.newHashSet("zookeeper-server-1"))
    );

    assertImportedCluster(template, params);
  }

  @Test
  public void testReferredRoleValidation() throws Exception {
    ClusterTemplate template = new ClusterTemplate()
        .setCdhVersion("5.7.0")
        .setDisplayName("testReferredRoleValidation");
    new ZookeeperClusterTemplateBuilder().populate(template);
    new HdfsClusterTemplateBuilder().populate(template);
    new HBaseClusterTemplateBuilder().populate(template);
    // The host template leaves out ZOOKEEPER-SERVER-BASE while the HostInfo below still names role
    // zookeeper-server-1; the test expects importClusterTemplate to reject this with
    // IllegalArgumentException.
    template.getHostTemplates().add(new ClusterTemplate.HostTemplate()
        .setRefName("master-ref")
        .setRoleConfigGroupsRefNames(
            Lists.newArrayList("HDFS-NAMENODE-BASE", "HDFS-DATANODE-BASE",
                "HDFS-SECONDARYNAMENODE-BASE", "HBASE-MASTER-BASE", "HBASE-REGIONSERVER-BASE"))
    );

    ClusterTemplateInstantiator params = new ClusterTemplateInstantiator()
        .setClusterName("testcluster");
    new ZookeeperTemplateParametersBuilder().populate(params);
    new HdfsTemplateParametersBuilder().populate(params);
    new HBaseTemplateParametersBuilder().populate(params);

    params.getHosts().add(new ClusterTemplateInstantiator.HostInfo()
        .setHostName("localhost")
        .setHostTemplateRefName("master-ref")
        .setRoleRefNames(Sets.newHashSet("zookeeper-server-1"))
    );
    template.setInstantiator(params);

    // Assert.fail throws AssertionError, which this catch clause does not handle, so the test
    // passes only if the import throws IllegalArgumentException.
    try {
      runInTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager em) {
          ScmDAOFactory.getSingleton().newCmsManager().importClusterTemplate(template, false);
        }
      });
      Assert.fail();
    } catch (IllegalArgumentException e) {

    }
  }

  @Test
  public void testRegisterRepoUrls() throws Exception {
    // The last argument true asks importClusterTemplate to register the template's repositories;
    // createHdfsTestCluster2 always adds repo1 and repo2 to the template.
    createHdfsTestCluster(new ClusterTemplate()
            .setCdhVersion("5.7.0")
            .setDisplayName("baseCluster"),
        "localhost",
        "testcluster",
        true);
    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Reads the server-wide config container inside a rollback-only transaction, so the check
        // changes nothing in the database.
        DbConfigContainerConfigProvider configProvider = em.getScmConfigProvider();
        String config = configProvider.getConfigContainer().getConfigValue(
            "remote_parcel_repo_urls");
        // For a stored value "repo1,repo2" the split gives ["repo1", "repo2"]; the size check
        // comes first, and the two index lookups then require both new entries at the front in
        // template order.
        List<String> repos = Arrays.asList(config.split(","));
        Assert.assertTrue(repos.size() >= 2);
        Assert.assertTrue("repo1".equals(Iterables.get(repos, 0)));
        Assert.assertTrue("repo2".equals(Iterables.get(repos, 1)));
      }
    });
  }

  @Test
  public void testKeepHostTemplates() throws Exception {
    // true expects the imported cluster to keep its host templates.
    internalTestKeepHostTemplates(true);
  }

  @Test
  public void testDonotKeepHostTemplates() throws Exception {
    // false expects the imported cluster to have no host templates after import.
    internalTestKeepHostTemplates(false);
  }

  @Test
  public void testClusterWithTags() throws Exception {
    // The cluster, service and host-template tag tests build the same two name/value pairs.
    ClusterTemplate.Tag e1 = new ClusterTemplate.Tag();
    e1.setName("zone");
    e1.setValue("east1");

    ClusterTemplate.Tag e2 = new ClusterTemplate.Tag();
    e2.setName("origin");
    e2.setValue("cloudbreak");

    List<ClusterTemplate.Tag> tags = ImmutableList.of(e1, e2);

    // Tags are set on the template itself, so they should end up on the cluster entity that the
    // import creates.
    createHdfsTestCluster(new ClusterTemplate()
            .setCdhVersion("5.7.0")
            .setDisplayName("baseCluster")
            .setTags(tags),
        "localhost",
        "testcluster",
        false);

    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = em.findClusterByName(CLUSTER_NAME);
        List<DbTag> populatedTags = em.findAllTagsEntityIdType(cluster.getId(),
            EntityType.CLUSTER);
        // Exactly two tags must be stored for the cluster; the checks below then match the names
        // and the values against the expected sets.
        Assert.assertTrue(populatedTags.size() == 2);

        List<String> tagNames = populatedTags.stream().map(tag -> tag.getName())
            .collect(Collectors.toList());
        Assert.assertTrue(tagNames.containsAll(ImmutableList.of("zone", "origin")));
        List<String> tagValues = populatedTags.stream().map(tag -> tag.getValue())
            .collect(Collectors.toList());
        Assert.assertTrue(tagValues.containsAll(ImmutableList.of("east1", "cloudbreak")));
      }
    });
  }

  @Test
  public void testServiceWithTags() throws Exception {
    ClusterTemplate.Tag e1 = new ClusterTemplate.Tag();
    e1.setName("zone");
    e1.setValue("east1");

    ClusterTemplate.Tag e2 = new ClusterTemplate.Tag();
    e2.setName("origin");
    e2.setValue("cloudbreak");

    List<ClusterTemplate.Tag> tags = ImmutableList.of(e1, e2);

    // A mutable list, because createHdfsTestCluster2 appends the ZooKeeper and HDFS services to
    // this same list through the builders.
    List<ClusterTemplate.Service> services = new ArrayList<>();
    // The YARN service has tags but no roles or role config groups; only its tags are checked.
    services.add(new ClusterTemplate.Service().setRefName("yarn-service-ref")
        .setServiceType("YARN").setTags(tags));

    createHdfsTestCluster(new ClusterTemplate()
            .setCdhVersion("5.7.0")
            .setDisplayName("baseCluster")
            .setServices(services),
        "localhost",
        "testcluster",
        false);

    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // getOnlyElement fails if the import created no YARN service or more than one.
        DbService service = Iterables.getOnlyElement(em.findServicesByType("YARN"));
        // Tags are looked up by the service's id with EntityType.SERVICE, so cluster or host tags
        // with other types are not counted.
        List<DbTag> populatedTags = em.findAllTagsEntityIdType(service.getId(),
            EntityType.SERVICE);
        Assert.assertTrue(populatedTags.size() == 2);

        List<String> tagNames = populatedTags.stream().map(tag -> tag.getName())
            .collect(Collectors.toList());
        Assert.assertTrue(tagNames.containsAll(ImmutableList.of("zone", "origin")));
        List<String> tagValues = populatedTags.stream().map(tag -> tag.getValue())
            .collect(Collectors.toList());
        Assert.assertTrue(tagValues.containsAll(ImmutableList.of("east1", "cloudbreak")));
      }
    });
  }

  @Test
  public void testHostTemplateWithTags() throws Exception {
    ClusterTemplate.Tag e1 = new ClusterTemplate.Tag();
    e1.setName("zone");
    e1.setValue("east1");

    ClusterTemplate.Tag e2 = new ClusterTemplate.Tag();
    e2.setName("origin");
    e2.setValue("cloudbreak");

    List<ClusterTemplate.Tag> tags = ImmutableList.of(e1, e2);

    ClusterTemplate template = new ClusterTemplate()
        .setCdhVersion("5.7.0")
        .setDisplayName("testZookeeperClusterTemplate");
    new ZookeeperClusterTemplateBuilder().populate(template);

    ClusterTemplate.HostTemplate ht = new ClusterTemplate.HostTemplate();
    ht.setRefName("master-ref");
    ht.setRoleConfigGroupsRefNames(Lists.newArrayList("ZOOKEEPER-SERVER-BASE"));
    // Tags on the host template should be stored on each host assigned to it; here that is
    // localhost only.
    ht.setTags(tags);
    template.getHostTemplates().add(ht);

    ClusterTemplateInstantiator params = new ClusterTemplateInstantiator()
        .setClusterName("testcluster");
    new ZookeeperTemplateParametersBuilder().populate(params);
    ClusterTemplateInstantiator.HostInfo h = new ClusterTemplateInstantiator.HostInfo();
    h.setHostName("localhost");
    h.setHostTemplateRefName("master-ref");
    h.getRoleRefNames().add("zookeeper-server-1");
    params.getHosts().add(h);

    assertImportedCluster(template, params);

    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // localhost is the only host placed on master-ref, so its HOST tags should be the two
        // template tags.
        DbHost host = em.findHostByHostName("localhost");
        List<DbTag> populatedTags = em.findAllTagsEntityIdType(host.getId(),
            EntityType.HOST);
        Assert.assertTrue(populatedTags.size() == 2);

        List<String> tagNames = populatedTags.stream().map(tag -> tag.getName())
            .collect(Collectors.toList());
        Assert.assertTrue(tagNames.containsAll(ImmutableList.of("zone", "origin")));
        List<String> tagValues = populatedTags.stream().map(tag -> tag.getValue())
            .collect(Collectors.toList());
        Assert.assertTrue(tagValues.containsAll(ImmutableList.of("east1", "cloudbreak")));
      }
    });
  }

  /**
   * Imports the base HDFS cluster with the keep-host-templates flag and checks whether the stored
   * cluster kept them.
   */
  private void internalTestKeepHostTemplates(boolean keepThem) throws Exception {
    createHdfsTestCluster2(new ClusterTemplate()
            .setCdhVersion("5.7.0")
            .setDisplayName("baseCluster"),
        "localhost",
        "testcluster",
        false,
        keepThem);

    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = em.findClusterByDisplayName("baseCluster");
        Assert.assertNotNull(cluster);
        // keepThem true gives expected false, so getHostTemplates must be non-empty; keepThem
        // false gives expected true, so it must be empty.
        Assert.assertEquals(Boolean.valueOf(!keepThem),
            Boolean.valueOf(cluster.getHostTemplates().isEmpty()));
      }
    });
  }

  /**
   * Shorthand for createHdfsTestCluster2 with keepHostTemplates false.
   */
  private void createHdfsTestCluster(ClusterTemplate template, String hostName, String name,
                                     boolean registerRepos) throws Exception {
    createHdfsTestCluster2(template, hostName, name, registerRepos, false);
  }

  /**
   * Adds ZooKeeper and HDFS to the given template, places the four base groups on hostName through
   * master-ref, imports it, and blocks until the import command finishes. The caller's template
   * may already have tags, services or data context names.
   */
  private void createHdfsTestCluster2(ClusterTemplate template, String hostName, String name,
                                      boolean registerRepos, boolean keepHostTemplates)
      throws Exception {

    new ZookeeperClusterTemplateBuilder().populate(template);
    new HdfsClusterTemplateBuilder().populate(template);

    template.getHostTemplates().add(new ClusterTemplate.HostTemplate()
        .setRefName("master-ref")
        .setRoleConfigGroupsRefNames(
            Lists.newArrayList("HDFS-NAMENODE-BASE", "HDFS-DATANODE-BASE",
                "ZOOKEEPER-SERVER-BASE", "HDFS-SECONDARYNAMENODE-BASE"))
    );

    ClusterTemplateInstantiator params = new ClusterTemplateInstantiator()
        .setClusterName(name);
    new ZookeeperTemplateParametersBuilder().populate(params);
    new HdfsTemplateParametersBuilder().populate(params);
    // Copies the template's data context names into the instantiator, so a template that names a
    // data context (as in testComputeClusterImport) builds a cluster based on that context.
    params.setDataContextNames(template.getDataContextNames());
    params.setKeepHostTemplates(keepHostTemplates);

    params.getHosts().add(new ClusterTemplateInstantiator.HostInfo()
        .setHostName(hostName)
        .setHostTemplateRefName("master-ref")
        .setRoleRefNames(Sets.newHashSet("zookeeper-server-1"))
    );

    template.setInstantiator(params);
    // The repositories are added on every call but are only registered when registerRepos is true,
    // as testRegisterRepoUrls checks.
    template.getRepositories().addAll(Arrays.asList("repo1", "repo2"));

    // Holder for the command id, because the anonymous callback cannot assign a local variable of
    // this method.
    final AtomicLong cmdId = new AtomicLong();
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        ApiCommand cmd = ScmDAOFactory.getSingleton().newCmsManager()
            .importClusterTemplate(template, registerRepos);
        cmdId.set(cmd.getId());
      }
    });
    // Waiting starts only after runInTransaction has returned, so each polling step runs in its
    // own transaction.
    waitForCompletion(cmdId.get());
  }

  @Test
  public void testComputeClusterImport() throws Exception {
    // First import: a regular cluster named testcluster on localhost whose HDFS service the data
    // context will point at.
    createHdfsTestCluster(new ClusterTemplate()
            .setCdhVersion("5.15.0")
            .setDisplayName("baseCluster"),
        "localhost",
        "testcluster",
        false);

    final String dcName = "testDc";
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // The base cluster has one HDFS service, so index 0 is that service; its name and type go
        // into the data context's service reference.
        DbService svc = em.findServicesByType("HDFS").get(0);

        ApiDataContext context = new ApiDataContext();
        context.setName(dcName);
        ApiServiceRef sr = new ApiServiceRef();
        sr.setClusterName("testcluster");
        sr.setServiceName(svc.getName());
        sr.setServiceType(svc.getServiceType());
        context.setServices(Lists.newArrayList(sr));

        ApiDataContext apiDataContext = ScmDAOFactory.getSingleton().newDataContextManagerDao()
            .createDataContext(context);
        // The new data context must list exactly that one service, with the HDFS service's name.
        Assert.assertEquals(1, apiDataContext.getServicesDetails().size());
        Assert.assertEquals(apiDataContext.getServicesDetails().get(0).getName(),
            svc.getName());
      }
    });

    // Second import on test-host-1, because localhost already belongs to testcluster. Its data
    // context name makes createHdfsTestCluster2 pass [testDc] to the instantiator.
    createHdfsTestCluster(new ClusterTemplate()
            .setCdhVersion("5.15.0")
            .setDisplayName("computeCluster")
            .setDataContextNames(Lists.newArrayList(dcName)),
        "test-host-1",
        "computetest",
        false);

    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // The compute cluster must record testDc as its source context and have type
        // COMPUTE_CLUSTER.
        DbCluster dbc = em.findClusterByName(COMPUTE_CLUSTER_NAME);
        Assert.assertNotNull(dbc);
        Assert.assertEquals(dbc.getFromDataContext().getName(), dcName);
        Assert.assertEquals(dbc.getClusterType(), ClusterType.COMPUTE_CLUSTER);

        // Exactly one DATA_CONTEXT_CONNECTOR service must exist after the compute cluster import.
        Assert.assertEquals(1, em.findServicesByType("DATA_CONTEXT_CONNECTOR").size());
      }
    });
  }

  @Test
  public void testHostsValidation() throws Exception {
    ClusterTemplate template = new ClusterTemplate()
        .setCdhVersion("5.7.0")
        .setDisplayName("testHostsValidation");
    new ZookeeperClusterTemplateBuilder().populate(template);
    new HdfsClusterTemplateBuilder().populate(template);
    template.getHostTemplates().add(new ClusterTemplate.HostTemplate()
        .setRefName("master-ref")
        .setRoleConfigGroupsRefNames(
            Lists.newArrayList("HDFS-NAMENODE-BASE", "HDFS-DATANODE-BASE",
                "ZOOKEEPER-SERVER-BASE", "HDFS-SECONDARYNAMENODE-BASE"))
    );

    ClusterTemplateInstantiator params = new ClusterTemplateInstantiator()
        .setClusterName("testcluster");
    new ZookeeperTemplateParametersBuilder().populate(params);
    new HdfsTemplateParametersBuilder().populate(params);
    // localhostXXX is not one of the two hosts added in prepare, so the test expects the import to
    // fail with IllegalArgumentException.
    params.getHosts().add(new ClusterTemplateInstantiator.HostInfo()
        .setHostName("localhostXXX")
        .setHostTemplateRefName("master-ref")
        .setRoleRefNames(Sets.newHashSet("zookeeper-server-1"))
    );

    template.setInstantiator(params);
    // As in the other validation tests, Assert.fail escapes the catch, so only an
    // IllegalArgumentException lets the test pass.
    try {
      runInTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager em) {
          ScmDAOFactory.getSingleton().newCmsManager().importClusterTemplate(template, false);
        }
      });
      Assert.fail();
    } catch (IllegalArgumentException e) {

    }
  }

  @Test
  public void testHostMappedToMultipleTemplates() {
    ClusterTemplate template = new ClusterTemplate()
        .setCdhVersion("5.7.0")
        .setDisplayName("testHbaseClusterTemplate");
    new ZookeeperClusterTemplateBuilder().populate(template);
    new HdfsClusterTemplateBuilder().populate(template);
    new HBaseClusterTemplateBuilder().populate(template);

    template.getHostTemplates().add(new ClusterTemplate.HostTemplate()
        .setRefName("master-ref")
        .setRoleConfigGroupsRefNames(
            Lists.newArrayList("HDFS-NAMENODE-BASE", "HDFS-DATANODE-BASE",
                "HDFS-SECONDARYNAMENODE-BASE", "HBASE-MASTER-BASE", "HBASE-REGIONSERVER-BASE"))
    );

    // A second host template; the instantiator below assigns the same host to both templates.
    template.getHostTemplates().add(new ClusterTemplate.HostTemplate()
        .setRefName("master-ref-2")
        .setRoleConfigGroupsRefNames(
            Lists.newArrayList("HDFS-NAMENODE-BASE", "HBASE-MASTER-BASE", "HBASE-REGIONSERVER-BASE"))
    );

    ClusterTemplateInstantiator params = new ClusterTemplateInstantiator()
        .setClusterName("testcluster");
    new ZookeeperTemplateParametersBuilder().populate(params);
    new HdfsTemplateParametersBuilder().populate(params);
    new HBaseTemplateParametersBuilder().populate(params);

    params.getHosts().add(new ClusterTemplateInstantiator.HostInfo()
        .setHostName("localhost")
        .setHostTemplateRefName("master-ref")
        .setRoleRefNames(Sets.newHashSet("zookeeper-server-1"))
    );

    // Same host name as the previous entry but a different template, so localhost ends up mapped
    // to two host templates; the test expects IllegalArgumentException.
    params.getHosts().add(new ClusterTemplateInstantiator.HostInfo()
        .setHostName("localhost")
        .setHostTemplateRefName("master-ref-2")
    );

    template.setInstantiator(params);
    try {
      runInTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager em) {
          ScmDAOFactory.getSingleton().newCmsManager().importClusterTemplate(template, false);
        }
      });
      Assert.fail();
    } catch (IllegalArgumentException e) {

    }
  }

  @Test
  public void testMultipleRcgs() throws Exception {
    ClusterTemplate template = new ClusterTemplate()
        .setCdhVersion("5.7.0")
        .setDisplayName("testHbaseClusterTemplate");
    new ZookeeperClusterTemplateBuilder().populate(template);
    new HdfsClusterTemplateBuilder().populate(template);
    new HBaseClusterTemplateBuilder().populate(template);

    // Guava find with a null default returns null rather than throwing when no HBASE service
    // exists; the assertion below turns that case into a test failure.
    ClusterTemplate.Service hbaseService = Iterables.find(template.getServices(),
        new Predicate<ClusterTemplate.Service>() {

          @Override
          public boolean apply(ClusterTemplate.Service input) {
            return "HBASE".equals(input.getServiceType());
          }
        }, null);

    Assert.assertNotNull(hbaseService);

    // Two non-base groups with the same REGIONSERVER role type, so HBase has three region server
    // groups, counting the base one.
    hbaseService.getRoleConfigGroups().add(new ClusterTemplate.RoleConfigGroup()
        .setBase(false)
        .setRefName("HBASE-REGIONSERVER-1")
        .setRoleType(HbaseServiceHandler.RoleNames.REGIONSERVER.name())
    );

    hbaseService.getRoleConfigGroups().add(new ClusterTemplate.RoleConfigGroup()
        .setBase(false)
        .setRefName("HBASE-REGIONSERVER-2")
        .setRoleType(HbaseServiceHandler.RoleNames.REGIONSERVER.name())
    );

    // master-ref uses HBASE-REGIONSERVER-1 where the earlier tests used HBASE-REGIONSERVER-BASE.
    template.getHostTemplates().add(new ClusterTemplate.HostTemplate()
        .setRefName("master-ref")
        .setRoleConfigGroupsRefNames(
            Lists.newArrayList("HDFS-NAMENODE-BASE", "HDFS-DATANODE-BASE",
                "ZOOKEEPER-SERVER-BASE", "HDFS-SECONDARYNAMENODE-BASE",
                "HBASE-MASTER-BASE", "HBASE-REGIONSERVER-1"))
    );

    // A host template holding only the second region server group, placed on test-host-1 below.
    template.getHostTemplates().add(new ClusterTemplate.HostTemplate()
        .setRefName("ht-ref-1")
        .setRoleConfigGroupsRefNames(
            Lists.newArrayList("HBASE-REGIONSERVER-2"))
    );

    ClusterTemplateInstantiator params = new ClusterTemplateInstantiator()
        .setClusterName("testcluster");
    new ZookeeperTemplateParametersBuilder().populate(params);
    new HdfsTemplateParametersBuilder().populate(params);
    new HBaseTemplateParametersBuilder().populate(params);

    params.getHosts().add(new ClusterTemplateInstantiator.HostInfo()
        .setHostName("localhost")
        .setHostTemplateRefName("master-ref")
        .setRoleRefNames(Sets.newHashSet("zookeeper-server-1"))
    );

    params.getHosts().add(new ClusterTemplateInstantiator.HostInfo()
        .setHostName("test-host-1")
        .setHostTemplateRefName("ht-ref-1")
    );

    // Both non-base group ref names are also listed in the instantiator's role config group infos.
    params.getRoleConfigGroups()
        .add(new ClusterTemplateInstantiator.RoleConfigGroupInfo()
        .setRcgRefName("HBASE-REGIONSERVER-1"));

    params.getRoleConfigGroups()
        .add(new ClusterTemplateInstantiator.RoleConfigGroupInfo()
            .setRcgRefName("HBASE-REGIONSERVER-2"));

    assertImportedCluster(template, params);
  }

  /**
   * Shared success path. It attaches params to the template, prints both as compact JSON and as
   * pretty-printed Jackson JSON, imports without registering repositories, and waits until the
   * import command is no longer active.
   */
  private void assertImportedCluster(ClusterTemplate template, ClusterTemplateInstantiator params)
      throws Exception {
    template.setInstantiator(params);
    ObjectMapper mapper = new ObjectMapper();
    System.out.println(JsonUtil2.valueAsString(template));
    System.out.println(JsonUtil2.valueAsString(params));
    System.out.println(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(template));
    System.out.println(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(params));
    // Holder that carries the command id out of the anonymous transaction callback.
    final AtomicLong cmdId = new AtomicLong();
    runInTransaction(new RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager em) {
        ApiCommand cmd = ScmDAOFactory.getSingleton().newCmsManager()
            .importClusterTemplate(template, false);
        cmdId.set(cmd.getId());
      }
    });
    // Returns only after waitForCompletion sees the command as inactive; the callers' later checks
    // rely on that state.
    waitForCompletion(cmdId.get());
  }

  /**
   * Persists the two hosts that the tests refer to: localhost for every import and test-host-1 for
   * the second host or cluster.
   */
  private void addHostForTesting() {
    addHostForTesting1("localhost");
    addHostForTesting1("test-host-1");
  }

  private void addHostForTesting1(final String hostName) {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // The host id is a random UUID string on each call; both hosts get the same IP address,
        // and each is found by its host name.
        DbHost host = new DbHost(
            UUID.randomUUID().toString(),
            hostName,
            "192.168.1.1", null);
        em.persistHost(host);
        // Gives the host a heartbeat with host status, one active component with version CDH5,
        // physical memory stats and a last-seen time of now. All of it is set inside the same
        // transaction as persistHost.
        DbHostHeartbeat testBeat = new DbHostHeartbeat();
        HostStatus testStatus = new HostStatus();
        testBeat.setHostStatus(testStatus);
        testStatus.setComponentInfo(Lists.<ComponentInfo>newArrayList());
        List<ComponentInfo> testInfoList = testStatus.getComponentInfo();
        ComponentInfo testInfo1 = new ComponentInfo();
        testInfo1.setActive(true);
        testInfoList.add(testInfo1);
        testInfo1.setCdhVersion(CDHVersion.CDH5);
        HostStats stats = new HostStats();
        stats.setPhysicalMemoryTotal(1234L);
        testBeat.setHostStats(stats);
        testBeat.setLastSeen(Instant.now());
        host.setHeartbeat(testBeat);
      }
    });
  }

  /**
   * Wraps the mock publisher in a factory whose getPublishAPI returns that same mock on every
   * call.
   */
  private static EventPublishClientFactory createMockEventPubClientFactory(
      final MockEventPublisher evPub) {
    return new EventPublishClientFactory() {
      @Override
      public EventStorePublishAPI getPublishAPI() {
        return evPub;
      }
    };
  }

  /**
   * Runs one pusher iteration, then reads the command in a rollback-only transaction, and repeats
   * while it is active. A missing command fails the assertNotNull; the loop has no limit of its
   * own and ends only when the command becomes inactive.
   */
  private void waitForCompletion(final long commandId) {
    final AtomicBoolean done = new AtomicBoolean();
    while (!done.get()) {
      cpt.innerLoop();
      runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager em) {
          DbCommand command = em.findCommand(commandId);
          Assert.assertNotNull(command);
          // AtomicBoolean lets the callback set the loop condition, since the anonymous class
          // cannot assign a local variable.
          done.set(!command.isActive());
        }
      });

    }
  }

  /**
   * Fills an instantiator in a fixed order (services, then variables, then role config groups);
   * each hook does nothing unless a subclass overrides it.
   */
  static abstract class AbstractClusterTemplateParamesBuilder {

    void populate(ClusterTemplateInstantiator params) {
      addServices(params);
      addVariables(params);
      addRcgs(params);
    }

    void addServices(ClusterTemplateInstantiator params) {

    }

    void addVariables(ClusterTemplateInstantiator params) {

    }

    void addRcgs(ClusterTemplateInstantiator params) {

    }
  }

  /**
   * Adds one template variable named xyz with value xyz and leaves the other hooks empty.
   */
  static class ZookeeperTemplateParametersBuilder extends AbstractClusterTemplateParamesBuilder {

    @Override
    void addVariables(ClusterTemplateInstantiator params) {
      params.getVariables().add(new ClusterTemplateInstantiator.TemplateVariable()
          .setName("xyz")
          .setValue("xyz")
      );

    }
  }

  /**
   * Overrides no hook, so populate leaves the instantiator unchanged; the tests call it alongside
   * the other builders.
   */
  static class HdfsTemplateParametersBuilder extends AbstractClusterTemplateParamesBuilder {

  }

  /**
   * Also overrides no hook, so populate adds nothing to the instantiator.
   */
  static class HBaseTemplateParametersBuilder extends AbstractClusterTemplateParamesBuilder {

  }

  /**
   * populate only calls createServices, where each builder appends its service to the template's
   * services list.
   */
  static abstract class AbstractClusterTemplateBuilder {

    void populate(ClusterTemplate template) {
      createServices(template);
    }

    abstract void createServices(ClusterTemplate template);
  }

  /**
   * Adds a ZOOKEEPER service with one role, zookeeper-server-1, and one base group,
   * ZOOKEEPER-SERVER-BASE, both of role type SERVER; tests use these ref names in host templates
   * and HostInfo.
   */
  static class ZookeeperClusterTemplateBuilder extends AbstractClusterTemplateBuilder {

    @Override
    void createServices(ClusterTemplate template) {
      template.getServices().add(createZkService());
    }

    ClusterTemplate.Service createZkService() {
      ClusterTemplate.Service result = new ClusterTemplate.Service();
      result.setRefName(ZOOKEEPER_SERVICE_REF);
      result.setServiceType("ZOOKEEPER");
      result.setRoles(Lists.newArrayList(createZkServer()));
      ClusterTemplate.RoleConfigGroup rcg = new ClusterTemplate.RoleConfigGroup();
      rcg.setBase(true);
      rcg.setRefName("ZOOKEEPER-SERVER-BASE");
      rcg.setRoleType(ZooKeeperServiceHandler.RoleNames.SERVER.name());
      result.getRoleConfigGroups().add(rcg);

      return result;
    }

    ClusterTemplate.Role createZkServer() {
      ClusterTemplate.Role role = new ClusterTemplate.Role();
      role.setRefName("zookeeper-server-1");
      role.setRoleType(ZooKeeperServiceHandler.RoleNames.SERVER.name());
      return role;
    }
  }

  /**
   * Adds an HDFS service whose zookeeper_service config refers to the ZooKeeper service by ref,
   * and eight base role config groups, one for each role type. It declares no roles.
   */
  static class HdfsClusterTemplateBuilder extends AbstractClusterTemplateBuilder {

    @Override
    void createServices(ClusterTemplate template) {
      template.getServices().add(createHDFSService());
    }

    ClusterTemplate.Service createHDFSService() {
      ClusterTemplate.Service result = new ClusterTemplate.Service();
      result.setRefName(HDFS_SERVICE_REF);
      result.setServiceType("HDFS");
      result.getServiceConfigs().add(new ClusterTemplate.Config()
          .setName("zookeeper_service").setRef(ZOOKEEPER_SERVICE_REF));

      // Only the DataNode, JournalNode and NameNode groups carry configs, each setting its data
      // directory.
      ClusterTemplate.RoleConfigGroup rcg = new ClusterTemplate.RoleConfigGroup()
          .setBase(true).setRefName("HDFS-BALANCER-BASE")
          .setRoleType(HdfsServiceHandler.RoleNames.BALANCER.name());
      result.getRoleConfigGroups().add(rcg);

      result.getRoleConfigGroups().add(new ClusterTemplate.RoleConfigGroup()
          .setBase(true)
          .setRefName("HDFS-DATANODE-BASE")
          .setRoleType(HdfsServiceHandler.RoleNames.DATANODE.name())
          .setConfigs(Lists.newArrayList(new ClusterTemplate.Config()
              .setName("dfs_data_dir_list").setValue("/dfs/dn")))
      );

      result.getRoleConfigGroups().add(new ClusterTemplate.RoleConfigGroup()
          .setBase(true)
          .setRefName("HDFS-FAILOVERCONTROLLER-BASE")
          .setRoleType(HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER.name())
      );

      result.getRoleConfigGroups().add(new ClusterTemplate.RoleConfigGroup()
          .setBase(true)
          .setRefName("HDFS-GATEWAY-BASE")
          .setRoleType(HdfsServiceHandler.RoleNames.GATEWAY.name())
      );
      result.getRoleConfigGroups().add(new ClusterTemplate.RoleConfigGroup()
          .setBase(true)
          .setRefName("HDFS-HTTPFS-BASE")
          .setRoleType(HdfsServiceHandler.RoleNames.HTTPFS.name())
      );

      result.getRoleConfigGroups().add(new ClusterTemplate.RoleConfigGroup()
          .setBase(true)
          .setRefName("HDFS-JOURNALNODE-BASE")
          .setRoleType(HdfsServiceHandler.RoleNames.JOURNALNODE.name())
          .setConfigs(Lists.newArrayList(new ClusterTemplate.Config()
              .setName("dfs_journalnode_edits_dir").setValue("/dfs/jn")))
      );

      result.getRoleConfigGroups().add(new ClusterTemplate.RoleConfigGroup()
          .setBase(true)
          .setRefName("HDFS-NAMENODE-BASE")
          .setRoleType(HdfsServiceHandler.RoleNames.NAMENODE.name())
          .setConfigs(Lists.newArrayList(new ClusterTemplate.Config()
              .setName("dfs_name_dir_list").setValue("/dfs/nn")))
      );

      result.getRoleConfigGroups().add(new ClusterTemplate.RoleConfigGroup()
          .setBase(true)
          .setRefName("HDFS-SECONDARYNAMENODE-BASE")
          .setRoleType(HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name())
      );

      return result;
    }

  }

  /**
   * Despite its method name, createHDFSService here builds the HBASE service: a zookeeper_service
   * reference plus base groups for MASTER and REGIONSERVER.
   */
  static class HBaseClusterTemplateBuilder extends AbstractClusterTemplateBuilder {

    @Override
    void createServices(ClusterTemplate template) {
      template.getServices().add(createHDFSService());
    }

    ClusterTemplate.Service createHDFSService() {
      ClusterTemplate.Service result = new ClusterTemplate.Service();
      result.setRefName(HBASE_SERVICE_REF);
      result.setServiceType("HBASE");
      result.getServiceConfigs().add(new ClusterTemplate.Config()
          .setName("zookeeper_service").setRef(ZOOKEEPER_SERVICE_REF));
      // Ref names HBASE-MASTER-BASE and HBASE-REGIONSERVER-BASE are the ones the host templates in
      // the HBase tests list, and the MASTER group is the one testLenientClusterTemplate changes.
      result.getRoleConfigGroups().add(new ClusterTemplate.RoleConfigGroup()
          .setBase(true).setRefName("HBASE-MASTER-BASE")
          .setRoleType(HbaseServiceHandler.RoleNames.MASTER.name()));

      result.getRoleConfigGroups().add(new ClusterTemplate.RoleConfigGroup()
          .setBase(true)
          .setRefName("HBASE-REGIONSERVER-BASE")
          .setRoleType(HbaseServiceHandler.RoleNames.REGIONSERVER.name())
      );
      return result;
    }
  }
}
