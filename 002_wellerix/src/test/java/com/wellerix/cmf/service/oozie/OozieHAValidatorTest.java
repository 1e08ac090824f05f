/*
 * Exercises the Oozie high-availability validator against a service with two Oozie server roles
 * whose setup passes every check. Each test changes one or two settings through createConfig and
 * compares the messages that validate returns with messages built by I18n from the keys and
 * arguments the validator is expected to use. Single-failure tests use getOnlyElement, which fails
 * unless exactly one validation comes back.
 */
package com.wellerix.cmf.service.oozie;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class OozieHAValidatorTest extends MockBaseTest {

  private DbService oozie;
  private DbRole os1;
  private DbRole os2;

  private OozieHAValidator val = new OozieHAValidator();

  /**
   * Role type name shared by both server roles, taken from the handler's role enum.
   */
  private static final String OS = OozieServiceHandler.RoleNames.OOZIE_SERVER.name();

  @Before
  public void setupOozie() {
    // Both servers sit on the same host h1, and the baseline test still reports nothing, so
    // sharing a host does not by itself produce a validation.
    DbCluster cluster = createCluster(1L, "cluster", 5L);
    oozie = createService(1L, "oozie1", "OOZIE", cluster);
    DbHost h1 = createHost(1L, "h1", "h1", cluster);
    os1 = createRole(1L, OS, h1, oozie);
    // Display names are stubbed because the per-role messages below embed them, for example
    // os1_display.
    Mockito.when(os1.getDisplayName()).thenReturn("os1_display");
    os2 = createRole(2L, OS, h1, oozie);
    Mockito.when(os2.getDisplayName()).thenReturn("os2_display");
    DbService zk = createService(2L, "zk1", "ZOOKEEPER", cluster);

    // Service-level settings: a ZooKeeper service, a load balancer host, and distinct HTTP (9000)
    // and HTTPS (9043) ports, which the tests clear or change one at a time.
    createConfig(oozie, OozieParams.ZOOKEEPER, zk);
    createConfig(oozie, OozieParams.OOZIE_LOAD_BALANCER, "loadbalancer");
    createConfig(oozie, OozieParams.OOZIE_LOAD_BALANCER_HTTP_PORT, 9000L);
    createConfig(oozie, OozieParams.OOZIE_LOAD_BALANCER_HTTPS_PORT, 9043L);


    // Each server gets MySQL rather than Derby and the HA plugin list for the 5-to-5.3 range; both
    // must hold for the per-role checks to stay quiet.
    createConfig(os1, OozieParams.OOZIE_DATABASE_TYPE, DatabaseParamSpecs.DBType.MYSQL);
    createConfig(os1, OozieParams.OOZIE_PLUGINS, OozieParams.OOZIE5_TO_5_3_HA_PLUGINS);

    createConfig(os2, OozieParams.OOZIE_DATABASE_TYPE, DatabaseParamSpecs.DBType.MYSQL);
    createConfig(os2, OozieParams.OOZIE_PLUGINS, OozieParams.OOZIE5_TO_5_3_HA_PLUGINS);
  }

  @Test
  public void testAllOKCDH53() {
    // Baseline: with the setup untouched the validator returns an empty collection.
    Assert.assertTrue(val.validate(shr, ValidationContext.of(oozie)).isEmpty());
  }

  @Test
  public void testAllOKCDH54() {
    // For CDH 5.4 the expected plugin list is OOZIE_HA_PLUGINS instead, so both roles are switched
    // before the version is stubbed.
    createConfig(os1, OozieParams.OOZIE_PLUGINS, OozieParams.OOZIE_HA_PLUGINS);
    createConfig(os2, OozieParams.OOZIE_PLUGINS, OozieParams.OOZIE_HA_PLUGINS);

    Mockito.when(oozie.getServiceVersion()).thenReturn(CdhReleases.CDH5_4_0);
    Assert.assertTrue(val.validate(shr, ValidationContext.of(oozie)).isEmpty());

    // Reset the 5.4 plugins to the original values
    createConfig(os1, OozieParams.OOZIE_PLUGINS, OozieParams.OOZIE5_TO_5_3_HA_PLUGINS);
    createConfig(os2, OozieParams.OOZIE_PLUGINS, OozieParams.OOZIE5_TO_5_3_HA_PLUGINS);
    Mockito.when(oozie.getServiceVersion()).thenReturn(CdhReleases.CDH5_3_0);
  }

  @Test
  public void testWithoutZk() {
    // A null ZooKeeper reference alone yields the noZk message and nothing else.
    createConfig(oozie, OozieParams.ZOOKEEPER, null);
    Assert.assertEquals(I18n.t(MessageWithArgs.of("message.oozie.haValidator.noZk")),
        Iterables.getOnlyElement(val.validate(shr, ValidationContext.of(oozie))).getMessage());
  }

  @Test
  public void testWithoutLoadBalancer() {
    createConfig(oozie, OozieParams.OOZIE_LOAD_BALANCER, null);
    Assert.assertEquals(I18n.t(MessageWithArgs.of("message.oozie.haValidator.noLoadBalancer")),
        Iterables.getOnlyElement(val.validate(shr, ValidationContext.of(oozie))).getMessage());
    // An empty load balancer string is reported the same way as a missing one.
    createConfig(oozie, OozieParams.OOZIE_LOAD_BALANCER, "");
    Assert.assertEquals(I18n.t(MessageWithArgs.of("message.oozie.haValidator.noLoadBalancer")),
        Iterables.getOnlyElement(val.validate(shr, ValidationContext.of(oozie))).getMessage());
  }

  @Test
  public void testWithoutLBPort() {
    // Dropping the HTTP port gives a message carrying that parameter's display name.
    createConfig(oozie, OozieParams.OOZIE_LOAD_BALANCER_HTTP_PORT, null);
    Assert.assertEquals(
        I18n.t(MessageWithArgs.of("message.oozie.haValidator.loadBalancer.port", OozieParams.OOZIE_LOAD_BALANCER_HTTP_PORT.getDisplayName())),
        Iterables.getOnlyElement(val.validate(shr, ValidationContext.of(oozie))).getMessage());
  }

  @Test
  public void testWithoutLBSslPort() {
    // A missing HTTPS port is accepted while SSL is off; the sslPort message appears once
    // OOZIE_USE_SSL is set to true.
    createConfig(oozie, OozieParams.OOZIE_LOAD_BALANCER_HTTPS_PORT, null);
    Assert.assertTrue(val.validate(shr, ValidationContext.of(oozie)).isEmpty());

    createConfig(oozie, OozieParams.OOZIE_USE_SSL, true);
    Assert.assertEquals(
        I18n.t(MessageWithArgs.of("message.oozie.haValidator.loadBalancer.sslPort", OozieParams.OOZIE_LOAD_BALANCER_HTTPS_PORT.getDisplayName())),
        Iterables.getOnlyElement(val.validate(shr, ValidationContext.of(oozie))).getMessage());
  }

  @Test
  public void testLBWithSamePorts() {
    // With SSL on and both ports at 3344, the only complaint is the same-port message naming both
    // parameters.
    createConfig(oozie, OozieParams.OOZIE_LOAD_BALANCER_HTTP_PORT, 3344L);
    createConfig(oozie, OozieParams.OOZIE_LOAD_BALANCER_HTTPS_PORT, 3344L);
    createConfig(oozie, OozieParams.OOZIE_USE_SSL, true);
    Assert.assertEquals(
        I18n.t(MessageWithArgs.of("message.oozie.haValidator.loadBalancer.samePortNumber", OozieParams.OOZIE_LOAD_BALANCER_HTTP_PORT.getDisplayName(),
            OozieParams.OOZIE_LOAD_BALANCER_HTTPS_PORT.getDisplayName())),
        Iterables.getOnlyElement(val.validate(shr, ValidationContext.of(oozie))).getMessage());
  }

  @Test
  public void testWithoutNonDerby() {
    // Derby on both servers gives one derbyDb message per role, two in all. Messages are gathered
    // into sets so the order of the returned collection does not matter.
    createConfig(os1, OozieParams.OOZIE_DATABASE_TYPE, DatabaseParamSpecs.DBType.DERBY);
    createConfig(os2, OozieParams.OOZIE_DATABASE_TYPE, DatabaseParamSpecs.DBType.DERBY);

    Collection<Validation> errors = val.validate(shr, ValidationContext.of(oozie));
    Assert.assertEquals(2, errors.size());
    Set<String> eMsgs = Sets.newHashSet();
    eMsgs.add(I18n.t(MessageWithArgs.of("message.oozie.haValidator.derbyDb", "os1_display")));
    eMsgs.add(I18n.t(MessageWithArgs.of("message.oozie.haValidator.derbyDb", "os2_display")));

    Set<String> actualMsgs = Sets.newHashSet();
    for (Validation e : errors) {
      actualMsgs.add(e.getMessage());
    }

    Assert.assertEquals(eMsgs, actualMsgs);
  }

  @Test
  public void testWithoutPluginsCDH53() {
    testWithoutPlugins(CdhReleases.CDH5_3_0, OozieParams.OOZIE5_TO_5_3_HA_PLUGINS);
  }

  @Test
  public void testWithoutPluginsCDH54() {
    testWithoutPlugins(CdhReleases.CDH5_4_0, OozieParams.OOZIE_HA_PLUGINS);
  }

  /**
   * Sets an unrelated plugin list (foo, bar) on both roles and stubs the given version, then
   * expects one missingPlugins message per role listing that version's required plugins joined
   * with commas. For example, CDH5_3_0 expects OOZIE5_TO_5_3_HA_PLUGINS.
   */
  private void testWithoutPlugins(Release cdhRelease, List<String> pluginListHa) {
    createConfig(os1, OozieParams.OOZIE_PLUGINS, ImmutableList.of("foo", "bar"));
    createConfig(os2, OozieParams.OOZIE_PLUGINS, ImmutableList.of("foo", "bar"));
    Mockito.when(oozie.getServiceVersion()).thenReturn(cdhRelease);

    Collection<Validation> errors = val.validate(shr, ValidationContext.of(oozie));
    Assert.assertEquals(2, errors.size());
    Set<String> eMsgs = Sets.newHashSet();
    eMsgs.add(I18n.t(MessageWithArgs.of("message.oozie.haValidator.missingPlugins",
        "os1_display", Joiner.on(',').join(pluginListHa))));
    eMsgs.add(I18n.t(MessageWithArgs.of("message.oozie.haValidator.missingPlugins",
        "os2_display", Joiner.on(',').join(pluginListHa))));

    Set<String> actualMsgs = Sets.newHashSet();
    for (Validation e : errors) {
      actualMsgs.add(e.getMessage());
    }

    Assert.assertEquals(eMsgs, actualMsgs);
  }

}
