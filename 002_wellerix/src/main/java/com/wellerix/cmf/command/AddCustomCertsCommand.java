/*
 * Declares the global add-custom-certificates command: its name, event code, display strings,
 * availability and how its work is built. constructWork wraps the caller's arguments in one
 * AddCustomCertsCmdWork inside a single-step sequential work, so all certificate handling happens
 * there. The I18nKeys enum supplies the message keys used by this class and by that work.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.service.AbstractGlobalCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Add Custom certificate to the Cloudera Management Agent command.
 */
public class AddCustomCertsCommand extends AbstractGlobalCmdWorkCommand<AddCustomCertsCmdArgs> {

  private static Logger LOG = LoggerFactory.getLogger(AddCustomCertsCommand.class);
  public static final String COMMAND_NAME = "AddCustomCertsCommand";

  private static final String MSG_INFIX = "addCustomCerts";
  private static final String MSG_PREFIX = "message.command." + MSG_INFIX;
  private ServiceDataProvider sdp;

  /**
   * Messages for the command.
   */
  public enum I18nKeys implements I18nKey {
    /**
     * Each key is MSG_PREFIX plus the suffix; for example ADD_CERTS_FAILED gives
     * "message.command.addCustomCerts.addCertsFailed". The number is how many arguments the
     * message takes, and ADD_CERTS_FAILED's one argument is the stack trace that
     * AddCustomCertsCmdWork passes.
     */
    HELP(".help", 0),
    NAME(".name", 0),
    SUCCESS(".success", 0),
    ADD_CERTS_FAILED(".addCertsFailed", 1);

    private final String suffix;
    private final int numArgs;

    private I18nKeys(String suffix, int numArgs) {
      this.suffix = suffix;
      this.numArgs = numArgs;
    }

    @Override
    public String getKey() {
      return MSG_PREFIX + suffix;
    }

    @Override
    public int getNumArgs() {
      return numArgs;
    }
  }

  public AddCustomCertsCommand(ServiceDataProvider sdp) {
    super(sdp);
    this.sdp = sdp;
  }

  @Override
  public boolean changesRoleState() {
    return false;
  }

  @Override
  public String getHelp() {
    return I18n.t(I18nKeys.HELP);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_ADD_CUSTOM_CERTS;
  }

  @Override
  public String getDisplayName() {
    return I18n.t(I18nKeys.NAME);
  }

  /**
   * Reports the command as available whatever the DbNull target holds.
   */
  @Override
  public boolean isAvailable(DbNull dbNull) {
    return true;
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_INFIX;
  }

  /**
   * Builds exactly one step and never throws CmdNoopException here.
   */
  @Override
  public CmdWork constructWork(DbNull dbNull, AddCustomCertsCmdArgs cmdargs)
      throws CmdNoopException {
    List<CmdStep> steps = Lists.newArrayList();
    steps.add(CmdStep.of(new AddCustomCertsCmdWork(cmdargs)));
    return SeqCmdWork.of(steps);
  }
}
