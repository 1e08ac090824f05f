/*
 * Calls YarnContainerUsageJobUserValidator directly on a mock YARN service with one NodeManager.
 * It checks how many validation results come back for an ordinary user, a null user and a user
 * taken from the NodeManager banned-users default list.
 */
package com.wellerix.cmf.service.yarn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class YarnContainerUsageJobUserValidatorTest extends MockBaseTest {
  private static final Set<MessageWithArgs> EMPTY_SET = ImmutableSet.of();
  private YarnContainerUsageJobUserValidator validator;
  private ValidationContext context;
  private MockTestCluster cluster;

  /**
   * Runs before every test, giving each one a new validator and a fresh one-host cluster whose
   * yarn1 service forms the validation context.
   */
  @Before
  public void setupInit() {
    validator = new YarnContainerUsageJobUserValidator();
    mockCluster(1);
    context = ValidationContext.of(cluster.getService("yarn1"));
  }

  @Test
  public void testOkUserNoBannedUsers() throws ParamParseException {
    Collection<Validation> result =
        validator.performValidation(null, context, null, null, "foo");
    assertEquals("User not in Banned List", 0, result.size());
  }

  @Test
  public void testNullUser() throws ParamParseException {
    // A null user yields no results rather than an error.
    Collection<Validation> result =
        validator.performValidation(null, context, null, null, null);
    assertEquals("User is null", 0, result.size());
  }

  @Test
  public void testBannedUser() throws ParamParseException {
    // The first entry of the banned-users default is used, so the check relies on defaults alone
    // with no config set. Exactly one ERROR result is expected, and its message must contain the
    // name.
    String userName =
        YarnParams.NM_BANNED_USERS.getDefaultValueNoVersion().get(0);
    Collection<Validation> result =
        validator.performValidation(null, context, null, null, userName);
    assertEquals("User in Banned List", 1, result.size());
    assertEquals(Validation.ValidationState.ERROR, Iterables.getOnlyElement(result).getState());
    assertTrue(Iterables.getOnlyElement(result).getMessage().contains(userName));
  }

  private void mockCluster(int numHosts) {
    cluster = MockTestCluster.builder(this)
      .hostCount(numHosts)
      .cdhVersion(MockTestCluster.DEFAULT_CDH_VERSION)
      .services("YARN")
      .roles("yarn1", "host1", MockTestCluster.NM_RT)
      .build();
  }
}
