/*
 * Exercises DbAuditDao in two ways: querying stored audits by entity and time window, and checking
 * that each static audit factory builds an audit with the expected type, message prefix and entity
 * ids. Each test opens its own CmfEntityManager over the emf inherited from BaseTest and works
 * inside one transaction. Tests that write roll back in finally, so nothing persists between
 * tests. checkAudit is the shared assertion: it maps audit types to id fields, clears the entries
 * the given type may set, and then requires every remaining id to be null.
 */
package com.wellerix.server.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostTemplate;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.Enums.AuditType;
import com.wellerix.cmf.model.Enums.CommandState;
import com.wellerix.cmf.model.Enums.LicenseType;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbAuditDao;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Instant;
import org.junit.Test;

public class DbAuditDaoTest extends BaseTest {

  @Test
  public void testQueries() {
    // Builds the fixture by feeding CLI commands through sdp: one host, two services of type
    // GREET, three roles on that host, and three config settings scoped to a role or to a role
    // type.
    TestUtils.interpretCli(sdp, Lists.<String>newArrayList(
        "createhost air air 1.1.1.1 /default",
        "createservice g1 GREET",
        "createrole r1 g1 air FRENCH",
        "createrole r2 g1 air ENGLISH",
        "createconfig port 1 g1 r1",
        "createconfig sample_string_enum bar g1 r2",
        "createconfig sample_boolean false g1 FRENCH",
        "createservice g2 GREET",
        "createrole r3 g1 air ENGLISH"));

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    // The transaction is read-only and meant for rollback. The four queries below only need to run
    // without throwing, and their results are discarded.
    cmfEM.beginForRollbackAndReadonly();
    DbAuditDao audits = cmfEM.getAuditDao();
    // Passing -1L for both bounds leaves the time window open at both ends, as
    // testTimeRangeQueries shows.
    audits.getAudits(cmfEM.findHostByHostId("air"), -1L, -1L, 0, 10);
    audits.getAudits(cmfEM.findRoleByName("r1"), -1L, -1L, 0, 10);
    audits.getAudits(cmfEM.findServiceByName("g1"), -1L, -1L, 0, 10);
    // This overload adds a role-type string, here matching the type given to roles r2 and r3 in
    // the fixture.
    audits.getAudits(cmfEM.findServiceByName("g1"), "ENGLISH", -1L, -1L, 0, 10);
    cmfEM.close();
  }

  /**
   * The audit comes from the same factory used in testAudits, but its created instant is
   * overwritten. This gives the time-range test exact millisecond values to compare against window
   * bounds.
   */
  private DbAudit createAuditWithTimestamp(DbService service, long timestamp) {
    DbAudit audit = DbAuditDao.auditCreated(null, null, service);
    Instant createdInstant = new Instant(timestamp);
    audit.setCreatedInstant(createdInstant);
    return audit;
  }

  @Test
  public void testTimeRangeQueries() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbService hdfs2 = new DbService("hdfs2", "hdfs");
      cmfEM.persistService(hdfs2);
      // The service is flushed before any audit naming it is built or persisted, so the audit
      // refers to a stored row.
      cmfEM.flush();

      DbAudit audit1 = createAuditWithTimestamp(hdfs2, 1);
      cmfEM.persistAudit(audit1);

      DbAudit audit2 = createAuditWithTimestamp(hdfs2, 2);
      cmfEM.persistAudit(audit2);

      DbAudit audit3 = createAuditWithTimestamp(hdfs2, 3);
      cmfEM.persistAudit(audit3);
      cmfEM.flush();

      DbAuditDao audits = cmfEM.getAuditDao();

      List<DbAudit> results;

      // Test with a range that ends at the earliest audit
      results = audits.getAudits(cmfEM.findServiceByName("hdfs2"), 0L, 1L, 0,
          10);
      // With audits at 1, 2 and 3 ms, the window [0, 1) holds none, which shows that the end bound
      // is exclusive.
      assertEquals(0, results.size());

      // Test with a range with both start and end date
      results = audits.getAudits(cmfEM.findServiceByName("hdfs2"), 1L, 3L, 0,
          10);
      // The window [1, 3) returns 1 and 2 but not 3, so the start is inclusive and the end
      // exclusive. Results come back newest first: 2, then 1.
      assertEquals(2, results.size());
      assertEquals(results.get(0).getCreatedInstant().getMillis(), 2L);
      assertEquals(results.get(1).getCreatedInstant().getMillis(), 1L);

