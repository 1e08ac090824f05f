/*
 * Exercises the KMS-provider support of custom service descriptors, using Mockito mocks for the
 * service, role, parameter and provides-KMS descriptors. Two kinds of test run here. Validation
 * tests pass the mocked descriptors straight to ProvidesFactory.validateProvidesKms and match the
 * error message text. End-to-end tests build a DynamicServiceHandler from the mocked bundle,
 * register it with shr and create a cluster, a service and one or two roles in a transaction; they
 * then check the KMS connector URI, whether credentials are required and the required Kerberos
 * principals of kmsRole1. setupCluster rebuilds the mocks before each test, the register and
 * setMaxInstanceCount helpers add stubs to those same mocks before createHandlerAndService runs,
 * and enableKerberos, enableSsl and addZk rely on the handler, cluster1 and kmsSvc1 that it
 * creates.
 */
package com.wellerix.cmf.service.csd.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.URIParamSpec;
import com.wellerix.cmf.service.kms.KmsConnector;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.BundleData;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.descriptors.KerberosPrincipalDescriptor;
import com.wellerix.csd.descriptors.LegacyProvidesKms;
import com.wellerix.csd.descriptors.ProvidesKms;
import com.wellerix.csd.descriptors.RoleDescriptor;
import com.wellerix.csd.descriptors.RunAs;
import com.wellerix.csd.descriptors.RunnerDescriptor;
import com.wellerix.csd.descriptors.ServiceDependency;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.SslServerDescriptor;
import com.wellerix.csd.descriptors.TopologyDescriptor;
import com.wellerix.csd.descriptors.parameters.Parameter;
import com.wellerix.csd.descriptors.parameters.PortNumberParameter;
import com.wellerix.csd.descriptors.parameters.StringEnumParameter;
import com.wellerix.csd.descriptors.parameters.URIParameter;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProvidesKmsTest extends BaseTest {
  private static final String SVC_TYPE = "KMS_TEST_SVC";
  private static final String ROLE_TYPE = "KMS_TEST_ROLE";
  private static final String PORT_NAME = "kms_port_name";
  private static final Long DEFAULT_PORT = 42L;
  private static final String AUTH_TYPE_NAME = "kms_auth_type";

  private static final String SSL_PORT_NAME = "kms_ssl_port_name";
  private static final Long DEFAULT_SSL_PORT = 72L;

  private static final String LOAD_BALANCER_NAME = "kms_load_balancer_name";
  private static final String LOAD_BALANCER_HOST = "load_balancer_host";
  private static final String LOAD_BALANCER_URL = "http://"
      + LOAD_BALANCER_HOST + ":555/some/suffix";
  private static final String EXPECTED_LOAD_BALANCER_URI = "kms://http@"
      + LOAD_BALANCER_HOST + ":555/some/suffix";
  private static final String EXPECTED_ZK_LOAD_BALANCER_URI =
      "kms://http@host1;host2:" + DEFAULT_PORT + "/kms";
  private static final String EXPECTED_SECURE_ZK_LOAD_BALANCER_URI =
      "kms://https@host1;host2:" + DEFAULT_SSL_PORT + "/kms";
  /**
   * Name of the extra Kerberos principal added by registerLoadBalancerParam, used as a key in the
   * expected principal maps.
   */
  private static final String LOAD_BALANCER_PRINCIPAL_KEY = "LOAD_BALANCER";

  /**
   * Expected principals end in this default realm, since no test changes the security realm.
   */
  private static final String DEFAULT_REALM = ScmParams.SECURITY_REALM.getDefaultValueNoVersion();

  /**
   * Passed to createHandlerAndService so calls read as CREATE_SECOND_KMS or !CREATE_SECOND_KMS
   * rather than bare booleans.
   */
  private static final boolean CREATE_SECOND_KMS = true;
  private static final boolean CONFIGURE_LOAD_BALANCER = true;

  /**
   * Mocks rebuilt by setupCluster for each test; helpers stub further behaviour onto these same
   * instances.
   */
  private CsdBundle bundle;
  private ServiceDescriptor serviceDesc;
  private RoleDescriptor kmsRoleDesc;
  /**
   * Built by createHandlerAndService; it stays null in tests that only validate descriptors, which
   * clear checks for.
   */
  private DynamicServiceHandler handler;

  @Before
  public void setupCluster() {
    serviceDesc = mock(ServiceDescriptor.class);
    when(serviceDesc.getName()).thenReturn(SVC_TYPE);
    when(serviceDesc.getLabel()).thenReturn("KMS Test Service");
    when(serviceDesc.getVersion()).thenReturn("1");

    // One service instance, plus the license feature that testFeature expects the role handler to
    // report as KEYTRUSTEE.
    when(serviceDesc.getMaxInstances()).thenReturn(1);
    when(serviceDesc.getLicenseFeature()).thenReturn("KEYTRUSTEE");

    ServiceDependency zkDependencyDescriptor = mock(ServiceDependency.class);
    when(zkDependencyDescriptor.getName()).thenReturn("ZOOKEEPER");
    // ZooKeeper is an optional dependency, so the service can be created without it; addZk
    // supplies one for the tests that need the automatic load balancer.
    when(zkDependencyDescriptor.isRequired()).thenReturn(false);
    when(serviceDesc.getServiceDependencies()).thenReturn(
        ImmutableList.of(zkDependencyDescriptor));

    RunAs runAs = mock(RunAs.class);
    when(runAs.getUser()).thenReturn("kms");
    when(runAs.getGroup()).thenReturn("kms");
    when(serviceDesc.getRunAs()).thenReturn(runAs);

    Parameter<String> loadBalancerParamDesc = mock(URIParameter.class);
    when(loadBalancerParamDesc.getName()).thenReturn(LOAD_BALANCER_NAME);
    when(loadBalancerParamDesc.getLabel()).thenReturn("KMS Load Balancer");
    when(loadBalancerParamDesc.getDescription()).thenReturn("Full URL for KMS Load Balancer.");
    when(loadBalancerParamDesc.getDefault()).thenReturn("");

    StringEnumParameter authParamDesc = mock(StringEnumParameter.class);
    when(authParamDesc.getName()).thenReturn(AUTH_TYPE_NAME);
    when(authParamDesc.getLabel()).thenReturn("KMS Authorization Type");
    when(authParamDesc.getDescription()).thenReturn("Type of KMS Auth");
    when(authParamDesc.isRequired()).thenReturn(true);
    when(authParamDesc.getValidValues()).thenReturn(ImmutableSet.of("Simple", "Kerberos"));
    // Authentication is required and defaults to Simple, so Kerberos stays off until
    // enableKerberos sets Kerberos.
    when(authParamDesc.getDefault()).thenReturn("Simple");

    when(serviceDesc.getParameters()).thenReturn(ImmutableList.of(loadBalancerParamDesc, authParamDesc));

    // The service's Kerberos setting substitutes the auth-type parameter, which ties
    // requiresCredentials to it: tests expect false under Simple and true after enableKerberos.
    when(serviceDesc.getKerberos()).thenReturn("${" + AUTH_TYPE_NAME + "}");

    kmsRoleDesc = mock(RoleDescriptor.class);
    when(kmsRoleDesc.getName()).thenReturn(ROLE_TYPE);
    when(kmsRoleDesc.getLabel()).thenReturn("KMS Test Role");
    when(kmsRoleDesc.getPluralLabel()).thenReturn("KMS Test Roles");

    RunnerDescriptor startDesc = mock(RunnerDescriptor.class);
    when(startDesc.getProgram()).thenReturn("kms.sh");
    when(kmsRoleDesc.getStartRunner()).thenReturn(startDesc);

    Parameter<Long> portParamDesc = mock(PortNumberParameter.class);
    when(portParamDesc.getName()).thenReturn(PORT_NAME);
    when(portParamDesc.getLabel()).thenReturn("KMS Port");
    when(portParamDesc.getDescription()).thenReturn("KMS Port number");
    when(portParamDesc.getDefault()).thenReturn(DEFAULT_PORT);

    // Separate SSL port parameter, referenced only by the secure URL template that
    // registerSslParams adds.
    Parameter<Long> sslPortParamDesc = mock(PortNumberParameter.class);
    when(sslPortParamDesc.getName()).thenReturn(SSL_PORT_NAME);
    when(sslPortParamDesc.getLabel()).thenReturn("KMS SSL Port");
    when(sslPortParamDesc.getDescription()).thenReturn("KMS SSL Port number");
    when(sslPortParamDesc.getDefault()).thenReturn(DEFAULT_SSL_PORT);

    when(kmsRoleDesc.getParameters()).thenReturn(ImmutableList.of(portParamDesc,
        sslPortParamDesc));

    // One HTTP principal whose instance is the role's host, so kmsRole1 on host1 is expected to
    // need HTTP/host1@ plus the default realm.
    KerberosPrincipalDescriptor kerbDesc =
        mock(KerberosPrincipalDescriptor.class);
    when(kerbDesc.getName()).thenReturn("HTTP");
    when(kerbDesc.getPrimary()).thenReturn("HTTP");
    when(kerbDesc.getInstance()).thenReturn("${host}");
    when(kmsRoleDesc.getKerberosPrincipals()).thenReturn(
        ImmutableList.of(kerbDesc));

    when(serviceDesc.getRoles()).thenReturn(ImmutableList.of(kmsRoleDesc));

    // Baseline provider: the KMS role and an insecure URL template built from the host and the
    // port parameter; no secure or load balancer URL is stubbed until the register helpers add
    // them.
    ProvidesKms providesKms = mock(ProvidesKms.class);
    when(providesKms.getRoleName()).thenReturn(ROLE_TYPE);
    when(providesKms.getInsecureUrl()).thenReturn(
        "http://${host}:${" + PORT_NAME + "}/kms");
    when(serviceDesc.getProvidesKms()).thenReturn(providesKms);

    // The bundle handed to the handler factory reports itself valid, at generation 1, and wraps
    // the mocked service descriptor.
    bundle = mock(CsdBundle.class);
    when(bundle.isValidBundle()).thenReturn(true);
    when(bundle.getGeneration()).thenReturn(1L);
    when(bundle.getServiceType()).thenReturn(SVC_TYPE);
    when(bundle.getServiceDescriptor()).thenReturn(serviceDesc);

    BundleData bundleData = mock(BundleData.class);
    when(bundle.getData()).thenReturn(bundleData);
  }

  /**
   * Points the provider's load balancer URL at the load balancer parameter and adds a second
   * principal whose instance is that parameter. It restubs the provider and role mocks created in
   * setupCluster, and tests call it before createHandlerAndService.
   */
  private void registerLoadBalancerParam() {
    LegacyProvidesKms providesKms = serviceDesc.getProvidesKms();
    when(providesKms.getLoadBalancerUrl()).thenReturn("${" + LOAD_BALANCER_NAME + "}");

    KerberosPrincipalDescriptor lbKerbDesc =
        mock(KerberosPrincipalDescriptor.class);
    when(lbKerbDesc.getName()).thenReturn(LOAD_BALANCER_PRINCIPAL_KEY);
    when(lbKerbDesc.getPrimary()).thenReturn("HTTP");
    when(lbKerbDesc.getInstance()).thenReturn("${" + LOAD_BALANCER_NAME + "}");

    RoleDescriptor kmsRoleDesc = serviceDesc.getRoles().get(0);
    // The list is copied because the stubbed ImmutableList cannot be changed; the HTTP principal
    // stays first, the load balancer principal is appended, and the copy replaces the stub.
    List<KerberosPrincipalDescriptor> principals =
        Lists.newArrayList(kmsRoleDesc.getKerberosPrincipals());
    principals.add(lbKerbDesc);
    when(kmsRoleDesc.getKerberosPrincipals()).thenReturn(
        ImmutableList.copyOf(principals));
  }

  /**
   * Adds a secure URL template on the SSL port and gives the role a JKS SSL server, the pair that
   * testSslCoRegistrationValidation shows must appear together.
   */
  private void registerSslParams() {
    LegacyProvidesKms providesKms = serviceDesc.getProvidesKms();
    when(providesKms.getSecureUrl()).thenReturn(
        "https://${host}:${" + SSL_PORT_NAME + "}/kms");
    SslServerDescriptor.JksSslServerDescriptor sslServer =
        mock(SslServerDescriptor.JksSslServerDescriptor.class);
    when(sslServer.getKeyIdentifier()).thenReturn("kms");
    when(kmsRoleDesc.getSslServer()).thenReturn(sslServer);
  }

  /**
   * Gives the role a topology with the given maxInstances; null means a topology exists but sets
   * no limit, which validation treats differently from a limit of one.
   */
  private void setMaxInstanceCount(Integer max) {
    RoleDescriptor kmsRoleDesc = serviceDesc.getRoles().get(0);
    TopologyDescriptor topo = mock(TopologyDescriptor.class);
    when(topo.getMaxInstances()).thenReturn(max);
    when(kmsRoleDesc.getTopology()).thenReturn(topo);
  }

  /**
   * Uses the CDH 5.5.0 release.
   */
  private void createHandlerAndService(final boolean createSecondKms,
      final boolean configureLoadBalancer) {
    createHandlerAndService(CdhReleases.CDH5_5_0, createSecondKms,
        configureLoadBalancer);
  }

  /**
   * Builds handlers from the bundle, keeps the one for the release's major version and registers
   * it with shr. It then creates cluster1 with service kmsSvc1 and kmsRole1 on host1, and
   * optionally kmsRole2 on host2 and a configured load balancer URL. checkNotNull stops the test
   * at once if no handler matches the release.
   */
  private void createHandlerAndService(
      final Release release, final boolean createSecondKms,
      final boolean configureLoadBalancer) {
    DynamicServiceHandlerFactory builder =
        CsdTestUtils.createServiceHandlerFactory(sdp);
    Set<DynamicServiceHandler> handlers = builder.createServiceHandlers(bundle);

    handler = CsdTestUtils.getServiceHandlerForVersion(
        handlers, release.major());
    Preconditions.checkNotNull(handler);

    // clear undoes this registration after each test.
    shr.add(handler);

    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          DbCluster cluster = om.createCluster(cmfEM, "cluster1", release);

          DbService service = om.createService(
              cmfEM, cluster, "kmsSvc1", serviceDesc.getName());
          om.createNamedRole(cmfEM, "kmsRole1",
              service.getName(), "host1", "host1", ROLE_TYPE, true);

          if (createSecondKms) {
            om.createNamedRole(cmfEM, "kmsRole2",
                service.getName(), "host2", "host2", ROLE_TYPE, true);
          }

          // The parameter spec is looked up by name in the handler's config spec; once it is set
          // on the service, the tests expect LOAD_BALANCER_URL to win over per-host or ZooKeeper
          // URIs.
          if (configureLoadBalancer) {
            URIParamSpec param =
                (URIParamSpec) handler.getConfigSpec().getParam(LOAD_BALANCER_NAME);
            assertNotNull(param);
            om.setConfig(cmfEM, param, LOAD_BALANCER_URL, service, null, null, null, null);
          }
        } catch (Exception e) {
          // Checked exceptions are wrapped; RuntimeException(Throwable) takes the cause's toString
          // as its message, so callers matching message text still find the original message.
          // Assertion failures are Errors and pass through unwrapped.
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * Switches the service's auth-type parameter to Kerberos; needs the handler and kmsSvc1 from
   * createHandlerAndService.
   */
  private void enableKerberos() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          DbService service = cmfEM.findServiceByName("kmsSvc1");
          StringEnumParamSpec param =
              (StringEnumParamSpec) handler.getConfigSpec().getParam(AUTH_TYPE_NAME);
          assertNotNull(param);
          om.setConfig(cmfEM, param, "Kerberos", service, null, null, null, null);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * Turns on the role-level ssl_enabled parameter in kmsRole1's role config group; its spec comes
   * from the KMS role handler, not the service config spec.
   */
  private void enableSsl() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          DbRole role = cmfEM.findRoleByName("kmsRole1");
          BooleanParamSpec param =
              (BooleanParamSpec) handler.getRoleHandler(ROLE_TYPE)
                  .getConfigSpec().getParam("ssl_enabled");
          assertNotNull(param);
          om.setConfig(cmfEM, param, true, role.getService(), null,
              role.getRoleConfigGroup(),  null, null);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * Adds ZooKeeper service zk1 to cluster1 through CLI commands and points kmsSvc1's
   * zookeeper_service at it, so it must follow createHandlerAndService.
   */
  private void addZk() {
    TestUtils.interpretCli(sdp, ImmutableList.of(
        TestUtils.createServiceString("zk1", "ZOOKEEPER", "cluster1"),
        TestUtils.createConfigString("zookeeper_service", "zk1", "kmsSvc1", null)
    ));
  }

  /**
   * Cleans the database and unregisters the handler, if one was created, so no handler from this
   * test stays registered.
   */
  @After
  public void clear() {
    cleanDatabase();
    if (handler != null) {
      shr.remove(handler);
    }
  }

  /**
   * Checks which combinations of role name, insecure URL, secure URL and load balancer URL are
   * accepted, with maxInstances set to 1 so the topology rule passes.
   */
  @Test
  public void testConfigSetValidation() {
    setMaxInstanceCount(1);
    SslServerDescriptor sslServer = mock(SslServerDescriptor.class);

    // A fixed load balancer URL with no role name is enough on its own.
    ProvidesKms providesKms = mock(ProvidesKms.class);
    when(providesKms.getLoadBalancerUrl()).thenReturn("http://fixed_url");
    when(serviceDesc.getProvidesKms()).thenReturn(providesKms);
    // OK
    ProvidesFactory.validateProvidesKms(serviceDesc.getProvidesKms(),
        serviceDesc.getRoles());

    providesKms = mock(ProvidesKms.class);
    when(providesKms.getRoleName()).thenReturn(ROLE_TYPE);
    when(providesKms.getInsecureUrl()).thenReturn("http://fixed_url");
    when(serviceDesc.getProvidesKms()).thenReturn(providesKms);
    // OK
    ProvidesFactory.validateProvidesKms(serviceDesc.getProvidesKms(),
        serviceDesc.getRoles());

    // A secure URL alone is accepted when the role has an SSL server.
    providesKms = mock(ProvidesKms.class);
    when(providesKms.getRoleName()).thenReturn(ROLE_TYPE);
    when(providesKms.getSecureUrl()).thenReturn("https://fixed_url");
    when(serviceDesc.getProvidesKms()).thenReturn(providesKms);
    when(kmsRoleDesc.getSslServer()).thenReturn(sslServer);
    // OK
    ProvidesFactory.validateProvidesKms(serviceDesc.getProvidesKms(),
        serviceDesc.getRoles());

    providesKms = mock(ProvidesKms.class);
    when(providesKms.getInsecureUrl()).thenReturn("http://fixed_url");
    when(providesKms.getSecureUrl()).thenReturn("https://fixed_url");
    when(serviceDesc.getProvidesKms()).thenReturn(providesKms);
    // No role name nor load balancer URL is invalid
    try {
      ProvidesFactory.validateProvidesKms(serviceDesc.getProvidesKms(),
          serviceDesc.getRoles());
      fail("expected validation error");
    } catch (RuntimeException e) {
      // Only the expected validation failure is swallowed; any other runtime error is rethrown so
      // it fails the test.
      if (!e.getMessage().contains("information to construct the KMS URL")) {
        throw e;
      }
    }
  }

  /**
   * Uses the setup provider, which names the role and has only an insecure URL. Without a load
   * balancer, no topology, a limit of 2 and a null limit all fail and only 1 passes; a null limit
   * passes once a load balancer URL is registered.
   */
  @Test
  public void testMaxInstanceCountValidation() {
    // No topology is invalid
    try {
      ProvidesFactory.validateProvidesKms(serviceDesc.getProvidesKms(),
          serviceDesc.getRoles());
      fail("expected validation error");
    } catch (RuntimeException e) {
      if (!e.getMessage().contains("topology with maxInstances")) {
        throw e;
      }
    }

    // One instance works
    setMaxInstanceCount(1);
    ProvidesFactory.validateProvidesKms(serviceDesc.getProvidesKms(),
        serviceDesc.getRoles());

    // More than one for basic config is invalid
    setMaxInstanceCount(2);
    try {
      ProvidesFactory.validateProvidesKms(serviceDesc.getProvidesKms(),
          serviceDesc.getRoles());
      fail("expected validation error");
    } catch (RuntimeException e) {
      if (!e.getMessage().contains("topology with maxInstances")) {
        throw e;
      }
    }

    // No instance count limit is invalid
    setMaxInstanceCount(null);
    try {
      ProvidesFactory.validateProvidesKms(serviceDesc.getProvidesKms(),
          serviceDesc.getRoles());
      fail("expected validation error");
    } catch (RuntimeException e) {
      if (!e.getMessage().contains("topology with maxInstances")) {
        throw e;
      }
    }

    // No instance count limit OK if load balancer configured.
    registerLoadBalancerParam();
    ProvidesFactory.validateProvidesKms(serviceDesc.getProvidesKms(),
        serviceDesc.getRoles());
  }


  /**
   * A secure URL without the role's sslServer fails, an sslServer without a secure URL fails, and
   * both together pass.
   */
  @Test
  public void testSslCoRegistrationValidation() {
    setMaxInstanceCount(1);
    ProvidesKms providesKms = mock(ProvidesKms.class);
    when(providesKms.getRoleName()).thenReturn(ROLE_TYPE);
    when(providesKms.getInsecureUrl()).thenReturn("http://fixed_url");
    when(providesKms.getSecureUrl()).thenReturn("https://fixed_url");
    when(serviceDesc.getProvidesKms()).thenReturn(providesKms);

    // No SslServer bad
    try {
      ProvidesFactory.validateProvidesKms(serviceDesc.getProvidesKms(),
          serviceDesc.getRoles());
      fail("expected validation error");
    } catch (RuntimeException e) {
      if (!e.getMessage().contains("role is missing sslServer")) {
        throw e;
      }
    }

    // The role's SSL server stub set below stays in place for the final valid case.
    SslServerDescriptor sslServer = mock(SslServerDescriptor.class);
    providesKms = mock(ProvidesKms.class);
    when(providesKms.getRoleName()).thenReturn(ROLE_TYPE);
    when(providesKms.getInsecureUrl()).thenReturn("http://fixed_url");
    when(serviceDesc.getProvidesKms()).thenReturn(providesKms);

    // Need secure url
    when(kmsRoleDesc.getSslServer()).thenReturn(sslServer);
    try {
      ProvidesFactory.validateProvidesKms(serviceDesc.getProvidesKms(),
          serviceDesc.getRoles());
      fail("expected validation error");
    } catch (RuntimeException e) {
      if (!e.getMessage().contains("has no secureUrl")) {
        throw e;
      }
    }

    providesKms = mock(ProvidesKms.class);
    when(providesKms.getRoleName()).thenReturn(ROLE_TYPE);
    when(providesKms.getInsecureUrl()).thenReturn("http://fixed_url");
    when(providesKms.getSecureUrl()).thenReturn("https://fixed_url");
    when(serviceDesc.getProvidesKms()).thenReturn(providesKms);

    // Valid
    ProvidesFactory.validateProvidesKms(serviceDesc.getProvidesKms(),
        serviceDesc.getRoles());
  }

  /**
   * Checks that the role handler reports the license feature stubbed on the service descriptor;
   * the body only reads.
   */
  @Test
  public void testFeature() {
    setMaxInstanceCount(1);
    createHandlerAndService(!CREATE_SECOND_KMS, !CONFIGURE_LOAD_BALANCER);
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService kms = Iterables.getOnlyElement(
          cmfEM.findServicesByType(SVC_TYPE));
        assertEquals(ProductState.Feature.KEYTRUSTEE, shr.get(kms).getRoleHandler(ROLE_TYPE).getFeature());
      }
    });
  }

  @Test
  public void testBasicKms() throws URISyntaxException {
    setMaxInstanceCount(1);
    createHandlerAndService(!CREATE_SECOND_KMS, !CONFIGURE_LOAD_BALANCER);

    checkUriAndReqCredsAndPrincipal(new URI("kms://http@host1:" + DEFAULT_PORT.toString() + "/kms"),
        false, ImmutableMap.of("HTTP", "HTTP/host1@" + DEFAULT_REALM));
  }

  @Test
  public void testKerberosSslKms() throws URISyntaxException {
    setMaxInstanceCount(1);
    registerSslParams();
    createHandlerAndService(!CREATE_SECOND_KMS, !CONFIGURE_LOAD_BALANCER);
    enableKerberos();
    enableSsl();
    checkUriAndReqCredsAndPrincipal(new URI("kms://https@host1:" + DEFAULT_SSL_PORT.toString() + "/kms"),
        true, ImmutableMap.of("HTTP", "HTTP/host1@" + DEFAULT_REALM));
  }

  // Multiple KMS, no load balancer configured; fails.
  @Test
  public void testMultipleKmsNoLoadBalancerConfigured() {
    // The load balancer parameter is registered but left unset and no ZooKeeper exists, so two
    // roles are expected to fail with the must-specify-load-balancer message.
    registerLoadBalancerParam();
    createHandlerAndService(CREATE_SECOND_KMS, !CONFIGURE_LOAD_BALANCER);
    try {
      checkUriAndReqCredsAndPrincipal(null, false, null);
      fail("expected exception");
    } catch (RuntimeException e) {
      // The expected text is fetched through I18n so the check matches the localized message.
      if (!e.getMessage().contains(I18n.t("message.csd.providesKms.mustSpecifyLoadBalancer"))) {
        throw e;
      }
    }
  }

  // Multiple KMS, no load balancer configured, older CDH release; fails
  // even with ZooKeeper present.
  @Test
  public void testMultipleKmsNoLoadBalancerConfiguredOldCdh() {
    registerLoadBalancerParam();
    // CDH 5.3.0 is passed explicitly; testMultipleKmsUseAutoLoadbalancer, on the default release
    // with ZooKeeper, succeeds instead.
    createHandlerAndService(CdhReleases.CDH5_3_0, CREATE_SECOND_KMS, !CONFIGURE_LOAD_BALANCER);
    addZk();
    try {
      checkUriAndReqCredsAndPrincipal(null, false, null);
      fail("expected exception");
    } catch (RuntimeException e) {
      if (!e.getMessage().contains(I18n.t("message.csd.providesKms.mustSpecifyLoadBalancer"))) {
        throw e;
      }
    }
  }

  // Two KMS with ZooKeeper and no configured load balancer use the
  // automatic load balancer URI, secure once SSL is enabled.
  @Test
  public void testMultipleKmsUseAutoLoadbalancer() throws URISyntaxException {
    registerLoadBalancerParam();
    registerSslParams();
    createHandlerAndService(CREATE_SECOND_KMS, !CONFIGURE_LOAD_BALANCER);
    addZk();
    // The load balancer principal's instance is the unset load balancer parameter, and the
    // expected principal has no instance part: HTTP@ plus the realm.
    checkUriAndReqCredsAndPrincipal(new URI(EXPECTED_ZK_LOAD_BALANCER_URI),
      false, ImmutableMap.of("HTTP", "HTTP/host1@" + DEFAULT_REALM,
      LOAD_BALANCER_PRINCIPAL_KEY, "HTTP@" + DEFAULT_REALM));

    // After SSL is enabled the secure template is used for both hosts, with https and port 72;
    // credentials are still not required because Kerberos stays off.
    enableSsl();
    checkUriAndReqCredsAndPrincipal(new URI(EXPECTED_SECURE_ZK_LOAD_BALANCER_URI),
      false, ImmutableMap.of("HTTP", "HTTP/host1@" + DEFAULT_REALM,
      LOAD_BALANCER_PRINCIPAL_KEY, "HTTP@" + DEFAULT_REALM));
  }

  // Multiple KMS, Kerberos, configured LB; uses the load balancer URI.
  @Test
  public void testKerberosMultipleKms() throws URISyntaxException {
    registerLoadBalancerParam();
    createHandlerAndService(CREATE_SECOND_KMS, CONFIGURE_LOAD_BALANCER);
    enableKerberos();

    // The principal instance is the host taken from the configured URL, load_balancer_host, not
    // the full URL.
    checkUriAndReqCredsAndPrincipal(new URI(EXPECTED_LOAD_BALANCER_URI), true,
        ImmutableMap.of("HTTP", "HTTP/host1@" + DEFAULT_REALM,
            LOAD_BALANCER_PRINCIPAL_KEY, "HTTP/load_balancer_host@" + DEFAULT_REALM));
  }

  // Multiple KMS, SSL params registered, configured LB; uses the load
  // balancer URI.
  @Test
  public void testSslMultipleKms() throws URISyntaxException {
    registerLoadBalancerParam();
    registerSslParams();
    createHandlerAndService(CREATE_SECOND_KMS, CONFIGURE_LOAD_BALANCER);

    // SSL templates are registered but SSL is never enabled, so the configured http load balancer
    // URI is expected and no credentials are required.
    checkUriAndReqCredsAndPrincipal(new URI(EXPECTED_LOAD_BALANCER_URI), false,
        ImmutableMap.of("HTTP", "HTTP/host1@" + DEFAULT_REALM,
            LOAD_BALANCER_PRINCIPAL_KEY, "HTTP/load_balancer_host@" + DEFAULT_REALM));
  }

    /**
     * Checks kmsRole1's service handler in a transaction: requiresCredentials, the URI of a
     * KmsConnector created for the service, and the role's required principals keyed by principal
     * name. Failure tests pass nulls and expect an exception instead; a mismatch raises
     * AssertionError, which neither the wrapper here nor their RuntimeException catch absorbs, so
     * it still fails them.
     */
    private void checkUriAndReqCredsAndPrincipal(
      final URI expectedUri,
      final boolean expectedRequiresCredentials,
      final Map<String, String> expectedPrincipals) {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          DbRole role = cmfEM.findRoleByName("kmsRole1");
          ServiceHandler sh = shr.get(role.getService());
          assertEquals(expectedRequiresCredentials,
              sh.requiresCredentials(cmfEM, role.getService()));
          KmsConnector connector = sh.createConnector(
              KmsConnector.CONNECTOR_TYPE, role.getService());
          assertEquals(expectedUri, connector.getUri());
          // Principals come from kmsRole1's role handler only, so the expected maps hold host1 and
          // never host2.
          RoleHandler rh = shr.getRoleHandler(role);
          assertEquals(expectedPrincipals,
              rh.getRequiredPrincipals(role, null));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }
}
