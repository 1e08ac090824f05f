/*
 * Tests that warnings from model validation can be suppressed per entity through a generated
 * boolean suppression parameter, and that NotificationSuppressionConfig reports where that
 * parameter lives. Each test builds a model with CLI commands run by TestUtils.interpretCli or
 * with direct om calls, runs the matching handler's validateModel, and indexes the validations of
 * one state by notification producer id. It then checks isSuppressed and the result of
 * NotificationSuppressionConfig.create, built either from the Validation or from a notification
 * type, producer id, entity and handler. Most tests also switch the mocked current user to
 * ROLE_USER, expect a null config, and restore the role before going on.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.notification.NotificationProducer;
import com.wellerix.cmf.notification.NotificationUtils;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.NotificationParams;
import com.wellerix.cmf.service.config.NotificationSuppressionConfig;
import com.wellerix.cmf.service.config.NotificationSuppressionParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.components.CurrentUserManagerMock;
import com.wellerix.server.web.cmf.ApiPath;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Inherits om, shr, sdp, runInTransaction, runInRollbackTransaction and cleanDatabase from
 * BaseTest. In the details objects, getConfigDetails describes the layer of the validated entity,
 * and getContainerConfigDetails describes the enclosing layer. For a host that enclosing layer is
 * all hosts; for a role it is the role config group. The container details are null for the SCM,
 * all-hosts, service and role-config-group layers in these tests.
 */
public class ValidationSuppressionTest extends BaseTest {

  private UserRole initialUserRole;

  /**
   * Kept as the mock type so that tests can change the current user's role with setUserRole.
   */
  private CurrentUserManagerMock mockUM;

  @Before
  public void setupValidationSuppressionTest() {
    // The bean comes from the application context shared with the code under test, so role changes
    // made through it are seen by NotificationSuppressionConfig.create.
    CurrentUserManager um = AppContext.getBeanByClass(CurrentUserManager.class);
    // Fails fast with IllegalStateException if the context supplies a real manager, before the
    // cast below could throw ClassCastException.
    Preconditions.checkState(um instanceof CurrentUserManagerMock);
    mockUM = (CurrentUserManagerMock) um;
    // getOnlyElement throws if the mock holds zero roles or more than one, so there is exactly one
    // role to restore.
    initialUserRole = Iterables.getOnlyElement(mockUM.getRoles());
  }

  @After
  public void cleanupValidationSuppressionTest() {
    // The role is restored before the database is cleaned, so cleanup runs as the original user
    // even when a test stopped mid-way as ROLE_USER.
    mockUM.setUserRole(initialUserRole);
    cleanDatabase();
  }

  /**
   * Indexes the validations of one state by notification producer id. The map is empty when there
   * are none, so a missing warning shows up as null from get and fails the following
   * assertNotNull. If two validations share an id, the later one in iteration order overwrites the
   * earlier.
   */
  private Map<String, Validation> getValidationsById(ValidationCollection vc,
      Validation.ValidationState state) {
    Map<String, Validation> byId = Maps.newHashMap();
    for (Validation validation : vc.getValidations(state)) {
      byId.put(validation.getNotificationProducerId(), validation);
    }
    return byId;
  }

  /**
   * Covers the SCM layer, which is configured through the SCM config container. It has no
   * enclosing container layer, and its details are labeled with the label.cm message.
   */
  @Test
  public void testScmSuppression() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // set KRB_RENEW_LIFETIME to 1, and expect a warning.
        om.setConfig(em, ScmParams.KRB_RENEW_LIFETIME, 1L, null, null, null,
            em.getScmConfigProvider().getConfigContainer(), null);
        // The same handler is reused for every validation and for the entity-based create overload
        // below.
        ScmHandler scmHandler =
            shr.getScmHandler();
        // Validates the whole SCM config container; the KRB_RENEW_LIFETIME warning is looked up by
        // that parameter's producer id.
        ValidationCollection vc = scmHandler
            .validateModel(shr, em.getScmConfigProvider().getConfigContainer());
        Map<String, Validation> byId =
            getValidationsById(vc, Validation.ValidationState.WARNING);
        Validation v =
            byId.get(ScmParams.KRB_RENEW_LIFETIME.getNotificationProducerId());
        assertNotNull(v);
        // Nothing has set the suppression parameter yet, so the warning starts out unsuppressed.
        assertFalse(v.isSuppressed());

        // Builds the suppression spec for entity type SCM and the parameter. Its template name is
        // the name of the boolean parameter that create must report, and the spec itself is passed
        // to setConfig further down to turn suppression on.
        NotificationSuppressionParamSpec suppressionParamSpec =
            NotificationParams.createSuppressionParamSpecBuilder(
                NotificationUtils.NotificationEntityType.SCM,
                ScmParams.KRB_RENEW_LIFETIME).build();

        // The current user still holds the initial role here, so create returns a non-null config.
        NotificationSuppressionConfig config1 =
            NotificationSuppressionConfig.create(shr, v);
        assertNotNull(config1);
        assertEquals(suppressionParamSpec.getTemplateName(),
            config1.getTemplateName());
        NotificationSuppressionConfig.ConfigLayerDetails configDetails =
            config1.getConfigDetails();
        assertNotNull(configDetails);
        assertEquals(I18n.t("label.cm"), configDetails.getLabel());
        assertEquals(ApiPath.forV8().forCm().withResource("config").toUrl(),
            configDetails.getConfigUrl());
        // Before suppression is set, the value is null rather than false, so the details tell "not
        // set" apart from an explicit false.
        assertNull(configDetails.getValue());
        configDetails = config1.getContainerConfigDetails();
        // The SCM layer has no enclosing layer, so there are no container details.
        assertNull(configDetails);

