/*
 * Checks that each publish method of the audit event publisher builds an event carrying the values
 * it was given. Every test calls one method on a single shared publisher, then reads back the
 * newest event from the shared mock API and compares its attributes through EventUtil getters.
 * Both objects are static and each check reads only the last event, so a check must read right
 * after its own publish call, with nothing published in between. The command tests repeat one
 * pattern over statuses, result text and the alert flag. One test checks that every audit code set
 * has a message-code mapping, and the last hands both classes to an inherited check.
 */
package com.wellerix.server.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.event.CommandStatus;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventSchema;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.enterprise.SupportedLocale;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class AuditEventPublisherTest extends EventPublisherTestBase {

  private static final String CLUSTER = "cluster";

  /**
   * Same value as COMMAND_ID, so the cluster and command ID assertions both expect the string "1".
   */
  private static final Long CLUSTER_ID = 1L;

  private static final String HOSTNAME = "My Host";

  private static final String HOST_IDENTIFIER = "host0001";

  private static final String USERNAME = "user";

  private static final String TEMPLATE = "template";

  private static final String SERVICENAME = "servicename";

  private static final String SERVICETYPE = "servicetype";

  private static final String ROLENAME = "rolename";

  private static final String ROLETYPE = "roletype";

  private static final String COMMAND = "command";

  private static final Long COMMAND_ID = 1L;

  /**
   * The null second element is deliberate: the command checks expect it back as the string "null".
   * Arrays.asList accepts a null element, which ImmutableList.of would reject.
   */
  private static final List<String> ARGS = Arrays.asList(new String[] { "arg1", null });

  private static final String CMD_RESULT = "command result";

  private static final String GROUPNAME = "groupname";

  private static final String EXTERNAL_ACCOUNT_NAME = "extAcct1";

  private static final String EXTERNAL_ACCOUNT_TYPE = "extAcctType";

  private static final Long REVISION = 1L;

  /**
   * Shared by every test in the class; getLastEvent returns only the newest event, so each check
   * must read it before anything else is published.
   */
  private static final MockAPI API = new MockAPI();

  /**
   * Built once with the mock API and the English locale; every test publishes through this one
   * instance.
   */
  private static final AuditEventPublisher PUBLISHER = new AuditEventPublisher(API,
      SupportedLocale.ENGLISH);

  @Test
  public void testPublishServiceCommandEvent() {
    // Runs every status with no result and no alert, so severity must be informational each time;
    // the two calls after add a failure that carries result text, and an alert, which must make
    // severity critical.
    for (CommandStatus status : CommandStatus.values()) {
      validatePublishServiceCommandEvent(null, status, false);
    }
    validatePublishServiceCommandEvent(CMD_RESULT, CommandStatus.FAILED, false);
    validatePublishServiceCommandEvent(null, CommandStatus.SUCCEEDED, true);
  }

  /**
   * Validates the generated service command event against the passed-in parameters.
   */
  private void validatePublishServiceCommandEvent(String result, CommandStatus status,
      boolean alert) {
    // The event code passed in should come back as the event's first code, whatever the command
    // status.
    PUBLISHER.publishServiceCommandEvent(USERNAME, SERVICENAME, SERVICETYPE, COMMAND,
        COMMAND_ID, ARGS, result, status, alert, EventCode.EV_SERVICE_STOPPED);
    Event e = API.getLastEvent();
    assertEquals(USERNAME, EventUtil.getUser(e));
    assertEquals(SERVICENAME, EventUtil.getService(e));
    assertEquals(SERVICETYPE, EventUtil.getServiceType(e));
    assertEquals(COMMAND, EventUtil.getCommand(e));
    // The command ID is stored as a string attribute, so 1L must read back as "1".
    assertEquals(Long.toString(COMMAND_ID.longValue()), EventUtil.getCommandId(e));
    assertEquals(EventCode.EV_SERVICE_STOPPED, EventUtil.getFirstCode(e));
    // Most calls pass a null result, so this also checks that a missing result reads back as null.
    assertEquals(result, EventUtil.getCommandResult(e));
    assertEquals(status.toString(), EventUtil.getCommandStatus(e));
    assertEquals(Boolean.valueOf(alert), Boolean.valueOf(EventUtil.isAlert(e)));
    // Severity follows the alert flag alone: true gives CRITICAL, false gives INFORMATIONAL, so a
    // FAILED status without an alert is still informational.
    assertEquals((alert) ? EventSeverity.CRITICAL : EventSeverity.INFORMATIONAL,
        EventUtil.getSeverity(e));

    // Make sure that the command args list just contains serializable elements
    List<String> eventArgs = e.getAttributes().get(
        EventAttribute.COMMAND_ARGS.toString());
    // The published list keeps one entry per argument, including the null one, so ["arg1", null]
    // must come out as two entries.
    assertEquals(2, eventArgs.size());
    assertEquals(ARGS.get(0), eventArgs.get(0));
    // The null argument is turned into its string form, so the stored list holds only strings.
    assertEquals("null", eventArgs.get(1));
  }

  @Test
  public void testPublishRoleCommandEvent() {
    // Same status, result and alert sweep as the service command test, applied to role commands.
    for (CommandStatus status : CommandStatus.values()) {
      validatePublishRoleCommandEvent(null, status, false);
    }
    validatePublishRoleCommandEvent(CMD_RESULT, CommandStatus.FAILED, false);
    validatePublishRoleCommandEvent(null, CommandStatus.SUCCEEDED, true);
  }

  /**
   * Validates the generated role command event against the passed-in parameters.
   */
  private void validatePublishRoleCommandEvent(String result, CommandStatus status,
      boolean alert) {
    // A role command event also carries its service and its host, so all three levels are passed
    // and checked.
    PUBLISHER.publishRoleCommandEvent(USERNAME, ROLENAME, ROLETYPE, SERVICENAME,
        SERVICETYPE, HOSTNAME, HOST_IDENTIFIER, COMMAND, COMMAND_ID, ARGS, result, status,
        alert, EventCode.EV_ROLE_STOPPED);
    Event e = API.getLastEvent();
    assertEquals(USERNAME, EventUtil.getUser(e));
    assertEquals(ROLENAME, EventUtil.getRole(e));
    assertEquals(ROLETYPE, EventUtil.getRoleType(e));
    // The host name and identifier are read as the first host entry of the event.
    assertEquals(HOSTNAME, EventUtil.getFirstHost(e));
    assertEquals(HOST_IDENTIFIER, EventUtil.getFirstHostId(e));
    assertEquals(SERVICENAME, EventUtil.getService(e));
    assertEquals(SERVICETYPE, EventUtil.getServiceType(e));
    assertEquals(COMMAND, EventUtil.getCommand(e));
    assertEquals(Long.toString(COMMAND_ID.longValue()), EventUtil.getCommandId(e));
    assertEquals(EventCode.EV_ROLE_STOPPED, EventUtil.getFirstCode(e));
    assertEquals(result, EventUtil.getCommandResult(e));
    assertEquals(status.toString(), EventUtil.getCommandStatus(e));
    assertEquals(Boolean.valueOf(alert), Boolean.valueOf(EventUtil.isAlert(e)));
    assertEquals((alert) ? EventSeverity.CRITICAL : EventSeverity.INFORMATIONAL,
        EventUtil.getSeverity(e));

    // Make sure that the command args list just contains serializable elements
    List<String> eventArgs = e.getAttributes().get(
        EventAttribute.COMMAND_ARGS.toString());
    assertEquals(2, eventArgs.size());
    assertEquals(ARGS.get(0), eventArgs.get(0));
    assertEquals("null", eventArgs.get(1));
  }

  @Test
  public void testPublishHostCommandEvent() {
    // Same sweep again for host commands, which carry no service or role fields.
    for (CommandStatus status : CommandStatus.values()) {
      validatePublishHostCommandEvent(null, status, false);
    }
    validatePublishHostCommandEvent(CMD_RESULT, CommandStatus.FAILED, false);
    validatePublishHostCommandEvent(null, CommandStatus.SUCCEEDED, true);
  }

  /**
   * Validates the generated host command event against the passed-in parameters.
   */
  private void validatePublishHostCommandEvent(String result, CommandStatus status,
      boolean alert) {
    // Only the user, host identity, command fields and event code are supplied; no service or role
    // values are passed.
    PUBLISHER.publishHostCommandEvent(USERNAME, HOSTNAME, HOST_IDENTIFIER, COMMAND,
        COMMAND_ID, ARGS, result, status, alert, EventCode.EV_HOST_INSPECTOR_RUN);
    Event e = API.getLastEvent();
    assertEquals(USERNAME, EventUtil.getUser(e));
    assertEquals(HOSTNAME, EventUtil.getFirstHost(e));
    assertEquals(HOST_IDENTIFIER, EventUtil.getFirstHostId(e));
    assertEquals(COMMAND, EventUtil.getCommand(e));
    assertEquals(Long.toString(COMMAND_ID.longValue()), EventUtil.getCommandId(e));
    assertEquals(EventCode.EV_HOST_INSPECTOR_RUN, EventUtil.getFirstCode(e));
    assertEquals(result, EventUtil.getCommandResult(e));
    assertEquals(status.toString(), EventUtil.getCommandStatus(e));
    assertEquals(Boolean.valueOf(alert), Boolean.valueOf(EventUtil.isAlert(e)));
    assertEquals((alert) ? EventSeverity.CRITICAL : EventSeverity.INFORMATIONAL,
        EventUtil.getSeverity(e));

    // Make sure that the command args list just contains serializable elements
    List<String> eventArgs = e.getAttributes().get(
        EventAttribute.COMMAND_ARGS.toString());
    assertEquals(2, eventArgs.size());
    assertEquals(ARGS.get(0), eventArgs.get(0));
    assertEquals("null", eventArgs.get(1));
  }

  @Test
  public void testPublishAuditRoleEvent() {
    // A plain audit role event carries the role's service and host but no command, status or alert
    // fields.
    PUBLISHER.publishAuditRoleEvent(USERNAME, ROLENAME, ROLETYPE, SERVICENAME,
        SERVICETYPE, HOSTNAME, HOST_IDENTIFIER, EventCode.EV_ROLE_CREATED);
    Event e = API.getLastEvent();
    assertEquals(USERNAME, EventUtil.getUser(e));
    assertEquals(ROLENAME, EventUtil.getRole(e));
    assertEquals(ROLETYPE, EventUtil.getRoleType(e));
    assertEquals(SERVICENAME, EventUtil.getService(e));
    assertEquals(SERVICETYPE, EventUtil.getServiceType(e));
    assertEquals(HOSTNAME, EventUtil.getFirstHost(e));
    assertEquals(HOST_IDENTIFIER, EventUtil.getFirstHostId(e));
    assertEquals(EventCode.EV_ROLE_CREATED, EventUtil.getFirstCode(e));
  }

  @Test
  public void testPublishAuditServiceEvent() {
    // The empty array supplies no extra message arguments; codes that take arguments are listed in
    // a separate set checked by testSets.
    PUBLISHER.publishAuditServiceEvent(USERNAME, SERVICENAME, SERVICETYPE,
        EventCode.EV_SERVICE_CREATED, new String[0]);
    Event e = API.getLastEvent();
    assertEquals(USERNAME, EventUtil.getUser(e));
    assertEquals(SERVICENAME, EventUtil.getService(e));
    assertEquals(SERVICETYPE, EventUtil.getServiceType(e));
    assertEquals(EventCode.EV_SERVICE_CREATED, EventUtil.getFirstCode(e));
  }

  @Test
  public void testPublishAuditHostEvent() {
    PUBLISHER.publishAuditHostEvent(USERNAME, HOSTNAME, HOST_IDENTIFIER,
        EventCode.EV_HOST_CREATED);
    Event e = API.getLastEvent();
    assertEquals(USERNAME, EventUtil.getUser(e));
    assertEquals(HOSTNAME, EventUtil.getFirstHost(e));
    assertEquals(HOST_IDENTIFIER, EventUtil.getFirstHostId(e));
    assertEquals(EventCode.EV_HOST_CREATED, EventUtil.getFirstCode(e));
  }

  @Test
  public void testPublishAuditRackChangeEvent() {
    // The new rack value is passed but not asserted; only user, host identity and code are checked
    // here.
    PUBLISHER.publishAuditRackChangeEvent(USERNAME, HOSTNAME, HOST_IDENTIFIER, "newrack",
        EventCode.EV_HOST_RACK_CHANGED);
    Event e = API.getLastEvent();
    assertEquals(USERNAME, EventUtil.getUser(e));
    assertEquals(HOSTNAME, EventUtil.getFirstHost(e));
    assertEquals(HOST_IDENTIFIER, EventUtil.getFirstHostId(e));
    assertEquals(EventCode.EV_HOST_RACK_CHANGED, EventUtil.getFirstCode(e));
  }

  @Test
  public void testPublishAuditUserEvent() {
    // The same name is passed twice and the role label is empty, as no role applies to plain user
    // creation.
    PUBLISHER.publishAuditUserEvent(USERNAME, USERNAME, "", EventCode.EV_USER_CREATED);
    Event e = API.getLastEvent();
    assertEquals(USERNAME, EventUtil.getUser(e));
    assertEquals(EventCode.EV_USER_CREATED, EventUtil.getFirstCode(e));
  }

  @Test
  public void testPublishAdminUserEvent() {
    // Same method as the user test, with an admin creation code instead.
    PUBLISHER.publishAuditUserEvent(USERNAME, USERNAME, "", EventCode.EV_ADMIN_USER_CREATED);
    Event e = API.getLastEvent();
    assertEquals(USERNAME, EventUtil.getUser(e));
    assertEquals(EventCode.EV_ADMIN_USER_CREATED, EventUtil.getFirstCode(e));
  }

  @Test
  public void testChangeUserRoleEvent() {
    // The admin role label is passed and must come back through getUserRole, alongside the
    // role-added code.
    PUBLISHER.publishAuditUserEvent(USERNAME, USERNAME, UserRole.ROLE_ADMIN.getLabel(),
        EventCode.EV_USER_ROLE_ADDED);
    Event e = API.getLastEvent();
    assertEquals(USERNAME, EventUtil.getUser(e));
    assertEquals(EventCode.EV_USER_ROLE_ADDED, EventUtil.getFirstCode(e));
    assertEquals(UserRole.ROLE_ADMIN.getLabel(), EventUtil.getUserRole(e));
  }

  @Test
  public void testPublishRevisionEvent() {
    // The alert info starts with no hosts, so the first publish must leave the host list null
    // rather than empty.
    ConfigUpdateAlertHelper.ConfigUpdateAlertInfo updateAlertInfo =
        new ConfigUpdateAlertHelper.ConfigUpdateAlertInfo();
    PUBLISHER.publishRevisionEvent(USERNAME,
        "User 'user' updated service configuration for service servicename", SERVICENAME,
        SERVICETYPE, REVISION, EventCode.EV_REVISION_CREATED, updateAlertInfo);
    Event e = API.getLastEvent();
    assertEquals(USERNAME, EventUtil.getUser(e));
    assertEquals(SERVICENAME, EventUtil.getService(e));
    assertEquals(SERVICETYPE, EventUtil.getServiceType(e));
    assertEquals(REVISION, EventUtil.getRevision(e));
    // With no hosts added to the alert info, the event has no host list at all.
    assertNull(EventUtil.getAllHosts(e));
    assertEquals(EventCode.EV_REVISION_CREATED, EventUtil.getFirstCode(e));

    // The same alert info object is reused, so the host added here is present for the second
    // publish.
    updateAlertInfo.addHost("host0001");
    // Service name and type are null for a host-level revision, and both must read back as null.
    PUBLISHER.publishRevisionEvent(USERNAME,
        "User 'user' updated host configuration for host host0001", null, null, REVISION,
        EventCode.EV_REVISION_CREATED, updateAlertInfo);
    e = API.getLastEvent();
    assertEquals(USERNAME, EventUtil.getUser(e));
    assertNull(EventUtil.getService(e));
    assertNull(EventUtil.getServiceType(e));
    assertEquals(REVISION, EventUtil.getRevision(e));
    // The one host added to the alert info must appear as a one-entry host list.
    assertEquals(ImmutableList.of("host0001"), EventUtil.getAllHosts(e));
    assertEquals(EventCode.EV_REVISION_CREATED, EventUtil.getFirstCode(e));
  }

  @Test
  public void testPublishGlobalCommandEvent() {
    // Same sweep for global commands, which name no cluster, service, role or host.
    for (CommandStatus status : CommandStatus.values()) {
      validatePublishGlobalCommandEvent(null, status, false);
    }
    validatePublishGlobalCommandEvent(CMD_RESULT, CommandStatus.FAILED, false);
    validatePublishGlobalCommandEvent(null, CommandStatus.SUCCEEDED, true);
  }

  /**
   * Validates a generated global command event for the passed-in parameter values.
   */
  private void validatePublishGlobalCommandEvent(String result, CommandStatus status,
      boolean alert) {
    // Only user, command fields and event code are given, so no location attributes are asserted.
    PUBLISHER.publishGlobalCommandEvent(USERNAME, COMMAND, COMMAND_ID, ARGS, result,
        status, alert, EventCode.EV_FIRST_RUN);
    Event e = API.getLastEvent();
    assertEquals(COMMAND, EventUtil.getCommand(e));
    assertEquals(Long.toString(COMMAND_ID.longValue()), EventUtil.getCommandId(e));
    assertEquals(USERNAME, EventUtil.getUser(e));
    assertEquals(EventCode.EV_FIRST_RUN, EventUtil.getFirstCode(e));
    assertEquals(result, EventUtil.getCommandResult(e));
    assertEquals(status.toString(), EventUtil.getCommandStatus(e));
    assertEquals(Boolean.valueOf(alert), Boolean.valueOf(EventUtil.isAlert(e)));
    assertEquals((alert) ? EventSeverity.CRITICAL : EventSeverity.INFORMATIONAL,
        EventUtil.getSeverity(e));

    // Make sure that the command args list just contains serializable elements
    List<String> eventArgs = e.getAttributes().get(
        EventAttribute.COMMAND_ARGS.toString());
    assertEquals(2, eventArgs.size());
    assertEquals(ARGS.get(0), eventArgs.get(0));
    assertEquals("null", eventArgs.get(1));
  }

  @Test
  public void testPublishClientConfigEvent() {
    // A client config event carries just the user, the service name and the code.
    PUBLISHER.publishClientConfigEvent(USERNAME, SERVICENAME,
        EventCode.EV_CLIENT_CONFIG_CREATED);
    Event e = API.getLastEvent();
    assertEquals(USERNAME, EventUtil.getUser(e));
    assertEquals(SERVICENAME, EventUtil.getService(e));
    assertEquals(EventCode.EV_CLIENT_CONFIG_CREATED, EventUtil.getFirstCode(e));
  }

  @Test
  public void testPublishAuditClusterEvent() {
    // CLUSTER_ID 1L must come back as the cluster ID string "1".
    PUBLISHER.publishAuditClusterEvent(USERNAME, CLUSTER, CLUSTER_ID,
        EventCode.EV_CLUSTER_CREATED, new String[0]);
    Event e = API.getLastEvent();
    assertEquals(USERNAME, EventUtil.getUser(e));
    assertEquals(CLUSTER, EventUtil.getCluster(e));
    assertEquals(Long.toString(CLUSTER_ID.longValue()), EventUtil.getClusterId(e));
    assertEquals(EventCode.EV_CLUSTER_CREATED, EventUtil.getFirstCode(e));
  }

  @Test
  public void testPublishAuditClusterReleaseUpdatedEvent() {
    // Same cluster method with a different code, showing the method passes through whichever
    // cluster code it is given.
    PUBLISHER.publishAuditClusterEvent(USERNAME, CLUSTER, CLUSTER_ID,
        EventCode.EV_CLUSTER_CDH_VERSION_UPDATED, new String[0]);
    Event e = API.getLastEvent();
    assertEquals(USERNAME, EventUtil.getUser(e));
    assertEquals(CLUSTER, EventUtil.getCluster(e));
    assertEquals(Long.toString(CLUSTER_ID.longValue()), EventUtil.getClusterId(e));
    assertEquals(EventCode.EV_CLUSTER_CDH_VERSION_UPDATED, EventUtil.getFirstCode(e));
  }

  @Test
  public void testPublishClusterCommandEvent() {
    // Same sweep for cluster commands; the helper for this case is defined further down.
    for (CommandStatus status : CommandStatus.values()) {
      validatePublishClusterCommandEvent(null, status, false);
    }
    validatePublishClusterCommandEvent(CMD_RESULT, CommandStatus.FAILED, false);
    validatePublishClusterCommandEvent(null, CommandStatus.SUCCEEDED, true);
  }

  @Test
  public void testPublishAuditHostTemplateEvent() {
    // Held in a local so the exact value passed in is the one asserted.
    EventCode code = EventCode.EV_HOST_TEMPLATE_CREATED;
    PUBLISHER.publishAuditHostTemplateEvent(USERNAME, TEMPLATE, CLUSTER, code,
        new String[0]);
    Event e = API.getLastEvent();
    assertEquals(USERNAME, EventUtil.getUser(e));
    assertEquals(TEMPLATE, EventUtil.getHostTemplate(e));
    assertEquals(CLUSTER, EventUtil.getCluster(e));
    assertEquals(code, EventUtil.getFirstCode(e));
  }

  @Test
  public void testPublishAuditExternalAccountEvent() {
    EventCode code = EventCode.EV_EXTERNAL_ACCOUNT_CREATED;
    // Account name and type are both passed and each must come back through its own getter.
    PUBLISHER.publishAuditExternalAccountEvent(USERNAME, EXTERNAL_ACCOUNT_NAME,
        EXTERNAL_ACCOUNT_TYPE, code, new String[0]);
    Event e = API.getLastEvent();
    assertEquals(USERNAME, EventUtil.getUser(e));
    assertEquals(EXTERNAL_ACCOUNT_NAME, EventUtil.getExternalAccountName(e));
    assertEquals(EXTERNAL_ACCOUNT_TYPE, EventUtil.getExternalAccountType(e));
    assertEquals(code, EventUtil.getFirstCode(e));
  }

  @Test
  public void testPublishAuditParcelEvent() {
    EventCode code = EventCode.EV_PARCEL_ACTIVATE;
    String PRODUCT = "product";
    String VERSION = "version";
    // The version is passed but only cluster and product are asserted.
    PUBLISHER.publishAuditParcelEvent(USERNAME, CLUSTER, PRODUCT, VERSION, code);
    Event e = API.getLastEvent();
    assertEquals(USERNAME, EventUtil.getUser(e));
    assertEquals(CLUSTER, EventUtil.getCluster(e));
    assertEquals(PRODUCT, EventUtil.getParcelProduct(e));
    assertEquals(code, EventUtil.getFirstCode(e));
  }

  @Test
  public void testPublishAuditRoleConfigGroupEvent() {
    EventCode code = EventCode.EV_ROLE_CONFIG_GROUP_CREATED;
    PUBLISHER.publishAuditRoleConfigGroupEvent(USERNAME, SERVICENAME, SERVICETYPE,
        GROUPNAME, ROLETYPE, code, new String[0]);
    Event e = API.getLastEvent();
    assertEquals(USERNAME, EventUtil.getUser(e));
    assertEquals(SERVICENAME, EventUtil.getService(e));
    assertEquals(SERVICETYPE, EventUtil.getServiceType(e));
    assertEquals(GROUPNAME, EventUtil.getRoleConfigGroup(e));
    assertEquals(ROLETYPE, EventUtil.getRoleType(e));
    assertEquals(code, EventUtil.getFirstCode(e));
  }

  @Test
  public void testPublishAuditLoginEvent() {
    EventCode code = EventCode.EV_LOGIN_SUCCESS;
    // Only user and code are passed; the service name and type asserted below are filled in by the
    // publisher itself.
    PUBLISHER.publishAuditLoginEvent(USERNAME, code);
    Event e = API.getLastEvent();
    assertEquals(USERNAME, EventUtil.getUser(e));
    assertEquals("ClouderaManager", EventUtil.getService(e));
    assertEquals("ManagerServer", EventUtil.getServiceType(e));
    assertEquals(code, EventUtil.getFirstCode(e));
  }

  /**
   * Validates the generated cluster command event against the passed-in parameters.
   */
  private void validatePublishClusterCommandEvent(String result, CommandStatus status,
      boolean alert) {
    // A cluster command event carries both the cluster ID and the command ID, each 1L, each read
    // back as "1".
    PUBLISHER.publishClusterCommandEvent(USERNAME, CLUSTER, CLUSTER_ID, COMMAND,
        COMMAND_ID, ARGS, result, status, alert, EventCode.EV_CLUSTER_STOPPED);
    Event e = API.getLastEvent();
    assertEquals(USERNAME, EventUtil.getUser(e));
    assertEquals(CLUSTER, EventUtil.getCluster(e));
    assertEquals(Long.toString(CLUSTER_ID.longValue()), EventUtil.getClusterId(e));
    assertEquals(COMMAND, EventUtil.getCommand(e));
    assertEquals(Long.toString(COMMAND_ID.longValue()), EventUtil.getCommandId(e));
    assertEquals(EventCode.EV_CLUSTER_STOPPED, EventUtil.getFirstCode(e));
    assertEquals(result, EventUtil.getCommandResult(e));
    assertEquals(status.toString(), EventUtil.getCommandStatus(e));
    assertEquals(Boolean.valueOf(alert), Boolean.valueOf(EventUtil.isAlert(e)));
    assertEquals((alert) ? EventSeverity.CRITICAL : EventSeverity.INFORMATIONAL,
        EventUtil.getSeverity(e));

    // Make sure that the command args list just contains serializable elements
    List<String> eventArgs = e.getAttributes().get(
        EventAttribute.COMMAND_ARGS.toString());
    // As in the other command checks, ["arg1", null] must be stored as ["arg1", "null"].
    assertEquals(2, eventArgs.size());
    assertEquals(ARGS.get(0), eventArgs.get(0));
    assertEquals("null", eventArgs.get(1));
  }

  @SuppressWarnings("unchecked")
  @Test
  public void testSets() {

    // collect all the sets whose codes must be in the EVENT_CODES_TO_MESSAGE_CODES map
    List<ImmutableSet<EventCode>> eventCodeSets = new ImmutableList.Builder<ImmutableSet<EventCode>>()
        .add(AuditEventPublisher.ROLE_CODES)
        .add(AuditEventPublisher.SERVICE_CODES)
        .add(AuditEventPublisher.SERVICE_CODES_WITH_ARGS)
        .add(AuditEventPublisher.ROLE_CONFIG_GROUP_CODES)
        .add(AuditEventPublisher.ROLE_CONFIG_GROUP_CODES_WITH_ARGS)
        .add(AuditEventPublisher.CLUSTER_CODES)
        .add(AuditEventPublisher.HOST_CODES)
        .add(AuditEventPublisher.HOST_TEMPLATE_CODES)
        .add(EventSchema.AUDIT_USER_EVENT_CODES)
        .add(ImmutableSet.of(EventCode.EV_REVISION_CREATED))
        .add(AuditEventPublisher.CLIENT_CONFIG_EVENT_CODES)
        .add(AuditEventPublisher.COMMAND_EVENT_CODES)
        .add(AuditEventPublisher.PARCEL_CODES).build();

    // Collects every unmapped code instead of asserting per code, so one failure lists them all;
    // an empty set means every code has a mapping.
    Set<EventCode> codesWithoutMappings = Sets.newHashSet();
    for (ImmutableSet<EventCode> codeSet : eventCodeSets) {
      for (EventCode code : codeSet) {
        // A code that appears in several sets is recorded once, since the collection is a set.
        if (!AuditEventPublisher.EVENT_CODES_TO_MESSAGE_CODES.containsKey(code)) {
          codesWithoutMappings.add(code);
        }
      }
    }
    // The message names the missing codes, for example a set holding two unmapped codes lists
    // both.
    assertTrue(
        "Could not find a message code mapping for the following event codes: "
            + codesWithoutMappings, codesWithoutMappings.isEmpty());
  }

  @Override
  @Test
  public void ensureAllPublicMethodsTested() {
    // Passes the publisher's runtime class and this test class to the inherited check; the @Test
    // annotation here makes JUnit run it with this class.
    super.ensureAllPublicMethodsTested(PUBLISHER.getClass(), getClass());
  }
}
