/*
 * Tests validators that report whether a service dependency is configured. RMHAValidator runs on a
 * YARN service with two RESOURCEMANAGER roles, once with a ZooKeeper service set in its config and
 * once without. In each case the single resulting message is compared with the found or missing
 * message built by the validator itself. A second test builds a ServiceTypeParamSpec with zero,
 * one or two service types and checks how those types are listed in the missing-dependency
 * message.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.service.yarn.RMHAValidator;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ConditionalServiceDependencyValidatorTest
  extends MockBaseTest {

  private DbCluster cluster;
  private DbService yarn;
  private RMHAValidator val = new RMHAValidator();

  private static final String YARN_TYPE = "YARN";
  private static final String ZK_TYPE = "ZOOKEEPER";
  private static final String RM = YarnServiceHandler.RoleNames.RESOURCEMANAGER.name();

  @Before
  public void setupRMHA() {
    cluster = createCluster(1L, "cluster", 5L);

    yarn = createService(1L, "yarn1", YARN_TYPE, cluster);

    DbHost h1 = createHost(1L, "h1", "h1", cluster);

    // Both RMHA tests rely on these two RESOURCEMANAGER roles. Their expected messages come from
    // the validator's own make methods, so only which branch is taken is checked, not the wording.
    createRole(1L, RM, h1, yarn);
    createRole(2L, RM, h1, yarn);
  }

  @Test
  public void testRMHAWithZk() {
    DbService zk = createService(2L, "zk1", ZK_TYPE, cluster);
    // Pointing YarnParams.ZOOKEEPER at the ZooKeeper service is what should select the
    // dependency-found message.
    createConfig(yarn, YarnParams.ZOOKEEPER, zk);

    Assert.assertEquals(
        val.makeDependencyFoundMessage(
            shr,
            cluster.getCdhVersion(),
            ConnectorContext.of(cluster)),
        Iterables.getOnlyElement(val
            .validate(shr, ValidationContext.of(yarn)))
            .getMessageWithArgs());
  }

  @Test
  public void testRMHAWithoutZk() {
    // With no ZOOKEEPER config set, the same validation must produce the dependency-missing
    // message instead.
    Assert.assertEquals(
        val.makeDependencyMissingMessage(
            shr,
            cluster.getCdhVersion(),
            ConnectorContext.of(cluster)),
        Iterables.getOnlyElement(val
            .validate(shr, ValidationContext.of(yarn)))
            .getMessageWithArgs());
  }

  @Test
  public void testFormatServiceTypes() {
    // Covers zero, one and two service types; with none, the expected formatted list is the empty
    // string.
    verifyFormattedServiceTypes(null, null);
    verifyFormattedServiceTypes(YARN_TYPE, null);
    verifyFormattedServiceTypes(ZK_TYPE, YARN_TYPE);
  }

  private void verifyFormattedServiceTypes(String serviceType1, String serviceType2) {
    // Setup
    ServiceTypeParamSpec.Builder builder = ServiceTypeParamSpec.builder()
        .i18nKeyPrefix("config.foo")
        .templateName("foo_service");
    Set<String> expectedFormattedTypes = Sets.newHashSet();
    if (serviceType1 != null) {
      builder.addServiceType(serviceType1);
      String humanized1 = Humanize.humanizeServiceType(serviceType1);
      if (serviceType2 != null) {
        builder.addServiceType(serviceType2);
        String humanized2 = Humanize.humanizeServiceType(serviceType2);
        // Both join orders are accepted because the test does not fix how the two types are
        // ordered; for ZOOKEEPER and YARN, either humanized name may come first.
        expectedFormattedTypes.add(humanized1  + ", " + humanized2);
        expectedFormattedTypes.add(humanized2  + ", " + humanized1);
      } else {
        expectedFormattedTypes.add(humanized1);
      }
    } else {
      expectedFormattedTypes.add("");
    }
    ServiceTypeParamSpec ps = builder.build();
    // Test
    Set<MessageWithArgs> expectedMsgs = Sets.newHashSet();
    for (String formattedTypes : expectedFormattedTypes) {
      expectedMsgs.add(MessageWithArgs.of(
          "message.conditionalServiceDependencyValidator.missingDependency",
          "foo",
          formattedTypes));
    }
    // The anonymous subclass makes the dependency always required and turns off the param
    // ownership check. Validating the YARN context is then expected to yield exactly one
    // missing-dependency message.
    ConditionalServiceDependencyValidator validator =
      new ConditionalServiceDependencyValidator(ps, "foo", "notificationProducerId") {
        @Override
        protected boolean isDependencyRequired(
            ServiceHandlerRegistry shr, ServiceHandler sh, DbService service) {
          return true;
        }
        @Override
        protected boolean ensureParamOwnership() {
          return false;
        }
      };
    MessageWithArgs actualMsg = Iterables.getOnlyElement(validator
        .validate(shr, ValidationContext.of(yarn))).getMessageWithArgs();
    // Passes if the actual message equals any one of the accepted orderings.
    Assert.assertTrue(expectedMsgs.contains(actualMsg));
  }
}
