/*
 * Exercises StalenessController.addUndeployedClientConfigs with a mocked service, roles, hosts and
 * client configs, checking when a host is reported to the staleness builder as lacking the
 * service's client configs. Setup gives two commissioned hosts, sends the plain roles to one role
 * handler and the gateway role to a gateway handler, and makes the client config handler return
 * fresh configs for the service and for the gateway. The single test then changes stubs step by
 * step, calling the method after each change and verifying either one report for host2 or no
 * builder calls at all. Each step inherits the stubs left by earlier ones, so the order of steps
 * matters.
 */
package com.wellerix.server.web.cmf.staleness;

import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractGatewayRoleHandler;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.GlobalStalenessInfo;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class StalenessControllerTest {

  @Mock
  DbService service;
  @Mock
  DbRole role1;
  @Mock
  DbRole role2;
  @Mock
  DbRole gatewayRole;
  @Mock
  DbHost host1;
  @Mock
  DbHost host2;
  @Mock
  DbClientConfig existingServiceCC;
  @Mock
  DbClientConfig existingGatewayCC;
  @Mock
  DbClientConfig existingClusterCC;
  @Mock
  DbClientConfig newServiceCC;
  @Mock
  DbClientConfig newGatewayCC;
  @Mock
  ServiceHandlerRegistry shr;
  @Mock
  RoleHandler rh;
  @Mock
  AbstractGatewayRoleHandler gatewayRoleHandler;
  @Mock
  ClientConfigHandler cch;
  /**
   * The builder is the only output checked, so verifyZeroInteractions on it means no host was
   * reported as undeployed.
   */
  @Mock
  GlobalStalenessInfo.Builder stalenessInfoBuilder;

  @InjectMocks
  private StalenessController stalenessController;

  @Before
  @SuppressWarnings("unchecked")
  public void setupMocks() throws ConfigGenException {
    // role2 and gatewayRole both live on host2, so every expected report names host2 alone.
    when(role1.getHost()).thenReturn(host1);
    when(role2.getHost()).thenReturn(host2);
    when(host1.isCommissioned()).thenReturn(true);
    when(host2.isCommissioned()).thenReturn(true);
    when(gatewayRole.getHost()).thenReturn(host2);

    // The plain roles share rh while the gateway role gets its own handler mock; shr is also
    // passed straight into the method under test.
    when(shr.getRoleHandler(role1)).thenReturn(rh);
    when(shr.getRoleHandler(role2)).thenReturn(rh);
    when(shr.getRoleHandler(gatewayRole)).thenReturn(gatewayRoleHandler);

    // existingClusterCC has no service, so it models a config tied to no service.
    when(existingServiceCC.getService()).thenReturn(service);
    when(existingGatewayCC.getService()).thenReturn(service);
    // existingGatewayCC links the same service to gatewayRole, which is what makes it the deployed
    // form of the gateway's config.
    when(existingGatewayCC.getGateway()).thenReturn(gatewayRole);
    when(existingClusterCC.getService()).thenReturn(null);

    // These are the configs the controller builds fresh for comparison with what each host already
    // holds.
    when(cch.createClientConfig(service)).thenReturn(newServiceCC);
    when(cch.createClientConfig(gatewayRole)).thenReturn(newGatewayCC);
  }

  @Test
  public void testAddUndeployedClientConfigs() {
    // Start with the new & old client configs being identical, without undeployed host.
    when(host1.getEffectiveClientConfigs()).thenReturn(ImmutableSet.of(existingServiceCC));
    // Both hosts hold the service config and there is no gateway role yet, so nothing should count
    // as undeployed.
    when(host2.getEffectiveClientConfigs()).thenReturn(ImmutableSet.of(existingServiceCC));
    when(service.getRoles()).thenReturn(ImmutableSet.of(role1, role2));

    stalenessController
        .addUndeployedClientConfigs(shr, cch, service, stalenessInfoBuilder);
    verifyZeroInteractions(stalenessInfoBuilder);

    // Host2 does not have the client configs deployed
    when(host2.getEffectiveClientConfigs()).thenReturn(ImmutableSet.of());
    stalenessController
        .addUndeployedClientConfigs(shr, cch, service, stalenessInfoBuilder);
    // host2 now holds nothing, so exactly one report is expected: the service, only host2, and a
    // single undeployed diff entry.
    verify(stalenessInfoBuilder)
        .addClientConfigStalenessInfo(service, ImmutableSet.of(host2), ImmutableList
        .of(StalenessController.UNDEPLOYED_DIFF));

    // Host2 only has a client config without a service deployed
    reset(stalenessInfoBuilder);
    // A config whose service is null does not stand in for the service's own config, so host2 is
    // still reported.
    when(host2.getEffectiveClientConfigs()).thenReturn(ImmutableSet.of(existingClusterCC));

    stalenessController.addUndeployedClientConfigs(shr, cch, service, stalenessInfoBuilder);
    verify(stalenessInfoBuilder)
        .addClientConfigStalenessInfo(service, ImmutableSet.of(host2), ImmutableList
        .of(StalenessController.UNDEPLOYED_DIFF));

    // Test when host is decommissioned
    reset(stalenessInfoBuilder);
    // Although host2 still lacks the config, a decommissioned host is skipped and nothing is
    // reported.
    when(host2.isCommissioned()).thenReturn(false);
    stalenessController
        .addUndeployedClientConfigs(shr, cch, service, stalenessInfoBuilder);
    verifyZeroInteractions(stalenessInfoBuilder);

    // Test when host is commissioned again
    reset(stalenessInfoBuilder);
    // host2 is commissioned again and still holds only the service-less cluster config from the
    // earlier step.
    when(host2.isCommissioned()).thenReturn(true);

    // Undeployed gateway
    when(service.getRoles()).thenReturn(ImmutableSet.of(role1, role2, gatewayRole));
    // Adding the gateway role does not change the outcome while host2 holds only the cluster
    // config.
    stalenessController
        .addUndeployedClientConfigs(shr, cch, service, stalenessInfoBuilder);
    verify(stalenessInfoBuilder)
        .addClientConfigStalenessInfo(service, ImmutableSet.of(host2), ImmutableList
        .of(StalenessController.UNDEPLOYED_DIFF));

    reset(stalenessInfoBuilder);

    // Undeployed, with only role1 and the gateway role in the service.
    when(service.getRoles()).thenReturn(ImmutableSet.of(role1, gatewayRole));
    // Even with role2 gone, the gateway role alone keeps host2 among the hosts that must hold
    // configs.
    stalenessController
        .addUndeployedClientConfigs(shr, cch, service, stalenessInfoBuilder);
    verify(stalenessInfoBuilder)
        .addClientConfigStalenessInfo(service, ImmutableSet.of(host2), ImmutableList
        .of(StalenessController.UNDEPLOYED_DIFF));

    reset(stalenessInfoBuilder);

    // Undeployed
    when(host2.getEffectiveClientConfigs()).thenReturn(ImmutableSet.of(existingServiceCC));
    // host2 now has the plain service config but not the gateway one, and it is still reported, so
    // a gateway's host needs the gateway-specific config.
    when(service.getRoles()).thenReturn(ImmutableSet.of(role1, role2, gatewayRole));
    stalenessController
        .addUndeployedClientConfigs(shr, cch, service, stalenessInfoBuilder);
    verify(stalenessInfoBuilder)
        .addClientConfigStalenessInfo(service, ImmutableSet.of(host2), ImmutableList
        .of(StalenessController.UNDEPLOYED_DIFF));

    reset(stalenessInfoBuilder);

    // Deployed.
    when(host2.getEffectiveClientConfigs()).thenReturn(ImmutableSet.of(existingGatewayCC));
    when(service.getRoles()).thenReturn(ImmutableSet.of(role1, role2, gatewayRole));
    stalenessController
        .addUndeployedClientConfigs(shr, cch, service, stalenessInfoBuilder);
    // Holding the gateway config, whose service is the same service, satisfies both role2 and
    // gatewayRole on host2.
    verifyZeroInteractions(stalenessInfoBuilder);
  }

}