      // Test with a range covering a single audit
      results = audits.getAudits(cmfEM.findServiceByName("hdfs2"), 2L, 3L, 0,
          10);
      assertEquals(1, results.size());
      assertEquals(results.get(0).getCreatedInstant().getMillis(), 2L);

      // Test with the start date only
      results = audits.getAudits(cmfEM.findServiceByName("hdfs2"), 2L, -1L, 0,
          10);
      // With no end bound, start 2 keeps 2 and 3, again ordered newest first.
      assertEquals(2, results.size());
      assertEquals(results.get(0).getCreatedInstant().getMillis(), 3L);
      assertEquals(results.get(1).getCreatedInstant().getMillis(), 2L);

      // Test with the end date only
      results = audits.getAudits(cmfEM.findServiceByName("hdfs2"), -1L, 2L, 0,
          10);
      // With no start bound, end 2 keeps only the audit at 1 ms.
      assertEquals(1, results.size());
      assertEquals(results.get(0).getCreatedInstant().getMillis(), 1L);

      // Test with a range covering all audits
      results = audits.getAudits(cmfEM.findServiceByName("hdfs2"), 1L, 4L, 0,
          10);
      // An end of 4 lies past the latest audit, so all three are returned.
      assertEquals(3, results.size());

      // The service delete is still undone by the rollback in finally.
      cmfEM.deleteService(hdfs2);
      cmfEM.flush();
    } finally {
      // Rolling back in finally discards the service and audits even when an assertion fails.
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testExternalAccountFetch() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbExternalAccount acct = new DbExternalAccount();
      acct.setName("foo");
      acct.setType(DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
      acct.setDisplayName("a");
      acct.setCreatedInstant(Instant.now());
      acct.setLastModifiedInstant(Instant.now());
      cmfEM.persistEntity(acct);
      cmfEM.flush();

      // The audit is stamped at instant 0 so it falls inside the end-only window queried below.
      DbAudit audit = DbAuditDao.auditCreated(null, "bob", acct);
      audit.setCreatedInstant(new Instant(0));
      cmfEM.persistEntity(audit);
      cmfEM.flush();

      DbAuditDao audits = cmfEM.getAuditDao();

      // Test with the end date only
      List<DbAudit> results = audits.getAudits(acct, -1L, 2L, 0, 10);
      assertEquals(1, results.size());
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * Checks that the given audit is of the given type, has the given message
   * prefix, and that only the specified identifier appears in the audit.
   */
  private void checkAudit(DbAudit audit, AuditType auditType,
      String messagePrefix) {
    assertEquals(auditType, audit.getAuditTypeEnum());
    // The enum and the stored string form must agree, so the string column holds the enum's
    // toString value.
    assertEquals(auditType.toString(), audit.getAuditType());
    assertNotNull(audit.getMessage());
    assertTrue(audit.getMessage().startsWith(messagePrefix));
    assertNotNull(audit.getCreatedInstant());
    // Every factory call in this file passes null as the first argument, and this assertion shows
    // that such audits carry no acting user id.
    assertNull(audit.getActingUserId());

    // Only the relevant identifiers should be set.
    Map<AuditType,Long> auditType2Id = Maps.newHashMap();
    // The four command types all read getCommandId, so a command audit must clear all four entries
    // together. Cluster id is not put here, so it is asserted only for cluster types and never
    // required to be null.
    auditType2Id.put(AuditType.SERVICE, audit.getServiceId());
    auditType2Id.put(AuditType.ROLE, audit.getRoleId());
    auditType2Id.put(AuditType.HOST, audit.getHostId());
    auditType2Id.put(AuditType.COMMAND_GLOBAL, audit.getCommandId());
    auditType2Id.put(AuditType.COMMAND_SERVICE, audit.getCommandId());
    auditType2Id.put(AuditType.COMMAND_ROLE, audit.getCommandId());
    auditType2Id.put(AuditType.COMMAND_HOST, audit.getCommandId());
    auditType2Id.put(AuditType.USER, audit.getUserId());
    auditType2Id.put(AuditType.HOST_TEMPLATE, audit.getHostTemplateId());
    auditType2Id.put(AuditType.EXTERNAL_ACCOUNT, audit.getExternalAccountId());

    // Each case asserts the ids its type must carry and nulls their map entries. Whatever is still
    // non-null afterward is an id the audit should not have set.
    switch (auditType) {
    case COMMAND_SERVICE:
    case COMMAND_ROLE:
    case COMMAND_HOST:
    case COMMAND_GLOBAL:
      assertNotNull(audit.getCommandId());
      auditType2Id.put(AuditType.COMMAND_GLOBAL, null);
      auditType2Id.put(AuditType.COMMAND_SERVICE, null);
      auditType2Id.put(AuditType.COMMAND_ROLE, null);
      auditType2Id.put(AuditType.COMMAND_HOST, null);
      // COMMAND_GLOBAL matches no inner case, so it needs only the command id. For example,
      // COMMAND_ROLE needs command, service and role ids.
      switch (auditType) {
      case COMMAND_SERVICE:
      case COMMAND_ROLE:
        assertNotNull(audit.getServiceId());
        auditType2Id.put(AuditType.SERVICE, null);
        if (auditType == AuditType.COMMAND_ROLE) {
          assertNotNull(audit.getRoleId());
          auditType2Id.put(AuditType.ROLE, null);
        }
        break;
      case COMMAND_HOST:
        assertNotNull(audit.getHostId());
        auditType2Id.put(AuditType.HOST, null);
        break;
      }
      break;
    case CLUSTER:
    case PARCEL_CLUSTER:
      assertNotNull(audit.getClusterId());
      auditType2Id.put(AuditType.CLUSTER, null);
      break;
    case SERVICE:
    // A client config audit is tied only to its service, so it needs the same ids as a service
    // audit.
    case CLIENT_CONFIG:
      assertNotNull(audit.getServiceId());
      auditType2Id.put(AuditType.SERVICE, null);
      break;
    case ROLE:
      // A role audit carries its service id as well as the role id.
      assertNotNull(audit.getServiceId());
      assertNotNull(audit.getRoleId());
      auditType2Id.put(AuditType.SERVICE, null);
      auditType2Id.put(AuditType.ROLE, null);
      break;
    case HOST:
      assertNotNull(audit.getHostId());
      auditType2Id.put(AuditType.HOST, null);
      break;
    case USER:
      assertNotNull(audit.getUserId());
      auditType2Id.put(AuditType.USER, null);
      break;
    // These types own no entity id, so every id in the map must be null.
    case LICENSE:
    case PARCEL_GLOBAL:
    case AUTHENTICATION:
      // Nothing more to check.
      break;
    case HOST_TEMPLATE:
      assertNotNull(audit.getHostTemplateId());
      auditType2Id.put(AuditType.HOST_TEMPLATE, null);
      break;
    case EXTERNAL_ACCOUNT:
      assertNotNull(audit.getExternalAccountId());
      auditType2Id.put(AuditType.EXTERNAL_ACCOUNT, null);
      break;
    default:
      // Any audit type not listed fails here, so a new AuditType value must be added to this
      // switch before tests using it can pass.
      throw new IllegalStateException("Unknown audit type: " + auditType);
    }
    // For example, a HOST audit that also set a service id would leave the SERVICE entry non-null
    // and fail here.
    for (Long id : auditType2Id.values()) {
      assertNull(id);
    }
  }

  @Test
  public void testAudits() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // All entities share one transaction. Audits are built but not persisted, and checkAudit
      // inspects the returned objects. Each entity is flushed before its audits are made, because
      // checkAudit requires the entity's id on the audit.
      cmfEM.begin();
      // Cluster audits.
      DbCluster cluster = new DbCluster("cluster1", 3L);
      cmfEM.persistCluster(cluster);
      cmfEM.flush();
      DbAudit audit = DbAuditDao.auditCreated(null, null, cluster);
      checkAudit(audit, AuditType.CLUSTER, "Created");
      // The third argument is the new display name, and the message is expected to start with
      // "Display name of cluster".
      audit = DbAuditDao.auditRenamed(null, null, cluster, "new name");
      checkAudit(audit, AuditType.CLUSTER, "Display name of cluster");
      audit = DbAuditDao.auditEnteredMaintenanceMode(null, null, cluster);
      checkAudit(audit, AuditType.CLUSTER, "Entered Maintenance Mode");
      audit = DbAuditDao.auditExitedMaintenanceMode(null, null, cluster);
      checkAudit(audit, AuditType.CLUSTER, "Exited Maintenance Mode");

      // Service audits.
      DbService service = new DbService("hdfs1", "hdfs");
      service.setCluster(cluster);
      cmfEM.persistService(service);
      cmfEM.flush();
      audit = DbAuditDao.auditCreated(null, null, service);
      checkAudit(audit, AuditType.SERVICE, "Created");
      // The service is renamed and flushed before the rename audit is built.
      service.setName("hdfs2");
      cmfEM.flush();
      audit = DbAuditDao.auditRenamed(null, null, service, "new name");
      checkAudit(audit, AuditType.SERVICE, "Display name of service");
      audit = DbAuditDao.auditEnteredMaintenanceMode(null, null, service);
      checkAudit(audit, AuditType.SERVICE, "Entered Maintenance Mode");
      audit = DbAuditDao.auditExitedMaintenanceMode(null, null, service);
      checkAudit(audit, AuditType.SERVICE, "Exited Maintenance Mode");

      // Host audits.
      DbHost host = new DbHost("h1", "hostname", "4.3.2.1", "/default");
      // The host is registered as a scope in the hosts config container before it is persisted.
      cmfEM.getHostsConfigProvider().getConfigContainer().addScope(host);
      cmfEM.persistHost(host);
      cmfEM.flush();
      audit = DbAuditDao.auditCreated(null, null, host);
      checkAudit(audit, AuditType.HOST, "Created");
      host.setRackId("/nondefault");
      cmfEM.flush();
      audit = DbAuditDao.auditUpdated(null, null, host);
      checkAudit(audit, AuditType.HOST, "Updated");
      audit = DbAuditDao.auditEnteredMaintenanceMode(null, null, host);
      checkAudit(audit, AuditType.HOST, "Entered Maintenance Mode");
      audit = DbAuditDao.auditExitedMaintenanceMode(null, null, host);
      checkAudit(audit, AuditType.HOST, "Exited Maintenance Mode");

      // Role audits.
      DbRole role = new DbRole("hdfs1", "NAMENODE");
      // The role is attached to both a service and a host, but a ROLE audit must carry only
      // service and role ids, so the host id must stay null.
      service.addRole(role);
      host.addRole(role);
      cmfEM.flush();
      audit = DbAuditDao.auditCreated(null, null, role);
      checkAudit(audit, AuditType.ROLE, "Created");
      audit = DbAuditDao.auditEnteredMaintenanceMode(null, null, role);
      checkAudit(audit, AuditType.ROLE, "Entered Maintenance Mode");
      audit = DbAuditDao.auditExitedMaintenanceMode(null, null, role);
      checkAudit(audit, AuditType.ROLE, "Exited Maintenance Mode");

      // A client config is added under the service, and its audit is typed CLIENT_CONFIG while
      // carrying only the service id.
      DbClientConfig cc = new DbClientConfig("foo.txt", "text/plain", "DEADBEEF".getBytes());
      service.addClientConfig(cc);
      cmfEM.flush();
      audit = DbAuditDao.auditCreated(null, null, cc);
      checkAudit(audit, AuditType.CLIENT_CONFIG, "Created");

      role.setConfiguredStatusEnum(RoleState.STARTING);
      cmfEM.flush();
      audit = DbAuditDao.auditUpdated(null, null, role);
      checkAudit(audit, AuditType.ROLE, "Updated");

      // Command audits.
      DbCommand command = CommandUtils.createCommand("HELLO WORLD");
      cmfEM.persistCommand(command);
      cmfEM.flush();
      audit = DbAuditDao.auditCmdStarted(null, null, command);
      checkAudit(audit, AuditType.COMMAND_GLOBAL, "Started");

      command = CommandUtils.createCommand(service, "START");
      cmfEM.persistCommand(command);
      cmfEM.flush();
      audit = DbAuditDao.auditCmdStarted(null, null, command);
      checkAudit(audit, AuditType.COMMAND_SERVICE, "Started");

      // A role command audit must carry the command, service and role ids.
      command = CommandUtils.createCommand(role, "FORMAT");
      cmfEM.persistCommand(command);
      cmfEM.flush();
      audit = DbAuditDao.auditCmdStarted(null, null, command);
      checkAudit(audit, AuditType.COMMAND_ROLE, "Started");

      command = CommandUtils.createCommand(host, "DO HOST THINGS");
      cmfEM.persistCommand(command);
      cmfEM.flush();
      audit = DbAuditDao.auditCmdStarted(null, null, command);
      checkAudit(audit, AuditType.COMMAND_HOST, "Started");
      audit = DbAuditDao.auditCmdSucceeded(null, null, command);
      checkAudit(audit, AuditType.COMMAND_HOST, "Succeeded");
      audit = DbAuditDao.auditCmdFailed(null, null, command);
      checkAudit(audit, AuditType.COMMAND_HOST, "Failed");
      audit = DbAuditDao.auditCmdAborted(null, null, command);
      checkAudit(audit, AuditType.COMMAND_HOST, "Aborted");
      // The host command is finished after its four audits are checked.
      command.finish(CommandState.FINISHED, true, "Command succeeded");

      // User audits.
      DbUser user = new DbUser("me", "pwHash", 12345L, true);
      cmfEM.persistUser(user);
      DbUser ldapUser = new DbUser("you", "pwHash", 12345L, false);
      cmfEM.persistUser(ldapUser);
      cmfEM.flush();
      audit = DbAuditDao.auditCreated(null, null, user);
      checkAudit(audit, AuditType.USER, "Created");
      audit = DbAuditDao.auditCreated(null, null, ldapUser);
      checkAudit(audit, AuditType.USER, "Created external");
      user.setPasswordHash("newPwHash");
      ldapUser.setPasswordHash("newPwHash");
      cmfEM.flush();
      audit = DbAuditDao.auditUpdated(null, null, user);
      checkAudit(audit, AuditType.USER, "Updated");
      audit = DbAuditDao.auditUpdated(null, null, ldapUser);
      checkAudit(audit, AuditType.USER, "Updated external");

      // License audits.
      for (LicenseType type : LicenseType.values()) {
        audit = DbAuditDao.auditLicenseChange(null, null, type);
        checkAudit(audit, AuditType.LICENSE, "License changed to ");
      }

      // Find all the commands that are active and mark them finished.
      List<DbCommand> commands = cmfEM.getCommandDao().getServiceCommands(service);
      for (DbCommand c : commands) {
        if (c.isActive()) {
          c.finish(CommandState.FINISHED, true, "Command succeeded");
        }
      }

      // Delete audits are built while the entities still exist and then the entities are removed,
      // so the audit can still read their ids.
      audit = DbAuditDao.auditDeleted(null, null, user);
      checkAudit(audit, AuditType.USER, "Deleted");
      audit = DbAuditDao.auditDeleted(null, null, ldapUser);
      checkAudit(audit, AuditType.USER, "Deleted external");
      cmfEM.deleteUser(user);
      cmfEM.deleteUser(ldapUser);
      cmfEM.flush();

      // Delete role audit.
      audit = DbAuditDao.auditDeleted(null, null, role);
      checkAudit(audit, AuditType.ROLE, "Deleted");
      // Deletion goes role, then host, then service, each followed by a flush.
      om.deleteRole(cmfEM, role.getId());
      cmfEM.flush();

      // Delete host audit.
      audit = DbAuditDao.auditDeleted(null, null, host);
      checkAudit(audit, AuditType.HOST, "Deleted");
      om.deleteHost(cmfEM, host);
      cmfEM.flush();

      // Delete service audit.
      audit = DbAuditDao.auditDeleted(null, null, service);
      checkAudit(audit, AuditType.SERVICE, "Deleted");
      om.deleteService(cmfEM, service.getId());
      cmfEM.flush();

      // Parcel audits.
      audit = DbAuditDao.auditDownloadParcel(null, null, "CDH", "4.1");
      checkAudit(audit, AuditType.PARCEL_GLOBAL, "Started downloading parcel");
      audit = DbAuditDao.auditDeleteParcel(null, null, "CDH", "4.1");
      checkAudit(audit, AuditType.PARCEL_GLOBAL, "Deleted parcel");
      audit = DbAuditDao.auditDistributeParcel(null, null, cluster, "CDH", "4.1");
      checkAudit(audit, AuditType.PARCEL_CLUSTER, "Started distributing parcel");
      audit = DbAuditDao.auditActivateParcel(null, null, cluster, "CDH", "4.1");
      checkAudit(audit, AuditType.PARCEL_CLUSTER, "Activated parcel");
      // Deactivation takes no version argument, unlike the other cluster parcel calls.
      audit = DbAuditDao.auditDeactivateParcel(null, null, cluster, "CDH");
      checkAudit(audit, AuditType.PARCEL_CLUSTER, "Deactivated parcel");
      // The boolean chooses the message: true gives "Started removing from hosts parcel", false
      // gives "Automatically removing from hosts parcel".
      audit = DbAuditDao.auditUndistributeParcel(null, null, cluster, "CDH", "4.1", true);
      checkAudit(audit, AuditType.PARCEL_CLUSTER, "Started removing from hosts parcel");
      audit = DbAuditDao.auditUndistributeParcel(null, null, cluster, "CDH", "4.1", false);
      checkAudit(audit, AuditType.PARCEL_CLUSTER, "Automatically removing from hosts parcel");
      audit = DbAuditDao.auditCancelParcel(null, null, cluster, "CDH", "4.1");
      checkAudit(audit, AuditType.PARCEL_CLUSTER, "Cancelled action on  parcel");

      // host template audits
      DbHostTemplate ht = new DbHostTemplate("hosttemplate1", cluster);
      // The template is added to the cluster and the cluster is persisted again before the
      // template audits are built.
      cluster.addHostTemplate(ht);
      cmfEM.persistCluster(cluster);
      // Each template audit message must start with its verb followed by this suffix, which
      // contains the template's name.
      String hostTemplateAuditMessageSuffix = " host template hosttemplate1";
      audit = DbAuditDao.auditCreated(null, null, ht);
      checkAudit(audit, AuditType.HOST_TEMPLATE, "Created"
          + hostTemplateAuditMessageSuffix);
      audit = DbAuditDao.auditDeleted(null, null, ht);
      checkAudit(audit, AuditType.HOST_TEMPLATE, "Deleted"
          + hostTemplateAuditMessageSuffix);
      audit = DbAuditDao.auditUpdated(null, null, ht);
      checkAudit(audit, AuditType.HOST_TEMPLATE, "Updated"
          + hostTemplateAuditMessageSuffix);
      audit = DbAuditDao.auditApplied(null, null, ht);
      checkAudit(audit, AuditType.HOST_TEMPLATE, "Applied"
          + hostTemplateAuditMessageSuffix);

      // admin audits
      audit = DbAuditDao.auditLoginSuccess(null, "bob", "10.10.10.1", false);
      checkAudit(audit, AuditType.AUTHENTICATION, "Successful login");
      audit = DbAuditDao.auditLoginSuccess(null, "bob", "10.10.10.1", true);
      checkAudit(audit, AuditType.AUTHENTICATION, "Successful login via SAML");
      audit = DbAuditDao.auditLoginFailure(null, "bob", "10.10.10.1", false);
      checkAudit(audit, AuditType.AUTHENTICATION, "Failed login");
      audit = DbAuditDao.auditLoginFailure(null, "bob", "10.10.10.1", true);
      checkAudit(audit, AuditType.AUTHENTICATION, "Failed login via SAML");

      // external accounts
      DbExternalAccount acct = new DbExternalAccount();
      acct.setName("foo");
      acct.setType(DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
      acct.setDisplayName("a");
      acct.setCreatedInstant(Instant.now());
      acct.setLastModifiedInstant(Instant.now());
      cmfEM.persistEntity(acct);

      // A non-null second argument still leaves the acting user id null, as checkAudit requires.
      audit = DbAuditDao.auditCreated(null, "bob", acct);
      checkAudit(audit, AuditType.EXTERNAL_ACCOUNT, "Created");
      audit = DbAuditDao.auditUpdated(null, null, acct);
      checkAudit(audit, AuditType.EXTERNAL_ACCOUNT, "Updated");
      audit = DbAuditDao.auditDeleted(null, null, acct);
      checkAudit(audit, AuditType.EXTERNAL_ACCOUNT, "Deleted");

    } finally {
      // Everything created in this test is discarded by the rollback, even if a check fails part
      // way.
      cmfEM.rollback();
      cmfEM.close();
    }
  }
}
