package com.wellerix.server.web.cmf.audits;

import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A wrapper that wraps information about an audit event.
 */
public class AuditInfo {

  public DbAudit dbAudit;
  public DbService dbService;
  public DbRole dbRole;
  public DbUser dbActingUser;
  public DbCommand dbCommand;

  /**
   * Each non-null related entity must carry the same id the audit records for it; a mismatch
   * throws IllegalArgumentException. Null is accepted for any of them, so callers may leave out
   * lookups for absent ids.
   */
  private AuditInfo(DbAudit dbAudit, DbService dbService, DbRole dbRole,
      DbUser dbUser, DbCommand dbCommand) {
    Preconditions.checkArgument(dbAudit != null);
    Preconditions.checkArgument(dbService == null
        || dbService.getId().equals(dbAudit.getServiceId()));
    Preconditions.checkArgument(dbRole == null
        || dbRole.getId().equals(dbAudit.getRoleId()));
    Preconditions.checkArgument(dbUser == null
        || dbUser.getId().equals(dbAudit.getActingUserId()));
    Preconditions.checkArgument(dbCommand == null
        || dbCommand.getId().equals(dbAudit.getCommandId()));
    this.dbAudit = dbAudit;
    this.dbService = dbService;
    this.dbRole = dbRole;
    this.dbActingUser = dbUser;
    this.dbCommand = dbCommand;
  }

  /**
   * Creates AuditInfo objects from the queried DbAudits, looking up the service,
   * role, acting user and command of each audit by id.
   */
  static List<AuditInfo> create(CmfEntityManager cmfEM,
      List<DbAudit> dbAudits) {
    // One AuditInfo per input audit, in input order; an empty list gives an empty result.
    List<AuditInfo> list = Lists.newArrayList();
    for (DbAudit dbAudit : dbAudits) {
      // Look up each referenced entity by id
      Long dbServiceId = dbAudit.getServiceId();
      Long dbRoleId = dbAudit.getRoleId();
      Long dbUserId = dbAudit.getActingUserId();
      Long dbCommandId = dbAudit.getCommandId();

      // Ids are checked for null before lookup so audits with no service, role, user or command
      // keep null there instead of querying by a null id.
      DbService dbService =
          (dbServiceId == null) ? null : cmfEM.findService(dbServiceId);
      DbRole dbRole = (dbRoleId == null) ? null : cmfEM.findRole(dbRoleId);
      DbUser dbUser = (dbUserId == null) ? null : cmfEM.findUser(dbUserId);
      DbCommand dbCommand =
          (dbCommandId == null) ? null : cmfEM.findCommand(dbCommandId);

      // If a finder returns an entity whose id differs from the audit's, the constructor check
      // fails for the whole batch.
      AuditInfo info = new AuditInfo(dbAudit, dbService, dbRole, dbUser, dbCommand);
      list.add(info);
    }
    return list;
  }

  /**
   * Creates AuditInfo objects from the queried DbAudits, which all belong to the
   * given service; role, acting user and command are looked up by id.
   */
  static List<AuditInfo> create(CmfEntityManager cmfEM,
      List<DbAudit> dbAudits, DbService dbService) {
    List<AuditInfo> list = Lists.newArrayList();
    for (DbAudit dbAudit : dbAudits) {
      Long dbRoleId = dbAudit.getRoleId();
      Long dbUserId = dbAudit.getActingUserId();
      Long dbCommandId = dbAudit.getCommandId();

      DbRole dbRole = (dbRoleId == null) ? null : cmfEM.findRole(dbAudit.getRoleId());
      DbUser dbUser = (dbUserId == null) ? null : cmfEM.findUser(dbUserId);
      DbCommand dbCommand =
          (dbCommandId == null) ? null : cmfEM.findCommand(dbCommandId);

      // The given service is attached to every audit unchecked here; the constructor throws if any
      // audit's service id differs from it, and a null service skips that check.
      AuditInfo info = new AuditInfo(dbAudit, dbService, dbRole, dbUser, dbCommand);
      list.add(info);
    }
    return list;
  }

  /**
   * Creates AuditInfo objects from the queried DbAudits, which all belong to the
   * given role and its service; acting user and command are looked up by id.
   */
  static List<AuditInfo> create(CmfEntityManager cmfEM,
      List<DbAudit> dbAudits, DbRole dbRole) {
    List<AuditInfo> list = Lists.newArrayList();
    for (DbAudit dbAudit : dbAudits) {
      Long dbUserId = dbAudit.getActingUserId();
      Long dbCommandId = dbAudit.getCommandId();

      DbUser dbUser = (dbUserId == null) ? null : cmfEM.findUser(dbUserId);
      DbCommand dbCommand =
          (dbCommandId == null) ? null : cmfEM.findCommand(dbCommandId);

      // The service comes from the role, so every audit must match both the role id and that
      // service's id. A null role throws NullPointerException here.
      AuditInfo info =
          new AuditInfo(dbAudit, dbRole.getService(), dbRole, dbUser, dbCommand);
      list.add(info);
    }
    return list;
  }

}
