/*
 * Checks AgentSystemUserGroupValidator against mocked host data: setup chains the context to a
 * host, its heartbeat and that heartbeat's status, and each test reshapes that chain before
 * calling validate. The tests cover a root user and group, missing reported names, a missing
 * status, a missing heartbeat and every config scope other than HOST, and each expects no
 * validations. assertValidation describes the single WARNING expected for a mismatch, with the
 * message built from the expected names followed by those the status reports.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Iterables;

import java.util.EnumSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Unit tests for {@link AgentSystemUserGroupValidator}.
 */

@RunWith(MockitoJUnitRunner.class)
public class AgentSystemUserGroupValidatorTest {

  private static final String ROOT = "root";

  // Mocks
  @Mock private DbHost host;
  @Mock private ValidationContext context;
  @Mock private ServiceHandlerRegistry shr;
  @Mock private DbHostHeartbeat hostHeartbeat;
  @Mock private HostStatus hostStatus;
  @Mock private ScmParamTrackerStore scmParamTrackerStore;

  // Subject
  private AgentSystemUserGroupValidator validator;

  @Before
  public void setup() {
    // The tracker store is an unstubbed mock, so any of its methods the validator calls return
    // Mockito defaults.
    validator = new AgentSystemUserGroupValidator(scmParamTrackerStore);
    // HOST is the default scope; testNonHostLevels overrides it on each loop pass.
    when(context.getLevel()).thenReturn(ConfigScope.HOST);
    when(host.getHeartbeat()).thenReturn(hostHeartbeat);
    when(hostHeartbeat.getHostStatus()).thenReturn(hostStatus);
    when(context.getHost()).thenReturn(host);
  }

  @Test
  public void testNormalModeOK() {
    when(hostStatus.getAgentSystemUser()).thenReturn(ROOT);
    when(hostStatus.getAgentSystemGroup()).thenReturn(ROOT);
    assertTrue(validator.validate(shr, context).isEmpty());
  }

  @Test
  public void testMissingHeartbeatInfo() {
    // Nothing stubs the status names here, so the first call sees a null user and group; each
    // later stub cuts the chain one link earlier, first the status and then the heartbeat itself.
    assertTrue(validator.validate(shr, context).isEmpty());
    when(hostHeartbeat.getHostStatus()).thenReturn(null);
    assertTrue(validator.validate(shr, context).isEmpty());
    when(host.getHeartbeat()).thenReturn(null);
    assertTrue(validator.validate(shr, context).isEmpty());
  }

  @Test
  public void testNonHostLevels() {
    // The complement of HOST covers every other ConfigScope constant, so a newly added scope is
    // included without changing the test.
    for (ConfigScope level : EnumSet.complementOf(EnumSet.of(ConfigScope.HOST))) {
      when(context.getLevel()).thenReturn(level);
      assertTrue(validator.validate(shr, context).isEmpty());
    }
  }

  private void assertValidation(String expectedUser, String expectedGroup) {
    // getOnlyElement fails if the validator returns zero validations or more than one.
    Validation v = Iterables.getOnlyElement(validator.validate(shr, context));
    assertEquals(context, v.getContext());
    assertEquals(ValidationState.WARNING, v.getState());
    // The message arguments keep this order: expected user, expected group, then the user and
    // group read back from the stubbed status.
    assertEquals(
        MessageWithArgs.of(
            "message.validator.agentSystemUserValidator.mismatched",
            expectedUser,
            expectedGroup,
            hostStatus.getAgentSystemUser(),
            hostStatus.getAgentSystemGroup()),
        v.getMessageWithArgs());
  }
}