        // set suppression config to true, and expect the warning to be suppressed.
        om.setConfig(em, suppressionParamSpec, true, null, null, null,
            em.getScmConfigProvider().getConfigContainer(), null);
        // Validation is run again after the config change, and the warning is looked up afresh
        // instead of reusing the earlier v.
        vc = scmHandler
            .validateModel(shr, em.getScmConfigProvider().getConfigContainer());
        byId = getValidationsById(vc, Validation.ValidationState.WARNING);
        v = byId.get(ScmParams.KRB_RENEW_LIFETIME.getNotificationProducerId());
        assertNotNull(v);
        assertTrue(v.isSuppressed());
        config1 = NotificationSuppressionConfig.create(shr, v);
        assertNotNull(config1);
        assertEquals(suppressionParamSpec.getTemplateName(),
            config1.getTemplateName());
        configDetails = config1.getConfigDetails();
        assertNotNull(configDetails);
        assertEquals(I18n.t("label.cm"), configDetails.getLabel());
        assertEquals(ApiPath.forV8().forCm().withResource("config").toUrl(),
            configDetails.getConfigUrl());
        // The value read back is the true that setConfig stored on the SCM container just above.
        assertTrue(configDetails.getValue());
        configDetails = config1.getContainerConfigDetails();
        assertNull(configDetails);

        // non-admin users don't get the suppression config.
        mockUM.setUserRole(UserRole.ROLE_USER);
        config1 = NotificationSuppressionConfig.create(shr, v);
        assertNull(config1);
        mockUM.setUserRole(initialUserRole);

