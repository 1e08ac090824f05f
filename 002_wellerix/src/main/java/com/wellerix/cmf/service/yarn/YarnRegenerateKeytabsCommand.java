/*
 * Defines an internal YARN command, available only when the service handler reports that
 * credentials are required. It deletes the keytabs of every target role in one scatter step, then
 * runs the global GenerateCredentials command. It ends as a no-op when the secure web UI setting
 * is already true. Its messages are looked up under the "service.yarn.regenerateKeytab" infix.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.DeleteKeytabCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A composite command to regenerate keytabs for the target Yarn roles.
 */
public class YarnRegenerateKeytabsCommand extends
    AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  private final YarnServiceHandler sh;

  public static final String COMMAND_NAME = "YarnRegenerateKeytab";

  protected YarnRegenerateKeytabsCommand(YarnServiceHandler sh,
      ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    // No event code is reported for this command.
    return null;
  }

  @Override
  public CmdWork constructWork(DbService yarn, SvcCmdArgs args)
      throws CmdNoopException {
    // Nothing to do when the web UI is already secured.
    try {
      // Boolean.TRUE.equals treats an unset (null) value as false, so the keytabs are regenerated.
      if (Boolean.TRUE.equals(SecurityParams.SECURE_WEB_UI
          .extractFromStringMap(yarn.getServiceConfigsMap(),
              yarn.getServiceVersion()))) {
        throw new CmdNoopException(
            MessageWithArgs.of("message.command.service.yarn.regenerateKeytab.httpPrincExist"));
      }
    } catch (ParamParseException e) {
      // A config parse failure is rethrown unchecked.
      throw new RuntimeException(e);
    }

    List<CmdStep> steps = Lists.newLinkedList();

    // delete old keytabs of the target roles
    List<CmdWork> deleteRoleWorks = Lists.newArrayList();
    // With no target roles the scatter step holds no work, but credentials are still generated.
    for (DbRole r : args.targetRoles) {
      deleteRoleWorks.add(DeleteKeytabCmdWork.of(r));
    }
    steps.add(CmdStep.of(ScatterCmdWork.of(deleteRoleWorks)));

    // generate all new keytabs
    steps.add(CmdStep.of(ExecGlobalCmdWork.of(
        "GenerateCredentials", BasicCmdArgs.of())));

    return SeqCmdWork.of(steps);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.yarn.regenerateKeytab";
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public boolean isAvailable(DbService service) {
    // The command is available only when the handler says the service needs credentials.
    return sh.requiresCredentials(CmfEntityManager.currentCmfEntityManager(),
        service);
  }
}
