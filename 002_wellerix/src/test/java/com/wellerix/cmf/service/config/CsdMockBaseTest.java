/*
 * Gives subclasses a mocked descriptor of a service with one string parameter, one role with a
 * start runner, and a gateway with alternatives. setupDescriptor builds these fresh before each
 * test, and a test may restub them. setupClusterAndHandler then wraps the descriptor in a mocked
 * valid bundle and builds the service handler from it. It also creates a cluster with one host
 * carrying one role of the service and one gateway role. setupHdfs adds an HDFS service with a
 * NameNode on that same host, and the two getters read parameter specs back from the handlers
 * through shr.
 */
package com.wellerix.cmf.service.config;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.csd.components.DynamicServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.BundleData;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.descriptors.AlternativesDescriptor;
import com.wellerix.csd.descriptors.GatewayDescriptor;
import com.wellerix.csd.descriptors.RoleDescriptor;
import com.wellerix.csd.descriptors.RunAs;
import com.wellerix.csd.descriptors.RunnerDescriptor;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.parameters.BasicParameter;
import com.wellerix.csd.descriptors.parameters.StringParameter;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;

import org.junit.Before;
import org.mockito.MockitoAnnotations;

/**
 * Mock base test for a CSD service: a mocked descriptor of service "FOO" with one service
 * parameter, one daemon role and a gateway, which tests restub before setupClusterAndHandler
 * builds the real handler from it.
 */
public abstract class CsdMockBaseTest extends MockBaseTest {
  private static final String SERVICE_TYPE = "FOO";
  private static final String ROLE_TYPE = "FOO_SERVER";

  /**
   * Handed out to each created entity in turn, so every cluster, host, service and role in a test
   * gets a distinct id.
   */
  protected long id = 1L;
  protected ServiceDescriptor svcDesc;
  protected RoleDescriptor roleDesc;
  protected GatewayDescriptor gwDesc;
  protected StringParameter svcParam;
  private DbCluster cluster;
  protected DbHost host1;
  protected DbService svc;
  protected DbService hdfs;
  protected DbRole role;
  protected DbRole gwRole;

  @Before
  public void setupDescriptor() {
    // Initializes any @Mock fields a subclass declares before the descriptor mocks below are
    // built.
    MockitoAnnotations.initMocks(this);
    svcParam = mock(StringParameter.class);
    when(svcParam.getName()).thenReturn("foo_param");
    when(svcParam.getConfigName()).thenReturn("foo.param");
    when(svcParam.getDefault()).thenReturn("foo_default");

    RunAs runAs = mock(RunAs.class);
    when(runAs.getUser()).thenReturn("foo_user");
    when(runAs.getGroup()).thenReturn("foo_group");

    roleDesc = mock(RoleDescriptor.class);
    when(roleDesc.getName()).thenReturn(ROLE_TYPE);
    RunnerDescriptor runner = mock(RunnerDescriptor.class);
    // The runner is a bare mock; only the fact that the role has a start runner is stubbed.
    when(roleDesc.getStartRunner()).thenReturn(runner);

    AlternativesDescriptor alt = mock(AlternativesDescriptor.class);
    when(alt.getName()).thenReturn("foo_alternatives_name");
    when(alt.getPriority()).thenReturn(50L);
    when(alt.getLinkRoot()).thenReturn("/etc/foo");
    gwDesc = mock(GatewayDescriptor.class);
    when(gwDesc.getAlternatives()).thenReturn(alt);

    svcDesc = mock(ServiceDescriptor.class);
    when(svcDesc.getName()).thenReturn(SERVICE_TYPE);
    when(svcDesc.getRunAs()).thenReturn(runAs);
    // Typed as a list of BasicParameter<?> so the single StringParameter matches the element type
    // of getParameters().
    when(svcDesc.getParameters()).thenReturn(ImmutableList.<BasicParameter<?>>of(svcParam));
    when(svcDesc.getRoles()).thenReturn(ImmutableList.of(roleDesc));
    when(svcDesc.getGateway()).thenReturn(gwDesc);
  }

  /**
   * Builds the handler from the descriptors as they are stubbed now, then a cluster with one host
   * holding the service's role and gateway.
   */
  public void setupClusterAndHandler(Release release) {
    // A mocked bundle that answers only the calls stubbed here, reporting itself valid, generation
    // 1 and of service type FOO, with empty mocked data.
    CsdBundle bundle = mock(CsdBundle.class);
    when(bundle.isValidBundle()).thenReturn(true);
    when(bundle.getGeneration()).thenReturn(1L);
    when(bundle.getServiceType()).thenReturn(SERVICE_TYPE);
    when(bundle.getServiceDescriptor()).thenReturn(svcDesc);
    when(bundle.getData()).thenReturn(mock(BundleData.class));
    CsdTestUtils.createServiceHandlerFromBundle(bundle, sdp, release);

    // With id at its initial 1, the cluster takes 1, host 2, service 3, role 4 and gateway role 5,
    // and setupHdfs then takes 6 and 7.
    cluster = createCluster(id++, "cluster1", release);
    host1 = createHost(id++, "host1", "host1", cluster);
    svc = createService(id++, "foo1", SERVICE_TYPE, cluster);
    role = createRole(id++, ROLE_TYPE, host1, svc);
    // The gateway role takes its type from the dynamic handler's gateway role name rather than
    // from the role descriptor.
    gwRole = createRole(id++, DynamicServiceHandler.RoleNames.GATEWAY.name(), host1, svc);
  }

  public void setupHdfs() {
    // Uses the cluster and host1 that setupClusterAndHandler created, so it has to be called after
    // that method.
    hdfs = createService(id++, "hdfs1", "HDFS", cluster, true);
    createRole(id++, "NAMENODE", host1, hdfs);
  }

  /**
   * Raw, so that callers take it as the ParamSpec of the type they expect.
   */
  public ParamSpec getServiceParam(String templateName) {
    // Looks up the handler for svc through shr, so setupClusterAndHandler must have run first.
    return shr.get(svc).getConfigSpec().getParam(templateName);
  }

  public ParamSpec getRoleParam(DbRole role, String templateName) {
    // The same lookup through the role's own handler, so either role or gwRole can be passed in.
    return shr.getRoleHandler(role).getConfigSpec().getParam(templateName);
  }
}
