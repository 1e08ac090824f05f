/*
 * Builds a command that runs Solr's upgrade validate-metadata tool once, on a chosen Solr server
 * role. preConstructWork first asks SolrCommandHelpers.checkState whether the service has a
 * metadata directory and an upgrade server configured. If both are set, it wraps a single
 * SolrValidateMetadataCmdWork in a sequential work. That work keeps the role id and the directory,
 * and before its process is created it sets the process to run as that role with the tool's
 * program and arguments. checkAvailabilityImpl calls the same check, so availability and work
 * creation reject the same configurations.
 */
package com.wellerix.cmf.service.solr;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCheckCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.solr.components.SolrCommandHelpers;
import com.wellerix.cmf.service.upgrade.AbstractPreUpgradeCheckServiceCommand;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Command object for running Solr's "upgrade validate-metadata" tool.
 *
 */
public class SolrValidateMetadataCommand extends AbstractPreUpgradeCheckServiceCommand {
  @VisibleForTesting
  public static final String COMMAND_NAME = "SolrValidateMetadata";
  /**
   * One infix serves I18nKeys, getMsgKeyInfix, the work's description and validationMsgKeyPrefix,
   * so changing it moves every message key at once.
   */
  private static final String MSG_KEY_INFIX = "service.solr.validateMetadata";

  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    UNAVAILABLE_IF_NO_SERVERS(1),
    ;

    private final int argc;

    private I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      // For example, UNAVAILABLE_IF_NO_SERVERS becomes
      // "message.command.service.solr.validateMetadata.unavailable_if_no_servers".
      return String.format("message.command.%s.%s", MSG_KEY_INFIX, name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  /**
   * Returns a new instance of the command.
   */
  protected SolrValidateMetadataCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CmdWork preConstructWork(DbService svc, SvcCmdArgs args)
      throws CmdNoopException {

    // checkState returns null only when the metadata directory is non-blank and an upgrade server
    // is found; any other result is turned into an exception here, and no work is built.
    MessageWithArgs msg = SolrCommandHelpers.checkState(svc);
    if (msg != null) {
      throw new CmdWorkCreationException(msg);
    }

    // These lookups repeat the ones inside checkState. A null role or role id would be rejected by
    // of, and a blank directory by the work's constructor.
    DbRole solrServerRoleForUpgrade = SolrCommandHelpers.findSolrServerForUpgrade(svc);
    List<CmdStep> steps = Arrays.asList(CmdStep.of(SolrValidateMetadataCmdWork.of
        (solrServerRoleForUpgrade,
            SolrCommandHelpers.findMetadataDirectory(svc)),
        null));

    // The step list holds exactly one step, so the sequence runs the tool once.
    return SeqCmdWork.of(steps);
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    // Gives the same message as preConstructWork when either setting is missing.
    return SolrCommandHelpers.checkState(service);
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_KEY_INFIX;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_SOLR_VALIDATE_METADATA;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.SOLR_VALIDATE_METADATA;
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  @Override
  public Set<Enums.ConfigScope> getValidationScopes() {
    return ImmutableSet.of(Enums.ConfigScope.CLUSTER, Enums.ConfigScope.SERVICE);
  }

  /**
   * The work for running the "solr/solr.sh upgrade validate-metadata
   * <hdfs metadata directory>" command.
   */
  static class SolrValidateMetadataCmdWork extends OneOffRoleProcCheckCmdWork {

    /**
     * Passed to the tool as its third argument.
     */
    private String metadataDir;

    /**
     * The Jackson names roleId and metadataDir map to these parameters, so the blank-directory
     * check also applies when the work is rebuilt from JSON.
     */
    protected SolrValidateMetadataCmdWork(
        @JsonProperty("roleId") Long roleId,
        @JsonProperty("metadataDir") String metadataDir) {
      super(roleId);
      Preconditions.checkArgument(StringUtils.isNotBlank(metadataDir),
          "Metadata directory should not be empty.");
      this.metadataDir = metadataDir;
    }

    @Override
    @SuppressWarnings("PMD.UnusedFormalParameter")
    protected void beforeProcessCreation(CmdWorkCtx ctx,
        DbProcess proc, DbRole role) {
      ctx.getServiceDataProvider().getProcessHelper().runAsRole(proc, role);
      proc.setProgram("solr/solr.sh");
      // With a metadataDir of "/solr/meta", the process runs solr/solr.sh with the arguments
      // upgrade, validate-metadata and /solr/meta.
      List<String> args = ImmutableList.of("upgrade", "validate-metadata",
          metadataDir);
      proc.setArguments(args);
    }

    @Override
    protected RoleState getRoleStateDuringProcess() {
      return null;
    }

    @Override
    protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
      return null;
    }

    @Override
    public String getProcessName() {
      return COMMAND_NAME;
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      // This key is built directly from the infix with a .help suffix, not through I18nKeys.
      return MessageWithArgs.of(String.format("message.command.%s.help", MSG_KEY_INFIX));
    }

    @Override
    public String validationMsgKeyPrefix() {
      return MSG_KEY_INFIX;
    }

    /**
     * Creates a new instance of this class for the given role.
     *
     * @param role the role to run the command on.
     * @param hdfsMetadataDir Metadata directory on HDFS.
     * @return A new instance of this class.
     */
    public static SolrValidateMetadataCmdWork of(DbRole role, String hdfsMetadataDir) {
      // Both checks throw NullPointerException before a work can exist without a role id.
      com.google.common.base.Preconditions.checkNotNull(role);
      com.google.common.base.Preconditions.checkNotNull(role.getId());
      return new SolrValidateMetadataCmdWork(role.getId(), hdfsMetadataDir);
    }
  }
}