        // repeat tests with "create suppression config" invocation.
        config1 = NotificationSuppressionConfig
            .create(NotificationProducer.NotificationType.CONFIG,
                ScmParams.KRB_RENEW_LIFETIME.getNotificationProducerId(),
                em.getScmConfigProvider().getConfigContainer(),
                scmHandler);
        assertNotNull(config1);
        assertEquals(suppressionParamSpec.getTemplateName(),
            config1.getTemplateName());
        configDetails = config1.getConfigDetails();
        assertNotNull(configDetails);
        assertEquals(I18n.t("label.cm"), configDetails.getLabel());
        assertEquals(ApiPath.forV8().forCm().withResource("config").toUrl(),
            configDetails.getConfigUrl());
        assertTrue(configDetails.getValue());
        configDetails = config1.getContainerConfigDetails();
        assertNull(configDetails);
        mockUM.setUserRole(UserRole.ROLE_USER);
        // The non-admin check repeats the Validation-based create, not the overload just
        // exercised.
        config1 = NotificationSuppressionConfig.create(shr, v);
        assertNull(config1);
        mockUM.setUserRole(initialUserRole);
      }
    });
  }

  /**
   * Both hosts get the same roles and the same rm_cpu_shares value. The only difference between
   * them is the suppression parameter set on host2. So host1 shows an unsuppressed warning and
   * host2 a suppressed one.
   */
  @Test
  public void testHostSuppression() {
    // The template name is computed before the CLI run because the last command embeds it as the
    // parameter name.
    final String suppressionTemplateName = NotificationParams
        .createSuppressionParamSpecBuilder(
            NotificationUtils.NotificationEntityType.HOST,
            new CgroupsDisabledValidator()).build()
        .getTemplateName();
    // The final createhostconfig names host2, so the true value lands on host2's layer and not on
    // the all-hosts layer.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        new String[] { "createhost host1 host1 5.5.5.5 /default",
            "createhost host2 host2 5.5.5.6 /default",
            "createcluster cluster1 5",
            "createservice hdfs1 HDFS cluster1",
            "createrole namenode1 hdfs1 host1 NAMENODE",
            "createrole namenode2 hdfs1 host2 NAMENODE",
            "createconfig rm_cpu_shares 1000 hdfs1 namenode1",
            "createconfig rm_cpu_shares 1000 hdfs1 namenode2",
            "createhostconfig " + suppressionTemplateName +
                " true host2" }));
    // Runs the queries in a rollback transaction. The CLI-created data is removed by cleanDatabase
    // in @After.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbHost host = em.findHostByHostName("host1");
        HostHandler hostHandler = shr
            .getHostHandler();
        // Validates a single host; the CgroupsDisabledValidator warning is looked up by that
        // validator's producer id.
        ValidationCollection vc = hostHandler.validateModel(shr, host);
        Map<String, Validation> byId =
            getValidationsById(vc, Validation.ValidationState.WARNING);
        Validation v = byId
            .get(new CgroupsDisabledValidator().getNotificationProducerId());
        assertNotNull(v);
        assertFalse(v.isSuppressed());

        NotificationSuppressionConfig config =
            NotificationSuppressionConfig.create(shr, v);
        assertNotNull(config);
        assertEquals(suppressionTemplateName, config.getTemplateName());
        NotificationSuppressionConfig.ConfigLayerDetails configDetails =
            config.getConfigDetails();
        assertNotNull(configDetails);
        // A host layer is labeled with the host name and points at that host's config resource.
        assertEquals(host.getName(), configDetails.getLabel());
        assertEquals(
            ApiPath.forV8().forHost(host).withResource("config").toUrl(),
            configDetails.getConfigUrl());
        assertNull(configDetails.getValue());
        configDetails = config.getContainerConfigDetails();
        // A host layer has an enclosing all-hosts container, labeled with the label.allHosts
        // message and pointing at the all-hosts config resource.
        assertNotNull(configDetails);
        // the container is labeled as all hosts.
        assertEquals(I18n.t("label.allHosts"), configDetails.getLabel());
        assertEquals(
            ApiPath.forV8().forCm().forAllHosts().withResource("config")
                .toUrl(), configDetails.getConfigUrl());
        // Nothing is set at the all-hosts layer in this test, so its value stays null for every
        // host.
        assertNull(configDetails.getValue());

        // host2 is suppressed (at host container).
        host = em.findHostByHostName("host2");
        vc = hostHandler.validateModel(shr, host);
        byId = getValidationsById(vc, Validation.ValidationState.WARNING);
        v = byId
            .get(new CgroupsDisabledValidator().getNotificationProducerId());
        assertNotNull(v);
        assertTrue(v.isSuppressed());

        config = NotificationSuppressionConfig.create(shr, v);
        assertNotNull(config);
        assertEquals(suppressionTemplateName, config.getTemplateName());
        configDetails = config.getConfigDetails();
        assertNotNull(configDetails);
        assertEquals(host.getName(), configDetails.getLabel());
        assertEquals(
            ApiPath.forV8().forHost(host).withResource("config").toUrl(),
            configDetails.getConfigUrl());
        // The true value sits at host2's layer, while the container value just below stays null.
        // This shows that suppression set on one host does not show up at the all-hosts layer.
        assertTrue(configDetails.getValue());
        configDetails = config.getContainerConfigDetails();
        assertNotNull(configDetails);
        assertEquals(I18n.t("label.allHosts"), configDetails.getLabel());
        assertEquals(
            ApiPath.forV8().forCm().forAllHosts().withResource("config")
                .toUrl(), configDetails.getConfigUrl());
        assertNull(configDetails.getValue());

        // non admin user doesn't have the configs.
        mockUM.setUserRole(UserRole.ROLE_USER);
        config = NotificationSuppressionConfig.create(shr, v);
        assertNull(config);
        mockUM.setUserRole(initialUserRole);

        // repeat validations with "create suppression config" invocations.
        config = NotificationSuppressionConfig
            .create(NotificationProducer.NotificationType.CONFIG,
                new CgroupsDisabledValidator().getNotificationProducerId(),
                host, hostHandler);
        assertNotNull(config);
        assertEquals(suppressionTemplateName, config.getTemplateName());
        configDetails = config.getConfigDetails();
        assertNotNull(configDetails);
        assertEquals(host.getName(), configDetails.getLabel());
        assertEquals(
            ApiPath.forV8().forHost(host).withResource("config").toUrl(),
            configDetails.getConfigUrl());
        assertTrue(configDetails.getValue());
        configDetails = config.getContainerConfigDetails();
        assertNotNull(configDetails);
        assertEquals(I18n.t("label.allHosts"), configDetails.getLabel());
        assertEquals(
            ApiPath.forV8().forCm().forAllHosts().withResource("config")
                .toUrl(), configDetails.getConfigUrl());
        assertNull(configDetails.getValue());

        // non admin user doesn't have the configs.
        mockUM.setUserRole(UserRole.ROLE_USER);
        config = NotificationSuppressionConfig.create(shr, v);
        assertNull(config);
        mockUM.setUserRole(initialUserRole);

      }
    });
  }

  @Test
  public void testAllHostsSuppression() {
    List<String> commands = Lists.newArrayList();
    commands.add("createcluster cluster1 5");
    // Creates host0 through host49; each createhost command repeats the same name twice.
    for (int i = 0; i < 50; i++) {
      commands.add(String
          .format("createhost host%d host%d 5.5.5.5 /default", i, i));
    }
    TestUtils.interpretCli(sdp, commands);
    // Cluster membership is set up in its own transaction, before the validation blocks read it.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = em.findClusterByName("cluster1");
        for (int i = 0; i < 50; i++) {
          DbHost host = em.findHostByHostName("host" + i);
          om.addHostToCluster(em, host, cluster);
        }
      }
    });
    final String suppressionTemplateName =
        NotificationParams.createSuppressionParamSpecBuilder(
            NotificationUtils.NotificationEntityType.HOST,
            new AllHostsRackDiversityValidator()).build().getTemplateName();
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        HostHandler hostHandler =
            shr.getHostHandler();
        // Validates through the hosts config provider, which is the all-hosts level, not any
        // single host.
        ValidationCollection vc =
            hostHandler.validateModel(shr, em.getHostsConfigProvider());
        Map<String, Validation> byId =
            getValidationsById(vc, Validation.ValidationState.WARNING);
        Validation v =
            byId.get(new AllHostsRackDiversityValidator()
                .getNotificationProducerId());
        assertNotNull(v);
        assertFalse(v.isSuppressed());

        NotificationSuppressionConfig config =
            NotificationSuppressionConfig.create(shr, v);
        assertNotNull(config);
        assertEquals(suppressionTemplateName, config.getTemplateName());
        NotificationSuppressionConfig.ConfigLayerDetails configDetails =
            config.getConfigDetails();
        assertNotNull(configDetails);
        // At the all-hosts level the entity layer itself is the all-hosts layer, so it carries the
        // label.allHosts message and has no container above it.
        assertEquals(I18n.t("label.allHosts"), configDetails.getLabel());
        assertEquals(ApiPath.forV8().forCm().forAllHosts().withResource(
            "config").toUrl(), configDetails.getConfigUrl());
        assertNull(configDetails.getValue());
        configDetails = config.getContainerConfigDetails();
        assertNull(configDetails);
      }
    });
    // Unlike the host test, this createhostconfig names no host. The true value lands on the
    // all-hosts layer, as the assertions that follow show.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        new String[] { "createhostconfig " +
            suppressionTemplateName + " true" }));
    // A new transaction is used so that validation sees the parameter written by the CLI run
    // above.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        HostHandler hostHandler =
            shr.getHostHandler();
        ValidationCollection vc =
            hostHandler.validateModel(shr, em.getHostsConfigProvider());
        Map<String, Validation> byId =
            getValidationsById(vc, Validation.ValidationState.WARNING);
        Validation v =
            byId.get(new AllHostsRackDiversityValidator()
                .getNotificationProducerId());
        assertNotNull(v);
        assertTrue(v.isSuppressed());

        NotificationSuppressionConfig config =
            NotificationSuppressionConfig.create(shr, v);
        assertNotNull(config);
        assertEquals(suppressionTemplateName, config.getTemplateName());
        NotificationSuppressionConfig.ConfigLayerDetails configDetails =
            config.getConfigDetails();
        assertNotNull(configDetails);
        assertEquals(I18n.t("label.allHosts"), configDetails.getLabel());
        assertEquals(
            ApiPath.forV8().forCm().forAllHosts().withResource("config")
                .toUrl(), configDetails.getConfigUrl());
        assertTrue(configDetails.getValue());
        configDetails = config.getContainerConfigDetails();
        assertNull(configDetails);

        // repeat validations with "create suppression config" invocations.
        config = NotificationSuppressionConfig
            .create(NotificationProducer.NotificationType.CONFIG,
                new AllHostsRackDiversityValidator()
                    .getNotificationProducerId(),
                em.getHostsConfigProvider().getConfigContainer(), hostHandler);

        assertNotNull(config);
        assertEquals(suppressionTemplateName, config.getTemplateName());
        configDetails = config.getConfigDetails();
        assertNotNull(configDetails);
        assertEquals(I18n.t("label.allHosts"), configDetails.getLabel());
        assertEquals(
            ApiPath.forV8().forCm().forAllHosts().withResource("config")
                .toUrl(), configDetails.getConfigUrl());
        assertTrue(configDetails.getValue());
        configDetails = config.getContainerConfigDetails();
        assertNull(configDetails);
        mockUM.setUserRole(UserRole.ROLE_USER);
        // Non-admin check on the Validation-based create; the role is restored right after.
        config = NotificationSuppressionConfig
            .create(shr, v);
        assertNull(config);
        mockUM.setUserRole(initialUserRole);

        // Get configs at the host level.
        DbHost host = em.findHostByHostId("host1");
        // Asks for the all-hosts warning's config at a single host's layer. The host layer holds
        // no value, and the value set at all hosts is reported only through the container details.
        config = NotificationSuppressionConfig
            .create(NotificationProducer.NotificationType.CONFIG,
                new AllHostsRackDiversityValidator()
                    .getNotificationProducerId(),
                host,
                hostHandler);
        assertNotNull(config);
        assertEquals(suppressionTemplateName, config.getTemplateName());
        configDetails = config.getConfigDetails();
        assertNotNull(configDetails);
        assertEquals(host.getName(), configDetails.getLabel());
        assertEquals(
            ApiPath.forV8().forHost(host).withResource("config").toUrl(),
            configDetails.getConfigUrl());
        // Null because host1's own layer was never given the parameter.
        assertNull(configDetails.getValue());
        configDetails = config.getContainerConfigDetails();
        assertNotNull(configDetails);
        assertEquals(I18n.t("label.allHosts"), configDetails.getLabel());
        assertEquals(
            ApiPath.forV8().forCm().forAllHosts().withResource("config")
                .toUrl(), configDetails.getConfigUrl());
        // True because the CLI command above set the parameter at the all-hosts layer.
        assertTrue(configDetails.getValue());
        mockUM.setUserRole(UserRole.ROLE_USER);
        config = NotificationSuppressionConfig
            .create(shr, v);
        assertNull(config);
        mockUM.setUserRole(initialUserRole);



      }
    });
  }

  /**
   * Two clusters each get an HDFS service with the same dfs_replication value of 10. Only hdfs2
   * also gets the suppression parameter, so hdfs1's warning is unsuppressed and hdfs2's is
   * suppressed.
   */
  @Test
  public void testServiceSuppression() {
    final String suppressionTemplateName =
        NotificationParams.createSuppressionParamSpecBuilder(
            NotificationUtils.NotificationEntityType.SERVICE,
            HdfsParams.HDFS_REPLICATION_FACTOR).build().getTemplateName();
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        new String[] { "createhost host1 host1 5.5.5.5 /default",
            "createcluster cluster1 5",
            "createservice hdfs1 HDFS cluster1",
            "createconfig dfs_replication 10 hdfs1",
            "createcluster cluster2 5",
            "createservice hdfs2 HDFS cluster2",
            "createconfig dfs_replication 10 hdfs2",
            "createconfig " + suppressionTemplateName +
                " true hdfs2" }));
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbService service = em.findServiceByName("hdfs1");
        // The handler is taken from the registry for the specific service, not from shr, and is
        // looked up again when the test switches to hdfs2.
        ServiceHandler serviceHandler =
            sdp.getServiceHandlerRegistry().get(service);
        ValidationCollection vc = serviceHandler.validateModel(shr, service);
        Map<String, Validation> byId =
            getValidationsById(vc, Validation.ValidationState.WARNING);
        Validation v =
            byId.get(HdfsParams.HDFS_REPLICATION_FACTOR
                .getNotificationProducerId());
        assertNotNull(v);
        assertFalse(v.isSuppressed());

        NotificationSuppressionConfig config =
            NotificationSuppressionConfig.create(shr, v);
        assertNotNull(config);
        assertEquals(suppressionTemplateName, config.getTemplateName());
        NotificationSuppressionConfig.ConfigLayerDetails configDetails =
            config.getConfigDetails();
        assertNotNull(configDetails);
        // A service layer is labeled with the service's display name and points at that service's
        // config resource.
        assertEquals(service.getDisplayName(), configDetails.getLabel());
        assertEquals(
            ApiPath.forV8().forService(service).withResource("config").toUrl(),
            configDetails.getConfigUrl());
        assertNull(configDetails.getValue());
        configDetails = config.getContainerConfigDetails();
        // A service layer has no enclosing container in these cases.
        assertNull(configDetails);

        service = em.findServiceByName("hdfs2");
        serviceHandler = sdp.getServiceHandlerRegistry().get(service);
        vc = serviceHandler.validateModel(shr, service);
        byId = getValidationsById(vc, Validation.ValidationState.WARNING);
        v =
            byId.get(HdfsParams.HDFS_REPLICATION_FACTOR
                .getNotificationProducerId());
        assertNotNull(v);
        assertTrue(v.isSuppressed());

        config = NotificationSuppressionConfig.create(shr, v);
        assertNotNull(config);
        assertEquals(suppressionTemplateName, config.getTemplateName());
        configDetails = config.getConfigDetails();
        assertNotNull(configDetails);
        assertEquals(service.getDisplayName(), configDetails.getLabel());
        assertEquals(
            ApiPath.forV8().forService(service).withResource("config").toUrl(),
            configDetails.getConfigUrl());
        // True because the last CLI command set the parameter on hdfs2.
        assertTrue(configDetails.getValue());
        configDetails = config.getContainerConfigDetails();
        assertNull(configDetails);
        mockUM.setUserRole(UserRole.ROLE_USER);
        config =
            NotificationSuppressionConfig.create(shr, v);
        assertNull(config);
        mockUM.setUserRole(initialUserRole);


        // repeat validations with "create suppression config" invocations.
        config = NotificationSuppressionConfig
            .create(NotificationProducer.NotificationType.CONFIG,
                HdfsParams.HDFS_REPLICATION_FACTOR.getNotificationProducerId(),
                service,
                serviceHandler);
        assertNotNull(config);
        assertEquals(suppressionTemplateName, config.getTemplateName());
        configDetails = config.getConfigDetails();
        assertNotNull(configDetails);
        assertEquals(service.getDisplayName(), configDetails.getLabel());
        assertEquals(
            ApiPath.forV8().forService(service).withResource("config").toUrl(),
            configDetails.getConfigUrl());
        assertTrue(configDetails.getValue());
        configDetails = config.getContainerConfigDetails();
        assertNull(configDetails);

        mockUM.setUserRole(UserRole.ROLE_USER);
        config =
            NotificationSuppressionConfig.create(shr, v);
        assertNull(config);
        mockUM.setUserRole(initialUserRole);
      }
    });
  }

  /**
   * Two DATANODE roles on one host in hdfs1 get the same datanode_java_heapsize value. Only
   * datanode2 gets the suppression parameter. The role layer is enclosed by the role's config
   * group, which keeps a null value throughout because suppression is set on the role.
   */
  @Test
  public void testRoleSuppression() {
    final String suppressionTemplateName =
        NotificationParams.createSuppressionParamSpecBuilder(
            NotificationUtils.NotificationEntityType.ROLE,
            HdfsParams.DATANODE_JAVA_HEAPSIZE).build().getTemplateName();
    // The last command names both the service and the role, so the true value lands on datanode2's
    // own layer.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        new String[] { "createhost host1 host1 5.5.5.5 /default",
            "createcluster cluster1 5",
            "createservice hdfs1 HDFS cluster1",
            "createrole datanode1 hdfs1 host1 DATANODE",
            "createrole datanode2 hdfs1 host1 DATANODE",
            "createconfig datanode_java_heapsize 11811160064 " +
                "hdfs1 datanode1",
            "createconfig datanode_java_heapsize 11811160064 " +
                "hdfs1 datanode2",
            "createconfig " + suppressionTemplateName +
                " true hdfs1 datanode2" }));
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbRole role = em.findRoleByName("datanode1");
        // The handler is resolved from the first role and reused for datanode2; both roles have
        // type DATANODE in hdfs1.
        RoleHandler roleHandler = sdp.getServiceHandlerRegistry().
            getRoleHandler(role);
        ValidationCollection vc = roleHandler.validateModel(shr, role);
        Map<String, Validation> byId =
            getValidationsById(vc, Validation.ValidationState.WARNING);
        Validation v =
            byId.get(HdfsParams.DATANODE_JAVA_HEAPSIZE
                .getNotificationProducerId());
        assertNotNull(v);
        assertFalse(v.isSuppressed());

        NotificationSuppressionConfig config =
            NotificationSuppressionConfig.create(shr, v);
        assertNotNull(config);
        assertEquals(suppressionTemplateName, config.getTemplateName());
        NotificationSuppressionConfig.ConfigLayerDetails configDetails =
            config.getConfigDetails();
        assertNotNull(configDetails);
        // A role layer is labeled with the role's display name and points at that role's config
        // resource.
        assertEquals(role.getDisplayName(), configDetails.getLabel());
        assertEquals(
            ApiPath.forV8().forRole(role).withResource("config").toUrl(),
            configDetails.getConfigUrl());
        assertNull(configDetails.getValue());
        configDetails = config.getContainerConfigDetails();
        assertNotNull(configDetails);
        // The container is the role's config group, identified through role.getRoleConfigGroup()
        // for both label and URL.
        assertEquals(role.getRoleConfigGroup().getDisplayName(),
            configDetails.getLabel());
        assertEquals(ApiPath.forV8().forRoleConfigGroup(role.
                getRoleConfigGroup()).withResource("config").toUrl(),
            configDetails.getConfigUrl());
        assertNull(configDetails.getValue());


        role = em.findRoleByName("datanode2");
        vc = roleHandler.validateModel(shr, role);
        byId = getValidationsById(vc, Validation.ValidationState.WARNING);
        v =
            byId.get(HdfsParams.DATANODE_JAVA_HEAPSIZE
                .getNotificationProducerId());
        assertNotNull(v);
        assertTrue(v.isSuppressed());

        config = NotificationSuppressionConfig.create(shr, v);
        assertNotNull(config);
        assertEquals(suppressionTemplateName, config.getTemplateName());
        configDetails = config.getConfigDetails();
        assertNotNull(configDetails);
        assertEquals(role.getDisplayName(), configDetails.getLabel());
        assertEquals(
            ApiPath.forV8().forRole(role).withResource("config").toUrl(),
            configDetails.getConfigUrl());
        assertTrue(configDetails.getValue());
        configDetails = config.getContainerConfigDetails();
        assertNotNull(configDetails);
        assertEquals(role.getRoleConfigGroup().getDisplayName(),
            configDetails.getLabel());
        assertEquals(ApiPath.forV8().forRoleConfigGroup(role.
                getRoleConfigGroup()).withResource("config").toUrl(),
            configDetails.getConfigUrl());
        // The group value stays null even for the suppressed role, because the parameter was set
        // on datanode2 and not on its group.
        assertNull(configDetails.getValue());
        mockUM.setUserRole(UserRole.ROLE_USER);
        config = NotificationSuppressionConfig
            .create(shr, v);
        assertNull(config);
        mockUM.setUserRole(initialUserRole);

        // repeat validations with "create suppression config"
        config = NotificationSuppressionConfig
            .create(NotificationProducer.NotificationType.CONFIG,
                HdfsParams.DATANODE_JAVA_HEAPSIZE
                    .getNotificationProducerId(),
                role, roleHandler);
        assertNotNull(config);
        assertEquals(suppressionTemplateName, config.getTemplateName());
        configDetails = config.getConfigDetails();
        assertNotNull(configDetails);
        assertEquals(role.getDisplayName(), configDetails.getLabel());
        assertEquals(
            ApiPath.forV8().forRole(role).withResource("config").toUrl(),
            configDetails.getConfigUrl());
        assertTrue(configDetails.getValue());
        configDetails = config.getContainerConfigDetails();
        assertNotNull(configDetails);
        assertEquals(role.getRoleConfigGroup().getDisplayName(),
            configDetails.getLabel());
        assertEquals(ApiPath.forV8().forRoleConfigGroup(role.
                getRoleConfigGroup()).withResource("config").toUrl(),
            configDetails.getConfigUrl());
        assertNull(configDetails.getValue());
        mockUM.setUserRole(UserRole.ROLE_USER);
        config = NotificationSuppressionConfig
            .create(shr, v);
        assertNull(config);
        mockUM.setUserRole(initialUserRole);
      }
    });
  }

  /**
   * A role config group and one role in it are created through om. The heap size is set on the
   * group, and validation runs at group level through validateModel with the service and group.
   * Suppression is then set on the group, and a lookup on the role reports a null role value under
   * a container whose value is true.
   */
  @Test
  public void testRoleConfigGroupSuppression() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        new String[] { "createhost host1 host1 5.5.5.5 /default",
            "createcluster cluster1 5",
            "createservice hdfs1 HDFS cluster1" }));
    // Builds and checks everything in one transaction, so the om changes are visible to the
    // validations that follow without a commit in between.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbService service = om.getService(em, "hdfs1");
        DbRoleConfigGroup group = om.createRoleConfigGroup(em, "hdfs1",
            HdfsServiceHandler.RoleNames.DATANODE.name(),
            "datanode-group",
            null);
        // The role is placed into the new group on host1, so its container is that group.
        DbRole role = om.createRole(em, group, "host1");
        // Passing the service and the group puts the value on the group layer, not on a role or
        // the service.
        om.setConfig(em, HdfsParams.DATANODE_JAVA_HEAPSIZE,
            11811160064L, service, null, group, null, null);
        RoleHandler roleHandler = sdp.getServiceHandlerRegistry().
            getRoleHandler(role);
        // Validates the group as the entity; the role itself is not validated in this test.
        ValidationCollection vc = roleHandler.validateModel(shr,
            service, group);

        Map<String, Validation> byId =
            getValidationsById(vc, Validation.ValidationState.WARNING);
        Validation v =
            byId.get(HdfsParams.DATANODE_JAVA_HEAPSIZE
                .getNotificationProducerId());
        assertNotNull(v);
        assertFalse(v.isSuppressed());

        // Entity type ROLE is used even though the value is set on a group. The assertions show
        // the same template name is reported at both the group and the role layers.
        NotificationSuppressionParamSpec suppressionParamSpec =
            NotificationParams.createSuppressionParamSpecBuilder(
                NotificationUtils.NotificationEntityType.ROLE,
                HdfsParams.DATANODE_JAVA_HEAPSIZE).build();

        NotificationSuppressionConfig config1 =
            NotificationSuppressionConfig.create(shr, v);
        assertNotNull(config1);
        assertEquals(suppressionParamSpec.getTemplateName(),
            config1.getTemplateName());
        NotificationSuppressionConfig.ConfigLayerDetails configDetails =
            config1.getConfigDetails();
        assertNotNull(configDetails);
        // Here the group is the entity layer, labeled with its display name, and there are no
        // container details above it.
        assertEquals(group.getDisplayName(), configDetails.getLabel());
        assertEquals(ApiPath.forV8().forRoleConfigGroup(group).
            withResource("config").toUrl(), configDetails.getConfigUrl());
        assertNull(configDetails.getValue());
        configDetails = config1.getContainerConfigDetails();
        assertNull(configDetails);

        // set suppression config to true, and expect the warning to be suppressed.
        om.setConfig(em, suppressionParamSpec, true, service,
            null, group, null, null);
        vc = roleHandler.validateModel(shr, service, group);
        byId = getValidationsById(vc, Validation.ValidationState.WARNING);
        v =
            byId.get(HdfsParams.DATANODE_JAVA_HEAPSIZE
                .getNotificationProducerId());
        assertNotNull(v);
        assertTrue(v.isSuppressed());
        config1 = NotificationSuppressionConfig.create(shr, v);
        assertNotNull(config1);
        assertEquals(suppressionParamSpec.getTemplateName(),
            config1.getTemplateName());
        configDetails = config1.getConfigDetails();
        assertNotNull(configDetails);
        assertEquals(group.getDisplayName(), configDetails.getLabel());
        assertEquals(ApiPath.forV8().forRoleConfigGroup(group).
            withResource("config").toUrl(), configDetails.getConfigUrl());
        assertTrue(configDetails.getValue());
        configDetails = config1.getContainerConfigDetails();
        assertNull(configDetails);
        mockUM.setUserRole(UserRole.ROLE_USER);
        config1 =
            NotificationSuppressionConfig.create(shr, v);
        assertNull(config1);
        mockUM.setUserRole(initialUserRole);

        // repeat with "create suppress config bundle" invocations.
        config1 = NotificationSuppressionConfig
            .create(NotificationProducer.NotificationType.CONFIG,
                HdfsParams.DATANODE_JAVA_HEAPSIZE
                    .getNotificationProducerId(),
                group,
                roleHandler);
        assertNotNull(config1);
        assertEquals(suppressionParamSpec.getTemplateName(),
            config1.getTemplateName());
        configDetails = config1.getConfigDetails();
        assertNotNull(configDetails);
        assertEquals(group.getDisplayName(), configDetails.getLabel());
        assertEquals(ApiPath.forV8().forRoleConfigGroup(group).
            withResource("config").toUrl(), configDetails.getConfigUrl());
        assertTrue(configDetails.getValue());
        configDetails = config1.getContainerConfigDetails();
        assertNull(configDetails);
        mockUM.setUserRole(UserRole.ROLE_USER);
        config1 =
            NotificationSuppressionConfig.create(shr, v);
        assertNull(config1);
        mockUM.setUserRole(initialUserRole);

        // suppression is not present at role container.
        config1 = NotificationSuppressionConfig
            .create(NotificationProducer.NotificationType.CONFIG,
                HdfsParams.DATANODE_JAVA_HEAPSIZE
                    .getNotificationProducerId(),
                role,
                roleHandler);
        assertNotNull(config1);
        assertEquals(suppressionParamSpec.getTemplateName(),
            config1.getTemplateName());
        configDetails = config1.getConfigDetails();
        assertNotNull(configDetails);
        assertEquals(role.getDisplayName(), configDetails.getLabel());
        assertEquals(
            ApiPath.forV8().forRole(role).withResource("config").toUrl(),
            configDetails.getConfigUrl());
        assertNull(configDetails.getValue());
        configDetails = config1.getContainerConfigDetails();
        assertNotNull(configDetails);
        assertEquals(group.getDisplayName(), configDetails.getLabel());
        assertEquals(ApiPath.forV8().forRoleConfigGroup(group).
            withResource("config").toUrl(),
            configDetails.getConfigUrl());
        assertTrue(configDetails.getValue());
      }
    });
  }


  /**
   * The config for the unsuppressed datanode1 is serialized with both JsonUtil and JsonUtil2,
   * using the same flag. Each result must equal the JSON resource text after trimming, so only
   * leading and trailing whitespace may differ.
   */
  @Test
  public void testSuppressionconfigSerialization() throws Exception {
    // The template name is needed only to build the last CLI command, which suppresses datanode2,
    // so datanode1's config has a null value.
    String suppressionTemplateName =
        NotificationParams.createSuppressionParamSpecBuilder(
            NotificationUtils.NotificationEntityType.ROLE,
            HdfsParams.DATANODE_JAVA_HEAPSIZE).build().getTemplateName();
    // Read before the model is built; the resource path is relative to the classpath root.
    final String expected = TestUtils.getStringFromResource(
        "/com/wellerix/cmf/service/notification-suppression-config.json");
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        new String[] { "createhost host1 host1 5.5.5.5 /default",
            "createcluster cluster1 5",
            "createservice hdfs1 HDFS cluster1",
            "createrole datanode1 hdfs1 host1 DATANODE",
            "createrole datanode2 hdfs1 host1 DATANODE",
            "createconfig datanode_java_heapsize 11811160064 " +
                "hdfs1 datanode1",
            "createconfig datanode_java_heapsize 11811160064 " +
                "hdfs1 datanode2",
            "createconfig " + suppressionTemplateName +
                " true hdfs1 datanode2" }));
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbRole role = em.findRoleByName("datanode1");
        RoleHandler roleHandler = sdp.getServiceHandlerRegistry().
            getRoleHandler(role);
        ValidationCollection vc = roleHandler.validateModel(shr, role);
        Map<String, Validation> byId =
            getValidationsById(vc, Validation.ValidationState.WARNING);
        Validation v =
            byId.get(HdfsParams.DATANODE_JAVA_HEAPSIZE
                .getNotificationProducerId());
        NotificationSuppressionConfig config =
            NotificationSuppressionConfig.create(shr, v);
        // Trimming both sides keeps a trailing newline in the resource file from failing the
        // comparison.
        assertEquals(expected.trim(), JsonUtil.valueAsString(config,
            true).trim());
        assertEquals(expected.trim(), JsonUtil2.valueAsString(config,
            true).trim());
      }
    });
  }

  /**
   * datanode1 gets a negative heap size of -1024, which makes validation report an ERROR, and the
   * suppression parameter is set on the same role. The error must still show as unsuppressed, and
   * create must return null because errors cannot be suppressed.
   */
  @Test
  public void testErrorsAreNotSuppressible() throws Exception {
    String suppressionTemplateName =
        NotificationParams.createSuppressionParamSpecBuilder(
            NotificationUtils.NotificationEntityType.ROLE,
            HdfsParams.DATANODE_JAVA_HEAPSIZE).build().getTemplateName();
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        new String[] { "createhost host1 host1 5.5.5.5 /default",
            "createcluster cluster1 5",
            "createservice hdfs1 HDFS cluster1",
            "createrole datanode1 hdfs1 host1 DATANODE",
            "createconfig datanode_java_heapsize -1024 hdfs1 datanode1",
            "createconfig " + suppressionTemplateName +
                " true hdfs1 datanode1" }));
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbRole role = em.findRoleByName("datanode1");
        RoleHandler roleHandler = sdp.getServiceHandlerRegistry().
            getRoleHandler(role);
        ValidationCollection vc = roleHandler.validateModel(shr, role);
        // The ERROR map is used; the same producer id is looked up there instead of among the
        // warnings.
        Map<String, Validation> byId =
            getValidationsById(vc, Validation.ValidationState.ERROR);
        Validation v =
            byId.get(HdfsParams.DATANODE_JAVA_HEAPSIZE
                .getNotificationProducerId());

        assertNotNull(v);
        // The role holds the suppression parameter set to true, yet the error is not marked
        // suppressed.
        assertFalse(v.isSuppressed());
        NotificationSuppressionConfig config =
            NotificationSuppressionConfig.create(shr, v);
        // The initial admin role is active here, so the null comes from the validation being an
        // error, not from the user's role.
        assertNull(config);
      }
    });
  }

  @Test
  public void  testNonSuppressibleValidation() throws Exception {
    // A Mockito mock stands in for the Validation, so no model or transaction is needed. Methods
    // that are not stubbed return Mockito defaults.
    Validation validation = mock(Validation.class);
    when(validation.getNotificationProducerId()).thenReturn(
        "notificationProducerId");
    // With isSuppressible returning false, create must return null even for an admin user and a
    // non-empty producer id.
    when(validation.isSuppressible()).thenReturn(false);
    assertNull(NotificationSuppressionConfig.create(shr, validation));
  }

}
