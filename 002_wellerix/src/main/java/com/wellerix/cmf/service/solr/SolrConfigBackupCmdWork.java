/*
 * Defines one step of the Solr configuration backup: a one-off process on a single Solr Server
 * that runs solr/solr.sh upgrade backup-config. The target is the backup directory plus the role
 * name, so each server writes to its own folder. SolrConfigBackupCommand creates one of these per
 * server through of(). Only the role id and directory are stored, under Jackson property names, so
 * the work can be serialized and rebuilt.
 */
package com.wellerix.cmf.service.solr;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import org.apache.commons.lang.StringUtils;

/**
 * Runs "solr/solr.sh upgrade backup-config" on one (stopped) Solr Server: the server writes its
 * configuration to its own folder, named after the role, below the HDFS backup directory.
 */
public class SolrConfigBackupCmdWork extends OneOffRoleProcCmdWork {

  /**
   * Also the PROCESS_NAME returned by getProcessName.
   */
  static final String PROCESS_NAME = "SolrConfigBackup";

  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    /** Description of the work, with the name of the role that is backed up. */
    DESCRIPTION(1);

    private final int argc;

    private I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      // DESCRIPTION resolves to "message.command.service.solr.configBackup.work.description".
      return String.format("message.command.service.solr.configBackup.work.%s",
          name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  private final String backupDir;

  protected SolrConfigBackupCmdWork(
      @JsonProperty("roleId") Long roleId,
      @JsonProperty("backupDir") String backupDir) {
    super(roleId);
    // isNotBlank rejects null, empty and whitespace-only directories with an
    // IllegalArgumentException.
    Preconditions.checkArgument(StringUtils.isNotBlank(backupDir),
        "Backup directory should not be empty.");
    this.backupDir = backupDir;
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc, DbRole role) {
    ctx.getServiceDataProvider().getProcessHelper().runAsRole(proc, role);
    proc.setProgram("solr/solr.sh");
    // removeEnd strips one trailing slash, so "/backup/" and "/backup" both give "/backup/solr1"
    // for role solr1. "/backup//" still gives "/backup//solr1".
    proc.setArguments(ImmutableList.of("upgrade", "backup-config",
        StringUtils.removeEnd(backupDir, "/") + "/" + role.getName()));
  }

  @Override
  protected RoleState getRoleStateDuringProcess() {
    // The server stays stopped while its configuration is copied.
    return null;
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
    return null;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    // The role may no longer exist; the description then falls back to the numeric role id.
    DbRole role = ctx.getCmfEM().findRole(getRoleId());
    return MessageWithArgs.of(I18nKeys.DESCRIPTION,
        role == null ? String.valueOf(getRoleId()) : role.getDisplayName());
  }

  @Override
  public String getProcessName() {
    return PROCESS_NAME;
  }

  /**
   * Checks the role and its id for null before copying the id; blank directories are left to the
   * constructor.
   */
  public static SolrConfigBackupCmdWork of(DbRole role, String backupDir) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(role.getId());
    return new SolrConfigBackupCmdWork(role.getId(), backupDir);
  }
}
