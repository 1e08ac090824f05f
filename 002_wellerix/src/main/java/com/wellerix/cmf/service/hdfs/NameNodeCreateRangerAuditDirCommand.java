/*
 * Specializes the directory-creation command to make the HDFS audit directory for the Ranger
 * plug-in. It takes no caller arguments. makeProcess derives the directory from the evaluated
 * Ranger audit path, the owner from the service handler's HDFS user and the group from the HDFS
 * superuser group setting. It passes them with mode 0750 to the parent's makeProcess. Its own
 * process name lets the parent's getDirName find this process's arguments, and unlike the parent
 * it is user-visible and needs service-config authority.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.RangerPluginConfigGenerators;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

/**
 * Creates the audit directory for ranger plug-in in HDFS.
 */
public class NameNodeCreateRangerAuditDirCommand extends NameNodeCreateDirCommand {
  public static final String COMMAND_NAME = "CreateRangerAuditDir";
  public static final String PROCESS_NAME = "hdfs-NAMENODE-createrangerauditdir";

  public NameNodeCreateRangerAuditDirCommand(NameNodeRoleHandler roleHandler, ServiceDataProvider sdp) {
    super(roleHandler, sdp);
  }

  @Override
  protected String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.hdfs.nameNodeCreateRangerAuditDir.help");
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.RANGER_CREATE_AUDIT_DIR;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.hdfs.nameNodeCreateRangerAuditDir.name");
  }

  @Override
  protected DbProcess makeProcess(DbRole role, List<String> arguments) {
    // Callers must pass nothing; all four parent arguments are derived here.
    Preconditions.checkArgument(arguments.isEmpty());
    DbService service = role.getService();
    ServiceHandler serviceHandler = sdp.getServiceHandlerRegistry().get(service);
    String user;
    String supergroup;
    String dirname;
    try {
      user = serviceHandler.getHdfsUser(service);
      supergroup = HdfsParams.HDFS_SUPERUSER_GROUP.extractFromStringMap(service.getServiceConfigsMap(), service.getServiceVersion());

      dirname = extractAuditDirname(role);
    } catch (ParamParseException | ConfigGenException e) {
      throw new RuntimeException(e);
    }

    // Order must match the parent's contract: directory, owner, group, mode. 0750 gives the owner
    // full access, the group read and execute, and others none.
    return super.makeProcess(role, ImmutableList.of(dirname, user, supergroup, "0750"));
  }

  private String extractAuditDirname(DbRole role) throws ConfigGenException {
    GenericConfigEvaluator evaluator = RangerPluginConfigGenerators.getBaseAuditUrlEval(HdfsParams.RANGER_AUDIT_HDFS_PATH, true);
    // getOnlyElement throws unless the evaluation yields exactly one config; that config's value
    // is taken as the directory path.
    EvaluatedConfig config = Iterables.getOnlyElement(evaluator.evaluateConfig(ConfigEvaluationContext.of(sdp, role)));
    return config.getValue();
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  @Override
  public String getAuthority() {
    return "AUTH_SERVICE_CONFIG";
  }
}
