/*
 * Tests SnmpParamValidator against a management service whose only role is an alert publisher,
 * created through CLI commands before each test and wiped from the database after it. Each test
 * adds SNMP settings to that role through the same CLI, then validateState runs the validator
 * inside a read-only transaction and compares the state of its single result with the expected
 * one. A complete set of settings for each security mode should give CHECK; leaving out any one
 * required setting should give ERROR, and no SNMP settings at all should give no result.
 */
package com.wellerix.cmf.service.mgmt;

import static com.wellerix.cmf.service.TestUtils.interpretCli;
import static com.google.common.collect.Lists.newArrayList;
import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.google.common.collect.Iterables;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SnmpParamValidatorTest extends AbstractServiceTest {
  /**
   * Clearing the database after each test means the next setup starts with no existing service,
   * host or role.
   */
  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Before
  public void setupServices() {
    // ap1 is the only role of mgmt1, which lets validateState take the first role of the service
    // as the alert publisher.
    interpretCli(sdp, newArrayList(
        "createservice mgmt1 MGMT",
        "createhost host1 host1 127.0.0.1 /default",
        "createrole ap1 mgmt1 host1 ALERTPUBLISHER"
      ));
  }

  /**
   * Validates an SNMP configuration.
   *
   * @param state the expected validation state
   */
  private void validateState(Validation.ValidationState state) {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // The finally block closes the manager even when the assertion fails, so one failing test
      // does not leave a transaction open.
      cmfEM.beginForRollbackAndReadonly();
      DbService mgmtService = cmfEM.findServiceByName("mgmt1");
      DbRole alertpublisher = Iterables.getFirst(mgmtService.getRoles(), null);

      Validator val = new SnmpParamValidator();
      ValidationContext context = ValidationContext.of(alertpublisher);
      // getOnlyElement with a default yields null when the validator returns nothing and throws
      // IllegalArgumentException when it returns more than one result, so every case must produce
      // at most one validation.
      Validation v = Iterables.getOnlyElement(val.validate(shr, context), null);
      // A null expected state means the test expects no validation at all.
      assertEquals(state, v == null ? null : v.getState());
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testSnmpNotEnabledSuccess() {
    // With no SNMP settings the validator is expected to return nothing.
    validateState(null);
  }

  @Test
  public void testSnmpCommunityStringSuccess() {
    // A server hostname with a community string, and no security level, is expected to pass.
    interpretCli(sdp, newArrayList(
        "createconfig alert_snmp_server_hostname localhost mgmt1 ap1",
        "createconfig alert_snmp_community public mgmt1 ap1"
    ));
    validateState(Validation.ValidationState.CHECK);
  }

  @Test
  public void testSnmpCommunityStringFailure() {
    // A hostname with neither a community string nor a security level is expected to fail.
    interpretCli(sdp, newArrayList(
        "createconfig alert_snmp_server_hostname localhost mgmt1 ap1"
    ));
    validateState(Validation.ValidationState.ERROR);
  }

  @Test
  public void testSnmpNoAuthSuccess() {
    // noAuthNoPriv is given both a username and an engine id.
    interpretCli(sdp, newArrayList(
        "createconfig alert_snmp_server_hostname localhost mgmt1 ap1",
        "createconfig alert_snmp_security_level noAuthNoPriv mgmt1 ap1",
        "createconfig alert_snmp_username user mgmt1 ap1",
        "createconfig alert_snmp_security_engineid 8000ad42c mgmt1 ap1"
    ));
    validateState(Validation.ValidationState.CHECK);
  }

  @Test
  public void testSnmpEngineIdNoAuthFailure() {
    // Same as the noAuthNoPriv success case except that the engine id is left out.
    interpretCli(sdp, newArrayList(
        "createconfig alert_snmp_server_hostname localhost mgmt1 ap1",
        "createconfig alert_snmp_username user mgmt1 ap1",
        "createconfig alert_snmp_security_level noAuthNoPriv mgmt1 ap1"
    ));
    validateState(Validation.ValidationState.ERROR);
  }

  @Test
  public void testSnmpUserNoAuthFailure() {
    // Same as the noAuthNoPriv success case except that the username is left out.
    interpretCli(sdp, newArrayList(
        "createconfig alert_snmp_server_hostname localhost mgmt1 ap1",
        "createconfig alert_snmp_security_level noAuthNoPriv mgmt1 ap1",
        "createconfig alert_snmp_security_engineid 8000ad42c mgmt1 ap1"
    ));
    validateState(Validation.ValidationState.ERROR);
  }

  @Test
  public void testSnmpAuthNoPrivSuccess() {
    // authNoPriv also needs an auth password on top of the username and engine id.
    interpretCli(sdp, newArrayList(
        "createconfig alert_snmp_server_hostname localhost mgmt1 ap1",
        "createconfig alert_snmp_security_level authNoPriv mgmt1 ap1",
        "createconfig alert_snmp_username user mgmt1 ap1",
        "createconfig alert_snmp_auth_password pass mgmt1 ap1",
        "createconfig alert_snmp_security_engineid 8000ad42c mgmt1 ap1"
    ));
    validateState(Validation.ValidationState.CHECK);
  }

  @Test
  public void testSnmpEngineIdAuthNoPrivFailure() {
    // The engine id is missing.
    interpretCli(sdp, newArrayList(
        "createconfig alert_snmp_server_hostname localhost mgmt1 ap1",
        "createconfig alert_snmp_security_level authNoPriv mgmt1 ap1",
        "createconfig alert_snmp_username user mgmt1 ap1",
        "createconfig alert_snmp_auth_password pass mgmt1 ap1"
    ));
    validateState(Validation.ValidationState.ERROR);
  }

  @Test
  public void testSnmpUserAuthNoPrivFailure() {
    // The username is missing.
    interpretCli(sdp, newArrayList(
        "createconfig alert_snmp_server_hostname localhost mgmt1 ap1",
        "createconfig alert_snmp_security_level authNoPriv mgmt1 ap1",
        "createconfig alert_snmp_auth_password pass mgmt1 ap1",
        "createconfig alert_snmp_security_engineid 8000ad42c mgmt1 ap1"
    ));
    validateState(Validation.ValidationState.ERROR);
  }

  @Test
  public void testSnmpPasswordAuthNoPrivFailure() {
    // The auth password is missing.
    interpretCli(sdp, newArrayList(
        "createconfig alert_snmp_server_hostname localhost mgmt1 ap1",
        "createconfig alert_snmp_security_level authNoPriv mgmt1 ap1",
        "createconfig alert_snmp_username user mgmt1 ap1",
        "createconfig alert_snmp_security_engineid 8000ad42c mgmt1 ap1"
    ));
    validateState(Validation.ValidationState.ERROR);
  }
}
