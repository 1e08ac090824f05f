/*
 * Checks that ProvidesFactory turns the provides entries of a mocked service descriptor into
 * connector factories of the expected type. For DFS, it also checks that the entries become
 * service params, commands, a client config handler and role handlers. Each test stubs one entry
 * on the descriptor, through either the connector list getter or an older single-valued getter,
 * and then queries the factory built in setup. Factory types are read through a shared helper that
 * checks only the first factory returned. Guava's Iterables.find acts as an assertion, because it
 * throws NoSuchElementException when nothing matches.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceConnector;
import com.wellerix.cmf.service.ServiceConnectorType;
import com.wellerix.cmf.service.atlas.AtlasConnector;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.GatewayRoleHandler;
import com.wellerix.cmf.service.hdfs.HdfsClientConfigHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.kms.KmsConnector;
import com.wellerix.cmf.service.ranger.RangerConnector;
import com.wellerix.csd.StringInterpolator;
import com.wellerix.csd.descriptors.ProvidesAtlas;
import com.wellerix.csd.descriptors.ProvidesDfs;
import com.wellerix.csd.descriptors.ProvidesKms;
import com.wellerix.csd.descriptors.ProvidesRanger;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.components.ParameterFactory;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ProvidesFactoryTest extends MockBaseTest {


  @Mock
  private ParameterFactory parameterFactory;
  @Mock
  private ConfigGeneratorFactory genFactory;
  @Mock
  private DynamicServiceHandler dsh;
  @Mock
  private ServiceDescriptor sdl;

  private ProvidesFactory providesFactory;

  @Before
  public void setupFactories() {

    // A fresh factory is built before any descriptor stubbing. It uses the inherited service data
    // provider, a real interpolator and the two mocked component factories. Each test stubs the
    // descriptor afterwards and only then calls the factory's getters.
    providesFactory = new ProvidesFactory(sdp, new StringInterpolator(),
        parameterFactory, genFactory);
    Assert.assertNotNull(providesFactory);
  }

  @Test
  public void testAllDefinitionsAbsent() {
    // Nothing is stubbed on the descriptor, so Mockito's default answers give it no provides
    // entries, and the factory is expected to return an empty iterable.
    Iterable<? extends ServiceConnector.Factory<? extends ServiceConnector>> factories = providesFactory.getConnectorFactories
        (sdl, dsh);
    Assert.assertFalse(factories.iterator().hasNext());
  }

  private void verifyFactoryType(ServiceConnectorType expectedType) {
    Iterable<? extends ServiceConnector.Factory<?
        extends ServiceConnector>> factories = providesFactory.getConnectorFactories(sdl, dsh);
    // Only the first factory is examined, so each test stubs a single entry. If the result were
    // empty, next() would throw NoSuchElementException here.
    ServiceConnector.Factory<? extends ServiceConnector> f = factories.iterator().next();
    Assert.assertEquals(expectedType, f.getType());
  }

  @Test
  public void testProvidesDfsNewInterface() {
    // The same DFS checks run through both ways a descriptor can declare DFS: the connector list
    // here, and the single getter in the next test.
    Mockito.when(sdl.getProvidesConnectors()).thenReturn(ImmutableList.of(Mockito.mock(ProvidesDfs.class)));
    internalTestProvidesDfs();
  }

  @Test
  public void testProvidesDfsDeprecated() {
    Mockito.when(sdl.getProvidesDfs()).thenReturn(Mockito.mock(ProvidesDfs.class));
    internalTestProvidesDfs();
  }

  private void internalTestProvidesDfs() {
    verifyFactoryType(DfsConnector.TYPE);
    Iterable<? extends ParamSpec<?>> params = providesFactory.getServiceParams(sdl);
    // find throws when no param matches, so the test fails unless the replication factor param is
    // present; the match it returns is discarded.
    Iterables.find(params, param -> {
      return param.getTemplateName().equals(HdfsParams.HDFS_REPLICATION_FACTOR.getTemplateName());
    });
    Iterable<? extends
        ServiceCommandHandler<?>> commands = providesFactory.getServiceCommands(sdl, dsh);
    // The command is looked up by its exact name string, so renaming that command breaks this
    // check.
    Iterables.find(commands, cmd -> {
      return cmd.getName().equals("HdfsReplicationCommand");
    });
    // This gateway handler stub must be in place before the two calls below, because without it
    // the dynamic handler mock would return null for the gateway role.
    Mockito.when(dsh.getRoleHandler(HdfsServiceHandler.RoleNames.GATEWAY.toString())).thenReturn(Mockito.mock(GatewayRoleHandler.class));
    Assert.assertTrue(providesFactory.getClientConfigHandler(sdl, dsh) instanceof HdfsClientConfigHandler);
    // The explicit RoleHandler parameter type lets the lambda be used as a Guava Predicate; the
    // check passes only if some returned handler is the DFS gateway variant.
    Iterables.find(providesFactory.getRoleHandlers(sdl, dsh), (RoleHandler rh) -> {
      return (rh instanceof ProvidesDfsGatewayRoleHandler);
    });
  }

  @Test
  public void testProvidesKms() {
    ProvidesKms providesKms = Mockito.mock(ProvidesKms.class);
    Mockito.when(sdl.getProvidesConnectors()).thenReturn(ImmutableList.of(providesKms));
    // A load balancer URL is stubbed only for KMS, and it appears in both the list-based and
    // single-getter KMS tests.
    Mockito.when(providesKms.getLoadBalancerUrl()).thenReturn("loadbal-kms-1.test:8877");
    verifyFactoryType(KmsConnector.CONNECTOR_TYPE);
  }

  @Test
  public void testDeprecatedProvidesKms() {
    ProvidesKms providesKms = Mockito.mock(ProvidesKms.class);
    Mockito.when(sdl.getProvidesKms()).thenReturn(providesKms);
    Mockito.when(providesKms.getLoadBalancerUrl()).thenReturn("loadbal-kms-1.test:8877");
    verifyFactoryType(KmsConnector.CONNECTOR_TYPE);
  }

  @Test
  public void testProvidesRanger() {
    Mockito.when(sdl.getProvidesConnectors()).thenReturn(ImmutableList.of(Mockito.mock(ProvidesRanger.class)));
    verifyFactoryType(RangerConnector.TYPE);
  }

  @Test
  public void testProvidesAtlas() {
    Mockito.when(sdl.getProvidesConnectors()).thenReturn(ImmutableList.of(Mockito.mock(ProvidesAtlas.class)));
    verifyFactoryType(AtlasConnector.TYPE);
  }

}
