/*
 * Checks that two NameNodes share an edits directory. A file named from the current time is
 * written into the directory configured on one NameNode, its existence is checked from the other
 * NameNode, and then it is deleted from the first. checkArguments requires exactly two roles, each
 * a NameNode whose shared edits dir is set and has no space; createInternalState makes the first
 * role the writer and the second the confirmer. Each update reads the JSON state, runs the step at
 * currentStep as a role child command through roleStep, and saves the state. Once currentStep
 * reaches the step count, the result is the success of the confirm child alone.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.HaFedCommandArguments;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Set;

public class NameNodesValidateSharedEditsDirCommand
    extends AbstractHaFedCommand<HaFedCommandArguments, ValidateSharedEditsDirCommandState> {

  public static final String COMMAND_NAME = "NameNodesValidateSharedEditsDir";

  @VisibleForTesting
  public enum ValidateSharedEditsDirDesc implements StepDesc {
    WRITE_FILE,
    /**
     * Only this step is marked to ignore failure. The overall result is taken from this child's
     * success when update finishes.
     */
    CONFIRM_FILE_EXISTS(true),
    DELETE_FILE;

    private final boolean ignoreFailure;

    /** Prefix for the message used by {@link #getMsgId()}. */
    @VisibleForTesting
    public static final String MSG_PREFIX = "message.validateSharedEditsDir.step.";

    private ValidateSharedEditsDirDesc(boolean ignoreFailure) {
      this.ignoreFailure = ignoreFailure;
    }

    private ValidateSharedEditsDirDesc() {
      this(false);
    }

    @Override
    public boolean ignoreFailure() {
      return ignoreFailure;
    }

    @Override
    public String getMsgId() {
      // For example, CONFIRM_FILE_EXISTS gives
      // "message.validateSharedEditsDir.step.confirm_file_exists".
      return MSG_PREFIX + this.toString().toLowerCase();
    }
  }

  /**
   * The one-argument keys take the role display name, except MISSING_SERVICE, which takes the
   * service name.
   */
  public static enum I18nKeys implements I18nKey {
    NAME("message.command.service.hdfs.validateSharedEditsDir.name", 0),
    HELP("message.command.service.hdfs.validateSharedEditsDir.help", 0),
    UNAVILABLE("message.command.service.hdfs.validateSharedEditsDir.unavailable", 0),
    SUCCESS("message.command.service.hdfs.validateSharedEditsDir.success", 0),
    FAILED("message.command.service.hdfs.validateSharedEditsDir.failed", 0),
    MISSING_SERVICE("message.command.service.hdfs.ha.missingService", 1),
    NOT_NN("message.command.service.hdfs.validateSharedEditsDir.notNN", 1),
    INCORRECT_NUM_SHARED_EDIT("message.command.service.hdfs.ha.incorrectNumberofSharedEditsDirs", 1),
    NO_SPACE_IN_DIR("message.command.service.hdfs.validateSharedEditsDir.noSpaceInDir", 1);

    private String key;
    private int argc;

    private I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  public NameNodesValidateSharedEditsDirCommand(HdfsServiceHandler hdfsSH, ServiceDataProvider sdp) {
    super(hdfsSH, sdp);
  }

  @Override
  protected List<Step> prepareSteps(CmfEntityManager cmfEM,
      DbService service,
      HaFedCommandArguments args) {
    return ImmutableList.of(
        new Step(ValidateSharedEditsDirDesc.WRITE_FILE),
        new Step(ValidateSharedEditsDirDesc.CONFIRM_FILE_EXISTS),
        new Step(ValidateSharedEditsDirDesc.DELETE_FILE));
  }

  @Override
  protected ValidateSharedEditsDirCommandState createInternalState(
      DbService service,
      Set<DbRole> roles,
      HaFedCommandArguments args,
      List<Step> steps) {
    // The millisecond clock as a decimal string. All three steps use this one name, so they act on
    // the same file.
    String filename = String.valueOf(System.currentTimeMillis());
    // Which role writes and which confirms depends on the set's iteration order. Getting index 1
    // relies on checkArguments having required two roles.
    return new ValidateSharedEditsDirCommandState(service.getName(),
        Iterables.get(roles, 0).getName(),
        Iterables.get(roles, 1).getName(),
        filename,
        steps);
  }

  @Override
  protected String checkArguments(Set<DbRole> roles, HaFedCommandArguments args) {
    // Anything other than two roles throws IllegalArgumentException. Otherwise the first role's
    // error message is returned, and null means both roles passed.
    Preconditions.checkArgument(roles.size() == 2);
    for (DbRole role : roles) {
      String error = checkSharedEditsDir(role);
      if (error != null) {
        return error;
      }
    }
    return null;
  }

  private String checkSharedEditsDir(DbRole role) {
    // A role of any other type is rejected before its config is read.
    if (!HdfsServiceHandler.RoleNames.NAMENODE.name().equals(role.getRoleType())) {
      return I18n.t(I18nKeys.NOT_NN.getKey(), role.getDisplayName());
    }

    String sharedEditsDir = null;
    try {
        sharedEditsDir = HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR.extractFromStringMap(
          role.getConfigsMap());
    } catch (ParamParseException e) {
      // Shouldn't happen
      throw new RuntimeException("Unable to parse NameNode config.", e);
    }
    // A null value means the property is not set. It is reported with the
    // incorrect-number-of-shared-edits-dirs message.
    if (sharedEditsDir == null) {
      return I18n.t(I18nKeys.INCORRECT_NUM_SHARED_EDIT.getKey(), role.getDisplayName());
    }

    // A value such as "a b" is rejected, since any space fails the check.
    if (sharedEditsDir.contains(" ")) {
      return I18n.t(I18nKeys.NO_SPACE_IN_DIR.getKey(), role.getDisplayName());
    }

    return null;
  }

  @Override
  protected TypeReference<ValidateSharedEditsDirCommandState> getInternalStateType() {
    return new TypeReference<ValidateSharedEditsDirCommandState>() {};
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand parent) throws CommandException {
    ValidateSharedEditsDirCommandState state =
        getInternalStateFromJson(parent);
    // -1 marks state that was created without steps.
    if (state.currentStep == -1) {
      throw new CommandException("Command has no internal steps");
    }

    // All steps have run. Only the first child named CONFIRM_EXISTS decides the result, and with
    // no such child it counts as failure. For example, write succeeds, confirm fails, delete
    // succeeds: the command finishes as FAILED.
    if (state.currentStep == state.steps.size()) {
      // confirm command status
      boolean success = false;
      for (DbCommand child : parent.getChildren()) {
        if (HdfsLocalFileCommand.LocalFileOp.CONFIRM_EXISTS.name().equals(child.getName())) {
          success = child.isSuccess();
          break;
        }
      }
      String message = (success ?
          I18n.t(I18nKeys.SUCCESS.getKey()) : I18n.t(I18nKeys.FAILED.getKey()));
      parent.finish(Enums.CommandState.FINISHED, success, message);
      return;
    }

    // The service is looked up again by its stored name on every update, so a rename or removal
    // between updates fails the command.
    DbService service = cmfEM.findServiceByName(state.serviceName);
    if (service == null) {
      CommandHelpers.failCmd(parent, I18n.t(I18nKeys.MISSING_SERVICE.getKey(), state.serviceName));
      return;
    }

    ValidateSharedEditsDirDesc desc = (ValidateSharedEditsDirDesc)state.steps.get(state.currentStep).desc;
    // If either role can't be found, update returns without running a step or saving state.
    DbRole writeNN = findRole(cmfEM, parent, state.writeRoleName);
    if (writeNN == null) {
      return;
    }
    DbRole confirmNN = findRole(cmfEM, parent, state.confirmRoleName);
    if (confirmNN == null) {
      return;
    }

    // Write and delete run on the writer NameNode and confirm runs on the other, so the check
    // passes only if the file is visible from both.
    switch (desc) {
      case WRITE_FILE:
        localFileOperation(cmfEM, parent, writeNN, HdfsLocalFileCommand.LocalFileOp.WRITE.name(), false, state);
        break;
      case CONFIRM_FILE_EXISTS:
        localFileOperation(cmfEM,  parent, confirmNN,
            HdfsLocalFileCommand.LocalFileOp.CONFIRM_EXISTS.name(), true, state);
        break;
      case DELETE_FILE:
        localFileOperation(cmfEM, parent, writeNN, HdfsLocalFileCommand.LocalFileOp.DELETE.name(), false, state);
        break;
      default:
        throw new CommandException(String.format("Unknown command state %s",
            state.steps.get(state.currentStep).desc));
    }
    // Saves the state after roleStep so the next update continues from it.
    parent.setInternalState(JsonUtil2.valueAsBytes(state));
  }

  private void localFileOperation(
      CmfEntityManager cmfEM, // used by roleStep
      DbCommand parent, // used by roleStep
      DbRole namenode,
      String commandName,
      boolean ignoreFailure,
      ValidateSharedEditsDirCommandState state) {
    String sharedEditsDir;
    try {
        sharedEditsDir = HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR.extractFromStringMap(
          namenode.getConfigsMap());
    } catch (ParamParseException e) {
      // Shouldn't happen
      throw new RuntimeException("Unable to parse NameNode config.", e);
    }

    String failureMessage =
        I18n.t("message.command.service.hdfs.validateSharedEditsDir.hdfsLocalFileCommandFailed");
    // The child command gets the directory first and the file name second.
    List<String> args = ImmutableList.of(sharedEditsDir, state.filename);
    roleStep(cmfEM, parent, namenode, commandName, args, failureMessage, state);
  }

  @Override
  public String getDisplayName() {
    return I18n.t(I18nKeys.NAME.getKey());
  }

  @Override
  public String getHelp() {
    return I18n.t(I18nKeys.HELP.getKey());
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_VALIDATE_SHARED_EDITS_DIR;
  }

  @Override
  public boolean changesRoleState() {
    return false;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of(I18nKeys.UNAVILABLE.getKey());
  }

  @Override
  protected String getDescription(StepDesc stepDesc, ValidateSharedEditsDirCommandState state) {
    return I18n.t(stepDesc.getMsgId());
  }

  @Override
  public boolean isAvailable(DbService s) {
    // Available as soon as any NameNode is configured as stopped
    for (DbRole role : s.getRoles()) {
      if (HdfsServiceHandler.RoleNames.NAMENODE.name().equals(role.getRoleType())) {
        // Only the configured status is checked, not whether the process is actually running.
        if (role.getConfiguredStatusEnum() == RoleState.STOPPED) {
          return true;
        }
      }
    }
    return false;
  }
}
